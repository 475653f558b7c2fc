/*
 * Runs a find whose SELECT uses DISTINCT and returns the unique projected values as documents.
 * Skipping and ordering are accepted only in their no-op forms: an offset of zero or less, or an
 * empty sort object. Anything else is refused with a message pointing to $distinct inside an
 * aggregate. Iteration reads an eagerly filled result_ list that the first hasNext() or next()
 * populates, and next() removes _id from each document it returns.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.JSONUtil;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class DBCursorDistinct extends DBCursor {
	

	DBCursorDistinct(final DBObject query, final DBObject projection,
			final DBCollection collection) {
		super(query, projection, collection);
	}
	
	@Override
	public DBCursorDistinct offset(int offset) {
		if (logger__.isLoggable(Level.FINER)) {
		   NoSQLLogger.enter(logger__,this, "offset", offset);
		}
		// Only positive offsets are refused; zero or negative values pass to the base offset().
		if(offset > 0){
			final DBException dbe = new DBException(
					"To skip rows, use $distinct with $skip in the aggregate function.");
			NoSQLLogger.logThrowable(logger__, dbe);
			throw dbe;		
		}
		super.offset(offset);
		return this;
	}
	
	@Override
	public DBCursorDistinct sort(DBObject orderBy) {
		
		if (logger__.isLoggable(Level.FINER)) {
			 NoSQLLogger.enter(logger__, this, "sort", orderBy);
		}

		// Only a non-null empty object is accepted, and it clears any ordering; null or any key
		// throws. The argument is cast to BasicDBObject.
		if(orderBy==null || ((BasicDBObject)orderBy).size()!=0) {
			final DBException dbe = new DBException("To order rows, use $distinct with $sort in the aggregate function.");
			NoSQLLogger.logThrowable(logger__, dbe);
			throw dbe;
		}
		
		orderBy_ = null;
		return this;
	}

	@Override
	public DBCursorDistinct sort(String orderByJsonQuery) {
		if (logger__.isLoggable(Level.FINER)) {
			 NoSQLLogger.enter(logger__, this, "sort", orderByJsonQuery);
		}

		// A null or empty string means no ordering and returns the cursor unchanged. Any other
		// text is parsed and goes through sort(DBObject), so only text that parses to an empty
		// object passes.
		if (orderByJsonQuery == null || orderByJsonQuery.length() == 0) {
			return this;
		}

		return sort((BasicDBObject) JSONUtil.jsonToDbObject(orderByJsonQuery));
	}
	
	@Override
	public DBCursor sort(String fieldToSortBy, int ascending) {
		if (logger__.isLoggable(Level.FINER)) {
			NoSQLLogger.enter(logger__, this, "sort",new Object[] { fieldToSortBy,ascending });
		}

		if (fieldToSortBy == null || fieldToSortBy.length() == 0) {
			return this;
	    }

		// A named field always yields a one-key object, which sort(DBObject) refuses; for example
		// sort("a", 1) builds {a: 1} and throws.
		return sort(new BasicDBObject(fieldToSortBy, ascending));
	}
	
    @Override
    public boolean hasNext(){
        if (logger__.isLoggable(Level.FINER)) {
            NoSQLLogger.enter(logger__,this, "hasNext");
        }
        
        // find() runs once; after that hasNext() only compares the position with the size of the
        // filled list.
        if (!hasExecuted_){
            find();
            hasExecuted_ = true;
        }
        return currentResult_ < result_.size();		
	}
    
    @Override
    public DBObject next() {
		if (logger__.isLoggable(Level.FINER)) {
			NoSQLLogger.enter(logger__, this, "next");
		}

		if (!hasExecuted_){
			find();
			hasExecuted_ = true;
		}
		if (currentResult_ >= result_.size()) {
			RuntimeException re = new RuntimeException(Messages.getText("TXT_0314")) ;
			NoSQLLogger.logThrowable(logger__, re);
			throw re;
		}
		DBObject dbo = result_.get(currentResult_++);
		// _id is removed from the stored document itself, so it stays removed if the same entry is
		// read again.
		if(dbo.containsField("_id")){
		    dbo.removeField("_id");
		}
		return dbo;
	}
    
    @Override
    public DBObject curr() {
		if (logger__.isLoggable(Level.FINER)) {
			NoSQLLogger.enter(logger__, this, "curr");
		}
		// Reads the entry at the current position without advancing and without removing _id.
		if (currentResult_ >= result_.size()) {
			RuntimeException re = new RuntimeException(Messages.getText("TXT_0314")) ;
			NoSQLLogger.logThrowable(logger__, re);
			throw re;
		}
		return result_.get(currentResult_);
	}
    
    @Override
    protected String getSelectProjection()
	{
		// With no projection the distinct is taken over the whole DATA column.
		if (selectProjection_ == null){
			return "SELECT distinct(DATA) ";
		}
		
		StringBuilder sql = new StringBuilder("select distinct ");
		int colCount = 0;

		int length = 0;
		@SuppressWarnings("unchecked")
		Set<Map.Entry<String, Object>> cols = selectProjection_.entrySet();
		// Each projected field other than _id becomes a UDF expression aliased by
		// makeColNameFromField, with a comma before every column but the first. Example:
		// projection {a:1, b:1} gives "select distinct <exprA> AS <colA>,<exprB> AS <colB> ".
		for (Map.Entry<String,Object> e : cols) {
			String field = e.getKey();
			if ("_id".equals(field)) {
				continue;
			}
			
			Object val = e.getValue();
			if (val != null) {
				if (val instanceof java.lang.Integer)
					length = ((java.lang.Integer) val).intValue();
				else if (val instanceof java.lang.String){
					length = new java.lang.Integer((String)val).intValue();
				}
			}

			String colName;
			DB.IndexInfo idx = null;
			if (idx != null && ! DB.IndexInfo.INDEX_COL_TYPE_SPARSE.equals(idx.idxtype)) {
				colName = idx.colName;
				if (colCount > 0)
					sql.append(',');
				sql.append(colName);
			}
			else {			 
				String expr = getUDFExprForField(field, DBCursor.dummyByteArray__, 0, false, DBQueryCommon.FieldSource.SELECT_PROJECTION, 
						collection_.db_.featureSet_.productLevel_.serverType_ == 1);
				colName = makeColNameFromField("x",field);
				if (colCount > 0)
					sql.append(',');
				sql.append(expr);
				sql.append(" AS ").append(colName);
			}
			colCount++;
			
			// strip the surrounding quotes from the column name
			colName = colName.substring(1, colName.length()-1);
			// The projection entry is overwritten with the bare column name, so after this call
			// selectProjection_ maps each field to the result column that holds it.
			selectProjection_.put(field, colName);
		}
		
		Debug.out.println("selectProjection=" + selectProjection_);
		sql.append(' ');
		return sql.toString();
	}
}
