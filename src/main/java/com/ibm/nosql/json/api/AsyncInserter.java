/*
 * Runs inserts of write results on a pool of daemon worker threads, where each worker takes one
 * list of records and writes it over its own JDBC connection in one transaction. init builds the
 * bounded work queue, the semaphore and the executor once, and must run before insertList.
 * insertList takes a semaphore permit, submits an InsertWorkerBatching and counts records and
 * workers. The worker groups consecutive records with the same SQL into JDBC batches, creates a
 * missing collection table and retries, commits, then reports each record's outcome through
 * notifyDone. In its finally block it decrements each record's shared queue counter and returns
 * the permit, while the static insertRecords writes records one at a time on a caller's connection
 * and serves as the fallback when a group fails.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.Debug;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * To process batches of insert asynchronously
 */
class AsyncInserter {

    /**
     * Database whose data source and credentials each worker uses to open its own connection;
     * replaced on every init call and handed to each worker when insertList creates it.
     */
    DB db_;
    BlockingQueue<Runnable> workQueue_;
    /**
     * Fixed capacity of the executor's work queue; tasks that find the queue full and the pool at
     * its maximum go to the rejection handler.
     */
    static final int MAX_QUE_CAPACITY = 99;
    /**
     * Created by the first init only; later init calls keep this executor, so new thread counts
     * given then do not resize it.
     */
    ThreadPoolExecutor executor_; 

    int commitFrequency_;
    int coreThreadCount_;
    int maxThreadCount_;

    /**
     * Stores the settings; the work queue, semaphore and executor are created on the first call only.
     */
    public void init(int commitFrequency, DB db, int coreThreadCount, int maxThreadCount) { 

        commitFrequency_ = commitFrequency;
        db_ = db;
        coreThreadCount_ = coreThreadCount;
        maxThreadCount_ = maxThreadCount;

        // The null check makes the queue, semaphore and pool one-time, while the assignments above
        // still run on every call.
        if (executor_ == null) {
            // The rejection handler of the pool puts into this same queue, so both must refer to
            // one object.
            workQueue_ = new ArrayBlockingQueue<Runnable>(MAX_QUE_CAPACITY);
            semaphore_ = new Semaphore(maxThreadCount);

            // The executor is built inside a privileged block, so construction is checked against
            // this code's permissions rather than those of its callers.
            executor_ = AccessController.doPrivileged(new PrivilegedAction<ThreadPoolExecutor>() {
                public ThreadPoolExecutor run() {
                    // Core and maximum thread counts come from the fields just set; idle threads
                    // above the core count end after two seconds.
                    return new NoSQLThreadPoolExecutor(coreThreadCount_, maxThreadCount_,
                                                            2, TimeUnit.SECONDS, workQueue_,
                                                            new ThreadFactory() {
                                                                public Thread newThread(Runnable r) {
                                                                    Thread t = Executors
                                                                        .defaultThreadFactory()
                                                                        .newThread(
                                                                            r);
                                                                    // Daemon threads don't keep the JVM running when
                                                                    // only pool workers are left.
                                                                    t.setDaemon(true);
                                                                    return t;
                                                                }
                                                            });
                }
            });
        }
    }

    /**
     * Thread pool that differs from the standard one only in its rejection handler, which waits
     * for queue space instead of throwing.
     */
    class NoSQLThreadPoolExecutor extends ThreadPoolExecutor {

        // YES, this CTOR has one long.
        public NoSQLThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                       TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                       ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);

