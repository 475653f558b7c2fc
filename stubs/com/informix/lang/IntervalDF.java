// Stand-in for the Informix JDBC driver's com.informix.lang.IntervalDF: a day-to-fraction interval value,
// as the stand-in driver returns for H2 day-time INTERVAL columns.
package com.informix.lang;

public class IntervalDF {

    private final long seconds;
    private final long nanoSeconds;

    public IntervalDF(long seconds, long nanoSeconds) {
        this.seconds = seconds;
        this.nanoSeconds = nanoSeconds;
    }

    public long getSeconds() {
        return seconds;
    }

    public long getNanoSeconds() {
        return nanoSeconds;
    }

    @Override
    public String toString() {
        return seconds + "." + String.format("%09d", Math.abs(nanoSeconds)) + "s";
    }
}
