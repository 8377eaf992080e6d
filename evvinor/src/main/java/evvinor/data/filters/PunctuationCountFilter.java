/*
 * Scores each message by how many punctuation characters its text contains.
 */
package evvinor.data.filters;

import evvinor.data.ChatMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PunctuationCountFilter extends AbstractFilter<ChatMessage,Integer> {

	/**
	 * The regex \p{Punct} matches one ASCII punctuation character per find, so "a?!" scores 2.
	 */
	static Pattern punctPattern = Pattern.compile("\\p{Punct}");
	
	@Override
	public Integer calculate(ChatMessage message) {
		String msg = message.getMessage();
		Matcher match = punctPattern.matcher(msg);
		int count = 0;
		while(match.find()) count++;
		return count;
	}

	@Override
	public String getName() {
		return "Punctuation Count";
	}

}
