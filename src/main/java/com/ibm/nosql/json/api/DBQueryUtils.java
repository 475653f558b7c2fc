/*
 * Static helpers for reading JSON projection and group documents during query translation.
 * makeProjection rebuilds a projection as a plain include/exclude map. getSourceFromObject
 * resolves a projected key back to the field it reads, stripping a leading $ and descending into
 * nested objects, and getTargetName does the reverse lookup from a source field to the key that
 * exposes it. checkLimit and checkOffset validate numeric arguments and raise DBException with
 * message codes. printTaskDetails dumps a DBQueryTask to standard output.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.resources.Messages;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DBQueryUtils {
	/**
	 * makeProjection only tests for PROJECT_USE_SOURCE; any other value, NONE or TARGET, takes the
	 * same key-keeping branch.
	 */
	static int PROJECT_USE_NONE   = 0;
	static int PROJECT_USE_SOURCE = 1;
	static int PROJECT_USE_TARGET = 2;
	/**
	 * Returns null for a null or empty projection. Example: {"a":"$b","c":0} gives {"b":1,"c":1}
	 * with PROJECT_USE_SOURCE and {"a":1,"c":0} otherwise.
	 */
	static DBObject makeProjection(DBObject projection, int type) {
		if(projection==null || projection.size()==0) {
			return null;
		}
		// with PROJECT_USE_SOURCE, make projection with source field name as keys
		BasicDBObject project=new BasicDBObject();
		Set<Map.Entry<String,Object>> fields=null;
		Iterator<Map.Entry<String,Object>> it=null;
		Map.Entry<String,Object> entry = null;
		String sourcename=null;
		fields=projection.entrySet();
		it=fields.iterator();
		while(it.hasNext()) {
			entry=it.next();
			if(type==PROJECT_USE_SOURCE) {
				sourcename=getSourceFromObject(entry.getKey(),entry.getValue());
				if(sourcename==null) {
					sourcename=entry.getKey();
				}
				project.put(sourcename,1);
			} else {
				// Only an Integer 0 excludes; a Double 0.0 or any expression counts as an include.
				if(entry.getValue() instanceof Integer && (Integer)entry.getValue()==0) {
					project.put(entry.getKey(),0);
				} else {
					project.put(entry.getKey(),1);
				}
			}
		}
		return project;
	}

	/**
	 * Follows the first entry of each nested object down to a String or Number, which is returned
	 * as is; other non-object values are returned unchanged. An empty nested object makes
	 * it.next() throw NoSuchElementException.
	 */
	static Object getFieldSourceAsObject(String key, Object obj) {
		if(obj==null) return null;
		if((obj instanceof String) || (obj instanceof Number)) return obj;
		if(obj instanceof DBObject) {
			DBObject dbo=(DBObject)obj;
			Set<Map.Entry<String,Object>> fields=dbo.entrySet();
			Iterator<Map.Entry<String,Object>> it=fields.iterator();
			Map.Entry<String,Object> entry=it.next();
			return getFieldSourceAsObject(key,entry.getValue());
		}
		return obj;
	}

	/**
	 * Maps a projection value to its source field: an Integer flag means the key itself, a String
	 * is the field with any leading $ removed, and a BasicDBObject is resolved through its first
	 * entry. Example: key total with {"$sum":"$qty"} yields qty. Anything else, including a
	 * DBObject that is not a BasicDBObject, raises DBException TXT_0106.
	 */
	private static String getSourceFromObject(String key, Object value) {
		if(value instanceof Integer) {
			return key;
		} else if(value instanceof String) {
			String val=(String)value;
			if(val.startsWith("$")) {
				return val.substring(1);
			} else {
				return val;
			}
		} else if(value instanceof BasicDBObject) {
			BasicDBObject dbo=(BasicDBObject)value;
			Set<Map.Entry<String,Object>> fields=dbo.entrySet();
			Iterator<Map.Entry<String,Object>> it=fields.iterator();
			Map.Entry<String,Object> entry=it.next();
			// recursive call
			return getSourceFromObject(key,entry.getValue());
		} else {
			// invalid mapping
			throw new DBException(Messages.getText("TXT_0106",key,value));
		}
	}

	static String getTargetName(String key, DBObject dbo) {
		return getTargetName(key,dbo,false);
	}

	// if check is true, then will return null, if not matched
	static String getTargetName(String key, DBObject dbo, boolean check) {
		String target=key;
		if(check) target=null;
		Set<Map.Entry<String,Object>> fields=dbo.entrySet();
		Iterator<Map.Entry<String,Object>> it=fields.iterator();
		Map.Entry<String,Object> entry=null;
		while(it.hasNext()) {
			entry=it.next();
			if(entry.getValue() instanceof String) {
				if(key.equals((String)entry.getValue()) || 
					("$"+key).equals((String)entry.getValue())) {
					target=entry.getKey();
					break;
				}
			} else if(entry.getValue() instanceof DBObject) {
				if(hasSourceMatch(key,(DBObject)entry.getValue())) {
					target=entry.getKey();
					break;
				}
			}
		}
		return target;
	}

	/**
	 * Looks only at direct String values; deeper nesting is not searched.
	 */
	static boolean hasSourceMatch(String key, DBObject dbo) {
		boolean hasMatch=false;
		Set<Map.Entry<String,Object>> fields=dbo.entrySet();
		Iterator<Map.Entry<String,Object>> it=fields.iterator();
		Map.Entry<String,Object> entry=null;
		while(it.hasNext()) {
			entry=it.next();
			if(entry.getValue() instanceof String) {
				if(key.equals((String)entry.getValue()) || 
					("$"+key).equals((String)entry.getValue())) {
					hasMatch=true;
					break;
				}
			}
		}
		return hasMatch;
	}
	
	// if no corresponding match, then return itself
	// get field source from dbo which is a projection or group
	static String getFieldSource(String source, Object obj) {
		if(obj==null) return source;
		// A String obj is returned whatever source is, and a DBObject lacking source leaves source
		// unchanged.
		if((obj instanceof String)) return (String)obj;
		if(!(obj instanceof DBObject)) return source;
		DBObject dbo=(DBObject)obj;
		if(!dbo.containsField(source)) return source;
		return getSourceFromObject(source,dbo.get(source));
	}
	
	// get field source from dbo which should contain the source
	static String getFieldSource(String task, String source, DBObject dbo) {
		// Tries source as given, then with its leading $ toggled: source $a against {"a":"$b"}
		// resolves to b. A null dbo or a miss on both spellings raises DBException TXT_0102.
		if(dbo==null) {
			throw new DBException(Messages.getText("TXT_0102",task,source,0));
		}
		if(dbo.containsField(source)) {
			return getSourceFromObject(source,dbo.get(source));
		} else {
			// check if dollar sign is expected
			if(source.startsWith("$")) {
				if(dbo.containsField(source.substring(1))) {
					return getSourceFromObject(source.substring(1),dbo.get(source.substring(1)));
				} else {
					throw new DBException(Messages.getText("TXT_0102",task,source,0));
				}
			} else {
				if(dbo.containsField("$"+source)) {
					return getSourceFromObject("$"+source,dbo.get("$"+source));
				} else {
					throw new DBException(Messages.getText("TXT_0102",task,source,0));
				}
			}
		}
	}
	
	// returns the first non-null leaf value found, searching nested objects depth-first
	static Object getDataType(Object value) {
		if(value==null ||
			(value instanceof String) ||
			(value instanceof Number)) {
			// leaf node
			return value;
		}
		// handling for byte related data types
		if(value instanceof Byte || value instanceof byte[]) {
			return value;		
		}
		// Values that are neither leaves nor DBObjects, such as a Boolean, fall through with dtype
		// still null.
		Object dtype=null;
		if(value instanceof DBObject) {
			Iterator<Map.Entry<String, Object>> iter=((DBObject)value).entrySet().iterator();
			while(iter.hasNext()) {
				dtype=getDataType(iter.next().getValue());
				if(dtype!=null) {
					break;
				}
			}
		}
		return dtype;
	}

	/**
	 * Accepts an Integer or a whole-valued Double: 5.0 becomes 5, while 5.5 or a String raises
	 * TXT_0326 naming pos and funcname, and a negative result raises TXT_0327.
	 */
	public static Integer checkLimit(Object obj, String funcname, int pos) throws DBException {
		int limit=0;
		if(obj instanceof Integer) {
			limit=((Integer)obj).intValue();
		} else if(obj instanceof Double) {
			double d=((Double)obj).doubleValue();
			double floor=Math.floor(d);
			if(d!=floor) {
				throw new DBException(Messages.getText("TXT_0326",pos,funcname,d));
			} else {
				// A Double beyond int range is clamped by Java's narrowing cast, so 1e12 becomes
				// Integer.MAX_VALUE.
				limit=(int)floor;
			}
		} else {
			throw new DBException(Messages.getText("TXT_0326",pos,funcname,obj));
		}
		if(limit<0) {
			throw new DBException(Messages.getText("TXT_0327",obj));
		}
		return Integer.valueOf(limit);
	}

	/**
	 * Same checks as checkLimit, with TXT_0329 for a negative offset.
	 */
	public static Integer checkOffset(Object obj, String funcname, int pos) throws DBException {
		int offset=0;
		if(obj instanceof Integer) {
			offset=((Integer)obj).intValue();
		} else if(obj instanceof Double) {
			double d=((Double)obj).doubleValue();
			double floor=Math.floor(d);
			if(d!=floor) {
				throw new DBException(Messages.getText("TXT_0326",pos,funcname,d));
			} else {
				offset=(int)floor;
			}
		} else {
			throw new DBException(Messages.getText("TXT_0326",pos,funcname,obj));
		}
		if(offset<0) {
			throw new DBException(Messages.getText("TXT_0329",obj));
		}
		return Integer.valueOf(offset);
	}

	/**
	 * Turns positions 1 to 4 into ordinal words; any other position falls back to name.
	 */
	private static String getPosName(int pos, String name) {
		String ret;
		if(pos==3) {
			ret="third";
		} else if(pos==4) {
			ret="fourth";
		} else if(pos==1) {
			ret="first";
		} else if(pos==2) {
			ret="second";
		} else {
			ret=name;
		}
		return ret;
	}
		
	/**
	 * Prints one line per aspect of the task to standard output. Group and distinct sizes print
	 * "null" when those lists are null, but task itself must be non-null.
	 */
	static void printTaskDetails(String prefix, DBQueryTask task) {
		System.out.println(prefix+": projection="+task.getProjection());
		System.out.println(prefix+": savedProjection="+task.getPreviousProjection());
		System.out.println(prefix+": sort="+task.getSort());
		System.out.println(prefix+": savedSort="+task.getPreviousSort());
		System.out.println(prefix+": groupsize="+
			(task.getGroupKeys()!=null?task.getGroupKeys().size():"null")+
			", savedGroupsize="+(task.getPreviousGroupKeys()!=null?task.getPreviousGroupKeys().size():"null"));
		System.out.println(prefix+": distinctsize="+
			(task.getDistinctKeys()!=null?task.getDistinctKeys().size():"null"));
		System.out.println(prefix+": match="+task.getMatch());
		System.out.println(prefix+": hasUnwindKeys="+task.hasUnwindKeys());
		System.out.println(prefix+": limit="+task.getLimit()+", offset="+task.getOffset());
		System.out.println(prefix+": customID="+task.isCustomID()+", needRank="+task.needRank()+", needRN="+task.needRowInSelect());
		System.out.println(prefix+": needInClause="+task.needInClause()+", needPrepareOffset="+task.needPrepareOffset());
		System.out.println(prefix+": first="+task.hasFirstOp()+", last= "+task.hasLastOp());
		return;
	}
}
