/*
 * Turns a BSON query document into a tree of BsonMatcher objects. A null or empty query yields a
 * BsonMatcherTrue. A single field named $and or $or must hold a list; each element is converted
 * recursively and added to an And or Or matcher. Any other single field becomes a key-value
 * matcher. A document with several fields becomes an And matcher holding one matcher per field.
 */
package com.ibm.nosql.util;

import com.ibm.nosql.util.matcher.BsonMatcher;
import com.ibm.nosql.util.matcher.BsonMatcherAnd;
import com.ibm.nosql.util.matcher.BsonMatcherKeyValue;
import com.ibm.nosql.util.matcher.BsonMatcherOr;
import com.ibm.nosql.util.matcher.BsonMatcherTrue;

import java.util.List;
import java.util.Set;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

public class QueryUtils {
	public static BsonMatcher createBsonMatcherForQuery(BSONObject query) {

		if (query == null)
			return new BsonMatcherTrue();

		Set<String> fieldNames = query.keySet();
		if (fieldNames.size() == 0)
			return new BsonMatcherTrue();

		if (fieldNames.size() == 1) {
			String fieldName = fieldNames.iterator().next();
			Object predicate = query.get(fieldName);

			if (fieldName.equals("$and")) {
				if (predicate instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<BSONObject> list = (List<BSONObject>) predicate;
					BsonMatcherAnd matcher = new BsonMatcherAnd();
					for (BSONObject o : list) {
						matcher.add(createBsonMatcherForQuery(o));
					}
					return matcher;

				} else {
					// A non-list value under $and, such as a single document, is rejected rather
					// than treated as one condition.
					throw new IllegalArgumentException(
							"an ''$and'' field must have a list as the value");
				}
			} else if (fieldName.equals("$or")) {
				if (predicate instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<BSONObject> list = (List<BSONObject>) predicate;
					BsonMatcherOr matcher = new BsonMatcherOr();
					for (BSONObject o : list) {
						matcher.add(createBsonMatcherForQuery(o));
					}
					return matcher;
				} else {
					throw new IllegalArgumentException(
							"an ''$or'' field must have a list as the value");
				}
			} else {
				return new BsonMatcherKeyValue(fieldName, predicate);
			}
		} else {
			// Several top-level fields are ANDed. Document and list values are converted
			// recursively as single-field queries, keeping their field name.
			BsonMatcherAnd matcher = new BsonMatcherAnd();
			for (String fieldName : fieldNames) {
				Object predicate = query.get(fieldName);
				if (predicate instanceof BSONObject) {
					matcher.add(createBsonMatcherForQuery(new BasicBSONObject(fieldName, predicate)));
				} else if (predicate instanceof List<?>) {
					// Wrapping each field as its own one-field query sends $and and $or lists back
					// through the single-field path. For example, {x: 1, $or: [{a: 1}, {b: 2}]}
					// becomes And(KeyValue(x, 1), Or(KeyValue(a, 1), KeyValue(b, 2))).
					matcher.add(createBsonMatcherForQuery(new BasicBSONObject(fieldName, predicate)));
				} else {
					matcher.add(new BsonMatcherKeyValue(fieldName, predicate));
				}
			}
			return matcher;

		}

	}
}
