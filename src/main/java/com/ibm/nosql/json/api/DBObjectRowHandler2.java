package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.bson.types.BSONTimestamp;
import com.ibm.nosql.bson.types.Code;
import com.ibm.nosql.bson.types.CodeWScope;
import com.ibm.nosql.bson.types.MaxKey;
import com.ibm.nosql.bson.types.MinKey;
import com.ibm.nosql.json.internal.RowHandler;
import com.ibm.nosql.json.internal.Util;
import com.ibm.nosql.json.resources.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Handles the transform results from tabular format to Json object API format
 * when a select projection is supplied.
 *
 */
public class DBObjectRowHandler2 implements RowHandler<DBObject> {
	

	protected DBCollection collection_;	
	protected ArrayList<DB.IndexInfo> timeTravelCols_;
	protected DBObject selectProjection_;	
	protected DBCursor cursor_;	

	/**
	 * Constructor
	 * 
	 * @param collec The collection
	 * @param cursor The DBCursor
	 * @param selectProjection The select projection
	 */
	protected DBObjectRowHandler2(DBCollection collec, DBCursor cursor, DBObject selectProjection) {		
		collection_ = collec;
		if (collec != null) {
			timeTravelCols_ = collec.timeTravelIdx_;
		}
		cursor_ = cursor;
		// A size() of zero or more is always true, so any non-null projection is kept, including
		// an empty one.
		if (selectProjection != null && selectProjection.size()>=0) {
			if (selectProjection instanceof BasicDBObject)
				selectProjection_ = (BasicDBObject)selectProjection;
			else
				selectProjection_ = selectProjection;
				
		}	
	}

	/**
	 * 
	 * Transform results from tabular format and inserts into a DBObject, when select project is supplied.
	 * 
	 * @param resultSet The JDBC ResultSet
	 * @param object    The DBObject
	 * @return          The DBObject containing the transformed results
	 */
	public DBObject handle(ResultSet resultSet, DBObject object) throws SQLException {
		
		// determine if a the selection projection contains the _id field in its selection list

		Object id = null;
		try {
			DBObject dbObj = null;
		
			// Without a projection, the id comes from the id columns and the document from column
			// 2.
			if(selectProjection_ == null) {
				id = DBObjectRowHandler.getObjectID(collection_, resultSet, true);
				final byte[] bson = resultSet.getBytes(2);
				if (bson != null)
					dbObj = com.ibm.nosql.json.api.Decoder.decode(bson, collection_, id); 	
				else
					dbObj = null;
			}
			else {
				Object val = selectProjection_.get("_id");
				if (val != null){										
					// A projection holding only _id takes this branch. With _id 0, column 1 is
					// decoded as the whole document; otherwise only the id is returned.
					if (selectProjection_.size() == 1) {
						if (Util.isJsonValueEqualsInt(val, 0)) {
							final byte[] bson = resultSet.getBytes(1);
							if (bson != null) 
								dbObj = com.ibm.nosql.json.api.Decoder.decode(bson, collection_, id); 	
						}
						else {
							id = DBObjectRowHandler.getObjectID(collection_, resultSet, true);
							dbObj = new BasicDBObject();
							if (id != null)
								dbObj.put("_id", id);
						}
					}
					else {
						// With more than one projection field, _id 0 leaves id null, so handleX
						// adds no _id field to the result.
						if (!Util.isJsonValueEqualsInt(val, 0))
							id = DBObjectRowHandler.getObjectID(collection_, resultSet, true);
						dbObj = handleX(resultSet,id);
					}
				}
				else {
					// Without an _id entry, the id is always included alongside the projected
					// fields.
					id = DBObjectRowHandler.getObjectID(collection_, resultSet, true);
					dbObj = handleX(resultSet,id);		
				}
			}
		
			try {
	            if ( dbObj != null ) {
					// Time-travel values are read by name (each column is named after its field),
					// since the cursor appends them after however many projection columns it selects.
					if(timeTravelCols_ != null && timeTravelCols_.size() > 0) {
						for(DB.IndexInfo idx : timeTravelCols_) {
							String val = resultSet.getString(idx.field);
							dbObj.put(idx.field, val);
						}
					}
	            }            
			}
			catch(SQLException ex) {
				throw new DBException(Messages.getText("TXT_0306"), ex);
			}
			return dbObj;
		}
		catch (Exception ex) {
			// Every failure, including a DBException raised above, reaches the caller wrapped in a
			// RuntimeException.
			throw new RuntimeException(ex);		
		}
	}

