package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.DBObject;

/**
 * A visitor interface that can be implemented by classes such as the array query processors to
 * detect and parse querys to be sent through BSONTraversal classes.
 * 
 */
public interface IDBObjectVisitor {

	/**
	 * parent is null for the root node.
	 */
	public void visit(DBObject currentNode, DBObject parent);

}
