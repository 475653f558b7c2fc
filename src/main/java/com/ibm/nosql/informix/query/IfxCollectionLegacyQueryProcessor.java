package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.util.IfxDBObject;
import com.informix.json.JSONSerializers;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.bson.io.BasicOutputBuffer;

/**
 * Assemble a given query to a string expression for servers older than 12.10xC4, using the
 * bson_extract user defined function.
 * 
 */
public class IfxCollectionLegacyQueryProcessor extends AbstractIfxCollectionQueryProcessor {

	/**
	 * Constructor for use with client parameterized query arguments
	 * 
	 * @param table
	 * @param parameterizeArguments
	 */
	public IfxCollectionLegacyQueryProcessor(InformixDBCollection table, boolean parameterizeArguments) {
		super(table, parameterizeArguments);
	}

	/**
	 * Constructor for use with the default parameterization setting
	 * 
	 * @param table
	 */
	public IfxCollectionLegacyQueryProcessor(InformixDBCollection table) {
		super(table);
	}

	@Override
	public String getDefaultInformixBSONUDR() {

		return "bson_extract";
	}

	@Override
	public String getDefaultInformixIndexType() {
		return "$extract";
	}

	@Override
	protected String processShardedGeoNearProjection(DBObject sharded2dsphere) {
		// The key only selects the operator named in the error. Sharded geo-near always throws
		// here.
		String key = null;
		if (sharded2dsphere.get("$near") != null) {
			key = "$near";
		} else {
			key = "$nearSphere";
		}

		throw new NosqlException(MessageFormat.format(
				"Unsupported operator: {0}", key));
	}

	@Override
	protected String processNonParameterizedData(String key, Object data) {
		if (data instanceof DBObject) {
			DBObject object = (DBObject) data;
			// An empty document returns before the key is used, so no key prefix is added.
			if (object.toMap().size() == 0) {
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
			// A dotted key becomes nested objects, one closing brace per level. For example, "a.b"
			// with data 5 gives '{ "a" : { "b" : 5 }}'::json::bson.
			String[] levels = key.split("\\.");
			for (int i = 0; i < levels.length; i++) {
				// Single quotes in key names are doubled because they sit inside an SQL string
				// literal.
				builder.append("\"").append(quoteForLiteral(levels[i])).append("\"").append(" : ");
				if ((i + 1) < levels.length) {
					builder.append("{ ");
				}
			}
			builder.append(JSONSerializers.getInformix().serialize(data));
			builder.append(' ');

			for (int i = 0; i < levels.length; i++) {
				builder.append('}');
			}
			builder.append("'::json::bson");

			return builder.toString();
		}

	}

	private static String quoteForLiteral(String name) {
		return name.replace("'", "''");
	}

	@Override
	protected String processParameterizedData(String key, Object data) {
		BasicDBObject object = new BasicDBObject();
		BasicDBObject previous = object;

		// an empty document is sent as an empty BSON document
		if (!(data instanceof DBObject) || ((DBObject) data).toMap().size() > 0) {
			if (key == null) {
				// no prefix needed as we are going after the full object
				return JSONSerializers.getInformix().serialize(data);

			} else {
				// Built from the innermost level outward, e.g. "a.b" with data 5 gives {"a": {"b":
				// 5}}.
				String[] levels = key.split("\\.");
				previous.append(levels[levels.length - 1], data);
				for (int i = levels.length - 2; i >= 0; i--) {
					BasicDBObject current = new BasicDBObject();
					current.append(levels[i], previous);
					previous = current;
				}
			}
		}

		BasicOutputBuffer buffer = new BasicOutputBuffer();
		encoder.writeObject(buffer, previous);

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

	@Override
	public List<Object> getDistinctList(List<DBObject> resultSet, String key) {
		// Adds each value once, in order of first appearance. Documents where the path yields null are
		// skipped.
		List<Object> distinctList = new ArrayList<Object>();
		for (DBObject o : resultSet) {
			Object value = recursiveGetValue(o, key);
			if (value != null && !distinctList.contains(value)) {
				distinctList.add(value);
			}
		}
		return distinctList;
	}

	/**
	 * Follows a dotted path, e.g. "a.b" on {a: {b: 1}} gives 1. A non-document step such as {a: 5}
	 * gives null.
	 */
	private Object recursiveGetValue(DBObject object, String key) {

		if (object == null) {
			return null;
		}

		if (key.indexOf('.') != -1) {
			String currentKey = key.substring(0, key.indexOf('.'));
			String remainingKey = key.substring(key.indexOf('.') + 1);
			Object currentObject = object.get(currentKey);
			if (currentObject instanceof DBObject) // need to go deeper in search
			{
				return recursiveGetValue((DBObject) currentObject, remainingKey);
			} else {
				// invalid key found
				return null;
			}
		} else {
			// no further searching, return value for key at given level
			return object.get(key);
		}

	}

	/**
	 * $text, $ifxtext and geospatial operators always throw for this processor.
	 */
	@Override
	protected String processText(String fieldNmae, StringBuilder builder, Object data) {
		throw new NosqlException(MessageFormat.format(
				"Unsupported operator: {0}", "$text"));
	}

	@Override
	protected String processIfxText(String fieldNmae, StringBuilder builder, Object data) {
		throw new NosqlException(MessageFormat.format(
				"Unsupported operator: {0}", "$ifxtext"));
	}

	@Override
	protected String processGeospatial(String fieldNmae, StringBuilder builder, String opName, Object data) {
		throw new NosqlException(MessageFormat.format(
				"Unsupported operator: {0}", opName));
	}
}
