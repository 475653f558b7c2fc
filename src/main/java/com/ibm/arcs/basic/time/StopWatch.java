/*
 * Accumulates running time in elapsedMillis across start and stop: each stop adds the span since
 * startMillis, and reads add the current running span on the fly. Every method that reads or
 * writes more than one field is synchronized, so a reader never sees a start time and a total from
 * different runs.
 */
package com.ibm.arcs.basic.time;

/**
 * Measures elapsed wall clock time in milliseconds. The watch may be read
 * while it runs; the fields are volatile since one thread may start and stop
 * the watch while others read it.
 *
 */
public class StopWatch {
	private volatile boolean running;
	private volatile long startMillis;
	private volatile long elapsedMillis;

	/**
	 * Starts the watch from zero.
	 */
	public void start() {
		start(true);
	}

	/**
	 * Starts the watch.
	 *
	 * @param restart When true the watch begins again from zero. When false a
	 *                running watch keeps running untouched and a stopped watch
	 *                resumes from the time it already holds.
	 */
	public synchronized void start(boolean restart) {
		// Example of resuming: run 100 ms, stop, call start(false), run 50 ms, and getElapsed
		// returns 150.
		if (running && !restart) {
			return;
		}
		if (restart) {
			elapsedMillis = 0;
		}
		startMillis = System.currentTimeMillis();
		running = true;
	}

	/**
	 * Stops the watch, keeping the elapsed time.
	 */
	public synchronized void stop() {
		if (running) {
			elapsedMillis += System.currentTimeMillis() - startMillis;
			running = false;
		}
	}

	/**
	 * Stops the watch and clears the elapsed time to zero.
	 */
	public synchronized void reset() {
		// Called while running, the span since the last start is dropped as well.
		running = false;
		elapsedMillis = 0;
	}

	/**
	 * Gets the elapsed time: up to now while running, else up to the last stop.
	 *
	 * @return The elapsed time in milliseconds.
	 */
	public long getElapsed() {
		return getCurrentElapsed();
	}

	/**
	 * Gets the elapsed time up to now.
	 *
	 * @return The elapsed time in milliseconds.
	 */
	public synchronized long getCurrentElapsed() {
		if (running) {
			return elapsedMillis + System.currentTimeMillis() - startMillis;
		}
		return elapsedMillis;
	}
}
