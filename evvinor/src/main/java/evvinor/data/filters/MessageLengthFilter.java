/*
 * Scores each message by its text length in UTF-16 chars, as String.length returns it.
 */
package evvinor.data.filters;

import evvinor.data.ChatMessage;

public class MessageLengthFilter extends AbstractFilter<ChatMessage,Integer> {

	@Override
	public Integer calculate(ChatMessage message) {
		return message.getMessage().length();
	}

	@Override
	public String getName() {
		return "Message Length";
	}

}
