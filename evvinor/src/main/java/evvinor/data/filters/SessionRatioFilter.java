/*
 * Divides one session filter's value by another's, as doubles.
 */
package evvinor.data.filters;

import evvinor.data.Session;

public class SessionRatioFilter extends AbstractFilter<Session,Double> {
	private Filter<Session,? extends Number> denominator;
	private Filter<Session,? extends Number> numerator;
	public SessionRatioFilter(Filter<Session, ? extends Number> numerator, Filter<Session, ? extends Number> denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}
	@Override
	public String getName() {
		return numerator.getName() + " / " + denominator.getName();
	}

	@Override
	protected Double calculate(Session key) {
		// Both operands are forced to recalculate. A zero denominator yields Infinity or NaN
		// rather than an exception, so 4/0 is Infinity and 0/0 is NaN.
		return numerator.filter(key,true).doubleValue() / denominator.filter(key,true).doubleValue();
	}

}
