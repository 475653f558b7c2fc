/*
 * The common type of in-memory query matchers, which And and Or combine into trees.
 */
package com.ibm.nosql.util.matcher;

import org.bson.BSONObject;

/**
 * Decides in memory whether a document matches a query.
 */
public interface BsonMatcher {

	public boolean matches(BSONObject document);
}