            // Rejected tasks are put back into the queue, blocking until there is room
            setRejectedExecutionHandler(new RejectedExecutionHandler() {
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    try {
                        // put blocks the submitting thread until the queue has room, so a rejected
                        // list is queued rather than dropped.
                        workQueue_.put(r);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Holds maxThreadCount permits; insertList takes one per submitted list and the worker's
     * finally block returns it, capping the number of outstanding lists.
     */
    Semaphore semaphore_;
    /**
     * Running tallies shared by all inserters, raised by insertList each time a list is submitted.
     */
    static volatile int totalRecords_=0;
    static volatile int totalWorkers_=0;
    /**
     * Must notify the completion status back for all the records in this list
     */
    public void insertList(ArrayList<WriteResult> records)  throws InterruptedException {
            // Blocks once maxThreadCount lists are outstanding, until a worker finishes and
            // releases its permit.
            semaphore_.acquire();
            // The worker gets the db_ current at submission time, so a later init does not change
            // a list already handed over.
            executor_.execute(new InsertWorkerBatching(db_, records));
            totalRecords_ += records.size();
            totalWorkers_++;
    }

    /**
     * Writes one list of records over one connection with auto-commit off, reusing one prepared
     * statement for runs of single records with identical SQL and sending each run as one JDBC
     * batch.
     */
    class InsertWorkerBatching implements Runnable {

        /**
         * The submitted list; when the run ends every entry has had its counter decremented,
         * whatever happened.
         */
        private ArrayList<WriteResult> recordsBatch_;
        private DB db_;

        InsertWorkerBatching(DB db, ArrayList<WriteResult> records) {
            db_ = db;
            recordsBatch_ = records;
        }

        public void run() {
            Connection con = null;
            PreparedStatement ps = null;
            WriteResult wr = null;
            // Records bound into the statement now being built, in order; error reporting and the
            // retry step-back rely on its size and order matching the rows added.
            ArrayList<WriteResult> batch = new ArrayList<WriteResult>();

            try {
                // The connection is opened per worker; if this fails, con stays null and the outer
                // catch notifies every record with the exception.
                con = db_.ds_.getConnection(db_.getUser2(), db_.getPass2());
                try {
                    // Auto-commit off keeps the whole list in one transaction, committed in the
                    // finally block below.
                    con.setAutoCommit(false);
                    int n = recordsBatch_.size();
                    WriteResult wr1,wr2;
                    // Iterate over all the records
                    for (int i = 0; i < n; i++) {
                        wr = recordsBatch_.get(i);
                        try {
                            // Clearing at the start of each record means the error handlers only
                            // see records of the statement that failed.
                            batch.clear();
                            // A fresh statement is prepared for each record or group and closed
                            // once it has run.
                            ps = con.prepareStatement(wr.sql_);

                            if (wr.batch_ == null) { //single record no need for batch
                                batch.clear();
                                /* Peek ahead to see how many times we can re-use a prepared statement */
                                wr1 = wr;  //wr1 is the record to be written, wr2 is the next one in sequence
                                // Worked example: records A, B, C share SQL S and D uses T. With
                                // i=0, A and B are added as the loop advances, wr1 ends on C with
                                // k=3, and i is set to 2. C is then added, the three rows run as
                                // one batch, and the loop's i++ moves on to D.
                                int k = i+1;
                                if (k<n) {
                                	wr2 = recordsBatch_.get(k);
                                	// Records are grouped while consecutive entries share the same
                                	// SQL text, so one prepared statement is reused for the run.
                                	// Only records without their own batch are taken into the
                                	// group.
                                	while (wr2!=null && wr2.batch_ == null && wr1.sql_.equals(wr2.sql_)) { //group records with same ps
                                		batch.add(wr1);
                                		DBData.setObjectX(ps, 1, wr1.id_);
                                		ps.setBytes(2, wr1.data_);
                                		ps.addBatch();

                                		wr1 = wr2; // Next iteration of the loop
                                		k++;
                                		if (k<n) {
                                			wr2 = recordsBatch_.get(k);
                                		}
                                		else {
                                			wr2 = null;    //was the last record	
                            			} 
                            		}
                                	// Set only when a following record exists; for the last record
                                	// in the list, i already points at it.
                                	i = k-1;  // resume here at next iteration
                            	}                              	
                                // wr1 differs from wr only when at least one following record
                                // joined the group; otherwise the record runs alone through
                                // executeUpdate.
                                if (wr1!=wr) { // We used PS
                                	batch.add(wr1);
                                	DBData.setObjectX(ps, 1, wr1.id_);
                                	ps.setBytes(2, wr1.data_);
                                	ps.addBatch();
                                	// A missing-table failure is rethrown from here to the
                                	// BatchUpdateException handler; other row failures are
                                	// reported per record and the loop goes on.
                                	executeBatchAndNotifyErrors(ps,batch);	
                                	batch.clear();
                                } else {
                                	  batch.clear();
                                	  // The lone record still goes into batch so the error
                                	  // handlers see a size of one when stepping back or choosing
                                	  // how to report.
                                	  batch.add(wr1);
                                	  DBData.setObjectX(ps, 1, wr.id_);
                                	  ps.setBytes(2, wr.data_);
                                	  ps.executeUpdate();
                                }
                            } else { //multi record insert uses collection batch
                                batch.clear();
                                // A record carrying its own documents is one entry in batch,
                                // although each of its documents becomes a row in the JDBC batch.
                                batch.add(wr);                            	
                                for (DBObject o : wr.batch_) {
                                    Object id = wr.collection_.getObjectID(o);
                                    byte[] bson = o.toBSON(false);
                                    // The length check runs on the serialized document before it
                                    // is bound.
                                    wr.collection_.CheckBsonLength(bson);

                                    DBData.setObjectX(ps, 1, id);

                                    ps.setBytes(2, bson);
                                	ps.addBatch();
                                	
                                }
                                ps.executeBatch();
                                batch.clear();
                            }
                            // Nulling ps after closing it keeps the finally block from closing the
                            // same statement again.
                            ps.close();
                            ps = null;
                        }
                        //catch table not found or constraint error
                        catch (BatchUpdateException ex) {
                        	Debug.out.println(ex.getMessage());
                            SQLException sqlException = ex.getNextException();
                            // SQLState 42704 means an undefined object, which here is taken as a
                            // missing collection table. The table is then created with an id
                            // column type guessed from the first id before the record is retried.
                            if (sqlException != null && "42704".equals(sqlException.getSQLState())) {
                                // The id column type is guessed from the single record's id, or
                                // from the first document's id when the record carries a batch.
                                if (wr.batch_ == null) {
                                    wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.id_));
                                } else {
                                    wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.batch_[0].getID()));
                                }
                                // This commit makes the new table, together with any rows already
                                // written on this connection, durable before the retry.
                                con.commit();
                                // Steps the loop back to the first record of the failed batch so
                                // it is prepared and bound again once the table is created and
                                // committed.
                                DBData.close(ps);
                                ps = null;
                                // For a grouped run of 3 records ending at i=2, i becomes -1 and
                                // the loop's i++ restarts at index 0. A record with its own
                                // documents has a batch size of one, so that same record is
                                // retried.
                                i = i - batch.size();
                                batch.clear();
                            }
                            else {
                                // Rows that did succeed are committed before the failed rows are
                                // reported.
                                con.commit();
                                notifyBatchErrors(batch,ex);                         
                            }
                        	
                        } catch (SQLException ex) {
                        	Debug.out.println(ex.getMessage());
                            ps = null;
                            // TODO Optimize If a batch of records failing,
                            // instead of AsyncInserter.insertRecords, just go to generate
                            // this 1 record query and commit for failover (handle and clear
                            // flush) and continue else
                        	
                            if ("42704".equals(ex.getSQLState())) {
                                if (wr.batch_ == null) {
                                    wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.id_));
                                } else {
                                    wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.batch_[0].getID()));
                                }
                                con.commit();
                                // Steps the loop back so it restarts at the first record of the
                                // failed group once the table exists. For example, with i=5 and a
                                // batch of 4 records, i becomes 1 and the loop's i++ resumes at
                                // record 2. If the batch is empty, as when the prepare fails, i
                                // steps back by one so the same record is retried.
                                i = i - Math.max(1, batch.size());  //The failed batch starts at i-batch.size();
                            } else { //Failed, but not with table not found
                            	// A lone record takes the exception directly; a group is rewritten
                            	// one record at a time by insertRecords on the same connection, so
                            	// only the records that really fail are notified.
                            	if (batch.size()<=1) {
	                                wr.notifyDone(ex);
                            	}
                            	else {
                            	   AsyncInserter.insertRecords(con,batch);	
                            	}
                            }
                        }
                    } // End for each record
                } finally {
                    try {
                        // Commits whatever succeeded, then reports success to every record that
                        // has no recorded error. If the commit fails, everything is rolled back
                        // and every record without an error of its own gets the commit exception.
                        con.commit();
                        // Records that got an error earlier keep it; success here covers
                        // everything written in this transaction.
                        for (int i = 0; i < recordsBatch_.size(); i++) {
                            wr = recordsBatch_.get(i);
                            if (wr._lastErrorResult == null) {
                                wr.notifyDone(null);
                            }
                        }
                    } catch (SQLException ex) {
                    	Debug.out.println(ex.getMessage());
                        try {
                            // A failed rollback changes nothing further here; the commit exception
                            // is what gets reported.
                            con.rollback();
                        } catch (SQLException ex1) {
                        }
                        for (int i = 0; i < recordsBatch_.size(); i++) {
                            wr = recordsBatch_.get(i);
                            if (wr._lastErrorResult == null) {
                                wr.notifyDone(ex);
                            }
                        }
                    }
                }

            } catch (SQLException ex) {
            	Debug.out.println(ex.getMessage());
            	ex.printStackTrace(Debug.out);
                // When the connection was opened, the inner finally has already notified each
                // record, so only a failed getConnection leaves records to notify here.
                if (con == null) {
                    for (int i = 0; i < recordsBatch_.size(); i++) {
                        recordsBatch_.get(i).notifyDone(ex);
                    }
                }
            } finally {
                // Runs on every path, so each record's counter is decremented once and the permit
                // returned even after a failure.
                DBData.close(ps);
                DBData.close(con);
                for (int i = 0; i < recordsBatch_.size(); i++) {
                    wr = recordsBatch_.get(i);
                    // queueCount_ is shared between records and a waiting thread, so it changes
                    // only while holding the counter's monitor; notify at zero wakes one thread
                    // waiting on that counter.
                    synchronized(wr.counter_) {
                        wr.counter_.queueCount_--;
                        if (wr.counter_.queueCount_ == 0) {
                            wr.counter_.notify();
                        }
                    }
                }
                // Without this release, insertList would block for good once maxThreadCount lists
                // had been submitted.
                semaphore_.release();
            }
        }
        
        /**
         * Executes the built batch and reports failed rows itself; only a missing-table failure
         * propagates, so the caller can create the table and replay the whole group.
         */
        private void executeBatchAndNotifyErrors(PreparedStatement ps, ArrayList<WriteResult> batch) throws SQLException {
            try {
                ps.executeBatch();
            } catch (BatchUpdateException ex) {
                if (ex.getNextException() != null && "42704".equals(ex.getNextException().getSQLState()))
                    throw ex;
            	 notifyBatchErrors(batch,ex);
            } 	
        }
        
        /**
         * Maps failed update counts to the records of the batch and gives each failure the next
         * exception of the chain, using the batch exception itself once the chain runs out.
         */
        private void notifyBatchErrors(ArrayList<WriteResult> batch, BatchUpdateException ex) {
        	Debug.out.println(ex.getMessage());
            int[] stats = ex.getUpdateCounts();
            SQLException sqlException = ex.getNextException();
            // The update counts line up with the records of the batch; each entry marked
            // EXECUTE_FAILED gives its record the next exception of the chain. A record with
            // documents of its own is the whole batch and takes every failure.
            for (int j = 0; j < stats.length; j++) {
                if (stats[j] == Statement.EXECUTE_FAILED) {
                    // With a single multi-document record the batch size is 1, so failures at j=0,
                    // 2 and 4 all go to index 0.
                    batch.get(Math.min(j, batch.size() - 1)).notifyDone(sqlException != null ? sqlException : ex);
                    if (sqlException != null) {
                        sqlException = sqlException.getNextException();
                    }
                }
            }        	
        }
    }

    /**
     * Variant of the batching worker that tracks the group size in a counter instead of a list of
     * records; insertList submits InsertWorkerBatching, not this class.
     */
    class InsertWorkerBatchingOld implements Runnable {

        private ArrayList<WriteResult> recordsBatch_;
        private DB d_;

        InsertWorkerBatchingOld(DB db, ArrayList<WriteResult> records) {
            db_ = db;
            recordsBatch_ = records;
        }

        public void run() {
            Connection con = null;
            PreparedStatement ps = null;
            WriteResult wr = null;
            // Rows added to ps since the last execute; used to locate failed records and to flush
            // pending rows when an error is caught.
            int batchCount = 0;

            try {
                con = db_.ds_.getConnection(db_.getUser2(), db_.getPass2());

                try {
                    con.setAutoCommit(false);
                    int n = recordsBatch_.size();
                    WriteResult wr1,wr2;
                    // Iterate over all the records
                    for (int i = 0; i < n; i++) {
                        wr = recordsBatch_.get(i);
                        try {
                            ps = con.prepareStatement(wr.sql_);

                            if (wr.batch_ == null) { //single record no need for batch
                            	batchCount = 0;
                                /* Peek ahead to see how many times we can re-use a prepared statement */
                                wr1 = wr;  //wr1 is the record to be written, wr2 is the next one in sequence
                                int k = i+1;
                                if (k<n) {
                                	wr2 = recordsBatch_.get(k);
                                	// This grouping test checks only the SQL text, not whether the
                                	// next record carries documents of its own.
                                	while (wr2!=null && wr1.sql_.equals(wr2.sql_)) { //group records with same ps
                                		DBData.setObjectX(ps, 1, wr1.id_);
                                		ps.setBytes(2, wr1.data_);
                                		ps.addBatch();
                                		batchCount++;

                                		wr1 = wr2; // Next iteration of the loop
                                		k++;
                                		if (k<n) {
                                			wr2 = recordsBatch_.get(k);
                                		}
                                		else {
                                			wr2 = null;    //was the last record	
                                		}	
                                	}
                                	i = k-1;  // resume here at next iteration
                                }                              	
                                if (wr1!=wr) { // We used PS
                                	DBData.setObjectX(ps, 1, wr1.id_);
                                	ps.setBytes(2, wr1.data_);
                                	ps.addBatch();
                                	batchCount++;
                                	try {
                                        ps.executeBatch();
                                        batchCount = 0;
                                    } catch (BatchUpdateException ex) {
                                    	Debug.out.println(ex.getMessage());
                                        int[] stats = ex.getUpdateCounts();
                                        SQLException sqlException = ex.getNextException();
                                        for (int j = 0; j < stats.length; j++) {
                                            if (stats[j] == Statement.EXECUTE_FAILED) {
                                                // The group ends at index i and holds batchCount
                                                // rows, so row j maps to record i-(batchCount-1)+j;
                                                // with 3 rows ending at i=5, row 0 is record 3 and
                                                // row 2 is record 5.
                                                int mark = i - (batchCount - 1) + j;
                                                wr = recordsBatch_.get(mark);
                                                wr.notifyDone(sqlException);
                                                if (sqlException != null) {
                                                    sqlException = sqlException.getNextException();
                                                }
                                            }
                                        }
                                    } 	
                                } else {
                                	  batchCount = 0;
                                	  DBData.setObjectX(ps, 1, wr.id_);
                                	  ps.setBytes(2, wr.data_);
                                	  ps.executeUpdate();
                                }
                            } else { //multi record insert uses collection batch
                                batchCount = 0;
                                for (DBObject o : wr.batch_) {
                                    Object id = wr.collection_.getObjectID(o);
                                    byte[] bson = o.toBSON(false);
                                    wr.collection_.CheckBsonLength(bson);

                                    DBData.setObjectX(ps, 1, id);
                                    ps.setBytes(2, bson);
                                	ps.addBatch();
                                	batchCount++;
                                	
                                }
                                ps.executeBatch();
                                batchCount = 0;
                            }
                            ps.close();
                            ps = null;
                        } /* End of try for single record */
                        
                        catch (BatchUpdateException ex) {
                        	Debug.out.println(ex.getMessage());
                            DBData.close(ps);
                            ps = null;
                            SQLException sqlException = ex.getNextException();
                            if ("42704".equals(sqlException.getSQLState())) {
                                if (wr.batch_ == null) {
                                    wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.id_));
                                } else {
                                    wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.batch_[0].getID()));
                                }
                                con.commit();
                                // i-- makes the loop's i++ land on the same index, so that record
                                // is replayed once the table exists.
                                i--;
                            } else {
                                wr.notifyDone(ex);
                            }
                        } catch (SQLException ex) {
                            // Rows already added but not yet executed are sent before the error is
                            // handled.
                            if (batchCount > 0) {
                                if (ps != null) {
                                    ps.executeBatch();
                                }
                                batchCount = 0;
                            }
                        	Debug.out.println(ex.getMessage());
                            
                            DBData.close(ps);
                            ps = null;
                            if ("42704".equals(ex.getSQLState())) {
                                if (wr.batch_ == null) {
                                    wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.id_));
                                } else {
                                    wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.batch_[0].getID()));
                                }
                                con.commit();
                                // Same step-back as above, replaying the current record after the
                                // table is created.
                                i--;
                            } else {
                                wr.notifyDone(ex);
                            }
                        }
                    } // End for each record
                } finally {
                    try {
                        con.commit();
                        for (int i = 0; i < recordsBatch_.size(); i++) {
                            wr = recordsBatch_.get(i);
                            if (wr._lastErrorResult == null) {
                                wr.notifyDone(null);
                            }
                        }
                    } catch (SQLException ex) {
                    	Debug.out.println(ex.getMessage());
                        try {
                            con.rollback();
                        } catch (SQLException ex1) {
                        }
                        for (int i = 0; i < recordsBatch_.size(); i++) {
                            wr = recordsBatch_.get(i);
                            if (wr._lastErrorResult != null) {
                                wr.notifyDone(ex);
                            }
                        }
                    }
                }

            } catch (SQLException ex) {
            	Debug.out.println(ex.getMessage());
            	ex.printStackTrace(Debug.out);
            } finally {
                DBData.close(ps);
                DBData.close(con);
                for (int i = 0; i < recordsBatch_.size(); i++) {
                    wr = recordsBatch_.get(i);
                    synchronized(wr.counter_) {
                        wr.counter_.queueCount_--;
                        if (wr.counter_.queueCount_ == 0) {
                            wr.counter_.notify();
                        }
                    }
                }
                semaphore_.release();
            }
        }
    }

    
    
    
    
    /**
     * Worker that writes each record with its own statement through insertRecords and commits the
     * list once.
     */
    class InsertWorkerNoBatch implements Runnable {

        private ArrayList<WriteResult> recordsBatch_;
        private DB db_;

        InsertWorkerNoBatch(DB db, ArrayList<WriteResult> records) {
            db_ = db;
            recordsBatch_ = records;
        }

        public void run() {
            Connection con = null;
            WriteResult wr = null;

            try {
                con = db_.ds_.getConnection(db_.getUser2(), db_.getPass2());
                try {
                    con.setAutoCommit(false);
                    // insertRecords reports per-record failures and creates missing tables itself;
                    // only exceptions it throws skip straight to the commit below.
                    AsyncInserter.insertRecords(con,recordsBatch_);
                } finally {
                    try {
                        con.commit();
                        for (int i = 0; i < recordsBatch_.size(); i++) {
                            wr = recordsBatch_.get(i);
                            if (wr._lastErrorResult == null) {
                                wr.notifyDone(null);
                            }
                        }
                    } catch (SQLException ex) {
                        try {
                            con.rollback();
                        } catch (SQLException ex1) {
                        }
                        for (int i = 0; i < recordsBatch_.size(); i++) {
                            wr = recordsBatch_.get(i);
                            if (wr._lastErrorResult != null) {
                                wr.notifyDone(ex);
                            }
                        }
                    }
                }
            } catch (SQLException ex) {
            	Debug.out.println(ex.getMessage());
            	ex.printStackTrace(Debug.out);
            } finally {
                // Same counter and permit release as the batching worker, so a waiter sees this
                // list as finished on every path.
                DBData.close(con);
                for (int i = 0; i < recordsBatch_.size(); i++) {
                    wr = recordsBatch_.get(i);
                    synchronized(wr.counter_) {
                        wr.counter_.queueCount_--;
                        if (wr.counter_.queueCount_ == 0) {
                            wr.counter_.notify();
                        }
                    }
                }
                semaphore_.release();
            }
        }
    }

    
    
    
    /**
     * Called from multiple places - must not close the connection here
     */
    public static void insertRecords(Connection con, ArrayList<WriteResult> records) throws SQLException {

        // Each record is prepared and run alone: a single record through executeUpdate, a record
        // with documents as one JDBC batch of its documents; committing is left to the caller
        // except after a table is created.
        PreparedStatement ps = null;
        WriteResult wr;

        for (int i = 0; i < records.size(); i++) {
            wr = records.get(i);

            try {
                ps = con.prepareStatement(wr.sql_);

                if (wr.batch_ == null) {
                    DBData.setObjectX(ps, 1, wr.id_);
                    ps.setBytes(2, wr.data_);
                    ps.executeUpdate();
                } else {
                    for (DBObject o : wr.batch_) {
                        Object id = wr.collection_.getObjectID(o);
                        byte[] bson = o.toBSON(false);
                        wr.collection_.CheckBsonLength(bson);

                        DBData.setObjectX(ps, 1, id);
                        ps.setBytes(2, bson);
                        ps.addBatch();
                    }
                    // All documents of the record go in one round trip, so a failure in any of
                    // them is reported against this one record.
                    ps.executeBatch();
                }
                ps.close();
                ps = null;
            } catch (BatchUpdateException ex) {
                DBData.close(ps);

                SQLException sqlEx = ex.getNextException();
                // On a missing table the table is created and committed, and i-- retries the same
                // record; any other batch failure is reported to that record alone and the loop
                // continues.
                if ("42704".equals(sqlEx.getSQLState())) {
                    if (wr.batch_ == null) {
                        wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.id_));
                    } else {
                        wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.batch_[0].getID()));
                    }
                    con.commit();
                    i--;
                } else {
                    wr.notifyDone(ex);
                }
            } catch (SQLException ex) {
                DBData.close(ps);

                // Same recovery for errors from prepareStatement or executeUpdate, which arrive as
                // a plain SQLException.
                if ("42704".equals(ex.getSQLState())) {
                    if (wr.batch_ == null) {
                        wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.id_));
                    } else {
                        wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.batch_[0].getID()));
                    }
                    con.commit();
                    i--;
                } else {
                    wr.notifyDone(ex);
                }
            }
        }
    }
}
