/*
 * Combines matchers with a logical or. matches stops at the first matcher, in the order added,
 * that accepts the document. add returns this, so a tree can be built by chaining add calls.
 */
package com.ibm.nosql.util.matcher;

import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;

/**
 * Matches a document that any of its matchers matches; with no matchers it matches none.
 */
public class BsonMatcherOr implements BsonMatcher {

	private final List<BsonMatcher> matchers = new ArrayList<BsonMatcher>();

	public BsonMatcherOr add(BsonMatcher matcher) {
		matchers.add(matcher);
		return this;
	}

	@Override
	public boolean matches(BSONObject document) {
		for (BsonMatcher matcher : matchers) {
			if (matcher.matches(document)) {
				return true;
			}
		}
		return false;
	}
}