	/**
	 * 
	 * Get the ObjectID from the FixedID or MultiTypedID fields
	 * 
	 * @param collection_ The collection
	 * @param resultSet  The JDBC ResultSet
	 * @param useMultiTypedIDDecoder True if multi-Typed field is used for ObjectID
	 * @return The JSON Object ID
	 */
	protected Object getObjectID(DBCollection collection_, ResultSet resultSet, boolean useMultiTypedIDDecoder)
			throws SQLException {
		return DBObjectRowHandler.getObjectID(collection_, resultSet, useMultiTypedIDDecoder);
	}

	/**
	 * Check if select projection contains field exlusion.
	 * 
	 * @return         True if projection contains an exclusion field; otherwise false
	 */
	protected boolean isSelectProjectionExclusion() {
		return cursor_.isSelectProjectionExclusion_;
	}

	/**
	 * Process a result row against the select projection.
	 * 
	 * @param resultSet The JDBC ResultSet
	 * @param id        The Json ObjectID
	 * @return The DBObject containing the results
	 */
	protected DBObject handleX(ResultSet resultSet, Object id) throws SQLException {
		
		final Set<Map.Entry<String,Object>> cols = selectProjection_.entrySet();
		DBObject dbObj = null;
		// In exclusion mode the full DATA document is decoded and each projected field is removed
		// from it, except _id. In inclusion mode each projected column is decoded and merged into
		// a new object.
		if (cursor_.isSelectProjectionExclusion_) {

			final byte[] bson = resultSet.getBytes("DATA");
			if (bson != null) {
				dbObj = com.ibm.nosql.json.api.Decoder.decode(bson, collection_, id); 

				for (Iterator<Map.Entry<String,Object>>
					iter = cols.iterator(); iter.hasNext();) {
					final Map.Entry<String,Object> e = iter.next();
					final String field = e.getKey();
					if ("_id".equals(field))
						continue;
					dbObj.removeField(field);
				}
			}
		}
		else { // Include;
			dbObj = new BasicDBObject();
			if (id!=null)
				dbObj.put("_id", id);

			int count = 0;
			for (Iterator<Map.Entry<String,Object>>
				iter = cols.iterator(); iter.hasNext();) {
				final Map.Entry<String,Object> e = iter.next();
				final String field = e.getKey();
				if ("_id".equals(field))
					continue;
				final Object val = e.getValue();
				if (val instanceof BasicDBObject) {
					count++;
					DBObject obj = extractElemMatchField(resultSet,id, (BasicDBObject)val, count); 
					mergeResult(dbObj, obj);
				}
				else {
					// A non-object projection value is taken as the name of the result column that
					// holds this field's encoded value.
					final String colName = (String) val;
					final byte[] b = resultSet.getBytes(colName);
					final BSONObject obj = (BSONObject) com.ibm.nosql.json.api.Decoder
							.decodeObjectField(b, false);
					mergeResult(dbObj, obj);
				}
			}
		}
	    return dbObj;
	}

