// Stand-in for the Informix JDBC driver's com.informix.lang.IntervalYM: a year-to-month interval value,
// as the stand-in driver returns for H2 year-month INTERVAL columns.
package com.informix.lang;

public class IntervalYM {

    private final int months;

    public IntervalYM(int months) {
        this.months = months;
    }

    public int getMonths() {
        return months;
    }

    @Override
    public String toString() {
        return months / 12 + "-" + Math.abs(months % 12);
    }
}
