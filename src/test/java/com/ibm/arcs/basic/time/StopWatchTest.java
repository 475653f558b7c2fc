/*
 * Checks the start, stop and reset behaviour of StopWatch. start(false) leaves a running watch
 * alone, and start(true) after stop begins again from zero. A stopped watch keeps a fixed elapsed
 * time, and reset stops the watch and clears it.
 */
package com.ibm.arcs.basic.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopWatchTest {

	@Test
	public void startFalseDoesNotRestartARunningWatch() throws Exception {
		StopWatch sw = new StopWatch();
		sw.start(false);
		Thread.sleep(40);
		sw.start(false);
		// Had the second start restarted the watch, elapsed would be near zero rather than at
		// least 40 ms.
		assertTrue(sw.getElapsed() >= 40);
	}

	@Test
	public void startAfterStopBeginsFromZero() throws Exception {
		StopWatch sw = new StopWatch();
		sw.start(true);
		Thread.sleep(40);
		sw.stop();
		long first = sw.getElapsed();
		assertTrue(first >= 40);
		Thread.sleep(20);
		// Once stopped, the watch must not keep counting through the 20 ms sleep.
		assertEquals(first, sw.getElapsed());
		sw.start(true);
		sw.stop();
		assertTrue(sw.getElapsed() < 40);
	}

	@Test
	public void resetStopsAndClears() throws Exception {
		StopWatch sw = new StopWatch();
		sw.start();
		Thread.sleep(20);
		sw.reset();
		Thread.sleep(20);
		assertEquals(0, sw.getCurrentElapsed());
	}
}