	/**
	 * This routine is used to process the $elemMatch operator of a query projection.
	 * 
	 * @param resultSet   The JDBC ResultSet
	 * @param id          The Json ObjectID
	 * @param projection  The select projection
	 * @param count       The number of the ELEMMATCH column to read
	 * @return           The DBObject containing the results
 	 */
	private DBObject extractElemMatchField(ResultSet resultSet, 
				 							   		Object id, 
				 							   		BasicDBObject projection,
				 							   		int count) throws SQLException {
		DBObject dbObj = null;
		
		// Without an elemMatch projection on the cursor this returns null, and mergeResult then
		// adds nothing.
		if (cursor_.isElemMatchProjection_) {
			boolean found = false;
			
			final byte[] bson = resultSet.getBytes("ELEMMATCH"+count);
			BasicDBObject obj = null;
		
			if (bson != null) {
				dbObj = com.ibm.nosql.json.api.Decoder.decode(bson, collection_, id);
				Set<Map.Entry<String,Object>>e = dbObj.entrySet();
				for (Iterator<Map.Entry<String,Object>>
					iter = e.iterator(); iter.hasNext();) {
					final Map.Entry<String,Object> entry = iter.next();
			
					final String field = entry.getKey();
					if ("_id".equals(field))
						continue;
						BasicDBList list = (BasicDBList) dbObj.get(field);
						int i = list.size();
						// Leading elements are tested one at a time and removed until one matches.
						// If one matches, every element after it is dropped, so only the first
						// match remains. For example, elements with score 60, 85 and 90 under
						// score $gte 80 leave the 85 element. Elements that are not objects never match.
						while (list.size() > 0 && !found) {
							if (!found) {
								obj = list.get(i=0) instanceof BasicDBObject ? (BasicDBObject) list.get(i) : null;
								found = obj != null && projectFields(obj, projection);
							}
							if (!found)
								list.remove(i);
						}
						if (found) {
							while (list.size() > 1)
								list.remove(1);
							dbObj = new BasicDBObject(field, list);
						}
						else {
							// If nothing matches, the result is an empty object, so the field is
							// absent rather than an empty array.
							dbObj = new BasicDBObject();
						}
				}
			}

		}	

		return dbObj;
	}

	/**
	 * Merge two BSONObjects
	 * 
	 * @param dbObj   The DBObject were the results should be placed.
	 * @param result  The results to be added to dbObj.
	 */
	protected void mergeResult(DBObject dbObj, BSONObject result){
		if (result == null)
			return;
		
		for (Iterator<Map.Entry<String,Object>>
			iter = result.entrySet().iterator(); iter.hasNext();) {	
			final Map.Entry<String,Object>entry = iter.next();
			final String key = entry.getKey();
			final Object val = entry.getValue();
			// When both sides hold an object under the same key, the two are merged recursively,
			// so sibling subfields from different columns are kept. For any other value the
			// incoming one replaces the old one.
			if (dbObj.containsField(key) && dbObj.get(key) instanceof DBObject &&
				val instanceof DBObject)
				mergeResult((DBObject)dbObj.get(key), (BSONObject)((DBObject)result).get(key));
			else
				dbObj.put(key, val);
		}
	}

	/**
	 * Used to construct nested objects for dotted field names
	 * 
	 * @param dbObj      The DBObject were the results should be placed.
	 * @param field      The field
	 * @param val        The value associated with the field
	 */
	protected void createNestedObject(DBObject dbObj, String field, Object val) {
		StringTokenizer tokenizer = null;
		String subField = null;
		DBObject subObj = null;
		if (field != null && field.contains(".")) {
			// Spaces are delimiters along with dots, so "a .b" splits the same as "a.b". A numeric
			// segment such as "0" in "a.0.b" makes its parent a BasicDBList.
			tokenizer = new StringTokenizer(field, " .");
			field = tokenizer.nextToken();
			while (tokenizer.hasMoreTokens()) {
				subField = tokenizer.nextToken();
				if (this.isInteger(subField))
					subObj = new BasicDBList();
				else
					subObj = new BasicDBObject();
				// Each segment puts a new container under its key, replacing any value already
				// stored there.
				dbObj.put(field, subObj);
				dbObj = subObj;
				field = subField;
			}
			dbObj.put(field, val);
		}
		else
			dbObj.put(field, val);
	}

	/**
	 * Utility routine to determine if an String is an integer.
	 *
	 * @param input The input string
	 * @return      True if the input can be converted to an integer; otherwise false.
	 */
	private boolean isInteger( String input ){
		try{
			Integer.parseInt( input );
			return true;
		}
		catch( final Exception e ){
			return false;
		}
	}

