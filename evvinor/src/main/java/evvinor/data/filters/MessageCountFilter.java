/*
 * Gives every message the value 1, so summing it over a session counts that session's messages.
 */
package evvinor.data.filters;

import evvinor.data.ChatMessage;

public class MessageCountFilter extends AbstractFilter<ChatMessage,Integer>
{
	@Override public Integer calculate(ChatMessage message) { return 1; }

	@Override
	public String getName() {
		return "Message Count";
	}

}
