package com.ibm.arcs.basic.time;

import java.util.Date;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Maintains a date and increment clock driven by the nanosecond timer.
 *  The time is updated once per interval; the difference between the
 *  target and the actual update time adjusts the next park period.
 *  The increment is reset on each update and incremented after each use.
 *
 */
public class HighFrequencyDateClock
{
    private static final Logger logger = LoggerFactory.getLogger(HighFrequencySecondClock.class);

    // Nanosecond conversion constants
    private static final long NANOS_PER_MILLI  = 1000000L;
    private static final long NANOS_PER_SECOND = 1000000000L;

    // Target interval.
    private final long interval;
    // Precalculated interval constants
    private final long intervalHalved;
    private final long intervalMinusOne;

    // Initial start time
    private long startNanos;
    // Wall-clock time in milliseconds taken together with startNanos
    private long startMillis;

    // Current error
    private static volatile long error = 0;

    // Timing fields
    private long currentNanos = 0;
    private long targetNanos = 0;
    private long sleepNanos = 0;

    // Increment is reset to 0 on each update. It is returned
    // in the time structure and incremented after each use.
    private int increment = 0;

    // The thread that performs the sleep and time computation.
    private UpdateThread updateThread = null;

    // Terminates the update thread if this is false.
    private volatile boolean active = false;

    // Constructor.
    public HighFrequencyDateClock() {
        this(NANOS_PER_SECOND);
    }

    // Constructor.
    public HighFrequencyDateClock(long intervalNanos) {
        // The interval is in nanoseconds; the no-arg constructor uses 1,000,000,000, i.e. one
        // second.
        this.interval = intervalNanos;
        this.intervalHalved = interval / 2;
        this.intervalMinusOne = interval - 1;
    }

    /**
     * The first time is set on the calling thread, and only then is the update thread spawned.
     * With alignToSecond the caller itself is parked until the boundary.
     */
    public void start(boolean alignToSecond) {
        // Activates update thread on exit since it is spawned after this call.
        this.active = true;

        // Snapshot time.
        startNanos = System.nanoTime();
        startMillis = System.currentTimeMillis();

        // Initial sleep is one interval.
        sleepNanos = interval;

        // If needed, pad the first time to the next full second boundary.
        if (alignToSecond) {
            // Example: startNanos 12,300,000,000 gives an offset of 700,000,000. A start exactly
            // on a boundary waits a full second, not zero.
            long offsetNanos = NANOS_PER_SECOND - (startNanos % NANOS_PER_SECOND);

            // LockSupport.parkNanos may return early, so the time set below is the computed
            // boundary, not the actual wake time.
            parkNanos(offsetNanos);

            // Set time to the second boundary.
            setTime(startNanos + offsetNanos);
        }
        else {
            setTime(startNanos);
        }

        logger.debug("HighFrequencyDateClock Start Time: {} ms", startNanos);

        // Create and start the update thread.
        logger.trace("Starting update thread");
        updateThread = new UpdateThread();
        updateThread.start();
    }

    protected void update() {
        long nowNanos = System.nanoTime();

        // No error on the first update.
        if (targetNanos == 0) {
            error = 0;
        }
        else {
            // A positive error means the thread woke early, a negative one that it woke late.
            // Example: target 5,000, now 5,300 gives error -300.
            error = targetNanos - nowNanos;

            logStateInfo(nowNanos);

            setTime(nowNanos);
        }

        // Adjust the target time
        targetNanos = nowNanos + interval;

        // Adjust the sleep time by half the error.
        if (error < 0) {
            // When late, the sleep is cut by half the lateness plus one. Example: sleep
            // 1,000,000,000 and error -400 give 999,999,799. If half the lateness exceeds the
            // sleep, the sleep is halved instead, so it stays positive.
            long errorHalved = error / -2;

            if (errorHalved > sleepNanos) {
                sleepNanos = sleepNanos / 2;
            }
            else {
                sleepNanos = sleepNanos - (errorHalved + 1);
            }
        }
        else {
            // Here error >= 0, so the sleep grows by half of it plus one. An error of 0 still adds
            // 1 ns.
            sleepNanos = sleepNanos + (+(error >> 1) + 1);
        }

        // Park the thread for a while.
        parkNanos(sleepNanos);
    }

    void logStateInfo(long nowNanos) {
        if (logger.isTraceEnabled()) {
            if (nowNanos != 0) {
                logger.trace("now:      {}", nowNanos);
            }
            logger.trace("target:   {}", targetNanos);
            logger.trace("error: {}", error);
            logger.trace("increment: {}", increment);
        }
    }

    /** Stops the update thread.
     *
     */
    public void stop() {
        // The update thread is checking for this to be true.
        active = false;
    }

    /**
     * This is synchronized with current(), so a reader never pairs the new time with the old
     * increment.
     */
    protected synchronized void setTime(long nanos) {
        this.currentNanos = nanos;

        // Reset increment
        logger.trace("increment before reset: {}", increment);
        increment = 0;
    }

    static void parkNanos(long nanos) {
        logger.trace("park {}", nanos);
        LockSupport.parkNanos(nanos);
    }

    /** Update thread.
     *
     */
    protected class UpdateThread extends Thread {
        /**
         * The thread is not marked daemon, so unless it was created from a daemon thread it keeps
         * the JVM alive until stop() is called.
         */
        public UpdateThread() {
            setName("HighFrequencyDateClock_UpdateThread");
        }

        /**
         * The first update runs one interval after start. active is checked only between updates,
         * so stop() takes effect after the current park ends.
         */
        @Override
        public void run() {
            // Pause right away to allow start method to return.
            parkNanos(interval);

            // Do stuff while we are still "active".
            while (active == true) {
                update();
            }
        }
    }

    /** Returns an immutable time.
     *
     * @return the current date and increment
     */
    public final synchronized HighFrequencyDate current() {
        // Post-increment: the first caller after each update gets increment 0, the next gets 1,
        // and so on. This orders readings taken within one interval.
        HighFrequencyDate hfd = new HighFrequencyDate(new Date(startMillis + (currentNanos - startNanos) / NANOS_PER_MILLI), increment++);

        return hfd;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Tracing
        sb.append("{ current: ");
        sb.append(currentNanos);
        sb.append(", start: ");
        sb.append(startNanos);
        sb.append(", error: ");
        sb.append(error);
        sb.append("}");

        return sb.toString();
    }
}
