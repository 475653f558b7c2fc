package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.json.JSONUtil;
import com.ibm.nosql.json.cache.CacheProvider;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.RowHandler;
import com.ibm.nosql.json.internal.Util;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.util.JSON;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 *  This class represents a set of results given to a query.  It allows iteration through the
 *  results.
*/

public class DBCursor extends DBQueryCommon implements java.util.Iterator<DBObject>, java.lang.Iterable<DBObject>
{
  static DBObjectRowHandler dbObjectRowHandler__ = new DBObjectRowHandler(null);

  protected BaseResultIterator<DBObject> iterator_;
  protected RowHandler<DBObject> rowHandler_;
  protected DBObject query_;
  protected int limit_;
  protected int offset_;
  protected int batchSize_;
  protected DBObject orderBy_;
  protected boolean orderByIsArrayAllowed_;
  protected boolean hasExecuted_;

  protected ArrayList<DB.IndexInfo> timeTravelCols_;
  protected ArrayList<DBObject> allItems_;

  protected boolean lazyFetch_;

  protected long cursorId_;
  protected static volatile long cursorIdCount_;


  protected ArrayList<DBObject> result_ = new ArrayList<DBObject>();
  protected int currentResult_;

  protected static byte[] dummyByteArray__ = new byte[0];

  DBCursor(DBObject query, DBCollection collection) {super(collection); rowHandler_ = getRowHandler(collection, this, null); query_ = query;}
  DBCursor(DBObject query, DBObject selectProjection, DBCollection collection) {
    super(collection);
    rowHandler_ = getRowHandler(collection, this, selectProjection);
    query_ = query;
    if (selectProjection != null) {
      selectProjection_ = selectProjection;
    }
  }

  DBCursor(RowHandler<DBObject> rowHandler) {super(null); rowHandler_ = rowHandler;}

  public DBObject getKeysWanted() {return selectProjection_;}
  public DBObject getQuery() {return query_;}
  public DBCollection getCollection() {return collection_;}

  protected RowHandler<DBObject> getRowHandler(DBCollection c, DBCursor cursor, DBObject selectProjection) {
    if (c != null && c.getTimeTravelColumns().length() > 0)
      return new DBObjectRowHandler2(c, cursor, selectProjection);
    else if (selectProjection != null)
      return new DBObjectRowHandler2(c, cursor, selectProjection);
    else
      return getBasicRowHandler(c);
  }

  protected static RowHandler<DBObject> getBasicRowHandler(DBCollection c) {
    return new DBObjectRowHandler(c);
  }

