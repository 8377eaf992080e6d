package evvinor.data.filters;

/**
 * A named measure from a key to a comparable value, with the range of values seen.
 */
public interface Filter<K, V extends Comparable<V>> {
	// Note: both of these may take awhile.
	V filter(K m, boolean recalculate);
	V filter(K m);
	Range<V> getRange();
	String getName();
	String getFilterKey();
}
