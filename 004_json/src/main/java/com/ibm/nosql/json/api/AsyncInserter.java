/*
 * Inserts lists of WriteResult records into database tables on a pool of daemon threads. init must
 * run before insertList, and the queue, semaphore and executor are built only on its first call.
 * insertList takes a semaphore permit and hands the list to an InsertWorkerBatching task. That
 * task sends consecutive records sharing one SQL string as a JDBC batch on a single non-autocommit
 * connection. When SQL state 42704 is reported it creates the table and retries, then commits and
 * notifies each record. Every worker's final block lowers each record's counter_.queueCount_ and
 * gives the permit back.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.Debug;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class AsyncInserter {

    /**
     * Data source handed to each worker; each worker opens its own connection from it.
     */
    DBDataSource ds_;

    /**
     * Bound of the work queue; once it is full and the pool is at maxThreadCount_, the rejection
     * handler makes execute block.
     */
    static final int MAX_QUE_CAPACITY = 99;

    BlockingQueue<Runnable> workQueue_;

    ThreadPoolExecutor executor_;

    /**
     * Holds maxThreadCount permits, so at most that many submitted lists are unfinished at once;
     * insertList acquires and the worker's final block releases.
     */
    Semaphore semaphore_;
    int commitFrequency_;
    int coreThreadCount_;
    int maxThreadCount_;

    /**
     * Static running totals added to by insertList on every instance; they count submissions, not
     * successful rows.
     */
    static volatile int totalRecords_;
    static volatile int totalWorkers_;

    /**
     * Fields are overwritten on every call, but the pool, queue and semaphore keep the sizes from
     * the first call because they are created only while executor_ is null.
     */
    public void init(int commitFrequency, DBDataSource ds, int coreThreadCount,
	             int maxThreadCount) {
	commitFrequency_ = commitFrequency;
	ds_ = ds;
	coreThreadCount_ = coreThreadCount;
	maxThreadCount_ = maxThreadCount;
	if (executor_ == null) {
	    workQueue_ = new ArrayBlockingQueue<Runnable>(MAX_QUE_CAPACITY);
	    semaphore_ = new Semaphore(maxThreadCount);
	    // Pool built inside doPrivileged so thread creation runs with this code's permissions;
	    // threads above the core count exit after 2 idle seconds, and daemon threads do not hold
	    // the JVM open.
	    executor_ = AccessController.doPrivileged(new PrivilegedAction<ThreadPoolExecutor>() {
		public ThreadPoolExecutor run() {
		    return new NoSQLThreadPoolExecutor(coreThreadCount_,
			                               maxThreadCount_, 2,
			                               TimeUnit.SECONDS, workQueue_,
			new ThreadFactory() {
			    public Thread newThread(Runnable runnable) {
				Thread thread = Executors.defaultThreadFactory().newThread(runnable);
				thread.setDaemon(true);
				return thread;
			    }
			});
		}
	    });
	}

    }

    /**
     * Executor whose rejection handler puts the task straight into the outer workQueue_, so a
     * caller blocks until space frees instead of getting a RejectedExecutionException.
     */
    class NoSQLThreadPoolExecutor extends ThreadPoolExecutor {

	public NoSQLThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
	                               TimeUnit unit, BlockingQueue<Runnable> workQueue,
	                               ThreadFactory threadFactory) {
	    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
		  threadFactory);
	    // on rejection, block until the work queue has room
	    setRejectedExecutionHandler(new RejectedExecutionHandler() {
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		    try {
			workQueue_.put(r);
		    }
		    catch (Exception ex) {
		    }
		}
	    });
	}

    }

    /**
     * Blocks until a permit is free, throttling callers; the worker releases the permit, not this
     * method.
     */
    public void insertList(ArrayList<WriteResult> records) throws InterruptedException {
	semaphore_.acquire();
	executor_.execute(new InsertWorkerBatching(ds_, records));
	totalRecords_ += records.size();
	++totalWorkers_;
    }

    /**
     * Processes one submitted list in a single transaction, committed once at the end.
     */
    class InsertWorkerBatching implements Runnable {

	private ArrayList<WriteResult> recordsBatch_;
	private DBDataSource ds_;

	InsertWorkerBatching(DBDataSource ds, ArrayList<WriteResult> records) {
	    ds_ = ds;
	    recordsBatch_ = records;
	}

	public void run() {
	    Connection con = null;
	    PreparedStatement ps = null;
	    WriteResult wr = null;
	    // Mirrors the records whose parameters are currently on ps, in order, so index j matches
	    // update count j and size() gives how far to rewind after creating a table.
	    ArrayList<WriteResult> batch = new ArrayList<WriteResult>();

	    try {
		con = ds_.getConnection();
		try {
		    con.setAutoCommit(false);

		    int count = recordsBatch_.size();
		    for (int i = 0; i < count; ++i) {
			wr = recordsBatch_.get(i);
			try {
			    batch.clear();
			    // A fresh statement per group; it is closed only on the success path below.
			    ps = con.prepareStatement(wr.sql_);

			    if (wr.batch_ == null) {
				batch.clear();
				// batch consecutive records sharing the same statement
				WriteResult last = wr;
				int next_i = i + 1;
				if (next_i < count) {
				    WriteResult next = recordsBatch_.get(next_i);
				    while (next != null) {
					if (next.batch_ == null && last.sql_.equals(next.sql_)) {
					    batch.add(last);
					    DBData.setObjectX(ps, 1, last.id_);
					    ps.setBytes(2, last.data_);
					    ps.addBatch();
					    last = next;
					    ++next_i;
					    if (next_i < count)
						next = recordsBatch_.get(next_i);
					    else
						next = null;
					} else
					    break;
				    }
				    // Leaves i on the group's last index so the loop's ++i reaches the first
				    // record not taken.
				    i = next_i - 1;
				}
				// last differs from wr only when at least one follower joined the group.
				if (last != wr) {
				    batch.add(last);
				    DBData.setObjectX(ps, 1, last.id_);
				    ps.setBytes(2, last.data_);
				    ps.addBatch();
				    executeBatchAndNotifyErrors(ps, batch);
				    batch.clear();
				}
				else {
				    batch.clear();
				    batch.add(last);
				    DBData.setObjectX(ps, 1, wr.id_);
				    ps.setBytes(2, wr.data_);
				    ps.executeUpdate();
				}
			    }
			    else {
				batch.clear();
				batch.add(wr);
				for (DBObject o : wr.batch_) {
				    Object id = wr.collection_.getObjectID(o);
				    byte[] data = o.toBSON(false);
				    DBData.setObjectX(ps, 1, id);
				    ps.setBytes(2, data);
				    ps.addBatch();
				}
				ps.executeBatch();
				batch.clear();
			    }

			    ps.close();
			    ps = null;
			}
			catch (BatchUpdateException ex) {
			    Debug.out.println(ex.getMessage());
			    // If the BatchUpdateException was thrown, get the
			    // underlying SQL error
			    SQLException sqlEx = ex.getNextException();
			    // Only the first chained exception is checked. After creating the table, the loop
			    // rewinds by the group size so the group is prepared and sent again.
			    if (sqlEx != null && "42704".equals(sqlEx.getSQLState())) {
				// The ID column type is guessed from the record's id, or from the first object
				// when the record carries an array.
				if (wr.batch_ == null)
				    wr.collection_.createTable(con, DBCollection
				                               .guessIDColumnType(wr.id_));
				else
				    wr.collection_.createTable(con, DBCollection
				                               .guessIDColumnType(wr.batch_[0].getID()));
				con.commit();
				DBData.close(ps);
				ps = null;
				// batch still holds the group because it is cleared only after success; for a
				// group at indices 0..2, i=2 minus 3 gives -1 and ++i restarts at 0.
				i -= batch.size();
			    }
			    else {
				// Other batch failures: grouped records each get their own error by update count,
				// while an array record gets the whole exception.
				con.commit();
				if (wr.batch_ == null)
				    notifyBatchErrors(batch, ex);
				else
				    wr.notifyDone(ex);
			    }
			}
			catch (SQLException ex) {
			    Debug.out.println(ex.getMessage());
			    ps = null;
			    if ("42704".equals(ex.getSQLState())) { // table
								    // not
								    // found
				if (wr.batch_ == null)
				    wr.collection_.createTable(con, DBCollection
				                               .guessIDColumnType(wr.id_));
				else
				    wr.collection_.createTable(con, DBCollection
				                               .guessIDColumnType(wr.batch_[0].getID()));
				con.commit();
				// If prepareStatement failed, batch was just cleared and has size 0, so max keeps
				// the step back at one and the same record is retried.
				i -= Math.max(1, batch.size());
			    }
			    else {
				// A single record gets the error directly; a larger group is replayed one record
				// at a time through insertRecords on this connection so each record gets its own
				// result.
				if (batch.size() <= 1)
				    wr.notifyDone(ex);
				else
				    insertRecords(con, batch);
			    }
			}
		    }
		}
		finally {
		    // One commit for the whole list; records with no recorded error are then told they
		    // succeeded.
		    try {
			con.commit();
			for (int i = 0; i < recordsBatch_.size(); ++i) {
			    wr = recordsBatch_.get(i);
			    if (wr._lastErrorResult == null)
				wr.notifyDone(null);
			}
		    }
		    catch (SQLException ex) {
			Debug.out.println(ex.getMessage());
			try {
			    // If the commit fails, the transaction is rolled back. The commit error is passed
			    // to records that hold no earlier error.
			    con.rollback();
			}
			catch (SQLException ex2) {
			}
			for (int i = 0; i < recordsBatch_.size(); ++i) {
			    wr = recordsBatch_.get(i);
			    if (wr._lastErrorResult == null)
				wr.notifyDone(ex);
			}
		    }
		}
	    }
	    catch (SQLException ex) {
		Debug.out.println(ex.getMessage());
		ex.printStackTrace(Debug.out);
		if (con == null)
		    for (int i = 0; i < recordsBatch_.size(); ++i)
			recordsBatch_.get(i).notifyDone(ex);
	    }
	    finally {
		DBData.close(ps);
		DBData.close(con);
		for (int i = 0; i < recordsBatch_.size(); ++i) {
		    wr = recordsBatch_.get(i);
		    // The monitor is needed both for the decrement and because notify requires holding it;
		    // a thread waiting on counter_ is woken at zero.
		    synchronized (wr.counter_) {
			--wr.counter_.queueCount_;
			if (wr.counter_.queueCount_ == 0)
			    wr.counter_.notify();
		    }
		}
		semaphore_.release();
	    }
	}

	/**
	 * Rethrows a 42704 batch failure so run creates the table and rewinds; any other batch failure
	 * is reported per record and the loop goes on.
	 */
	private void executeBatchAndNotifyErrors(PreparedStatement ps, ArrayList<WriteResult> batch)
	                                                                                            throws SQLException {
	    try {
		ps.executeBatch();
	    }
	    catch (BatchUpdateException ex) {
		SQLException sqlEx = ex.getNextException();
		if (sqlEx != null && "42704".equals(sqlEx.getSQLState()))
		    throw ex;
		notifyBatchErrors(batch, ex);
	    }
	}

	/**
	 * Pairs each EXECUTE_FAILED entry with the next exception in the chain; with counts [1,
	 * FAILED, 1, FAILED], batch[1] gets the first chained error and batch[3] the one after it.
	 */
	private void notifyBatchErrors(ArrayList<WriteResult> batch, BatchUpdateException ex) {
	    Debug.out.println(ex.getMessage());
	    int[] stats = ex.getUpdateCounts();
	    SQLException ex2 = ex.getNextException();
	    for (int j = 0; j < stats.length; ++j) {
		if (stats[j] == PreparedStatement.EXECUTE_FAILED) {
		    WriteResult wres = batch.get(j);
		    wres.notifyDone(ex2);
		    if (ex2 != null)
			ex2 = ex2.getNextException();
		}
	    }
	}
    }

    /**
     * Alternative batching worker that counts grouped rows in batchCount instead of keeping a
     * list, groups on equal SQL alone, and steps back one record after creating a table.
     */
    class InsertWorkerBatchingOld implements Runnable {

	private ArrayList<WriteResult> recordsBatch_;
	private DBDataSource ds_;

	InsertWorkerBatchingOld(DBDataSource ds, ArrayList<WriteResult> records) {
	    ds_ = ds;
	    recordsBatch_ = records;
	}

	public void run() {
	    Connection con = null;
	    PreparedStatement ps = null;
	    WriteResult wr = null;
	    int batchCount = 0;

	    try {
		con = ds_.getConnection();
		try {
		    con.setAutoCommit(false);

		    int count = recordsBatch_.size();
		    for (int i = 0; i < count; ++i) {
			wr = recordsBatch_.get(i);
			try {
			    ps = con.prepareStatement(wr.sql_);

			    if (wr.batch_ == null) {
				batchCount = 0;
				// batch consecutive records sharing the same statement
				WriteResult last = wr;
				int next_i = i + 1;
				if (next_i < count) {
				    WriteResult next = recordsBatch_.get(next_i);
				    while (next != null) {
					// Unlike InsertWorkerBatching, a following record that carries its own batch_
					// is not excluded from the group here.
					if (last.sql_.equals(next.sql_)) {
					    DBData.setObjectX(ps, 1, last.id_);
					    ps.setBytes(2, last.data_);
					    ps.addBatch();
					    batchCount++;
					    last = next;
					    ++next_i;
					    if (next_i < count)
						next = recordsBatch_.get(next_i);
					    else
						next = null;
					} else
					    break;
				    }
				    i = next_i - 1;
				}
				if (last != wr) {
				    DBData.setObjectX(ps, 1, last.id_);
				    ps.setBytes(2, last.data_);
				    ps.addBatch();
				    ++batchCount;
				    try {
					ps.executeBatch();
					batchCount = 0;
				    }
				    catch (BatchUpdateException ex) {
					Debug.out.println(ex.getMessage());
					int[] stats = ex.getUpdateCounts();
					SQLException ex2 = ex.getNextException();
					for (int j = 0; j < stats.length; ++j) {
					    if (stats[j] == PreparedStatement.EXECUTE_FAILED) {
						// The group ends at index i and holds batchCount rows, so its first index
						// is i-(batchCount-1); for rows at 4..6, i=6 and count 3 give 4, and entry
						// j maps to 4+j.
						wr = recordsBatch_.get(i - (batchCount - 1)
						                       + j);
						wr.notifyDone(ex2);
						if (ex2 != null)
						    ex2 = ex2.getNextException();
					    }
					}
				    }
				}
				else {
				    batchCount = 0;
				    DBData.setObjectX(ps, 1, wr.id_);
				    ps.setBytes(2, wr.data_);
				    ps.executeUpdate();
				}
			    }
			    else {
				batchCount = 0;
				for (DBObject o : wr.batch_) {
				    Object id = wr.collection_.getObjectID(o);
				    byte[] data = o.toBSON(false);
				    DBData.setObjectX(ps, 1, id);
				    ps.setBytes(2, data);
				    ps.addBatch();
				    ++batchCount;
				}
				ps.executeBatch();
				batchCount = 0;
			    }

			    ps.close();
			    ps = null;
			}
			catch (BatchUpdateException ex) {
			    Debug.out.println(ex.getMessage());
			    // If the BatchUpdateException was thrown, get the
			    // underlying SQL error
			    DBData.close(ps);
			    ps = null;
			    SQLException sqlEx = ex.getNextException();
			    if ("42704".equals(sqlEx.getSQLState())) {
				if (wr.batch_ == null)
				    wr.collection_.createTable(con, DBCollection
				                               .guessIDColumnType(wr.id_));
				else
				    wr.collection_.createTable(con, DBCollection
				                               .guessIDColumnType(wr.batch_[0].getID()));
				con.commit();
				i--;
			    }
			    else
				wr.notifyDone(ex);
			}
			catch (SQLException ex) {
			    // Rows already added to ps before the failure are sent first, then batchCount is
			    // reset.
			    if (batchCount > 0) {
				if (ps != null)
				    ps.executeBatch();
				batchCount = 0;
			    }
			    Debug.out.println(ex.getMessage());
			    DBData.close(ps);
			    ps = null;
			    if ("42704".equals(ex.getSQLState())) { // table
								    // not found
				if (wr.batch_ == null)
				    wr.collection_.createTable(con, DBCollection
				                               .guessIDColumnType(wr.id_));
				else
				    wr.collection_.createTable(con, DBCollection
				                               .guessIDColumnType(wr.batch_[0].getID()));
				con.commit();
				i--;
			    }
			    else
				wr.notifyDone(ex);
			}
		    }
		}
		finally {
		    try {
			con.commit();
			for (int i = 0; i < recordsBatch_.size(); ++i) {
			    wr = recordsBatch_.get(i);
			    if (wr._lastErrorResult == null)
				wr.notifyDone(null);
			}
		    }
		    catch (SQLException ex) {
			Debug.out.println(ex.getMessage());
			try {
			    con.rollback();
			}
			catch (SQLException ex2) {
			}
			for (int i = 0; i < recordsBatch_.size(); ++i) {
			    wr = recordsBatch_.get(i);
			    if (wr._lastErrorResult != null)
				wr.notifyDone(ex);
			}
		    }
		}
	    }
	    catch (SQLException ex) {
		Debug.out.println(ex.getMessage());
		ex.printStackTrace(Debug.out);
	    }
	    finally {
		DBData.close(ps);
		DBData.close(con);
		for (int i = 0; i < recordsBatch_.size(); ++i) {
		    wr = recordsBatch_.get(i);
		    synchronized (wr.counter_) {
			--wr.counter_.queueCount_;
			if (wr.counter_.queueCount_ == 0)
			    wr.counter_.notify();
		    }
		}
		semaphore_.release();
	    }
	}
    }

    /**
     * Inserts the list record by record through insertRecords inside one transaction, ending with
     * the same commit, counter and permit steps as the batching worker.
     */
    class InsertWorkerNoBatch implements Runnable {

	private ArrayList<WriteResult> recordsBatch_;
	private DBDataSource ds_;

	InsertWorkerNoBatch(DBDataSource ds, ArrayList<WriteResult> records) {
	    ds_ = ds;
	    recordsBatch_ = records;
	}

	public void run() {
	    Connection con = null;
	    WriteResult wr = null;

	    try {
		con = ds_.getConnection();
		try {
		    con.setAutoCommit(false);

		    insertRecords(con, recordsBatch_);

		}
		finally {
		    try {
			con.commit();
			for (int i = 0; i < recordsBatch_.size(); ++i) {
			    wr = recordsBatch_.get(i);
			    if (wr._lastErrorResult == null)
				wr.notifyDone(null);
			}
		    }
		    catch (SQLException ex) {
			try {
			    con.rollback();
			}
			catch (SQLException ex2) {
			}
			for (int i = 0; i < recordsBatch_.size(); ++i) {
			    wr = recordsBatch_.get(i);
			    if (wr._lastErrorResult != null)
				wr.notifyDone(ex);
			}
		    }
		}
	    }
	    catch (SQLException ex) {
		Debug.out.println(ex.getMessage());
		ex.printStackTrace(Debug.out);
	    }
	    finally {
		DBData.close(con);
		for (int i = 0; i < recordsBatch_.size(); ++i) {
		    wr = recordsBatch_.get(i);
		    synchronized (wr.counter_) {
			--wr.counter_.queueCount_;
			if (wr.counter_.queueCount_ == 0)
			    wr.counter_.notify();
		    }
		}
		semaphore_.release();
	    }
	}
    }

    /**
     * Prepares one statement per record, runs a single record with executeUpdate and an array
     * record as one batch, and never commits except after creating a table. It uses the caller's
     * connection and transaction.
     */
    public static void insertRecords(Connection con, ArrayList<WriteResult> records)
	                                                                            throws SQLException {
	PreparedStatement ps = null;
	WriteResult wr;
	for (int i = 0; i < records.size(); ++i) {
	    wr = records.get(i);
	    try {
		ps = con.prepareStatement(wr.sql_);
		if (wr.batch_ == null) {
		    DBData.setObjectX(ps, 1, wr.id_);
		    ps.setBytes(2, wr.data_);
		    ps.executeUpdate();
		}
		else {
		    for (DBObject o : wr.batch_) {
			Object id = wr.collection_.getObjectID(o);
			byte[] data = o.toBSON(false);
			DBData.setObjectX(ps, 1, id);
			ps.setBytes(2, data);
			ps.addBatch();
		    }
		    ps.executeBatch();
		}
		ps.close();
		ps = null;
	    }
	    catch (BatchUpdateException ex) {
		DBData.close(ps);
		// If the BatchUpdateException was thrown, get the underlying
		// SQL error
		SQLException sqlEx = ex.getNextException();

		if ("42704".equals(sqlEx.getSQLState())) {
		    if (wr.batch_ == null)
			wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.id_));
		    else
			wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.batch_[0]
		                                                               .getID()));
		    con.commit();
		    // Steps back so the loop's ++i retries the same record against the newly created
		    // table.
		    i--;
		}
		else
		    wr.notifyDone(ex);
	    }
	    catch (SQLException ex) {
		DBData.close(ps);
		// Errors other than a missing table are reported to that record only, and the loop moves
		// on to the next record.
		if ("42704".equals(ex.getSQLState())) { // table not found
		    if (wr.batch_ == null)
			wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.id_));
		    else
			wr.collection_.createTable(con, DBCollection.guessIDColumnType(wr.batch_[0]
		                                                               .getID()));
		    con.commit();
		    i--;
		}
		else
		    wr.notifyDone(ex);
	    }
	}
    }

}
