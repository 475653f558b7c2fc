/*
 * Turns each row of a JDBC result set into a DBObject, choosing the path from the select
 * projection and whether unwind keys are set. With no projection and no unwind keys, handle
 * decodes the whole BSON document from column 2; otherwise it starts from putID and lets handleX
 * either decode the DATA column and strip excluded fields, or read each projected column through
 * setField. When group keys are set, handleX moves the grouped fields under _id. The setters must
 * be called before handle, which finally appends time fields as strings and wraps any exception in
 * a RuntimeException.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.JSONUtil;
import com.ibm.nosql.json.internal.Util;
import com.ibm.nosql.json.resources.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builds DBObjects from result set rows, applying the projection, group keys and unwind keys.
 */
public class DBObjectRowHandler21 extends DBObjectRowHandler2 {
	/**
	 * Recomputed at the start of every handle call as "unwind keys are present"; handleX reads it
	 * to decide whether to decode the full DATA document.
	 */
	private boolean gotExcludeKey = false;

	ArrayList<DBFieldInfo> groupKeys_ = null;
	ArrayList<DBFieldInfo> unwindKeys_ = null;
	/**
	 * Column names whose values must be run through Decoder; whether it holds "ID" also decides
	 * how putID reads the id.
	 */
	private ArrayList<String> decodeKeys_ = null;
	// fields with same key can be put multiple type of data types
	HashMap<String, DBFieldInfo> dataTypes_ = new HashMap<String, DBFieldInfo>();
	//just time fields, added to the objects in handle()
	private ArrayList<String> timeFields_ = null;

	DBObjectRowHandler21(DBCollection collec, DBCursor cursor, DBObject selectProjection) {
		super(collec, cursor, selectProjection);
	}
	void setGroupKeys(ArrayList<DBFieldInfo> groupKeys) {
		groupKeys_ = groupKeys;
	}
	void setUnwindKeys(ArrayList<DBFieldInfo> unwindKeys) {
		unwindKeys_ = unwindKeys;
	}
	void setDecodeKeys(ArrayList<String> decodeKeys) {
		decodeKeys_ = decodeKeys;
	}
	void setDataTypes(HashMap<String, DBFieldInfo> dataTypes) {
		dataTypes_ = dataTypes;
	}
	void setTimeFields(ArrayList<String> tfields) {
		timeFields_ = tfields;
	}

