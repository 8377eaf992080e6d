/*
 * Tracks the smallest and largest values offered. Both bounds start null, and each trySet returns
 * true only when the value lies strictly beyond the current bound.
 */
package evvinor.data.filters;

public class Range<T extends Comparable<T>> {

	private T minimum;
	private T maximum;
	public T getMaximum(){ return maximum; }
	public T getMinimum(){ return minimum; }
	public boolean trySetMaximum(T value) { 
		if(maximum == null || maximum.compareTo(value) < 0)
		{
			maximum = value;
			return true;
		}
		return false;
	}
	public boolean trySetMinimum(T value) {
		if(minimum == null || minimum.compareTo(value) > 0)
		{
			minimum = value;
			return true;
		}
		return false;
	}
}
