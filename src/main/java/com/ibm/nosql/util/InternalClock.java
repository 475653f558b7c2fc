package com.ibm.nosql.util;

import com.ibm.arcs.basic.time.HighFrequencySecond;
import com.ibm.arcs.basic.time.HighFrequencySecondClock;

import org.bson.types.BSONTimestamp;

/**
 * InternalClock provides the current time as seconds plus an increment counter.
 */
public class InternalClock {
   /**
    * One clock is shared by every caller in the JVM, so start and stop affect all users of this
    * class.
    */
   private final static HighFrequencySecondClock clock = new HighFrequencySecondClock();
   
   /**
    * Returns the current time from the shared clock.
    */
   public static HighFrequencySecond current(){
      return clock.current();
   }
   
   /**
    * Returns a BSONTimestamp representing the current time.
    */
   public static BSONTimestamp currentBSONTimestamp(){
      // The clock is read once so that seconds and increment come from the same instant.
      HighFrequencySecond timestamp = clock.current();
      return new BSONTimestamp(timestamp.getSeconds(), timestamp.getIncrement());
   }
   
   /**
    * Starts the shared clock.
    * @param alignToSecond passed through to the underlying clock
    */
   public static void start(boolean alignToSecond){
      clock.start(alignToSecond);
   }
   
   /**
    * Stops the shared clock.
    */
   public static void stop(){
      clock.stop();
   }
}
