package com.ibm.arcs.basic.time;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps time at second granularity with an increment per second.
 *  The offset of each update from the second boundary is corrected
 *  by adjusting the sleep period before the next second is
 *  to be calculated.
 *
 */
public class HighFrequencySecondClock
{
    private static final Logger logger = LoggerFactory.getLogger(HighFrequencySecondClock.class);

    private static final long ONE_SECOND = 1000L;

    // Initial start time
    private long startMillis;
    private int startSeconds;

    // Current error
    private static volatile long error = 0;

    // Timing fields
    private long currentMillis = 0;
    private int currentSeconds = 0;

    // Increment is reset to 0 every second. It is returned
    // in the time structure and incremented after each use.
    private int increment = 0;

    // The thread that performs the sleep and time computation.
    private UpdateThread updateThread = null;

    // Terminates the update thread if this is false.
    private volatile boolean active = false;

    /**
     * A repeated start returns without effect. With alignToSecond the caller sleeps to the next
     * wall-clock second: startMillis 10,250 gives an offset of 750. A start exactly on a boundary
     * waits a full 1,000.
     */
    public void start(boolean alignToSecond) {
        // Returns if already started.
        if (active == true) {
            return;
        }
        // Activates update thread on exit since it is spawned after this call.
        active = true;

        // Snapshot time.
        startMillis = System.currentTimeMillis();
        startSeconds = (int) (startMillis / ONE_SECOND);

        // If needed, pad the first time to the next full second boundary.
        if (alignToSecond) {
            long offsetMillis = ONE_SECOND - (startMillis % ONE_SECOND);

            // Abort immediately if the thread gets interrupted.
            try {
                sleep(offsetMillis);
            }
            catch (InterruptedException ie) {
                // An interrupt during alignment leaves the clock inactive with no update thread.
                // Thread.sleep has already cleared the interrupt status when it throws.
                cleanup();
                return;
            }

            // Set time to the second boundary.
            setTime(startMillis + offsetMillis);
        }
        else {
            setTime(startMillis);
        }

        logger.debug("HighFrequencySecondClock Start Time: {} ms", startMillis);

        // Create and start the update thread.
        logger.trace("Starting update thread");
        updateThread = new UpdateThread();
        updateThread.start();
    }

    /** Stops the update thread.
     *
     */
    public void stop() {
        // The update thread is checking for this to be true.
        active = false;

        // The interrupt wakes the thread from its sleep, so stopping does not wait up to a second
        // for the next loop check.
        if (updateThread != null) {
            updateThread.interrupt();
        }
    }

    static protected void sleep(long sleepMillis) throws InterruptedException {
        logger.trace("sleep {}", sleepMillis);
        Thread.sleep(sleepMillis);
    }

    /** Sets the current time and resets the increment.
     *
     * @param millis
     */
    protected synchronized void setTime(long millis) {
        this.currentMillis = millis;
        this.currentSeconds = (int) (millis / ONE_SECOND);

        // Reset increment
        logger.trace("increment={}", increment);
        increment = 0;
    }

    /** Update thread.
     *
     */
    protected class UpdateThread extends Thread {
        public UpdateThread() {
            setName("HighFrequencySecondClock_UpdateThread");
            // As a daemon, the thread does not keep the JVM from exiting.
            setDaemon(true);
        }

        @Override
        public void run() {
            // Pause right away to allow start method to return.
            // Abort if the thread has been interrupted.
            try {
                // The first update happens one second after start.
                HighFrequencySecondClock.sleep(ONE_SECOND);
            }
            catch (InterruptedException ie) {
                cleanup();
                return;
            }

            // Do stuff while we are still "active".
            while (active == true) {
                long sleepMillis;
                long nowMillis = System.currentTimeMillis();

                // Offset from the second boundary.
                error = nowMillis % ONE_SECOND;

                if (logger.isTraceEnabled()) {
                    logger.trace("now:      " + nowMillis);
                    logger.trace("previous: " + currentMillis);
                    logger.trace("error: " + error);
                }

                // The actual wake time is stored, so currentSeconds is the second in which the
                // thread woke.
                setTime(nowMillis);

                // start with a full second sleep.
                sleepMillis = ONE_SECOND;

                // error is the number of milliseconds past the boundary. Examples: 1 gives a sleep
                // of 999, 0 gives 999, 200 gives 899, 800 gives 1,401 and 999 gives 1,001. Values
                // up to 500 shorten the sleep; larger ones lengthen it.
                if (error == 1) {
                    // Shorten the sleep by one millisecond.
                    sleepMillis = sleepMillis - 1;
                }
                else if (error <= 500) {
                    // Shorten the sleep by a little more than half the error.
                    sleepMillis = sleepMillis - ((error >> 1) + 1);
                }
                else if (error < (ONE_SECOND - 1)) {
                    // Lengthen the sleep by a little more than half the error.
                    sleepMillis = sleepMillis + ((error >> 1) + 1);
                }
                else {
                    // Lengthen the sleep by one millisecond.
                    sleepMillis = sleepMillis + 1;
                }

                // Abort if the thread has been interrupted.
                try {
                    HighFrequencySecondClock.sleep(sleepMillis);
                }
                catch (InterruptedException ie) {
                    cleanup();
                    return;
                }
            }
        }
    }

    /**
     * This is called from both the starting thread and the update thread. The current time and
     * increment are left as they were.
     */
    void cleanup() {
        // Supports being called already interrupted.
        active = false;

        // Let this one go.
        updateThread = null;
    }

    /** Returns an immutable time.
     *
     * @return the current second and increment
     */
    public final synchronized HighFrequencySecond current() {
        // Post-increment: the first reading in each second gets increment 0, and later readings in
        // the same second get 1, 2 and so on.
        HighFrequencySecond hft = new HighFrequencySecond(currentSeconds, increment++);
        return hft;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Tracing
        sb.append("{ time: ");
        sb.append(currentSeconds);
        sb.append(", start: ");
        sb.append(startSeconds);
        sb.append(", error: ");
        sb.append(error);
        sb.append(", current: ");
        sb.append(currentMillis);
        sb.append("}");

        return sb.toString();
    }
}
