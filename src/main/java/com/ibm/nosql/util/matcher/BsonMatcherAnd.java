/*
 * Combines matchers with a logical and. matches stops at the first matcher, in the order added,
 * that rejects the document. add returns this, so a tree can be built by chaining add calls.
 */
package com.ibm.nosql.util.matcher;

import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;

/**
 * Matches a document that all of its matchers match; with no matchers it matches every document.
 */
public class BsonMatcherAnd implements BsonMatcher {

	private final List<BsonMatcher> matchers = new ArrayList<BsonMatcher>();

	public BsonMatcherAnd add(BsonMatcher matcher) {
		matchers.add(matcher);
		return this;
	}

	@Override
	public boolean matches(BSONObject document) {
		for (BsonMatcher matcher : matchers) {
			if (!matcher.matches(document)) {
				return false;
			}
		}
		return true;
	}
}
