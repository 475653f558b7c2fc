package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BasicBSONObject;
import com.ibm.nosql.json.JSONUtil;
import com.ibm.nosql.json.util.JSONSerializers;
import com.ibm.nosql.json.util.ObjectSerializer;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class represents a basic (simple) JSON document (object)
 */
public class BasicDBObject extends BasicBSONObject implements DBObject {

	private static final long serialVersionUID = -870476409772926077L;

	private boolean partialObject_;

	/**
	 * Creates a JSON document containing no fields.
	 */
	public BasicDBObject() {
		super();
	}

	/**
	 * Creates a JSON document containing no fields.
	 * 
	 * @param size
	 *            the initial map size
	 */
	public BasicDBObject(int size) {
		super(size);
	}

	/**
	 * Creates a JSON document containing a field named key. The field is
	 * initialized with value.
	 * 
	 * @param key
	 *            the key.
	 * @param value
	 *            the value.
	 */
	public BasicDBObject(String key, Object value) {
		super(key, value);
	}

	/**
	 * Creates a JSON document containing the fields in Map m.
	 * 
	 * @param m
	 *            the map.
	 */
	public BasicDBObject(Map<String, Object> m) {
		super(m);
	}

	public boolean isPartialObject() {
		// Set only through markAsPartialObject; nothing shown clears it again.
		return partialObject_;
	}

	public void markAsPartialObject() {
		partialObject_ = true;
	}

	@Override
	public String toString() {
		ObjectSerializer os = JSONSerializers.getStrict();
		return os.serialize(this);
	}

	public String toPrettyString(String pad)
	{
		StringBuilder buf = new StringBuilder();
		JSONSerializers.getStrict().serialize(this, buf, pad);
		return buf.toString();
	}

	public Object getID()
	{
		return get("_id");
	}

	public byte[] toBSON() {
		return toBSON(true);
	}

	public byte[] toBSON(boolean bIncludeObjectId) {
			byte[] bArr = Encoder.encode(this, bIncludeObjectId);			
		return bArr; 
	}

	/**
	 * Writes values in key order, placing each under the matching name in sortedColumnNames, which
	 * must be sorted the same way. Keys missing from the row become empty fields; trailing missing
	 * columns are not padded.
	 */
	public String toCSV(boolean alwaysQuotes, String[] sortedColumnNames) {
		StringBuilder sb = new StringBuilder();

		// A TreeMap sorts keys by natural String order, so columns line up with the sorted header.
		TreeMap<String, Object> sortedBasicDBObject = new TreeMap<String, Object>(
				toMap());

		Set<Map.Entry<String, Object>> entries = sortedBasicDBObject.entrySet();
		
		int column = 0;
		if (entries.size() > 0) {

			Iterator<Map.Entry<String, Object>> iter = entries.iterator();
			// The first entry is written without a leading separator
			if (iter.hasNext()) {
				Map.Entry<String, Object> ent = iter.next();
				String key = ent.getKey();
				Object val = ent.getValue();
				// If the first key does not match the first column name, an empty field is
				// written for each column before its matching column.
				for(int i = column; i < sortedColumnNames.length; i++ )
				{
					if( key.equals(sortedColumnNames[i]) )
					{
						appendCSVElement(sb,val, alwaysQuotes );
						column = i + 1;
						break;
					}
					sb.append(',');
				}
			}
			while (iter.hasNext()) {
				Map.Entry<String, Object> ent = iter.next();
				String key = ent.getKey();
				Object val = ent.getValue();
				sb.append(',');
				for(int i = column; i < sortedColumnNames.length; i++ )
				{
					if( key.equals(sortedColumnNames[i]) )
					{
						appendCSVElement(sb,val, alwaysQuotes );
						column = i + 1;
						break;
					}
					// Always true inside the loop, so every skipped column adds one empty field.
					if( i <= sortedColumnNames.length - 1) sb.append(',');
				}

			}
		}

		return sb.toString();
	}

	static void appendCSVElement(StringBuilder sb, Object val, boolean alwaysQuotes) {
		
		// Nulls become an empty field, or "" when every field must be quoted.
		if( val == null)
		{
			if( alwaysQuotes ) sb.append("\"\"");
			
		} else if (val instanceof BasicDBObject ) {	
			
			// Nested documents, lists and strings are always quoted and escaped, whatever
			// alwaysQuotes says.
			sb.append('"').append(JSONUtil.escape(val.toString())).append('"');
			
		} else if (val instanceof BasicDBList ) {

			sb.append('"').append(JSONUtil.escape(val.toString())).append('"');

		} else if (val instanceof String ) {

			sb.append('"').append(JSONUtil.escape((String) val)).append('"');
			
		} else {

			if( alwaysQuotes ) 
			{
				sb.append("\"");
				sb.append(val);
				sb.append("\"");
			} else
				sb.append(val);			
		}
	}
	
	public BasicDBObject append(String key, Object val) {
		put(key, val);
		return this;
	}

    /**
     * Deep copy: top-level entries are copied first, then nested documents and lists are replaced
     * by their own copies so the result shares no mutable containers with the original.
     */
    public Object copy() {
        // Copy top-level keys
        BasicDBObject newobj = new BasicDBObject(toMap());
        // Look for nested objects or lists and copy them too
        for (String field : this.keySet()) {
            Object val = get(field);
            // Recurse on nested object
            if (val instanceof BasicDBObject) {
                newobj.put(field, ((BasicDBObject) val).copy());
            } else if (val instanceof BasicDBList) {
                // Recurse on nested list
                newobj.put(field, ((BasicDBList) val).copy());
            }
        }
        return newobj;
    }

}
