/*
 * Holds values of one RangeType as ranges sorted by begin, no two of which overlap or touch.
 * includeRange merges the new range with every range it overlaps or touches and inserts the result
 * in order, includeAll replaces everything with the type's full bounds, and toCronString prints
 * the list.
 */
package com.ibm.arcs.basic.number;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of values of one {@link RangeType}, held as sorted, disjoint ranges.
 * Ranges that overlap or are adjacent are merged. A new interval is empty.
 * 
 * @param <C>
 */
public class Interval<C extends Comparable<C>> {

	private final RangeType<C> type;

	private final List<Range<C>> ranges = new ArrayList<Range<C>>();

	public Interval(RangeType<C> type) {
		this.type = type;
	}

	/**
	 * Checks if the given value is in this interval.
	 * 
	 * @param n the value to check
	 * @return true if and only if one of the ranges includes the value
	 */
	public boolean isIncluded(C n) {
		for (Range<C> range : ranges) {
			if (range.isIncluded(n)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Includes every valid value of the type.
	 */
	public void includeAll() {
		ranges.clear();
		ranges.add(type.newRange(type.minimum(), type.maximum()));
	}

	/**
	 * Includes a single value.
	 * 
	 * @param value the value
	 */
	public void includeValue(C value) {
		includeRange(value, value);
	}

	/**
	 * Includes the values from begin to end, both included.
	 * 
	 * @param begin the first value
	 * @param end the last value
	 * @throws IllegalArgumentException if a value is not valid for the type or
	 *             begin is greater than end
	 */
	public void includeRange(C begin, C end) {
		// Checked before any change, so a rejected call leaves the ranges as they were.
		if (!type.isValid(begin) || !type.isValid(end) || begin.compareTo(end) > 0) {
			throw new IllegalArgumentException(type.name() + ": invalid range " + begin + "-" + end);
		}
		Iterator<Range<C>> it = ranges.iterator();
		while (it.hasNext()) {
			// The third test of the condition below catches a range lying wholly inside the new
			// one, such as 5-5 when 1-10 is included, which neither end of the new range touches.
			Range<C> range = it.next();
			// overlapping or adjacent ranges are merged into the new one
			if (range.isAdjacent(begin) || range.isAdjacent(end)
					|| (range.compareBegin(begin) <= 0 && range.compareEnd(end) >= 0)) {
				// Example: with 1-3 and 7-9 held, including 4-6 matches 1-3 since 4 follows its
				// end and 7-9 since 6 precedes its begin; begin widens to 1, end to 9, both are
				// removed and 1-9 is inserted.
				if (range.compareBegin(begin) > 0) {
					begin = range.getBegin();
				}
				if (range.compareEnd(end) < 0) {
					end = range.getEnd();
				}
				it.remove();
			}
		}
		int index = 0;
		// Skips ranges beginning before the new begin, keeping the list sorted.
		while (index < ranges.size() && ranges.get(index).compareBegin(begin) > 0) {
			index++;
		}
		ranges.add(index, type.newRange(begin, end));
	}

	/**
	 * Writes the interval as a crontab field: "*" for every value, else the
	 * ranges as "v" or "a-b" separated by commas.
	 * 
	 * @return the crontab field
	 */
	public String toCronString() {
		// Only a single range from minimum to maximum prints as "*"; an interval with no ranges
		// prints as an empty string.
		if (ranges.size() == 1 && ranges.get(0).compareBegin(type.minimum()) == 0
				&& ranges.get(0).compareEnd(type.maximum()) == 0) {
			return "*";
		}
		StringBuilder sb = new StringBuilder();
		for (Range<C> range : ranges) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(range.getBegin());
			if (range.compareEnd(range.getBegin()) != 0) {
				sb.append('-').append(range.getEnd());
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return type.name() + ": " + toCronString();
	}
}
