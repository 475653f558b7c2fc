/*
 * Streams records into a collection through a bounded queue that a single daemon worker thread
 * drains and inserts in batches. Callers run init first, then feed records with insertList, which
 * blocks while the queue is full, and finish with stop, which enqueues a shutdown marker and waits
 * for the worker to finish. The caller and worker share the count, the last error and the done
 * flag. Commits happen every commitFrequency records, and once more at shutdown, when that
 * frequency is positive.
 */
package com.ibm.nosql.json.internal;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.api.DBObject;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DataInserter {
    static final int MAX_QUE_CAPACITY = 99;
    Thread dataInserter_ = null;
    BlockingQueue<DBObject> recordQueue_;
    /**
     * The worker compares this marker by identity, so only this instance ends it, not another
     * empty record.
     */
    static final BasicDBObject SHUTDOWN_REQUEST__ = new BasicDBObject();
    DBCollection collection_;
    int commitFrequency_;
    volatile boolean shutdown_;
    /**
     * Only the latest insert or commit failure is kept; the worker continues after a failure, so
     * later errors replace earlier ones.
     */
    volatile Exception exception_;
    boolean done_ = false;
    volatile long count_;

    
    /**
     * The thread and queue are created on the first call and again after the thread has ended.
     * Other calls reset the collection, counters and error but keep using the same thread.
     */
    public void init(DBCollection collection, int commitFrequency) {
        this.collection_ = collection;
        this.commitFrequency_ = commitFrequency;
        exception_ = null;
        count_ = 0;
        shutdown_=false;
        // A finished thread cannot be restarted, so a new queue and thread replace it; otherwise
        // the running worker serves the new collection.
        if (dataInserter_ == null || done_) {
            recordQueue_ = new ArrayBlockingQueue<DBObject>(MAX_QUE_CAPACITY);
            dataInserter_ = AccessController.doPrivileged(
                new PrivilegedAction<Thread>() {
                    public Thread run() {
                        // A batch size of 100 is one take plus a drain of up to 99, the queue's
                        // capacity.
                        Thread thread = new Thread(new InsertWorker(recordQueue_, 100), "datainserter");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            done_ = false;
            dataInserter_.start();
        }
    }
    
    public void stop() throws InterruptedException {
        recordQueue_.put(SHUTDOWN_REQUEST__);
        // done_ is read under the same monitor the worker holds while setting it and notifying, so
        // stop does not wait on a worker that has already finished.
        synchronized (dataInserter_) {
            if (!done_) {
                Debug.out.println("Waiting...");
                try {
                    dataInserter_.wait();
                } catch (Exception ex) {
                    Debug.out.println(ex);
                }
            }
        }
    }

    
    public void insertList(List<DBObject> records) throws InterruptedException {
        for (DBObject o : records) {
            recordQueue_.put(o);
        }
    }
    
    public Exception getLastError() {
        return exception_;
    }
    
    public long getCount() {
        return count_;
    }
    
    class InsertWorker implements Runnable {
        private final BlockingQueue<DBObject> queue_;
        private int maxBatchSize_;
        private ArrayList<DBObject> recordsBatch_;
        long committedCount_;
        
        InsertWorker(BlockingQueue<DBObject> q, int maxBatchSize) {
            queue_ = q;
            maxBatchSize_ = maxBatchSize;
            recordsBatch_ = new ArrayList<DBObject>(maxBatchSize);
        }
        
        public void run() {
            try {
                shutdown_ = false;
                while (!shutdown_) {
                    consumeQueue();
                }
                try {
                    if ((commitFrequency_ > 0)) {
                        collection_.getDB().commitTransaction();
                    }
                } catch (DBException ex) {
                    exception_ = ex;
                    Debug.out.println(ex);
                }
            } catch (InterruptedException ex) {
                Debug.out.println(ex);
            } finally {
                synchronized (dataInserter_) {
                    DataInserter.this.done_ = true;
                    dataInserter_.notify();
                }
            }
        }
        
        void consumeQueue() throws InterruptedException {
            recordsBatch_.clear();

            DBObject dbObj = queue_.take();
            if (dbObj == SHUTDOWN_REQUEST__) {
                shutdown_ = true;
                return;
            }
            recordsBatch_.add(dbObj);
            // Adds up to 99 waiting records without blocking, so a batch holds 1 to 100 entries.
            queue_.drainTo(recordsBatch_, maxBatchSize_-1);
            // stop enqueues the marker after the records, so it can land at the end of a drained
            // batch; it is dropped and the records before it are still inserted.
            if (recordsBatch_.get(recordsBatch_.size()-1) == SHUTDOWN_REQUEST__) {
                recordsBatch_.remove(recordsBatch_.size()-1);
                shutdown_ = true;
                if (recordsBatch_.size() == 0) {
                    return;
                }
            }
            
            try {
                collection_.insert(recordsBatch_);
                count_ += recordsBatch_.size();
                // Example: with commitFrequency 250 and full batches of 100, commits happen at
                // counts 300 and 600, where the gap from the last commit first reaches 250.
                if ((commitFrequency_ > 0) && ((count_ - committedCount_) >= commitFrequency_)) {
                    collection_.getDB().commitTransaction();
                    committedCount_ = count_;
                }
            } catch (Exception ex) {
                exception_ = ex;
                Debug.out.println(ex.getMessage());
            }
        }
    }
}