	@Override
	public DBObject handle(ResultSet resultSet, DBObject object) throws SQLException {
		try {
			DBObject dbObj = null;

			// Reset per row so a change of unwind keys between calls takes effect.
			gotExcludeKey = (unwindKeys_ != null && unwindKeys_.size() > 0);

			// Defaulted here so putID and setField can call contains without a null check.
			if (decodeKeys_ == null)
				decodeKeys_ = new ArrayList<String>();

			boolean printit = false;
			if (printit) {
				System.out.println("---decodeKeys----");

				for (int i = 0; i < decodeKeys_.size(); i++) {
					System.out.println(decodeKeys_.get(i));
				}

				System.out.println("---select----");

				if (selectProjection_ != null)
					System.out.println(selectProjection_);

				System.out.println("---groupKeys----");

				if (groupKeys_ != null) {
					for (int i = 0; i < groupKeys_.size(); i++) {
						System.out.println(groupKeys_.get(i).getTargetName());
					}

				}
			}

			// An empty projection means the whole document is wanted.
			if (selectProjection_ == null || selectProjection_.size() == 0) {
				// select *, use the BSON object
				if (gotExcludeKey) {
					// Unwound columns must be read on their own, so the object starts from the id
					// and handleX merges in the decoded DATA without the unwind fields.
					dbObj = putID(resultSet);
					handleX(resultSet, dbObj);
				} else {
					// ID is included in the BSON, no need to add to DBObject
					Object id = super.getObjectID(collection_, resultSet, false);

					// If the document column is null, dbObj stays null, is returned as null, and
					// time fields are skipped.
					byte[] bArr = resultSet.getBytes(2);
					if (bArr != null) {
						dbObj = Decoder.decode(bArr, collection_, id);
					}
				}
			} else {
				dbObj = new BasicDBObject();

				Object val = selectProjection_.get("_id");

				// With no _id entry, or with grouping (where _id is built from the group keys),
				// handleX builds every field.
				if (val == null || (groupKeys_ != null && groupKeys_.size() > 0)) {
					handleX(resultSet, dbObj);
				} else {
					// Unless _id is projected as 0, the id is put first; this replaces the empty
					// object created above.
					if (!Util.isJsonValueEqualsInt(val, 0)) {
						dbObj = putID(resultSet);
					}

					// A projection of only {_id: 0}: column 1 is decoded with a null id.
					if ((selectProjection_.size() == 1) && Util.isJsonValueEqualsInt(val, 0)) {
						if (gotExcludeKey) {
							handleX(resultSet, dbObj);
						} else {
							// only one key "_id", ignore all other keys
							byte[] bArr = resultSet.getBytes(1);
							dbObj = Decoder.decode(bArr, collection_, null);
						}
					} else {
						handleX(resultSet, dbObj);
					}
				}
			}

			if (timeFields_ != null && timeFields_.size() > 0) {
				String tkey = null;
				try {
					// just add time fields to the object at the end, not to drill down
					for (int i = 0; i < timeFields_.size(); i++) {
						tkey = timeFields_.get(i);
						// The first and last characters are dropped to get the column name, so
						// "\"ts\"" gives ts; a name shorter than two characters throws, and that
						// ends up wrapped in a RuntimeException.
						tkey = tkey.substring(1, tkey.length() - 1);
						String val = resultSet.getString(tkey);
						if (dbObj != null) {
							dbObj.put(tkey, val);
						}
					}
				} catch (SQLException ex) {
					// This DBException is itself caught below and wrapped again.
					throw new DBException(Messages.getText("TXT_0306"), ex);
				}
			}

			return dbObj;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns a new object holding only _id, or an empty object if no id is found. The id is read
	 * with true passed to getObjectID only when decodeKeys_ contains "ID".
	 */
	private DBObject putID(ResultSet resultSet) throws SQLException {
		DBObject dbObj = new BasicDBObject();

		boolean isCustom = false;
		if (!decodeKeys_.contains("ID"))
			isCustom = true;

		Object id = super.getObjectID(collection_, resultSet, !isCustom);

		if (id != null) {
			if (isCustom) {
				dbObj.put("_id", id);
			} else {
				// A whole-number Double becomes an Integer, e.g. 5.0 gives 5 while 5.5 stays. 1e10
				// also stays a Double, because intValue clamps it to 2147483647, which is not
				// equal.
				if (id instanceof Double && ((Double)id).equals((double)((Double)id).intValue()))
					dbObj.put("_id", ((Double)id).intValue());//whole number, store as int
				else
					dbObj.put("_id", id);
			}
		}

		return dbObj;
	}

	protected void handleX(ResultSet resultSet, DBObject dbObj) throws SQLException {

		// A null projection becomes an empty set, so the loops below do nothing.
		Set<Map.Entry<String, Object>> cols = selectProjection_ == null ? new HashMap<String, Object>().entrySet()
				: selectProjection_.entrySet();
		BasicDBObject groupobj = null;
		BasicDBObject idobj = null;

		// Exclusion mode: the projection lists the fields to drop from the decoded DATA document.
		// _id is kept here because putID already placed it.
		if(isSelectProjectionExclusion() || ((selectProjection_ == null || selectProjection_.size() == 0) && gotExcludeKey)) {
			byte[] bArr = resultSet.getBytes("DATA");
			DBObject bsonObj = Decoder.decode(bArr, collection_, null);

			for (Map.Entry<String, Object> e: cols) {
				String field = e.getKey();

				if("_id".equals(field)) continue;

				bsonObj.removeField(field);
			}

			if(gotExcludeKey) {
				for (int i = 0; i < unwindKeys_.size(); i++) {
					// Removing the unwound field from the decoded document keeps putAll from
					// overwriting the per-row value when target and field names match.
					bsonObj.removeField(unwindKeys_.get(i).getFieldName());
					setField(resultSet, dbObj, unwindKeys_.get(i).getTargetName(), unwindKeys_.get(i).getDataType(), true);
				}
			}

			// putAll overwrites any key that dbObj already holds with the decoded value.
			dbObj.putAll(bsonObj);
		} else {
			for (Map.Entry<String, Object> e: cols) {
				String field = e.getKey();

				// Without grouping, _id comes from putID. With grouping, the _id column is read
				// like any other field so that it can become a group value.
				if("_id".equals(field) && (groupKeys_ == null || groupKeys_.size() == 0)) {
					// _id field is set by putID()
					continue;
				}

				if (unwindKeys_ != null && unwindKeys_.size() != 0) {
					boolean isUnwindField = false;// flag it if it is an unwound field
					for (int i = 0; i < unwindKeys_.size(); i++) {
						// Flags an unwound field so setField tries to parse a JSON string value.
						if (field.equals(unwindKeys_.get(i).getFieldName())) {
							isUnwindField = true;
							break;
						}
					}

					setField(resultSet, dbObj, field, e.getValue(), isUnwindField);
				} else {
					setField(resultSet, dbObj, field, e.getValue(), false);
				}
			}

			if (groupKeys_ != null && groupKeys_.size() > 0) {
				groupobj = new BasicDBObject();
				DBFieldInfo gk = null;
				Object obj = null;
				String idkey = null;

				for (int i = 0; i < groupKeys_.size(); i++) {
					gk = groupKeys_.get(i);

					if (gk == null || gk.getFieldName() == null)
						continue;

					// The value is looked up under the target name when one is set, else under the
					// field name.
					if (gk.getTargetName() != null && gk.getTargetName().length() != 0) {
						obj = dbObj.removeField(gk.getTargetName());
						idkey = gk.getTargetName();
					} else {
						obj = dbObj.removeField(gk.getFieldName());
						idkey = gk.getFieldName();
					}

					// The "_id." prefix is stripped, e.g. "_id.city" becomes city. The length
					// check leaves a bare "_id." unchanged.
					if (idkey.length() > 4 && idkey.startsWith("_id.")) {
						// remove the '_id.' prefix since this field is placed in sub field of _id.
						idkey = idkey.substring(4);
						groupobj.put(idkey, obj);
					} else {
						groupobj.put(idkey, obj);
					}
				}

				// dbObj is copied, cleared and refilled so that _id is put before every other
				// field.
				if (groupobj.size() > 0) {
					// put the _id field
					BasicDBObject oldobj = (BasicDBObject) ((BasicDBObject) dbObj).copy();
					((BasicDBObject) dbObj).clear();

					// A single group key named like its field, or targeted at "_id" or
					// "_id.<field>", makes _id the bare value, e.g. {_id: "Austin"} rather than
					// {_id: {city: "Austin"}}.
					if(groupobj.size() == 1 &&
							(groupKeys_.get(0).getTargetName() == null || groupKeys_.get(0).getTargetName().equals(groupKeys_.get(0).getFieldName()) ||
							groupKeys_.get(0).getTargetName().equals("_id") || groupKeys_.get(0).getTargetName().equals("_id." + groupKeys_.get(0).getFieldName()))
							){

						Set<Map.Entry<String, Object>> ke = groupobj.entrySet();
						// groupobj holds exactly one entry here, so this runs once.
						for (Map.Entry<String, Object> kelem: ke) {
							dbObj.put("_id", kelem.getValue());
						}
					} else {
						dbObj.put("_id", groupobj);
					}

					// set the other field
					Set<Map.Entry<String, Object>> entries = oldobj.entrySet();
					for(Map.Entry<String, Object> elem : entries) {
						dbObj.put(elem.getKey(), elem.getValue());
					}
				}
			}
		}
	}

	/**
	 * Stores the column named field into dbObj, picking the first matching case in this order:
	 * null as is; a whole-number Double as an Integer; any other Number as is; a String, Timestamp
	 * or Date dtype as the raw value; a decode key as its decoded content; an unwind key that
	 * holds a String as parsed JSON; anything else raw. dtype is the projection value, or the
	 * DBFieldInfo data type for unwind keys.
	 */
	private void setField(ResultSet resultSet, DBObject dbObj, String field, Object dtype, boolean isUnwindKey) throws SQLException {
		BasicDBObject tmpobj = new BasicDBObject();
		Object obj = DBData.getObjectX(resultSet, field);

		if (obj == null) {
			dbObj.put(field, obj);
		} else {
			if(obj instanceof Double){
				if(((Double)obj).equals((double)((Double)obj).intValue())) {
					dbObj.put(field, ((Double)obj).intValue());//whole number, store as int
				}else{
					dbObj.put(field, obj);
				}
			} else if (obj instanceof Number) {
				dbObj.put(field, obj);
			} else if (dtype instanceof String || dtype instanceof Timestamp ||
					dtype instanceof Date) {
				dbObj.put(field, obj);
			}  else if (decodeKeys_.contains(field)) {

				// A decode key's column is read a second time as bytes so that Decoder can parse
				// it.
				byte[] bArr = resultSet.getBytes(field);
				// get the record value from the JSON result
				obj = Decoder.decodeObjectField(bArr, false);

				if (obj != null) {
					if (obj instanceof DBObject) {
						// A decoded wrapper holding the field, or holding the name recorded in
						// dataTypes_ for it, is unwrapped to that inner value; otherwise the whole
						// decoded object is stored.
						if (((DBObject)obj).containsField(field)) {
							dbObj.put(field, ((DBObject)obj).get(field));
						} else if (dataTypes_ != null && dataTypes_.containsKey(field) &&
								((DBObject)obj).containsField(dataTypes_.get(field).getFieldName())) {
							dbObj.put(field, ((DBObject)obj).get(dataTypes_.get(field).getFieldName()));
						} else {
							dbObj.put(field, obj);
						}
					} else {
						dbObj.put(field, obj);
					}
				} else {
					dbObj.put(field, obj);
				}
			} else {
				if(isUnwindKey) {
					if(obj instanceof String) {
						try {
							dbObj.put(field, JSONUtil.jsonToDbObject((String) obj));
						} catch (Exception e){
							// A string that is not valid JSON is kept as the raw string.
							dbObj.put(field, obj);
						}
					} else {
						dbObj.put(field, obj);
					}
				} else{
					dbObj.put(field, obj);
				}
			}
		}
	}

}
