package com.ibm.arcs.basic.benchmark;

import com.ibm.arcs.basic.time.StopWatch;

/*******************************************************************
 * A utility class which performs a task in a loop such that the
 * loop runs for the provided minimum duration.
 * 
 * <br>
 * Example usage:
 * <pre>
 * 	long delay = 3000;
 * 	MinimumLoopTask loopTask = new MinimumLoopTask(delay,
 * 			new MinimumLoopTask.LoopingTask() {
 * 		
 * 		@Override
 * 		public void run(final long iterations) {
 * 			for(long i = iterations; i > 0; i--) {
 * 				instantiate an object 
 * 					or do some mathematical operations
 * 					or create an array, write to it, and delete it
 * 			}
 * 		}
 * 	});
 * 		
 * loopTask.run();
 * String metrics = loopTask.toPrintString();
 * </pre>
 */
public class MinimumLoopTask
{

	/*******************************************************************
	 * Callback which defines the task that should run in a loop.
	 */
	public static interface LoopingTask {
		
		/*******************************************************************
		 * Callback which should perform the task that needs to be run
		 * against the specified number of iterations.
		 * The code searches for an iteration count that produces a timing
		 * of at least the provided minimum duration of this timer.
		 * 
		 * @param numIterations  The number of times to perform the task.
		 */
		public void run(final long numIterations);
	}


	/**
	 * Threshold compared against the StopWatch elapsed value, so it must be given in the same
	 * unit.
	 */
	private final long minimumDuration;
	private long duration = 0;
	/**
	 * Starts at 1 and doubles each pass, so it is always a power of two: 1, 2, 4, 8 and so on.
	 */
	private long iterations = 1;// total number of iterations
	private final LoopingTask loopingTask;
	private boolean hasRun = false; // flag

	/*******************************************************************
	 * Creates a new Loop task that runs for at least the provided
	 * minimum duration.
	 * 
	 * @param minimumDuration The minimum duration that the provided
	 *        callback should run.
	 * @param callback The task that should be performed in a loop.
	 */
	public MinimumLoopTask(final long minimumDuration,
			final LoopingTask callback) {
		// No check is made here; a minimum of zero or less stops after the first pass with one
		// iteration.
		this.minimumDuration = minimumDuration;
		this.loopingTask = callback;
	}

	/*******************************************************************
	 * Gets the number of iterations of the last timed pass; this method
	 * reflects '1' iteration until {@link #run()} method has been invoked.
	 * 
	 * @return The number of iterations.
	 */
	public long getIterations() {
		return iterations;
	}

	/*******************************************************************
	 * Gets the time that the provided callback has been running in the
	 * last timed pass; this method reflects '0' until {@link #run()} has
	 * been invoked.
	 * 
	 * @return The duration time.
	 */
	public long getDuration() {
		return this.duration;
	}

	/*******************************************************************
	 * Resets this timer to effectively restart it.
	 */
	public void reset() {
		// Restores the values from construction, so the next run starts again at one iteration.
		this.duration = 0;
		this.iterations = 1;
		this.hasRun = false;
	}

	/*******************************************************************
	 * Runs the provided callback until the minimum duration time has
	 * been reached.  This method runs the provided callback, doubling
	 * the number of iterations each pass, until
	 * {@link #getDuration()} is equal to or greater than the
	 * specified minimum duration.  The duration time, as well as the
	 * number of iterations is available via accessor 
	 * {@link #getDuration()} and {@link #getIterations()}.
	 * 
	 * @see #toPrintString
	 */
	public void run() {
		if(hasRun == true) {
			return;
		}

		StopWatch sw = new StopWatch();

		// looping until minimum duration reached
		while(true) {
			// A fresh start each pass, so the elapsed value covers only this pass and not the
			// earlier shorter ones.
			sw.start(true); // get CPU time
			loopingTask.run(iterations);
			sw.stop();
			// Only the last pass is kept. A run of 1+2+4 iterations that stops at 4 reports 4
			// iterations and the time of that pass alone.
			duration = sw.getElapsed();
			if(duration >= minimumDuration) {
				break; // we ran the test with the 'current' iteration count
			}
			// Doubling reaches the minimum in about log2 passes. If each iteration costs the same,
			// the reported pass takes up to twice the minimum.
			iterations *= 2; // double the number of iterations and try again
		}
	}

	/*******************************************************************
	 * Provides a string which reflects the timing information in this
	 * timer. Must run {@link #run()} method before this method.
	 * 
	 * @return A string which contains timing metrics.
	 * 
	 * @see #run
	 */
	public String toPrintString() {
		// Elapsed time is divided by 1000 to give seconds. For 4096 iterations in 3200 units that
		// is 4096 / 3.2 = 1280 per second. Before run, duration is 0, and double division gives
		// Infinity rather than an exception.
		double perSecs = (double)iterations / (double)(duration / 1000d); // iterations per second
		final String msg = String.format("iterations: %d , duration: %d , duration per iteration: %3.8f, iterations/sec: %3.3f",
				iterations, duration, (double)duration/(double)iterations, perSecs);
		return msg;
	}

}
