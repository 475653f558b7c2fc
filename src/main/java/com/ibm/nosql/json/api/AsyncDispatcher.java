/*
 * Buffers write records from caller threads in a bounded queue and hands them in batches to an
 * AsyncInserter from a single daemon dispatch thread. Callers tag each record with their thread's
 * Counter and raise its queue count before enqueuing; the worker blocks for one record, drains
 * what else is waiting and passes the list on. init must run before insert or stop, since it
 * creates the queue, inserter and thread. stop enqueues a shutdown marker, waits on the thread
 * object until the worker sets done_, then shuts down the inserter's executor. Insert failures are
 * not thrown but kept for getLastError.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.NoSQLProperties;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class AsyncDispatcher {
  final static int MAX_QUE_CAPACITY;
  static {
    String maxcapacity = NoSQLProperties.getProperty("nosql.asyncMaxBatchSize");
    // Queue capacity comes from a property; parseInt throws NumberFormatException if the value is
    // missing or not a number, which fails class initialization.
    MAX_QUE_CAPACITY = Integer.parseInt(maxcapacity);
  }
  Thread                          dataDispatcher_    = null;
  BlockingQueue<WriteResult>      recordQueue_;
  AsyncInserter                   asyncInserter_;
  ThreadLocal<Counter>            counter_           = new ThreadLocal<Counter>() {
                                                      @Override
                                                      public Counter initialValue() {
                                                        return new Counter();
                                                      }
                                                    };

  /**
   * The marker is recognised by reference with ==, so an ordinary record with null fields is never
   * mistaken for it.
   */
  static final WriteResult               SHUTDOWN_REQUEST__    = new WriteResult(null, null, null);
  private static int asyncMaxThreadCount__ ;
  static {
    String maxcapacity = NoSQLProperties.getProperty("nosql.asyncMaxThreadCount");
    asyncMaxThreadCount__ = Integer.parseInt(maxcapacity);
  }

  int                             commitFrequency_;
  volatile boolean                shutdown_;
  volatile Exception              exception_;
  boolean done_ = false;

  public void init(int frequency, DB db) {
    exception_ = null;
    shutdown_ = false;
    // Only the first call builds the queue, inserter and thread; later calls just clear the error
    // and flag and keep the existing ones.
    if (dataDispatcher_ == null) {

      asyncInserter_ = new AsyncInserter();
      asyncInserter_.init(frequency, db, asyncMaxThreadCount__, asyncMaxThreadCount__);
      recordQueue_ = new ArrayBlockingQueue<WriteResult>(MAX_QUE_CAPACITY);
      dataDispatcher_ = AccessController.doPrivileged(new PrivilegedAction<Thread>() {
        @Override
        public Thread run() {
          // The batch limit is one more than the queue capacity, so with capacity 100 the worker
          // takes 1 record and drains up to 100, enough to empty a full queue in one pass.
          Thread t = new Thread(new InsertWorker(recordQueue_, MAX_QUE_CAPACITY + 1), "nosql-dispatch");
          t.setDaemon(true);
          return t;
        }
      });
      done_ = false;
      dataDispatcher_.start();
    }
  }

  public void stop() throws InterruptedException {
    Debug.out.println("Shutdown...");
    recordQueue_.put(SHUTDOWN_REQUEST__);
    
    // done_ is checked under the same monitor the worker notifies on, so a worker that already
    // finished does not leave stop waiting.
    synchronized(dataDispatcher_) {
      if (!done_) {
        Debug.out.println("Waiting...");
        try {
    	    dataDispatcher_.wait();
        }
        catch (Exception ex) {
        }
      }
    }
    asyncInserter_.executor_.shutdown();
    // Waits at most 60 seconds for running batches; the result is not checked.
    asyncInserter_.executor_.awaitTermination(60, TimeUnit.SECONDS);

    Debug.out.println("Total records: " + AsyncInserter.totalRecords_);
    Debug.out.println("Total workers: " + AsyncInserter.totalWorkers_);
    if (AsyncInserter.totalWorkers_ > 0)
      Debug.out.println("Average records per worker: "
                          + (AsyncInserter.totalRecords_ / AsyncInserter.totalWorkers_));
  }

  public void insertList(List<WriteResult> records) throws InterruptedException {
    Counter c = counter_.get();
    for (WriteResult o : records) {
      o.counter_ = c;
      // The count is raised before the put, so it already includes the record when the worker can
      // see it.
      synchronized(c) {
        c.queueCount_ ++;
      }
      recordQueue_.put(o);
    }
   }

  public void insert(WriteResult o) throws InterruptedException {
    Counter c = counter_.get();
    o.counter_ = c;
    synchronized(c) {
        c.queueCount_ ++;
    }
    recordQueue_.put(o);
  }

  public Exception getLastError() {
    return exception_;
  }

  class InsertWorker implements Runnable {

    private final BlockingQueue<WriteResult> queue_;
    private int maxBatchSize_;
    long                 committedCount_;

    InsertWorker(final BlockingQueue<WriteResult> q, final int maxBatchSize) {
      queue_ = q;
      maxBatchSize_ = maxBatchSize;
    }

    @Override
    public void run() {
      try {
        shutdown_ = false;
        while (!shutdown_) {
          consumeQueue();
        }
      }
      catch (InterruptedException ex) {
      }
      finally {
        // Runs in finally so stop is released even when the worker is interrupted.
        synchronized (dataDispatcher_) {
          done_ = true;
          //notify the shutdown thread.
          dataDispatcher_.notify();
        }
      }
    }

    void consumeQueue() throws InterruptedException {
      ArrayList<WriteResult> recordsBatch = new ArrayList<WriteResult>(maxBatchSize_);

      Object dbObj = queue_.take();
      if (dbObj == SHUTDOWN_REQUEST__) {
        shutdown_ = true;
        return;
      }
      recordsBatch.add((WriteResult) dbObj);
      // drainTo does not block; it takes only what is already queued, keeping the batch at most
      // maxBatchSize_ records.
      queue_.drainTo(recordsBatch, maxBatchSize_ - 1);

      // The shutdown marker may sit anywhere in the batch, since other threads can still queue
      // records after it. It is removed and the other drained records are still inserted before
      // the loop ends.
      for (int i = recordsBatch.size() - 1; i >= 0; i--) {
        if (recordsBatch.get(i) == SHUTDOWN_REQUEST__) {
          recordsBatch.remove(i);
          shutdown_ = true;
        }
      }
      if (shutdown_ && recordsBatch.size() == 0)
        return;

      try {
        asyncInserter_.insertList(recordsBatch);
      }
      catch (Exception ex) {
        // Only the latest failure is kept; the failed batch is not retried and the loop carries on
        // with the next one.
        exception_ = ex;
        Debug.out.println(ex.getMessage());
      }
    }
  }

  int getThreadCount() {
    return 10;
  }

}