	/**
	 * This method will apply the projection values to the data stored inside the dbObj object.
	 * For example, with the projection value
	 *
	 * 	{"$elemMatch": {"score":{"$gte":80}}}
	 *
	 * an element { "score": 80, "code": "e10" } of a scores array matches,
	 * while { "score": 60, "code": "e1" } does not.
	 *
	 * @param dbObj The mongo DBObject 
	 * @param selectProjection The JSON select projection
	 * @return True if the object matches the projection; otherwise false.
	 */
	private boolean projectFields(DBObject dbObj, DBObject selectProjection) {
		boolean found = false;
		final Set<Map.Entry<String,Object>> cols = selectProjection.entrySet();

		for (Iterator<Map.Entry<String,Object>>
			iter = cols.iterator(); iter.hasNext();) {
			final Map.Entry<String,Object> e = iter.next();
			final String field = e.getKey();
			if ("_id".equals(field))
				continue;
			final Object val = e.getValue();

			// Each nested projection entry overwrites found, so the last such entry decides the
			// result.
			if (val instanceof BasicDBObject) { 
				found = processList(dbObj, (BasicDBObject)val);
			}
		}
		return found;
	}

	/**
	 * Main method used to process projection of embedded lists and fields in a JSON object. 
	 */
	private boolean processList(DBObject dbObj, DBObject projection) {
		int n=0,j=0;
		String key, dKey = null, key2;
		DBObject dObj, dObj1;
		Object val, val2, dVal=null;
		BasicDBList list;
		Map.Entry<String,Object>entry = null;
		Map.Entry<String,Object>pEntry = null;
		boolean found = false;
		
		if (dbObj instanceof DBObject) {
			final Set<Map.Entry<String,Object>> e = projection.entrySet();
			for (Iterator<Map.Entry<String,Object>>
				iter = e.iterator(); iter.hasNext();) {
				entry = iter.next();
				key = entry.getKey();
				val = entry.getValue();
				// j counts projection entries and n counts entries satisfied. The element matches
				// only when every entry is satisfied (j == n). An empty projection therefore
				// matches.
				j++;
				if (dbObj.containsField(key)) {  
					if (val instanceof BasicDBObject) {
						pEntry = getEntry((BasicDBObject)val);					
						if (pEntry != null) {
							key2 = pEntry.getKey();
							val2 = pEntry.getValue();
							if (key2.equals("$elemMatch")) {
								dObj = dbObj.get(key) instanceof DBObject ? (DBObject)dbObj.get(key) : null;
								if (dObj instanceof BasicDBList) {
									list = (BasicDBList) dObj;
									int len = list.size();
									// The non-short-circuit & still stops the loop once found is
									// true, because both sides are evaluated before the test.
									found = false;
									for (int k=0; k<len & !found; k++) {
										dObj1 = (DBObject)list.get(k);
										found = processList(dObj1,(DBObject)val2);
										if (found)
											n++;
									}
								}
								else if (!(dObj instanceof BasicDBObject)) {
									if (compareValues(dbObj.get(key),val))
										n++;
								}
							}
							else if (isOperator(key2))
								if (compareAllWithOperators(dbObj.get(key), (BasicDBObject)val))
									n++;
						}
					}
					else
						if (key.contains(".")) {
							found = matchFieldsWithDots(dbObj,key,val);
							if (found)
								n++;
						}
						else {
							dVal = dbObj.get(key);
							if (compareValues(dVal, val))
								n++;
						}
				}
				else {	
					if (key.contains(".")) {
						found = matchFieldsWithDots(dbObj,key,val);
						if (found)
							n++;
					}
					else 
						if (val instanceof BasicDBObject) {
							pEntry = getEntry((BasicDBObject)val);
							if (pEntry != null) {
								key2 = pEntry.getKey();
								// a missing field satisfies $ne
								if (key2.equals("$ne")) {
									n++;
								}
							}
						}		
				}
			}
		}
		if (j==n) 
			return true;
		else
			return false;
	}
	
