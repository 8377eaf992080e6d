/*
 * Computes per-key values through the subclass's calculate, keeping them in a map when GlobalVis
 * caching is on and widening a running min/max range with every freshly computed value.
 */
package evvinor.data.filters;

import evvinor.gui.GlobalVis;

import java.util.HashMap;

abstract class AbstractFilter<K,V extends Comparable<V>> implements Filter<K,V> {
	HashMap<K,V> cache = new HashMap<K,V>();
	Range<V> range = new Range<V>();

	public String getFilterKey() { return getName(); }

	@Override
	public Range<V> getRange() { return range; }

	protected abstract V calculate(K key);
	public V     filter(K key, boolean recalculate) {
		if(recalculate || !GlobalVis.useCaching() || !cache.containsKey(key))
		{
			V value = calculate(key);
			range.trySetMaximum(value);
			range.trySetMinimum(value);
			// With caching off nothing is stored, so every call recalculates the value.
			if(!GlobalVis.useCaching()) return value;
			cache.put(key, value);
		}
		
		return cache.get(key);
	}
	public V     filter(K key)                       { return filter(key, false); }
}
