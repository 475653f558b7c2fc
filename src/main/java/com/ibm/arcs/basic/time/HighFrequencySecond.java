/*
 * Immutable pair of a whole-second time and an int counter, ordered, compared and hashed by the
 * second first and the counter second. The time is kept as a Date of seconds times 1000 and read
 * back by dividing by 1000, so milliseconds passed in through the protected Date constructor are
 * dropped by getSeconds. A null Date, from the no-argument constructor, reads as second 0 in
 * comparisons, but toString and toConciseString throw on it.
 */
package com.ibm.arcs.basic.time;

import java.io.Serializable;
import java.util.Date;

/** A second and increment pair.
 *
 */
public class HighFrequencySecond implements Comparable<HighFrequencySecond>, Serializable
{
    private static final long serialVersionUID = 1L;
    final static long ONE_SECOND = 1000L;
    final Date seconds;
    final int increment;

    public HighFrequencySecond() {
        this.seconds = null;
        this.increment = 0;
    }

    public HighFrequencySecond(int seconds, int increment) {
        // The int seconds is promoted to long before multiplying by ONE_SECOND, so second 5 gives
        // a Date at 5000 ms with no int overflow.
        this.seconds = new Date(seconds * ONE_SECOND);
        this.increment = increment;
    }

    protected HighFrequencySecond(Date time, int increment) {
        this.seconds = time;
        this.increment = increment;
    }

    public int getSeconds() {
        if (seconds == null) {
            return 0;
        }
        return (int) (seconds.getTime() / ONE_SECOND);
    }

    public int getIncrement() {
        return increment;
    }

    @Override
    public String toString() {
        return String.format("HighFrequencySecond { seconds: %s , increment: %d }", seconds.toString(), increment);
    }

    public String toConciseString() {
        // Produces seconds and increment joined by an underscore: second 5 with increment 3 gives
        // "5_3".
        return (seconds.getTime() / ONE_SECOND) + "_" + increment;
    }

    @Override
    public int compareTo(HighFrequencySecond ts) {
        if (this.getSeconds() != ts.getSeconds()) {
            return this.getSeconds() - ts.getSeconds();
        }
        // Within the same second the increment decides the order.
        return this.getIncrement() - ts.getIncrement();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + increment;
        result = prime * result + this.getSeconds();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof HighFrequencySecond) {
            HighFrequencySecond t2 = (HighFrequencySecond) obj;
            // Equality uses whole seconds, so two Dates differing only in milliseconds within one
            // second compare equal; this matches hashCode, which also uses getSeconds.
            return (this.getSeconds() == t2.getSeconds()) && this.getIncrement() == t2.getIncrement();
        }

        return false;
    }
}