	/**
	 * Utility method to determine if a JSON string is a relational operator
	 * 
	 * @param jsonOperator The JSON string representing an operator.
	 * @return         True if the string is an operator; otherwise false. 
	 */
	private boolean isOperator(String jsonOperator) {
		if (jsonOperator.equals("$gt") || jsonOperator.equals("$lt") ||
			jsonOperator.equals("$gte") || jsonOperator.equals("$lte") ||
			jsonOperator.equals("$ne"))
			return true;
		else
			return false;
	}

	/**
	 * This method does the repeated processing of JSON 
	 * fields which contain a dot.
	 * 
	 */
	private boolean matchFieldsWithDots(DBObject dbObj, String pkey, Object pval) {
		boolean found = false;
				
		// The pattern matches only '.', and the limit 2 splits at the first dot. "a.b.c" becomes
		// "a" and "b.c", and the rest is matched recursively by processList.
		String[] result = pkey.split("[\\p{Punct}&&[.]]",2); 
		if (result.length > 1) {
			String field = result[0];
			if (!dbObj.containsField(field))
				return false;
			Object dObj = dbObj.get(field);
			if (dObj instanceof BasicDBList) {
				BasicDBList list = (BasicDBList)dObj;
				int len = list.size();
				// For an array, the condition succeeds as soon as any element satisfies the
				// remaining path.
				for (int n=0; n<len & !found; n++) {
					DBObject dObj2 = (DBObject)list.get(n);
					found = processList(dObj2, new BasicDBObject(result[1], pval));
					if (found)
						return found;
				}
			}
			else if (dObj instanceof BasicDBObject) {
					found = processList((DBObject)dObj, new BasicDBObject(result[1], pval));
					if (found)
						return found;
				}
			else
				return false; 
		}
		return false;
	}
	
	private boolean processObject(DBObject dbObj, DBObject selectProjection) {
		return false;
	}
	
	/**
	 * Get the value object of field 
	 * 
	 * @param obj The DBObject
	 * @param skey  The key name
	 * 
	 * @return The value object of field in key in obj object
	 * 
	 */
	private BasicDBObject getDBObjectValue(BasicDBObject obj, String skey) {
		return (BasicDBObject)obj.get(skey);
	}
	
	private boolean compareAllWithOperators(Object value1, BasicDBObject ops) {
		for (Map.Entry<String,Object> op : ops.entrySet())
			if (isOperator(op.getKey()) && !compareValuesWithOperator(value1, op.getKey(), op.getValue()))
				return false;
		return true;
	}
	
	private Map.Entry<String,Object> getEntry(BasicDBObject obj) {
		Map.Entry<String,Object> entry = null;
		
		Set<Map.Entry<String,Object>> e = obj.entrySet();
		for (Iterator<Map.Entry<String,Object>>
		 iter = e.iterator(); iter.hasNext();) {
			entry = iter.next();
			// Only the first entry is returned, so for {"$gt":1,"$lt":5} the entry is "$gt". An
			// empty object yields null.
			break;
		}
		return entry;
	}
	
	/**
	 * Compare if value1 is equal to value2 
	 * 
	 * @param value1 The JSON value obtained from the DBObject
	 * @param value2 The value to compare with
	 * 
	 * @return true if the value1 object and value2 are deemed equal; otherwise false
	 * 
	 */
	private boolean compareValues(Object value1, Object value2) {
		String s1, s2;
		Date date1, date2;
		
		if (value1 instanceof String) {
			s1 = (String)value1;
			if (value2 instanceof String) {
				s2 = (String)value2;
				if (s1.equals(s2))
					return true;
			}
		}
		else if (value1 instanceof Number) {
			// Compared by doubleValue, as in compareValuesWithOperator, so Integer 5 equals Long 5.
			if (value2 instanceof Number)
				if (((Number)value1).doubleValue() == ((Number)value2).doubleValue())
					return true;
		}
		else if (value1 instanceof Date) {
			date1 = (Date)value1;
			if (value2 instanceof Date) {
				date2 = (Date)value2;
				if (date1.equals(date2))
					return true;
			}
		}
		else if (value1 instanceof BSONTimestamp) {
			if (value2 instanceof BSONTimestamp)
				if (value1.equals(value2))
					return true;
		}
		else if (value1 instanceof Code) {
			if (value2 instanceof Code)
				if (value1.equals(value2))
					return true;	
		}
		else if (value1 instanceof CodeWScope) {
			if (value2 instanceof CodeWScope)
				if (value1.equals(value2))
					return true;
		}
		else if (value1 instanceof MaxKey) {
			if (value2 instanceof MaxKey)
				if (value1.equals(value2))
					return true;
		}
		else if (value1 instanceof MinKey) {
			if (value2 instanceof MinKey)
				if (value1.equals(value2))
					return true;
		}
		return false;
	}

