/*
 * Immutable pair of a Date and an int counter, so several values taken at one clock reading stay
 * distinct and sortable. Ordering, equality and hashing use the date first and the counter second.
 * With the no-argument constructor the date is null, and toString, compareTo and hashCode then
 * throw NullPointerException.
 */
package com.ibm.arcs.basic.time;

import java.io.Serializable;
import java.util.Date;

/** A date and increment pair.
 *
 */
public class HighFrequencyDate implements Comparable<HighFrequencyDate>, Serializable
{
    private static final long serialVersionUID = 1L;
    final Date date;
    final int increment;

    public HighFrequencyDate() {
        this.date = null;
        this.increment = 0;
    }

    public HighFrequencyDate(long millis, int increment) {
        this.date = new Date(millis);
        this.increment = increment;
    }
    
    public HighFrequencyDate(Date date, int increment) {
        // The Date reference is stored as given, so later changes to that Date object change this
        // value.
        this.date = date;
        this.increment = increment;
    }

    public Date getDate() {
        return date;
    }

    public int getIncrement() {
        return increment;
    }

    @Override
    public String toString() {
        return String.format("HighFrequencyDate { date: %s , increment: %d }", date.toString(), increment);
    }

    @Override
    public int compareTo(HighFrequencyDate other) {
        if (!this.getDate().equals(other.getDate())) {
            return this.getDate().compareTo(other.getDate());
        }
        // When the dates are equal, the increment decides: increment 2 sorts before 5.
        return this.getIncrement() - other.getIncrement();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + increment;
        // Only whole seconds enter the hash, so dates a few milliseconds apart may share a hash;
        // equal objects still hash alike because equals needs equal dates.
        result = prime * result + (int) (this.getDate().getTime() / 1000);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof HighFrequencyDate) {
            HighFrequencyDate t2 = (HighFrequencyDate) obj;
            return (this.getDate().equals(t2.getDate())) && this.getIncrement() == t2.getIncrement();
        }

        return false;
    }
}
