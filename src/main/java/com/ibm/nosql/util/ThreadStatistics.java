/*
 * Holds three public, unsynchronized wait counters (waitCount, waitStart, waitTotal) and prints
 * them on one bracketed line.
 */
package com.ibm.nosql.util;

public class ThreadStatistics {
	public long waitCount = 0;
	public long waitStart = 0;
	public long waitTotal = 0;

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ThreadStatistics [waitCount=");
		builder.append(waitCount);
		builder.append(", waitStart=");
		builder.append(waitStart);
		builder.append(", waitTotal=");
		builder.append(waitTotal);
		builder.append("]");
		return builder.toString();
	}

}
