/*
 * Implements findAndModify as one SQL statement that selects from a data-change table reference
 * wrapping the DELETE, UPDATE or INSERT, so the affected row comes back in the same round trip.
 * The constructor reads query, fields, sort and the remove, update, new, upsert and fullresponse
 * options from the command. The first hasNext() or next() runs doInitialProcessing(), which
 * executes the change through find(). If nothing matched and upsert is set, it then inserts the
 * upsert document, either with a plain insert or with a second statement that returns the new row.
 * When fullresponse was requested, next() wraps each row in a response object.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class DBCursorFindAndModify extends DBCursor {

	private boolean bRemove_;
	private DBObject updateObj_;
	private boolean bReturnNew_;
	private boolean bUpsert_;
	/**
	 * Set when the first execution returned a row; together with bHasInsertExecuted_ it decides
	 * the n, updatedExisting and upserted fields.
	 */
	private boolean bFoundMatch_;
	private boolean bHasInsertExecuted_;
	private boolean bFullResponse_;
	/**
	 * Outcome of the last change statement; it holds an error instead of throwing when the write
	 * concern is NONE or NORMAL.
	 */
	private WriteResult findAndModifyWriteResult_;
	private WriteResult insertWriteResult_;
	
	DBCursorFindAndModify(final DBObject cmd, final DBCollection collection){
		super((DBObject)cmd.get("query"), (DBObject)cmd.get("fields"), collection);

		sort((DBObject)cmd.get("sort"));
	
		// A missing option defaults to false; a present one must be a Boolean.
		bRemove_ = (cmd.get("remove")!=null)? (Boolean)cmd.get("remove"):false;
		updateObj_ = (DBObject)cmd.get("update");
		bReturnNew_ = (cmd.get("new") != null) ? (Boolean)cmd.get("new"):false;
		bUpsert_ = (cmd.get("upsert") != null) ? (Boolean)cmd.get("upsert"):false;
		bFullResponse_ = (cmd.get("fullresponse") != null) ? (Boolean)cmd.get("fullresponse"):false;
	}
	
	private String buildQuery(String selectProjection, ArrayList<Object> params, boolean bDoInsert, boolean useTableFunctions) {
		StringBuilder sql = new StringBuilder();
		sql.append(selectProjection);
		sql.append("FROM ");
		// FINAL TABLE yields rows as they are after the change and OLD TABLE as they were before.
		// So new:true returns the updated or inserted row, while a remove always returns the
		// deleted one. Example: new true and remove false with an update gives "... FROM FINAL
		// TABLE (UPDATE ...)".
		if ( bReturnNew_ && !bRemove_) {
			sql.append("FINAL TABLE ");
		}
		else {
			sql.append("OLD TABLE ");
		}
		sql.append("(");
		if (bRemove_) {
			sql.append(buildDeleteString(params));
		}
		else if (bDoInsert) {
			sql.append(buildInsertString(updateObj_, params));
		}
		else {
			sql.append(buildUpdateString(updateObj_, params, bUpsert_, false, useTableFunctions));
		}
		sql.append(")");
		return sql.toString();
	}

	@Override
	protected void find()
	{
		findAndModify(false, true);
	}
	
	private WriteResult insertX()
	{
		// Plain insert of the upsert document, used when the document from before the change is
		// asked for; it leaves a single null entry as the value.
		DBObject upsertObj = getUpsertObj(updateObj_);
		WriteResult wr = collection_.insert(upsertObj);
		// create a dummy result object
		createDummyResult();
		return wr;
	}
	
	private void createDummyResult()
	{
		// The single null entry goes where the current fetch mode reads from: result_ when eager,
		// a DummyResultIterator when lazy.
		if (!lazyFetch_) {
			result_.clear();
			result_.add(null);
		}
		else { // lazyFetch_
			List<DBObject> dbObjList = new ArrayList<DBObject>();
			dbObjList.add(null);
			iterator_ = new DummyResultIterator<DBObject>(dbObjList);
		}
	}
	
	private void findAndModify(boolean bDoInsert, boolean bCreateTableIfNotExists)
	{
		// Start from success; an error recorded in the catch block below is kept.
		findAndModifyWriteResult_ = WriteResult.SUCCESS__;
		Connection con = collection_.db_.ds_.getConnection(collection_.db_.getUser2(), collection_.db_.getPass2());
		// Becomes true only when a lazy iterator has taken over the connection, which the finally
		// block then leaves open.
		boolean conOwned = false;
		try{
			String select = getSelectProjection();
			ArrayList<Object> params = new ArrayList<Object>();
			String sql = null;
			try {
				if (lazyFetch_) {
					sql = buildQuery(select, params, bDoInsert, true);
				}
				else {
					sql = buildQuery(select, params, bDoInsert, false);
				}
				// Uses the collection's recorded replacement text for this SQL, if it has one.
				sql = collection_.getReplacedSql(sql);
				Debug.out.println(sql);
				ResultSet rs = DBData.queryResults(collection_.db_, con, sql, params.toArray());
				if (!lazyFetch_) {
					fetchResultsEagerly(rs);
				}
				else { // lazyFetch_
					iterator_ = new BaseResultIterator<DBObject>(con, rs, rowHandler_);
					conOwned = true;
				}
			}
			catch (DBException ex) {
				// On SQL state 22547 the statement is rebuilt with table functions, and the old
				// and new texts are passed to setReplacedSql, the counterpart of getReplacedSql
				// above.
				if ("22547".equals(ex.getSQLState())) {
					String old = sql;
					params.clear();
					sql = buildQuery(select, params, bDoInsert, true);
					collection_.setReplacedSql(old, sql);
					Debug.out.println(sql);
					ResultSet rs = DBData.queryResults(collection_.db_, con, sql, params.toArray());
					if (!lazyFetch_) {
						fetchResultsEagerly(rs);
					}
					else { // lazyFetch_
						iterator_ = new BaseResultIterator<DBObject>(con, rs, rowHandler_);
						conOwned = true;
					}  
				}
				else if ("42704".equals(ex.getSQLState()) && bCreateTableIfNotExists) {
					collection_.createTable(con, DBCollection.guessIDColumnType(null));
					findAndModify(bDoInsert, false);
				}
				else {
					// Other errors are recorded in findAndModifyWriteResult_ under the NONE or
					// NORMAL write concern and rethrown under any other.
					if (collection_.getWriteConcern() == WriteConcern.NONE || 
							collection_.getWriteConcern() == WriteConcern.NORMAL) {
						findAndModifyWriteResult_ = new WriteResult(collection_.db_, new CommandResult(ex), collection_.getWriteConcern());
					}
					else {
						throw ex;
					}
				}
			}
		}
		finally {
			if (!lazyFetch_ || !conOwned) {
				DBData.close(con);
			}
		}
	}
	
	private DBObject buildFindAndModifyReturnObject(DBObject obj)
	{
		BasicDBObject retObj = new BasicDBObject();
		BasicDBObject lastErrObj = new BasicDBObject();
		boolean bOK = false;
		// Without fullresponse the row is returned as is. With it, an upsert that matched nothing
		// and inserted without error yields lastErrorObject {n:1, updatedExisting:false,
		// upserted:true}, the row as value, and ok 1.
		if (!bFullResponse_) {
			return obj;
		}
		
		// OK only when neither write result holds an error.
		if ( ( (findAndModifyWriteResult_ == null) || findAndModifyWriteResult_.getLastError().ok() ) &&
				( (insertWriteResult_ == null) ||  insertWriteResult_.getLastError().ok() ) ) {
			bOK = true;
		}
		if (bOK && (bFoundMatch_ || bHasInsertExecuted_)) {
			lastErrObj.append("n", 1);
		}
		else {
			lastErrObj.append("n", 0);
		}
		
		
		if (!bRemove_)
		{
			if (bOK && bFoundMatch_) {
				lastErrObj.append("updatedExisting", true);
			}
			else {
				lastErrObj.append("updatedExisting", false);
			}
		}
		
		if (bUpsert_) {
			if (bOK && bHasInsertExecuted_) {
				lastErrObj.append("upserted", true);
			}
			else {
				lastErrObj.append("upserted", false);
			}
		}
		
		// Only one error message is reported, and the change statement's error takes precedence
		// over the insert's.
		if (findAndModifyWriteResult_ != null && !findAndModifyWriteResult_.getLastError().ok()) {
			lastErrObj.append("err", findAndModifyWriteResult_.getLastError().getErrorMessage());
		}
		else if (insertWriteResult_ != null && !insertWriteResult_.getLastError().ok()) {
			lastErrObj.append("err", insertWriteResult_.getLastError().getErrorMessage());
		}
		
		retObj.append("lastErrorObject", lastErrObj);
		retObj.append("value", obj);
		retObj.append("ok", bOK ? 1: 0);
		return retObj;
	}
	
	private void doInitialProcessing()
	{
		// A failed change statement skips the match check and the upsert and leaves only a null
		// value to return.
		if((findAndModifyWriteResult_ != null) && (!findAndModifyWriteResult_.getLastError().ok())){
			// return an empty object result.
			createDummyResult();
			return;
		}	
		boolean hasNext = super.hasNext();
		if (hasNext) {
			bFoundMatch_ = true;
		}
		if (!bFoundMatch_ && bUpsert_) {
			if (!bReturnNew_) {
				insertWriteResult_ = insertX();
			}
			else {
				// insert and be able to return the new document.
				findAndModify(true, true);
			}
			bHasInsertExecuted_ = true;
		}
		// With neither a match nor an insert, one null entry is still created to return.
		if (!bFoundMatch_ && !bHasInsertExecuted_) {
			createDummyResult();
		}
	}
	
    @Override
    public boolean hasNext(){
        if (logger__.isLoggable(Level.FINER)) {
            NoSQLLogger.enter(logger__,this, "hasNext");
        }
        
        // Only a call made before execution runs doInitialProcessing(); later calls go straight to
        // the base cursor.
        if (hasExecuted_) {
        	return super.hasNext();
        }
        else {
        	doInitialProcessing();
        	return super.hasNext();
        }
	}
    
	@Override
	public DBObject next() {
		if (logger__.isLoggable(Level.FINER)) {
			NoSQLLogger.enter(logger__, this, "next");
		}
		if (hasExecuted_) {
			return buildFindAndModifyReturnObject(super.next());
		}
		else {
			doInitialProcessing();
			return buildFindAndModifyReturnObject(super.next());
		}
	}
}