	/**
	 * Compare if value1 is relationship with regards to the operator and value2
	 * 
	 * @param value1   The JSON value obtained from the DBObject
	 * @param op       The JSON operator string 
	 * @param value2   The value to compare with
	 * 
	 * @return true if the value1 and value2, passed the operator test ; otherwise false
	 * 
	 */
	private boolean compareValuesWithOperator(Object value1, String op, Object value2) {
		String s1, s2;
		Date d1, d2;
				
		// Only Number, String and Date values are ordered. Any other type, or two values of
		// different types, gives false.
		if (value1 instanceof Number) {
			if (!(value2 instanceof Number))
				return false;
			else {
				if (op.equals("$gt")) {
					// Numbers are compared as doubles. Mixed types such as Integer 80 and Double
					// 80.0 therefore compare equal for $gte.
					if (((Number)value1).doubleValue() > ((Number)value2).doubleValue())
						return true;
				}
				else if (op.equals("$gte")) {
					if (((Number)value1).doubleValue() >= ((Number)value2).doubleValue())
						return true;
				}
				else if (op.equals("$lt")) {
					if (((Number)value1).doubleValue() < ((Number)value2).doubleValue())
						return true;
				}
				else if (op.equals("$lte")) {
					if (((Number)value1).doubleValue() <= ((Number)value2).doubleValue())
						return true;
				}
				else if (op.equals("$ne")) {
					if (((Number)value1).doubleValue() != ((Number)value2).doubleValue())
						return true;
				}
				else 
					return false;
			}
		}
		else if (value1 instanceof String) {
			s1 = (String)value1;
			if (!(value2 instanceof String)) {
				return false;
			}
			else {
				s2 = (String)value2;
				if (op.equals("$gt")) {
					// Strings are compared with String.compareTo, that is by UTF-16 code units and
					// case-sensitive: "Z" is less than "a".
					if (s1.compareTo(s2) > 0)
						return true;
				}
				else if (op.equals("$gte")) {
					if (s1.compareTo(s2) >= 0)
						return true;
				}
				else if (op.equals("$lt")) {
					if (s1.compareTo(s2) < 0)
						return true;
				}
				else if (op.equals("$lte")) {
					if (s1.compareTo(s2) <= 0)
						return true;
				}
				else if (op.equals("$ne")) {
					if (s1.compareTo(s2) != 0)
						return true;
				}
				else 
					return false;
			}
		}
		else if (value1 instanceof Date) {
			d1 = (Date)value1;
			if (!(value2 instanceof Date)) {
				return false;
			}
			else {
				d2 = (Date)value2;
				if (op.equals("$gt")) {
					if (d1.after(d2))
						return true;
				}
				else if (op.equals("$gte")) {
					// Date $gte and $lte accept equal instants as well as later or earlier ones.
					if (d1.equals(d2) || d1.after(d2))
						return true;
				}
				else if (op.equals("$lt")) {
					if (d1.before(d2))
						return true;
				}
				else if (op.equals("$lte")) {
					if (d1.equals(d2) || d1.before(d2))
						return true;
				}
				else if (op.equals("$ne")) {
					if (!d1.equals(d2))
						return true;
				}
				else 
					return false;
			}
		}
		return false;
	}

}