  /**
   *  Return the number of items that match the query.
   *  @return  The count of items that match.
   */
  public long count() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "count");

    return size();
  }

  /**
   *  Count the remaining items by iterating through them.
   *  @return The number of items iterated.
   */   
  public int itcount() {
    int i = 0;
    while (hasNext()) {next(); i++;}
    return i;
  }

  /**
   *  Determine whether the cursor has any items left to iterate.
   *  @return  True if there are unreturned items, false if at end of cursor. 
   */  
  public boolean hasNext() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "hasNext");

    if (!hasExecuted_) {
      try {
        if (collection_ != null && collection_.isCapped())
          collection_.deleteFromCappedCollection();
        find();
      }
      catch (DBException ex) {
        // SQLSTATE 42704 (an undefined object, here a table that does not exist) is treated as an
        // empty cursor rather than an error.
        if ("42704".equals(ex.getSQLState()) || ex.getMessage().contains("42704"))
          return false;
        else {
          NoSQLLogger.logThrowable(logger__, ex);
          // When a 22547 failure reaches this point and array sorting was not enabled through sort
          // options, it is reported with a message of its own instead of the raw database error.
          if ("22547".equals(ex.getSQLState()) && !orderByIsArrayAllowed_)
            throw new DBException(Messages.getText("TXT_0346"));
          else
            throw ex;
        }
      }
      finally {
        // hasExecuted_ is set even when find() throws, so the query is never retried on this
        // cursor. Later calls see whatever state find() left behind.
        hasExecuted_ = true;
      }
    }

    // In lazy mode iterator_ is null when find() returned early (a null collection) or failed.
    // In that state the cursor is reported as having no further items.
    if (lazyFetch_) return iterator_ != null && iterator_.hasNext();
    else return currentResult_ < result_.size();
  }

  /**
   *  Return the next item, will fail if there are no more items.
   *  @return the next item.
   */
  public DBObject next() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "next");

    // next() repeats the first-execution logic from hasNext() but without its 42704 and 22547
    // handling, so errors from find() propagate unchanged here.
    if (!hasExecuted_) {
      if (collection_ != null && collection_.isCapped())
        collection_.deleteFromCappedCollection();
      find();
      hasExecuted_ = true;
    }

    if (lazyFetch_) {
      if (iterator_ == null) {
        DBException dbe = new DBException("Cursor is not open.");
        NoSQLLogger.logThrowable(logger__, dbe);
        throw dbe;
      }
      return replaceWithObjectClass(iterator_.next());
    }

    if (currentResult_ >= result_.size()) {
      DBException dbe = new DBException("There are no more results.");
      NoSQLLogger.logThrowable(logger__, dbe);
      throw dbe;
    }

    return replaceWithObjectClass(result_.get(currentResult_++));
  }

  /**
   *  This method is unsupported and is only present to satisfy the interface.
   *  It will do nothing if called.
   */
  public void remove() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "remove");
    // does nothing
  }

  /**
   *  Return this object to satisfy the interface.
   *  @NoDocumentation
   */
  public Iterator<DBObject> iterator() {
    return this;
  }

  /**
   *  Return the item at the cursor's current position without advancing it.
   *  Fails if there are no unreturned items.
   *  @return The DBObject at the current position
   */  
  public DBObject curr() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "curr");

    // curr() reads only the eager buffer. In lazy mode result_ stays empty, so this always throws.
    if (currentResult_ >= result_.size()) {
      RuntimeException re = new RuntimeException(Messages.getText("TXT_0314"));
      NoSQLLogger.logThrowable(logger__, re);
      throw re;
    }
    return result_.get(currentResult_);
  }

  /**
   *  Release the cursor - free up resources associated with it.
   */  
  public void close() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "close");

    // result_ is cleared so that a later iteration does not see stale rows. Note that hasExecuted_
    // is not reset, so the query is not rerun.
    result_.clear(); // must be cleared because class can be called again
    if (iterator_ != null) {
      iterator_.close();
      iterator_ = null;
    }

    allItems_ = null;
  }

  /**
   *  Specify the order in which to return matching items, blocking and sorting 
   *  on the entire result set.
   *  @param orderBy Description of the order in which to sort as JSON object.  The number 1 means
   *   ascending order (low to high), -1 is used for descending order.
   *  @return The same cursor object, sorted.
   */
  public DBCursor sort(DBObject orderBy) {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "sort", orderBy);
    return sort(orderBy, null);
  }

  /**
   *  Specify the order in which to return matching items, blocking and sorting 
   *  on the entire result set, and allowing sorts on arrays via orderByOptions.
   *  @param orderBy Description of the order in which to sort as JSON object.  The number 1 means
   *   ascending order (low to high), -1 is used for descending order.
   *  @param orderByOptions Sort options; the "array" key allows sorting on arrays.
   *  @return The same cursor object, sorted.
   */
  public DBCursor sort(DBObject orderBy, DBObject orderByOptions) {
    boolean isArrayAllowed = false;
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "sort", new Object[]{orderBy, orderByOptions});

	if (orderByOptions != null) {
		Object array = orderByOptions.get("array");
		if (array != null)
			isArrayAllowed = getBoolVal(array);
	}

    // An empty sort object clears ordering instead of producing an empty ORDER BY. Anything that
    // is not a BasicDBObject fails the cast.
    if (orderBy != null && ((BasicDBObject)orderBy).size() == 0)
      orderBy_ = null;
    else
      orderBy_ = (BasicDBObject)orderBy;

    orderByIsArrayAllowed_ = isArrayAllowed;
    return this;
  }

  /**
   *  Specify the order in which to return matching items, blocking and sorting 
   *  on the entire result set.  The parameter is a String, so this function
   *  converts it to a JSON object and calls sort(DBObject).  
   *  @param orderByJsonQuery Description of the order in which to sort as JSON string.
   *  @return The same cursor object, sorted.
   */
  public DBCursor sort(String orderByJsonQuery) {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "sort", orderByJsonQuery);

    BasicDBObject orderBy = (BasicDBObject)JSONUtil.jsonToDbObject(orderByJsonQuery);
    return sort(orderBy);
  }

  /**
   *  Specify the order in which to return matching items, sorting on a single field.
   *  @param fieldToSortBy The name of the field on which to sort.
   *  @param ascending The number 1 for ascending order, and -1 for descending.  
   *  @return The same cursor object, sorted.
   */
  public DBCursor sort(String fieldToSortBy, int ascending) {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "sort", new Object[]{fieldToSortBy, ascending});

    orderBy_ = new BasicDBObject(fieldToSortBy, ascending);
    return this;
  }

  /**
   *  Limit the number of items returned from this cursor.  This must be called
   *  before the results are computed.
   *  @param limit The maximum number of items to receive from this cursor. A
   *   negative number is treated as its absolute value.  
   *  @return This cursor object which is now limited.
   */
  public DBCursor limit(int limit) {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "limit", limit);

    // A negative limit is stored as its absolute value. Integer.MIN_VALUE stays negative under
    // this negation, and buildQuery then treats it as no limit.
    if (limit < 0) limit = -limit;
    limit_ = limit;
    return this;
  }

   /**
   *  Starts the retrieval of results at this number.  Similar to the limit
   *  setting, this command must be issued before the results are computed, 
   *  otherwise it will have no effect.
   *  
   *  This function is a synonym for skip().
   *
   *  @param offset The number of items to skip before receiving the rest.
   *   The number must be >= 0.
   *  @return This cursor, to which the offset has been set.  The cursor has
   *  not been fully computed yet, and additional operations can be performed before results 
   *  are computed.
   */
  public DBCursor offset(int offset) {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "offset", offset);

    // No range check is applied here, and buildQuery ignores values of 0 or below.
    offset_ = offset;
    return this;
  }
  
  /**
   *  Skip the given number of items in the cursor.  Similar to the limit setting, 
   *  this command must be issued before the results are computed, and will have
   *  no effect if the cursor has already been computed.  
   *  @param offset The number of items to skip before returning the rest.
   *  @return This cursor, to which the offset has been set.  The cursor has
   *  not been fully computed yet, and additional operations can be performed before results 
   *  are computed.
   */    
  public DBCursor skip(int offset) {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "skip", offset);

    return offset(offset);
  }
  
  /**
   *  Set this cursor to fetch the results only when requested, instead 
   *  of immediately.
   *  Useful only when retrieving a large number of documents, since
   *  normally all documents are fetched immediately.    
   *  @return This cursor, fetching modified.  The cursor has not been
   *  fully computed yet, and additional operations can be performed 
   *   before results are computed.
   */  
  public DBCursor lazyFetch() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "lazyFetch");

    // lazyFetch cannot be switched on once a lazy ResultSet is open. Eager fetching never leaves
    // iterator_ set, so this check only triggers in that lazy case.
    if (iterator_ != null) {
      DBException dbe = new DBException("lazyFetch cannot be called while iterating over results after cursor is opened.");
      NoSQLLogger.logThrowable(logger__, dbe);
      throw dbe;
    }
    lazyFetch_ = true;
    return this;
  }

  /**
   *  Sets the amount of data to fetch with each retrieval request.  A
   *  positive size just sets the fetch size; a negative size also limits
   *  the cursor to that many objects.
   *  @param size The desired number of objects in each batch retrieval.
   *  @return This cursor, with batch size changed.  The cursor still has not
   *  been fully computed yet, and additional operations can be performed before
   *  the results are computed. 
   */  
  public DBCursor batchSize(int size) {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "batchSize", size);

    batchSize_ = size;
    // treat limit and batchSize the same
    if (size < 0) limit(-size);
    return this;
  }

  /**
   *  Returns the number of items returned in this cursor.
   *    
   *   @return The number of items returned in this cursor.
   */    
  public int length() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "length");

    if (allItems_ == null)
      toArray();

    return allItems_.size();
  }

  /**
   *  Converts this cursor to an array of DBObjects.  Calling this method
   *  on a non-null cursor closes it.  
   *  @return An array containing all the items returned from this cursor.
   */
  public List<DBObject> toArray() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "toArray");

    // The collected list is cached in allItems_, so later calls return the same list without
    // re-reading the cursor. This is also true of toArray(int) with a different max.
    if (allItems_ == null) {
      ArrayList<DBObject> list = new ArrayList<DBObject>();
      try {
        while(hasNext()) {
          list.add(next());
        }
      }
      finally {
        // The streaming iterator is closed even when an exception occurs, so a lazy cursor's
        // connection is released.
        if (iterator_ != null) {
          iterator_.close();
          iterator_ = null;
        }
      }
      allItems_ = list;
    }

    return allItems_;
  }

  /**
   *  Converts this cursor to an array of DBObjects, with a limited number of
   *  items. Calling this method on a non-null cursor closes it.  
   *  @param max  The maximum number of items to receive from this cursor.
   *  @return A list with at most the maximum number of items returned from this cursor.
   */ 
  public List<DBObject> toArray(int max) {
    int count;
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "toArray", max);

    if (allItems_ == null) {
      count = 0;
      ArrayList<DBObject> list = new ArrayList<DBObject>();
      try {
        while(hasNext()) {
          list.add(next());
          count++;
          // A max of 0 or less never matches count, so every remaining item is collected.
          if (count == max) break;
        }
      }
      finally {
        if (iterator_ != null) {
          iterator_.close();
          iterator_ = null;
        }
      }
      allItems_ = list;
    }

    return allItems_;
  }

  /**
   * Gets the number of items returned by this cursor.  Calling this method does
   * not close the cursor object.
   * @return The number of matching items.
   */
  public long size() {
    if (logger__.isLoggable(Level.FINER))
      NoSQLLogger.enter(logger__, this, "size");

    long count; String sql; ArrayList<Object> params;
    count = 0L; sql = null;
    if (collection_ == null) return count;

    if (collection_.isCapped())
      collection_.deleteFromCappedCollection();
    params = new ArrayList<Object>();
    
    try {
      // Without limit or offset a direct COUNT(*) is used. Otherwise the limited or offset ID
      // query is wrapped in a derived table, so the count respects the paging.
      if (limit_ == 0 && offset_ == 0) {
        sql = buildCountQuery("SELECT COUNT(*) ", params, false);
      }
      else {
        sql = buildQuery("SELECT ID ", params, false);
        // Stage 2: SELECT COUNT(*) ...
        sql = "SELECT COUNT(*) FROM (" + sql + ") AS T";
      }

      sql = collection_.getReplacedSql(sql);
      Debug.out.println(sql);

      Object size = DBData.queryFirst(collection_.db_, sql, params.toArray());
      // The cast assumes the driver returns COUNT(*) as an Integer.
      if (size != null) count = ((Integer)size).intValue();
    }
    catch (DBException ex) {
      if ("22547".equals(ex.getSQLState())) {
        String old = sql;
        params.clear();
        // On 22547 the count is rebuilt with table functions and mapped the same way as in find().
        if (limit_ == 0 && offset_ == 0) {
          sql = buildCountQuery("SELECT COUNT(*) ", params, true);
        }
        else {
          sql = buildQuery("SELECT ID ", params, true);
          // Stage 2: SELECT COUNT(*) ...
          sql = "SELECT COUNT(*) FROM (" + sql + ")";
        }
        collection_.setReplacedSql(old, sql);

        Debug.out.println(sql);

        Object size = DBData.queryFirst(collection_.db_, sql, params.toArray());
        if (size != null) count = ((Integer)size).intValue();
      }
      else if ("42704".equals(ex.getSQLState()))
        return 0L;
      else {
        NoSQLLogger.logThrowable(logger__, ex);
        throw ex;
      }
    }

    return count;
  }

  protected void fetchResultsEagerly(ResultSet rs) {
    result_.clear();
    iterator_ = new BaseResultIterator<DBObject>(rs, rowHandler_);
    int count = 0;
    try {
      // All rows are drained into result_, and the iterator is then closed and cleared. As a
      // result, iterator_ is always null after an eager fetch.
      while (iterator_.hasNext()) {
        result_.add(iterator_.next());
      }
    }
    finally {
      iterator_.close();
      iterator_ = null;
    }
  }

  protected Connection getConnection() {
    return collection_.db_.ds_.getConnection(collection_.db_.getUser2(), collection_.db_.getPass2());
  }

  /**
   * The cache key encodes every input that shapes the result set: query, limit, skip, sort,
   * projection and time travel fields. Adding a new query option without adding it here would let
   * different queries share cache entries.
   */
  protected String getCacheKey() {
    StringBuilder sb = new StringBuilder("{");

    if (query_ != null) sb.append('q').append(':').append(query_.toString()).append(',');
    if (limit_ != 0) sb.append('l').append(':').append(limit_).append(',');
    if (offset_ != 0) sb.append('s').append(':').append(offset_).append(',');
    if (orderBy_ != null) sb.append('o').append(':').append(orderBy_.toString()).append(',');
    if (selectProjection_ != null) sb.append('p').append(':').append(selectProjection_.toString()).append(',');
 
    if (timeTravelCols_ != null && timeTravelCols_.size() > 0) {
      sb.append('t').append(':').append('"');
      for (DB.IndexInfo i : timeTravelCols_) {
        sb.append(i.field);
        sb.append(',');
      }
      sb.append('"');
    }

    sb.append('}');
    return sb.toString();
  }

  protected void find() {
    ResultSet rs; String sql, select, old; ArrayList<Object> params;
    Connection con; String cacheKey; CacheProvider cacheProvider;
    List<DBObject> data;

    cacheKey = null; cacheProvider = null;
    if (collection_ == null) return;

    // The cache is consulted only for eager fetches, because a lazy cursor holds a live ResultSet
    // and never fills result_. A cache hit copies the cached list into result_ and skips the
    // database entirely.
    if (!lazyFetch_ && (cacheProvider = collection_.cacheProvider_) != null) {
      cacheKey = getCacheKey();
      data = cacheProvider.get(cacheKey);
      if (data != null) {
        result_.clear();
        result_.addAll(data);
        return;
      }
    }

    // For a lazy fetch this connection stays open and is passed to BaseResultIterator. That is why
    // the finally block closes it only when no lazy iterator has taken it over.
    con = collection_.db_.ds_.getConnection(collection_.db_.getUser2(), collection_.db_.getPass2());
    try {
      select = getSelectProjection();
      params = new ArrayList<Object>();
      sql = null;

      try {
        // A lazy fetch always builds the table-function form of the query, while an eager fetch
        // first tries the plain form and falls back on SQLSTATE 22547.
        if (lazyFetch_)
          sql = buildQuery(select, params, true);
        else
          sql = buildQuery(select, params, false);

        sql = collection_.getReplacedSql(sql);
        if (collection_.printStressDebug)
          Debug.out.println(sql);
        rs = DBData.queryResults(batchSize_, collection_.db_, con, sql, params.toArray());

        if (!lazyFetch_) {
          // load all documents immediately
          fetchResultsEagerly(rs);
          if (cacheProvider != null)
            cacheProvider.set(cacheKey, result_);
        }
        else
          iterator_ = new BaseResultIterator<DBObject>(con, rs, rowHandler_);

      }
      catch (DBException ex) {
        // On SQLSTATE 22547 the query is rebuilt with table functions, and the mapping from the
        // old SQL to the new SQL is registered. Later calls to getReplacedSql then reuse the
        // rebuilt form directly.
        if ("22547".equals(ex.getSQLState())) {
          old = sql;
          params.clear();
          sql = buildQuery(select, params, true);
          collection_.setReplacedSql(old, sql);

          Debug.out.println(sql);
          rs = DBData.queryResults(batchSize_, collection_.db_, con, sql, params.toArray());

          if (!lazyFetch_) {
            // load all documents immediately
            fetchResultsEagerly(rs);
            if (cacheProvider != null)
              cacheProvider.set(cacheKey, result_);
          }
          else
            iterator_ = new BaseResultIterator<DBObject>(con, rs, rowHandler_);
        }
        else if (ex.getMessage().contains("SQLSTATE=42703")) {
          collection_.reloadIndexes(con);
          old = sql;
          params.clear();
          sql = buildQuery(select, params, false);
          collection_.setReplacedSql(old, sql);
          
          Debug.out.println(sql);
          rs = DBData.queryResults(batchSize_, collection_.db_, con, sql, params.toArray());

          if (!lazyFetch_) {
            // load all documents immediately
            fetchResultsEagerly(rs);
            if (cacheProvider != null)
              cacheProvider.set(cacheKey, result_);
          }
          else
            iterator_ = new BaseResultIterator<DBObject>(con, rs, rowHandler_);
        }
        else {
          NoSQLLogger.logThrowable(logger__, ex);
          throw ex;
        }
      }
    }
    finally {
      if (!lazyFetch_ || iterator_ == null) DBData.close(con);
    }
  }

  protected String buildDeleteString(ArrayList<Object> params)  {
    StringBuilder sb = new StringBuilder();
    String sql = null;

    // The where clause is built on a fresh cursor so that this cursor's tableAliasIndex_ is left
    // untouched. Its parameters still go into the caller's params.
    DBCursor tmpCur = new DBCursor((DBObject)null, collection_);
    String where = tmpCur.buildWhereClause(query_, params, false);

    sb.append("DELETE FROM ");
    sb.append(collection_.fullname_);
    // When limit_ is positive, deletion is restricted to the IDs returned by an ordered subquery
    // with FETCH FIRST limit_ ROWS.
    if (limit_ > 0) {
      sb.append(" WHERE ");
               
      sb.append(collection_.fullname_);
      sb.append(".ID IN ");
      sb.append("(SELECT ID FROM ");
	  sb.append(collection_.fullname_);
      sb.append(" ");
      if (where.length() > 0) {
        sb.append(" WHERE " + where);
      }
      sb.append(getOrderByString());
      sb.append(" FETCH FIRST " + limit_ + " ROWS ONLY");
      sb.append(')');
    } else {
      if (where.length() > 0) {
        sb.append(" WHERE " + where);
      }
    }
    sql = sb.toString();
    sql = collection_.getReplacedSql(sql);
    return sql;
  }

  protected String buildInsertString(DBObject updateObj, ArrayList<Object> params) {
    DBObject upsertObj = null;
    byte[] bson = null;
    String sql = null;
    Object id = null;
    sql = "INSERT INTO " + collection_.fullname_ + "(ID,DATA) VALUES(?, ?)";
    upsertObj = getUpsertObj(updateObj);
    id = collection_.getObjectID(upsertObj);
    bson = upsertObj.toBSON(false);
    collection_.CheckBsonLength(bson);
    params.add(id);
    params.add(bson);    
    return sql;
  }
  
  protected String buildUpdateString(DBObject updateSpec, ArrayList<Object> params, boolean upsert, boolean multi, boolean useTableFunctions)  {
    boolean useMergeSQL = true;
    Iterator<String> iter = null;
    String key = null;
    StringBuilder sb = null;
    BasicDBObject updateSpecCopy = null;
    String update = "";
    
    sb = new StringBuilder();

    if (updateSpec == null) {
        DBException dbe = new DBException("Unsupported update spec: " + updateSpec); 
        NoSQLLogger.logThrowable(logger__, dbe);
        throw dbe;
      }
    
    updateSpecCopy = new BasicDBObject();
    updateSpecCopy.putAll(updateSpec);
    iter = updateSpec.keySet().iterator();
    // If any top-level key is $set or $inc, the UPDATE form is used instead of MERGE.
    while (iter.hasNext()) {
    	key = iter.next();
		if (key.equals("$set") || key.equals("$inc")) {
			useMergeSQL = false;
			break;
		}
       }
    
    // use MERGE SQL for a single upsert without $set or $inc, otherwise regular UPDATE SQL
    if (useMergeSQL && upsert && !multi && (collection_.getTimeTravelColumns() == null || collection_.getTimeTravelColumns() == "")) {
    	update = getUpdateClause2(query_, updateSpec, params, upsert, multi, useTableFunctions);	
    }
    else {
        update = getUpdateClause(query_, updateSpec, params, upsert, multi, useTableFunctions);
    }
    
    sb.append(update);
    return sb.toString();
  }

  private CommandResult buildUpdateCommandResult(Exception ex, boolean bUpdatedExisting, int iRowsUpdated){
	  CommandResult cr = null;
	  cr = new CommandResult(ex);
	  cr.put("updatedExisting", bUpdatedExisting);
	  cr.put("n", iRowsUpdated);
	  return cr;
  }
  
  WriteResult update(DBObject updateSpec, boolean upsert, boolean multi, WriteConcern wc )  {
    String sql = null;
    ArrayList<Object> params = null;
    int iRowsUpdated = 0;
    Connection con = null;
    PreparedStatement ps = null;
    WriteResult wrt = new WriteResult(null, CommandResult.SUCCESS__, null);
    boolean createTable = false;
    
    try {
        params = new ArrayList<Object>();
        sql = buildUpdateString(updateSpec, params, upsert, multi, false);
        Debug.out.println(sql);
        // In batch mode the statement is queued rather than executed, so the upsert insert
        // fallback below never runs for it.
        if (collection_.db_.inBatch()) {
          try {
            ps = collection_.db_.getStatement(sql);
            for (int i = 0; i < params.toArray().length; i++)
              DBData.setObjectX(ps, i + 1, params.toArray()[i]);
            ps.addBatch();
            if (!collection_.db_.isInBatch(ps))
              collection_.db_.addBatch(ps);
            return wrt;
          }
          catch (SQLException sqe1) {
            // check whether the table doesn't exist and create it
            if ("42704".equals(sqe1.getSQLState()) || sqe1.getMessage().contains("42704")) {
              if (upsert) {
                con = null;
                if (collection_.db_.inBatch()) {
                  // use the current batch connection
                  con = collection_.db_.batchCon_;
                  collection_.createTable(con, DBCollection.guessIDColumnType(updateSpec.getID()));
                  createTable = true;

                  try {
                    ps = collection_.db_.getStatement(sql);
                    for (int i = 0; i < params.toArray().length; i++)
                      DBData.setObjectX(ps, i + 1, params.toArray()[i]);
                    ps.addBatch();
                    if (!collection_.db_.isInBatch(ps))
                      collection_.db_.addBatch(ps);
                  }
                  catch (SQLException sqe2) {
                    return new WriteResult(collection_.db_, new CommandResult(sqe2), wc);
                  }
                  return wrt;
                }
              }
            }
            return new WriteResult(collection_.db_, new CommandResult(sqe1), wc);
          }

        }
        else {
          iRowsUpdated = DBData.update(collection_.db_, sql, params.toArray());
        }
    }
    catch (DBException ex) {
      // A 22547 error rebuilds the update with table functions, registers the replacement, and
      // runs it once more.
      if ("22547".equals(ex.getSQLState())) {
        String old = sql;
        params.clear();
        sql = buildUpdateString(updateSpec, params, upsert, multi, true);
        collection_.setReplacedSql(old, sql);
        Debug.out.println(sql);
        
        iRowsUpdated = DBData.update(collection_.db_, sql, params.toArray());
      }
      else if (("42704".equals(ex.getSQLState()) || ex.getMessage().contains("42704")) && upsert) {
        con = null;
        try {
          con = collection_.db_.ds_.getConnection(collection_.db_.getUser2(), collection_.db_.getPass2());
          collection_.createTable(con, DBCollection.guessIDColumnType(getUpsertObj(updateSpec).getID()));
          createTable = true;
          iRowsUpdated = DBData.update(collection_.db_, sql, params.toArray());
        }
        finally {
          if (con != null) DBData.close(con);
        }
      }
      else if (wc == WriteConcern.NONE || wc == WriteConcern.NORMAL)
        return new WriteResult(collection_.db_, buildUpdateCommandResult(ex, false, 0), wc);
      else {
        NoSQLLogger.logThrowable(logger__, ex);
        throw ex;
      }
    }

    // An upsert that matched no rows inserts the synthesized document. If that insert fails after
    // the table was just created, the table is dropped.
    if (iRowsUpdated == 0 && upsert) {
      MongoException exception = null;
      try{
          WriteResult wr = collection_.insert(getUpsertObj(updateSpec));
          if (wr != null){
        	  CommandResult cr = wr.getLastError();
        	  if (cr != null)
        		  exception= cr.getException();
          }
      } catch (Exception e) {
        if (createTable)
          collection_.drop();
        throw new DBException(Messages.getText("TXT_0305", e.getMessage()));
      }
      return new WriteResult(collection_.db_, buildUpdateCommandResult(exception, false,exception==null?1:0), wc);
    } else return new WriteResult(collection_.db_, buildUpdateCommandResult(null, iRowsUpdated>0,iRowsUpdated), wc);
  }

  protected DBObject getUpsertObj(final DBObject updateSpec) {
      // The update spec is returned as-is when it is empty, when its first key is a special JSON
      // type, or when its first key is not an operator (a replacement document). Only the first
      // key is examined.
      if (updateSpec.keySet().size() == 0 || JSON.JSONSpecialTypes__.contains(updateSpec.keySet().iterator().next()) || !updateSpec.keySet().iterator().next().startsWith("$"))
          return updateSpec;

      BasicDBObject upsertObj = new BasicDBObject();
      Iterator<String> updateSpecIter = updateSpec.keySet().iterator();
      String key = null;

	// Fields from the query form the base of the inserted document, and values from $set/$inc are
	// then laid over it.
	if (query_ != null)
    	    upsertObj.putAll(query_);

      while (updateSpecIter.hasNext()) {
        key = updateSpecIter.next();
        if (key != null && (key.startsWith("$set")||key.startsWith("$inc")) && (updateSpec.get(key) instanceof BSONObject))
          upsertObj.putAll((BSONObject)updateSpec.get(key));
        else if (key != null && (key.startsWith("$addToSet")||key.startsWith("$push")||key.startsWith("$pushAll"))) {
          BasicDBObject dbo = (BasicDBObject)updateSpec.get(key);
          Iterator itr = dbo.keySet().iterator();
	  if (itr.hasNext())
          {
            String str = (String)itr.next();
            // $pushAll values are stored unchanged, while $push and $addToSet values are wrapped
            // in a one-element list. Only the first field of each operator is used.
            if (key.startsWith("$pushAll"))
              upsertObj.append(str, dbo.get(str));
            else // wrap the single value in a list
              upsertObj.append(str, new BasicDBList(dbo.get(str)));
	  }
        }
      }

    return upsertObj;
  }

  private void getUpdateClauseX(DBObject query, DBObject updateSpec, ArrayList<Object> params, StringBuilder sb) {
    Iterator<String> iter = updateSpec.keySet().iterator();
    String key = null;
    ArrayList<String> keylist = new ArrayList<String>();
    ArrayList<BasicDBObject> objlist = new ArrayList<BasicDBObject>();
    BasicDBObject obj = null, mutableobj = null;
    ArrayList<String> reverselist = null;

    // Operators and their field lists are both reversed and prepended. buildUpdateFunction nests
    // JSON_UPDATE calls from the outside in, so the first operator is applied innermost to DATA.
    while (iter.hasNext()) {
      key = iter.next();
      obj = (BasicDBObject)((BasicDBObject)updateSpec).get(key);
      reverselist = new ArrayList<String>(obj.keySet());
      Collections.reverse(reverselist);
      mutableobj = new BasicDBObject();
      for (String keytemp : reverselist) {
        mutableobj.put(keytemp, obj.get(keytemp));
      }
      keylist.add(0, key);
      objlist.add(0, mutableobj);
    }
    // This fails if updateSpec is empty, because keylist.get(0) is called.
    buildUpdateFunction(query, keylist, objlist, keylist.get(0), objlist.get(0), sb, params, (keylist.size() == 1));
  }

  private String getOrderByString() {
	String orderBy = "";
	String idxColumns = "";
    if (orderBy_ != null) {
        ArrayList<String> colNames = new ArrayList<String>();
        orderBy = " ORDER BY " + super.buildOrderBy(orderBy_, colNames, orderByIsArrayAllowed_);
        int i = 0;
        int numIdxCols = colNames.size();
        if (numIdxCols > 0) {
 	        do {
           String colName = colNames.get(i++);
           idxColumns = idxColumns + "," + colName;
 	        } while (i < numIdxCols);
        }
       }
	return orderBy;
  }
 
  private String getUpdateClause(DBObject query, DBObject updateSpec, ArrayList<Object> params, boolean upsert, boolean multi, boolean useTableFunctions) {
    String key = "";
    String key0 = "";
    BasicDBObject val = null;
    Iterator<String> iter = null;
    StringBuilder sb = null;
    BasicDBObject updateSpecCopy = null;

    updateSpecCopy = new BasicDBObject();
    updateSpecCopy.putAll(updateSpec);
    String where = "";
    sb = new StringBuilder(500);
    sb.append("UPDATE ");
    sb.append(collection_.fullname_);
    sb.append(" SET");
    
    iter = updateSpecCopy.keySet().iterator();
    if (iter.hasNext()) {key = iter.next(); key0 = key;}
    // A non-operator spec is a full replacement. Any _id it carries becomes an ID= assignment and
    // is removed from the stored document.
    if (!key.startsWith("$")) { // then we don't need to translate the object into a series of $set
      if (updateSpecCopy.containsField("_id")) {
        sb.append(" ID=");
        appendValue(sb, "_id", updateSpecCopy.get("_id"), params);
        sb.append(',');
        updateSpecCopy.remove("_id"); // delete ID field from bson
      }
    }
    else {
      iter = updateSpecCopy.keySet().iterator();
      while (iter.hasNext()) {
        key = iter.next();
        if (key.equals("$set")) {
          val = (BasicDBObject)updateSpecCopy.get(key);
          if (val != null && val.containsField("_id")) {
            sb.append(" ID=");
            appendValue(sb, "_id", val.get("_id"), params);
            sb.append(',');
            val.remove("_id"); // delete ID field from bson
          }
        }
        else if (key.equals("$inc") || key.equals("$bit")) {
          val = (BasicDBObject)updateSpecCopy.get(key);
          if (val != null && val.containsField("_id")) {
            val.remove("_id"); // delete ID field from bson - just in case
          }
        }
      }
    }

    sb.append(" DATA=");
    key = key0; // get original key;
    if (!key.startsWith("$")) {
      sb.append("SYSTOOLS.JSON_UPDATE(DATA");
      sb.append(',');
      sb.append('\'');
      sb.append('\'');
      sb.append(',');
      sb.append('\'');
      sb.append('\'');
      sb.append(',');
      appendBinaryValue(sb, updateSpecCopy, params);
      sb.append(',');
      appendValue(sb, "", -1, params);
      sb.append(')');
    }
    else
      getUpdateClauseX(query, updateSpecCopy, params, sb);

    where = "";
    where = buildWhereClause(query_, params, useTableFunctions);
    where = collection_.getReplacedSql(where);

    // A multi update applies the where clause directly. Otherwise only the first ID in sort order
    // is updated.
    if (multi) {
      // add where clause
      if (where.length() > 0) sb.append(" WHERE " + where);
    } else {
      sb.append(" WHERE ");
      sb.append(collection_.fullname_);
      sb.append(".ID = ");
      sb.append("(SELECT ID FROM ");
      sb.append(collection_.fullname_);
      sb.append(" ");
      if (where.length() > 0) {
        sb.append(" WHERE " + where);
      }
	  sb.append(getOrderByString());
      sb.append(" FETCH FIRST ROW ONLY) ");
    }

    return sb.toString();
  }
  
  private String getUpdateClause2(DBObject query, DBObject updateSpec, ArrayList<Object> params, boolean upsert, boolean multi, boolean useTableFunctions) {
    String key = "";
    String key0 = "";
    BasicDBObject val = null;
    Iterator<String> iter = null;
    StringBuilder sb = null;
    BasicDBObject updateSpecCopy = null;

    updateSpecCopy = new BasicDBObject();
    updateSpecCopy.putAll(updateSpec);
    String where = "";
    sb = new StringBuilder(500);
    sb.append("MERGE INTO ");
    sb.append(collection_.fullname_);
    // MERGE matches on the first ID selected by the query. If nothing matches, the full update
    // spec is inserted with an ID taken from it. The ID and document parameters are added last so
    // they follow the where and update parameters in the same order as the SQL.
    sb.append(" AS T1 USING (VALUES ");
 	// select ID as t2 values (select ID, where clause)
    where = buildWhereClause(query_, params, useTableFunctions);
    where = collection_.getReplacedSql(where);
    sb.append("(SELECT ID FROM ");
	  sb.append(collection_.fullname_);
    sb.append(" ");
    if (where.length() > 0) {
      sb.append(" WHERE " + where);
    }
	  sb.append(getOrderByString());
    sb.append(" FETCH FIRST ROW ONLY) ");
    sb.append(" )  AS T2 (ID) on ( T1.ID = T2.ID)");
    sb.append(" WHEN MATCHED THEN UPDATE SET ");
    
    iter = updateSpecCopy.keySet().iterator();
    if (iter.hasNext()) {key = iter.next(); key0 = key;}
    if (!key.startsWith("$")) { // then we don't need to translate the object into a series of $set
      if (updateSpecCopy.containsField("_id")) {
        sb.append(" ID=");
        appendValue(sb, "_id", updateSpecCopy.get("_id"), params);
        sb.append(',');
        updateSpecCopy.remove("_id"); // delete ID field from bson
      }
    }
    else {
      iter = updateSpecCopy.keySet().iterator();
      while (iter.hasNext()) {
        key = iter.next();
        if (key.equals("$set")) {
          val = (BasicDBObject)updateSpecCopy.get(key);
          if (val != null && val.containsField("_id")) {
            sb.append(" ID=");
            appendValue(sb, "_id", val.get("_id"), params);
            sb.append(',');
            val.remove("_id"); // delete ID field from bson
          }
        }
        else if (key.equals("$inc") || key.equals("$bit")) {
          val = (BasicDBObject)updateSpecCopy.get(key);
          if (val != null && val.containsField("_id")) {
            val.remove("_id"); // delete ID field from bson - just in case
          }
        }
      }
    }

    sb.append(" DATA=");
    key = key0; // get original key;
    if (!key.startsWith("$")) {
      sb.append("SYSTOOLS.JSON_UPDATE(DATA");
      sb.append(',');
      sb.append('\'');
      sb.append('\'');
      sb.append(',');
      sb.append('\'');
      sb.append('\'');
      sb.append(',');
      appendBinaryValue(sb, updateSpecCopy, params);
      sb.append(',');
      appendValue(sb, "", -1, params);
      sb.append(')');
    }
    else
      getUpdateClauseX(query, updateSpecCopy, params, sb);
    sb.append(" WHEN NOT MATCHED THEN INSERT (ID, DATA) values (?, ?)");
    
    BasicDBObject upsertObj = new BasicDBObject();
    upsertObj.putAll(updateSpec);
    Object id = collection_.getObjectID(upsertObj);
    byte[] bson = upsertObj.toBSON(false);
    collection_.CheckBsonLength(bson); // make sure that the bson is not too long
    params.add(id);
    params.add(bson);
    return sb.toString();
  }

  protected void buildUpdateFunction(DBObject query, ArrayList<String> keylist, ArrayList<BasicDBObject> objlist, String operator, BasicDBObject set, StringBuilder sb, ArrayList<Object> params, boolean isLastSet) {
    Set<Map.Entry<String, Object>> entrySet = set.entrySet();
    
    // An empty operator object still emits a single JSON_UPDATE, passing NULL values. Server type
    // 1 needs typed casts for those NULLs.
    if(set.size() == 0)
    {
      sb.append("SYSTOOLS.JSON_UPDATE(DATA, ");
      sb.append('\'');
      sb.append(operator);
      sb.append('\'');
      if(collection_.db_.featureSet_.productLevel_.serverType_ == 1) { 
    	  sb.append(", cast (NULL AS VARCHAR(32672)) , cast (NULL AS VARCHAR(32672) FOR BIT DATA), -1)");
      } else {
    	  // Just pass NULLs to indicate empty value
    	  sb.append(", NULL, NULL, -1)");
      }      
      return;
    }
    
    Iterator entryIterator = entrySet.iterator();
    if (entryIterator.hasNext()) {
      Map.Entry<String, Object> e = (Map.Entry<String, Object>)entryIterator.next();
      sb.append("SYSTOOLS.JSON_UPDATE(");
      // Each call removes one entry from the set and recurses, wrapping the rest. When the set is
      // exhausted, it moves on to the next operator, and the last operator wraps DATA itself.
      set.remove(e.getKey());
      if (set.size() > 0)
        buildUpdateFunction(query, keylist, objlist, operator, set, sb, params, isLastSet);
      else
        //update json data in next nested set.
        if(!isLastSet) {
          keylist.remove(0);
          objlist.remove(0);
          buildUpdateFunction(query, keylist, objlist, keylist.get(0), objlist.get(0), sb, params, (keylist.size() == 1));
        }
        else
          sb.append("DATA");

      sb.append(',');
      sb.append('\'');
      sb.append(operator);
      sb.append('\'');
      sb.append(',');
      sb.append('\'');
      sb.append(escapeSingleQuote(e.getKey()));
      sb.append('\'');
      sb.append(',');
      appendBinaryValue(sb, e.getValue(), params);
      sb.append(',');
      sb.append("SYSTOOLS.JSON_GET_POS_ARR_INDEX(DATA,");
      // A null query is replaced with an empty object so the array-position argument always gets a
      // bound value.
      if(query == null)  
        query = new BasicDBObject(); 
      appendBinaryValue(sb, query, params);
      sb.append(')');
      sb.append(')');
    }
  }

  protected String getSelectProjection() {
    if (selectProjection_ == null)
      return "SELECT ID, DATA ";

    StringBuilder sql = new StringBuilder("SELECT ");
    Object idSelected = selectProjection_.get("_id");
    int colCount = 0, elemMatchCount = 0;
    // id projection will be handled by the row handler
    if (idSelected != null) {
      // omit _id
      if (Util.isJsonValueEqualsInt(idSelected, 0)) {
        // nothing needs to be added if selectProjection has no other flags.
        if (selectProjection_.size() == 1) {
          sql.append("DATA"); colCount++;
        }
      }
      else if (Util.isJsonValueEqualsInt(idSelected, 1)) {
        sql.append("ID"); colCount++;
      }
      else {
        RuntimeException re = new RuntimeException(Messages.getText("TXT_0317", "_id", idSelected));
        NoSQLLogger.logThrowable(logger__, re);
        throw re;
      }
    }
    else {
      sql.append("ID");
      colCount++;
    }

    boolean hasExclusion = false, hasInclusion = false;
    Set<Map.Entry<String, Object>> cols = selectProjection_.entrySet();
    for (Map.Entry<String, Object> e : cols) {
      String field = e.getKey();
      if ("_id".equals(field))
        continue;

      Object val = e.getValue();
      if (Util.isJsonValueEqualsInt(val, 0)) {
        if (!hasExclusion) {
          if (colCount > 0) sql.append(',');
          sql.append("DATA"); colCount++;
          hasExclusion = true; isSelectProjectionExclusion_ = true;
        }
      }
      else if (Util.isJsonValueEqualsInt(val, 1)) {
        String colName;
        if (!hasInclusion) {
          hasInclusion = true; isSelectProjectionExclusion_ = false;
        }

        // use index info if we know about it
        DB.IndexInfo idx;
        // idx is always null here, so every included field goes through the UDF expression branch.
        idx = null;
        if (idx != null && !DB.IndexInfo.INDEX_COL_TYPE_SPARSE.equals(idx.idxtype)) {
          colName = idx.colName;
          if (colCount > 0) sql.append(',');
          sql.append(colName);
        } else {
          String expr = getUDFExprForField(field, dummyByteArray__, 0, false, FieldSource.SELECT_PROJECTION, collection_.db_.featureSet_.productLevel_.serverType_ == 1);
          colName = makeColNameFromField("x", field);
          if (colCount > 0) sql.append(',');
          sql.append(expr).append(" AS ").append(colName);
        }
        colCount++;
        // The surrounding quotes are stripped from the generated column name, and the name is
        // written back into selectProjection_ so the row handler can find the column. This
        // overwrites the caller's projection value.
        colName = colName.substring(1,colName.length()-1);
        // record the column name for the field
        selectProjection_.put(field, colName);
      }
      else if (val instanceof BasicDBObject) {
        if (((BasicDBObject)val).containsKey("$elemMatch")) {
          if (colCount > 0) sql.append(',');
          colCount++;
          elemMatchCount++;
          // For each $elemMatch field the whole array is fetched as an ELEMMATCHn column, numbered
          // from 1.
          sql.append("SYSTOOLS.JSON_BINARY2(DATA, '").append(escapeSingleQuote(field)).append("'")
              .append(", 2048) AS ELEMMATCH").append(elemMatchCount);
          isElemMatchProjection_ = true;
        } else {
          RuntimeException re = new RuntimeException(Messages.getText("TXT_0317", field, val));
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
        }
      }
      else {
        RuntimeException re = new RuntimeException(Messages.getText("TXT_0317", field, val));
        NoSQLLogger.logThrowable(logger__, re);
        throw re;
      }

      // Mixing inclusion and exclusion fields (other than _id) is rejected.
      if (hasExclusion && hasInclusion) {
        RuntimeException re = new RuntimeException(Messages.getText("TXT_0318"));
        NoSQLLogger.logThrowable(logger__, re);
        throw re;
      }
    }
    sql.append(' ');
    return sql.toString();
  }

  String buildQuery(String selectProjection, ArrayList<Object> params, boolean useTableFunctions) {
    String where; String orderBy;

    where = "";

    tableAliasIndex_ = 0;
    if (query_ != null)
      where = buildWhereClause(query_, params, useTableFunctions);

    String idxColumns = "";
    orderBy = "";
    if (orderBy_ != null) {
        ArrayList<String> colNames = new ArrayList<String>();
        orderBy = " ORDER BY " + super.buildOrderBy(orderBy_, colNames, orderByIsArrayAllowed_);
        int i = 0;
        int numIdxCols = colNames.size();
        if (numIdxCols > 0) {
 	        do {
           String colName = colNames.get(i++);
           idxColumns = idxColumns + "," + colName;
 	        } while (i < numIdxCols);
        }
      }
    String sql;
    String timeTravelCols = collection_.getTimeTravelColumns();
    // Time travel columns, and any columns collected for the ORDER BY, are appended to the
    // projection. timeTravelCols_ is recorded so that getCacheKey can tell these queries apart.
    if (timeTravelCols.length() > 0) {
      if (idxColumns.length() > 0)
	  selectProjection = selectProjection + "," + timeTravelCols + idxColumns;
      else
        selectProjection = selectProjection + "," + timeTravelCols;      	
      timeTravelCols_ = collection_.timeTravelIdx_;
    }


    if (limit_ > 0) {
      if (offset_ > 0) {
        // Offset paging wraps the query in a ROW_NUMBER() subquery numbered in sort order and
        // keeps rows whose RN is greater than offset_. For example, offset_ = 10 and limit_ = 5
        // yields rows 11 to 15. The same projection text is used for both the outer and inner
        // SELECT, so the columns it names have to exist in the inner select list.
        sql = selectProjection + "FROM (" + selectProjection + ", ROW_NUMBER() OVER (" + orderBy + ") AS RN";
        // DATA is added to the inner select when the projection does not already include it, so
        // the outer projection can still read DATA from TEMP.
        if (!selectStringContainsDataCol())
          sql += ", DATA";
        sql += buildFrom() + ((where.length() > 0) ? " WHERE (" + where + ")" : "") + ") AS TEMP" +
          " WHERE TEMP.RN > " + offset_ + " ORDER BY TEMP.RN FETCH FIRST " + limit_ + " ROWS ONLY";
      }
      else {
        sql = selectProjection + buildFrom() +
          ((where.length() > 0) ? " WHERE " + where : "") +
          orderBy + " FETCH FIRST " + limit_ + " ROWS ONLY";
      }
    }
    else {
      if (offset_ > 0) {
        sql = selectProjection + "FROM (" + selectProjection + ", ROW_NUMBER() OVER (" + orderBy + ") AS RN";
        if (!selectStringContainsDataCol())
          sql += ", DATA";
        sql += buildFrom() + ((where.length() > 0) ? " WHERE (" + where + ")" : "") + ") AS TEMP" +
          " WHERE TEMP.RN > " + offset_ + " ORDER BY TEMP.RN";
      }
      else {
        // A where clause of exactly "()" is dropped in this branch only, because it would
        // otherwise produce an empty predicate.
        sql = selectProjection + buildFrom() + ((where.length() > 0 && !where.equals("()")) ? " WHERE " + where : "") + orderBy;
      }
    }

    return sql;
  }

  String buildCountQuery(String selectProjection, ArrayList<Object> params, boolean useTableFunctions) {
    String where;
    where = "";

    if (query_ != null)
      where = buildWhereClause(query_, params, useTableFunctions);

    String sql =
      selectProjection + buildFrom() +
        ((where.length() > 0) ? " WHERE " + where : "");
    return sql;
  }

  String buildFrom() {
    String sys = collection_.db_.systemTime_;
    String bus = collection_.db_.businessTime_;
    String from = " FROM " + collection_.fullname_ + " ";
        if (sys != null)
      from += "FOR SYSTEM_TIME AS OF TIMESTAMP('" + sys + "') ";
    if (bus != null)
          from += "FOR BUSINESS_TIME AS OF TIMESTAMP('" + bus + "') ";
    return from;
  }

  String buildWhereClause(DBObject query, ArrayList<Object> params, boolean useTableFunctions) {
    StringBuilder sb; DBObject obj;
    obj = query;
    if (obj == null || obj.size() == 0) return "";
    // The alias counter restarts on every call, so the aliases are deterministic for a given
    // query.
    tableAliasIndex_ = 0; // reset for each call to this function
    sb = new StringBuilder();



    whereClauseBuildQuery(sb, obj, params, true, useTableFunctions);

    return sb.toString();
  }

   /**
    * Replaces the given DBObject with a new one of type collection_.getObjectClass(). 
    * @param oldObj
    * @return the new object
    */
  protected DBObject replaceWithObjectClass(DBObject oldObj) {
	  // Without a configured object class, or for a null object, the original object is returned
	  // unchanged. Otherwise its fields are copied into a new instance, which requires a public
	  // no-argument constructor.
	  if(	(oldObj == null) || 
			(collection_ == null) ||
	  		(collection_.getObjectClass() == null)
			) {
		  return oldObj;
	  }
	  
	  DBObject newObj = instantiateObjectClassInstance();
	  Iterator<String> keys = oldObj.keySet().iterator();
	  
	  while(keys.hasNext()) {
		  String key = keys.next();
		  newObj.put(key, oldObj.get(key));
	  }
	  	  
	return newObj;  
  }

   
   /**
    * Instantiate a new object of type collection_.getObjectClass().
    * @return the new object
    */
  private DBObject instantiateObjectClassInstance() {
	  try {
		  return (DBObject) collection_.getObjectClass().newInstance();
	  } catch (InstantiationException e) {
		  NoSQLLogger.logThrowable(logger__, e);
		throw new DBException(Messages.getText("TXT_0308", collection_.getObjectClass()), e); 
	} catch (IllegalAccessException e) {
	      NoSQLLogger.logThrowable(logger__, e);
		  throw new DBException(Messages.getText("TXT_0308", collection_.getObjectClass()), e);
	}	  
  }
   
  
  /**
   * Strings are parsed strictly. A Double must be a whole number, for example 3.0 gives 3 and 3.5
   * throws. Other types are converted through toString(), and text with a decimal point is
   * truncated, for example "7.9" gives 7. A null value throws a NullPointerException.
   */
  public static int getIntVal(Object value) {
    if (value instanceof Integer) {
      return ((Integer)value).intValue();
    }
    else if (value instanceof String) {
      return Integer.parseInt((String)value);
    }
    else if (value instanceof Double) {
      double d = ((Double)value).doubleValue();
      double d2 = Math.floor(d);
      if (d != d2) {
          RuntimeException re = new RuntimeException(Messages.getText("TXT_0368", value));
          NoSQLLogger.logThrowable(logger__, re);
          throw re;
      }
      return (int)d2;
    }
    else {
      String str = value.toString().trim();
      if (str.indexOf('.') > -1) { // truncate a decimal number
        str = new BigDecimal(str).toBigInteger().toString();
      }
      return Integer.parseInt(str);
    }
  }

  protected boolean isOpen() {
    return iterator_ != null && iterator_.isOpen_;
  }

  public long getCursorId() {
    // An exhausted cursor reports id 0. Otherwise an id is assigned once from a shared counter;
    // because ++ on a volatile field is not atomic, concurrent cursors may receive the same id.
    if ( ! hasNext() )
      return 0;

    if ( cursorId_ == 0 )
      cursorId_ = ++cursorIdCount_;

    return cursorId_;
  }

  public void setOrderBy(DBObject orderBy) {
    orderBy_ = orderBy;
  }
  
  public DBCursor addOption( int option ){
	  _options |= option;
	  return this;
  }
}
