/*
 * Sums the sub-filter's integer value over every message of a session. For example, a
 * message-count sub-filter on a 5-message session gives 5.
 */
package evvinor.data.filters;

import evvinor.data.ChatMessage;
import evvinor.data.Session;

public class SessionCountFilter extends AbstractSessionAggregator<Integer> {

	public SessionCountFilter(Filter<ChatMessage,Integer> subFilter) {
		super(subFilter);
	}

	@Override
	protected Integer aggregate(Session key, boolean recalculate) {
		Filter<ChatMessage,Integer> filter = getSubFilter();
		int sum = 0;
		for(int i = 0; i < key.getMessageCount(); i++)
		{
			ChatMessage message = key.getMessage(i);
			// Passing recalculate on makes the sub-filter bypass its own cache as well.
			int value = filter.filter(message, recalculate);
			sum += value;
		}
		return sum;
	}

	@Override
	public String getName() {
		return "Sum of " + getSubFilter().getName();
	}

}
