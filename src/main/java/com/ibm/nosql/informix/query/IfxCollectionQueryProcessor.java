package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.informix.json.JSONSerializers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bson.io.BasicOutputBuffer;
import org.bson.types.BasicBSONList;

/**
 * Assemble a given query to a string expression for servers at 12.10xC4 or later, using the
 * bson_get user defined function.
 * 
 */
public class IfxCollectionQueryProcessor extends AbstractIfxCollectionQueryProcessor{

	/**
	 * Constructor for use with client parameterized query arguments
	 * 
	 * @param table
	 * @param parameterizeArguments
	 */
	public IfxCollectionQueryProcessor(InformixDBCollection table, boolean parameterizeArguments) {
		super(table, parameterizeArguments);
	}

	/**
	 * Constructor for use with the default parameterization setting
	 * 
	 * @param table
	 */
	public IfxCollectionQueryProcessor(InformixDBCollection table) {
		super(table);
	}

	@Override
	public String getDefaultInformixBSONUDR() {

		return "bson_get";
	}

	@Override
	public String getDefaultInformixIndexType() {
		return "$bson";
	}

	@Override
	protected String processNonParameterizedData(String key, Object data) {
		if (data instanceof DBObject) {
			DBObject object = (DBObject) data;
			if (!(data instanceof BasicBSONList) && object.toMap().size() == 0) {
				// empty document
				return "'{ }'::json::bson";

			}
		}
		if (key == null) {
			// no prefix needed as we are going after the full object
			return JSONSerializers.getInformix().serialize(data);

		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("'{ ");
			// Only the lowest key name is written, not the full path, e.g. "a.b" with data 5 gives
			// '{ "b" : 5 }'::json::bson.
			builder.append("\"").append(getLowestKeyName(key).replace("'", "''")).append("\"").append(" : ");
			builder.append(JSONSerializers.getInformix().serialize(data));
			builder.append(' ');
			builder.append('}');
			builder.append("'::json::bson");

			return builder.toString();
		}

	}

	@Override
	protected String processParameterizedData(String key, Object data) {
		BasicDBObject object = new BasicDBObject();
		if (data instanceof DBObject) {
			DBObject dataObject = (DBObject) data;
			// A list is also a DBObject. Excluding it keeps an empty list from being bound as an
			// empty document.
			if (!(data instanceof BasicBSONList) && dataObject.toMap().size() == 0) {
				// empty document: an empty BSON document is sent
				object = new BasicDBObject();

			}
			else {// a list or a non-empty document is added to the object
				if (key == null) {
					// no prefix needed as we are going after the full object
					return JSONSerializers.getInformix().serialize(data);

				} else {
					object.append(getLowestKeyName(key), data);
				}
			}
		} else {// data that is not a document
			if (key == null) {
				// no prefix needed as we are going after the full object
				return JSONSerializers.getInformix().serialize(data);

			} else {
				object.append(getLowestKeyName(key), data);
			}
		}

		BasicOutputBuffer buffer = new BasicOutputBuffer();
		encoder.writeObject(buffer, object);

		// encode the query to the BSON format
		StringBuilder builder = new StringBuilder();

		try {
			buffer.flush();
			buffer.close();

		} catch (IOException e) {
			throw new RuntimeException(e);

		}

		// pass the encoded bytes as a query parameter
		parameterArguments.add(new IfxDBObject(buffer.toByteArray()));

		builder.append("?");

		return builder.toString();
	}
	
	/**
	 * Examples: "a.b.c" gives "c", and "a.b.3" gives "b". A single-segment key such as "3" is kept
	 * as is. Only one trailing numeric segment is dropped, so "a.1.2" gives "1".
	 */
	private String getLowestKeyName(String key) {
		String[] keys = key.split("\\.");
		String lastKey = keys[keys.length - 1];
		if (keys.length > 1) {
			try {
				// in case the last key is int, we use the second last key
				Integer.parseInt(lastKey);
				lastKey = keys[keys.length - 2];
			}catch(Exception e) {}
		}
		return lastKey;
	}

	@Override
	public List<Object> getDistinctList(List<DBObject> resultSet, String key) {
		List<Object> distinctList = new ArrayList<Object>();
		// Only the last segment is read, from the top level of each result, e.g. "a.b" reads "b".
		if (key.contains(".")){//in case of embedded doc, change the key to the last key that contains the field
			key = key.substring(key.lastIndexOf('.') + 1);
		}
		for (DBObject o : resultSet) {
			Object value = o.get(key);
			if (value != null) {
				distinctList.add(value);
			}
		}
		return distinctList;
	}
}
