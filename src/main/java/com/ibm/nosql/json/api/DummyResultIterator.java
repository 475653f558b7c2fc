/*
 * Serves the elements of a given list through the result-iterator type, passing null for both
 * base-class arguments; close() does nothing.
 */
package com.ibm.nosql.json.api;

import java.util.Iterator;
import java.util.List;

public class DummyResultIterator<T> extends BaseResultIterator<T> {
	Iterator<T> dbObjIter_;
	public DummyResultIterator(List<T> dbObjList) {
		super(null, null);		
		dbObjIter_ = dbObjList.iterator();
	}
	public boolean hasNext() {
		return dbObjIter_.hasNext();
	}
	public T next() {
		return dbObjIter_.next();
	}
	public void close() {
	}
}
