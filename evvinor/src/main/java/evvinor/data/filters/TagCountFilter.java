/*
 * Scores each message by the number of tags attached to it.
 */
package evvinor.data.filters;

import evvinor.data.ChatMessage;

import java.util.ArrayList;

import selroto.TagInstance;

public class TagCountFilter extends AbstractFilter<ChatMessage,Integer> {

	@Override
	public Integer calculate(ChatMessage message) {
		ArrayList<TagInstance> tags = message.getTags();
		// A message with no tag list counts as zero tags.
		if(tags == null) return 0;
		return tags.size();
	}

	@Override
	public String getName() {
		return "Tag Count";
	}

}
