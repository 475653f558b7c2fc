/*
 * A constant matcher that accepts every document, even null, since it never reads it.
 */
package com.ibm.nosql.util.matcher;

import org.bson.BSONObject;

/**
 * Matches every document, as the empty query does.
 */
public class BsonMatcherTrue implements BsonMatcher {

	@Override
	public boolean matches(BSONObject document) {
		return true;
	}
}
