/*
 * Computes per-session aggregates that a subclass builds from a per-message sub-filter. The flow
 * matches the per-item filters. A value is computed on a cache miss, on a forced recalculation or
 * when caching is off. It then widens the min/max range and is stored only if caching is enabled.
 */
package evvinor.data.filters;

import evvinor.data.ChatMessage;
import evvinor.data.Session;
import evvinor.gui.GlobalVis;

import java.util.HashMap;

public abstract class AbstractSessionAggregator<T extends Comparable<T>> implements Filter<Session,T> {
	private Filter<ChatMessage,T> subFilter;
	public Filter<ChatMessage,T> getSubFilter() { return subFilter; }
	public AbstractSessionAggregator(Filter<ChatMessage, T> subFilter) {
		this.subFilter = subFilter;
	}
	private HashMap<Session,T> cache = new HashMap<Session,T>();
	private Range<T> range = new Range<T>();
	protected abstract T aggregate(Session s,boolean recalc);
	
	@Override
	public T filter(Session key, boolean recalculate) {
		if(recalculate || !GlobalVis.useCaching() ||  !cache.containsKey(key)) 
		{
			// The recalculate flag is handed on so the subclass can also force the sub-filter to
			// recompute each message.
			T value = aggregate(key, recalculate);
			range.trySetMaximum(value);
			range.trySetMinimum(value);
			if(!GlobalVis.useCaching()) return value;
			cache.put(key, value);
		}
		return cache.get(key);
	}

	@Override 
	public T filter(Session key) {
		return filter(key, false); 
	}
	public String getFilterKey() {

		return getName();
	}
	public Range<T> getRange() {
		return range;
	}

}
