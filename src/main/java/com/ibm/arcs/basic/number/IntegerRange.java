/*
 * Mutable inclusive range of Integer values whose compare and adjacency methods let Interval merge
 * neighbouring ranges; a value counts as adjacent when it is inside the range or one step outside
 * either end.
 */
package com.ibm.arcs.basic.number;

/**
 * A range of integers with both end points included. Neighbouring integers
 * are adjacent.
 * 
 */
public class IntegerRange implements Range<Integer> {

	private Integer begin;

	private Integer end;

	public IntegerRange(Integer begin, Integer end) {
		this.begin = begin;
		this.end = end;
	}

	@Override
	public Integer getBegin() {
		return begin;
	}

	@Override
	public void setBegin(Integer begin) {
		this.begin = begin;
	}

	@Override
	public Integer getEnd() {
		return end;
	}

	@Override
	public void setEnd(Integer end) {
		this.end = end;
	}

	@Override
	public int compareBegin(Integer n) {
		return n.compareTo(begin);
	}

	@Override
	public int compareEnd(Integer n) {
		return n.compareTo(end);
	}

	@Override
	public boolean isAdjacentBegin(Integer n) {
		// Compared as long so that a begin of Integer.MIN_VALUE gives -2147483649, which no
		// Integer equals, instead of wrapping round to Integer.MAX_VALUE.
		return n.longValue() == begin.longValue() - 1;
	}

	@Override
	public boolean isIncluded(Integer n) {
		return compareBegin(n) >= 0 && compareEnd(n) <= 0;
	}

	@Override
	public boolean isAdjacentEnd(Integer n) {
		return n.longValue() == end.longValue() + 1;
	}

	@Override
	public boolean isAdjacent(Integer n) {
		return isAdjacentBegin(n) || isIncluded(n) || isAdjacentEnd(n);
	}

	@Override
	public String toString() {
		// A one-value range prints as "5", a wider one as "1-3".
		return begin.equals(end) ? begin.toString() : begin + "-" + end;
	}
}
