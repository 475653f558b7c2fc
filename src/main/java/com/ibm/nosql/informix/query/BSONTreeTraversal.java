package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.DBObject;

import java.util.List;
import java.util.Map;

/**
 * Provides utility method to parse a tree of data and traverse the tree calling a visitor for each
 * node in the tree. This class is used to recursively look for query operators and key names and
 * denote to the client if the query requires special processing
 * 
 */
public class BSONTreeTraversal {

	/**
	 * Pre-order recursive traversal call to parse the tree and call visit method as we find
	 * pre-order nodes
	 * 
	 * @param current
	 * @param visitor
	 */

	public static void traverse(DBObject current, IDBObjectVisitor visitor) {
		traverse(current, null, visitor);
	}

	@SuppressWarnings("rawtypes")
	public static void traverse(DBObject current, DBObject parent, IDBObjectVisitor visitor) {
		
		// Only the root is passed through getQuery. Nested calls always pass a non-null parent.
		if (parent == null)
		{
			current = AbstractQueryProcessor.getQuery(current);
		}

		// Pre-order: the visitor sees a node before any of its descendants.
		visitor.visit(current, parent);
		Map<?, ?> map = current.toMap();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Lists are excluded here so they reach the list branch. There, only document elements
			// are descended, and scalar elements are skipped.
			if (entry.getValue() instanceof DBObject && !(entry.getValue() instanceof BasicDBList)) {
				// Create a BsonObject from this node
				DBObject dbNode = (DBObject) DBObject.class.cast(entry.getValue());
				traverse(dbNode, current, visitor);
			} else if (entry.getValue() instanceof List) {
				for (Object o : (List) List.class.cast(entry.getValue())) {
					if (o instanceof DBObject) {
						DBObject dbNode = (DBObject) DBObject.class.cast(o);

						// List elements get the node holding the list as their parent, e.g. the
						// $or node for {"$or": [{...}]}.
						traverse(dbNode, current, visitor);
					}
				}
			}
		}
	}
}
