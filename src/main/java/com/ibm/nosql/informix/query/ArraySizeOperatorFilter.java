/*
 * Keeps only the documents where the field, named by a dotted path such as "a.b", holds a list of
 * exactly the given size. isMatchingDocument walks each document's map recursively and pushes keys
 * onto a stack, so getFieldName can join them into the current path. filterObjects calls it once
 * per document and then clears the stack, because the stack is instance state reused across
 * documents.
 */
package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.DBObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A class that implements the $size operator on query results by imposing a size constraint
 * on an array field. The filter is applied on the client.
 * 
 */
public class ArraySizeOperatorFilter implements IPostQueryFilterAction {

	private final int size;
	private final String field;
	/**
	 * Keys from the document root down to the entry being checked, pushed and popped by
	 * isMatchingDocument.
	 */
	private final Stack<String> fieldNames = new Stack<String>();

	public ArraySizeOperatorFilter(String field, int size) {
		super();
		this.field = field;
		this.size = size;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<DBObject> filterObjects(List<DBObject> originalDocuments) {
		ArrayList<DBObject> filteredObjects = new ArrayList<DBObject>();

		// walk the original documents to create the list of possible objects
		for (DBObject object : originalDocuments) {

			if (isMatchingDocument(object)) {
				filteredObjects.add(object);
			}
			// clear previous results
			fieldNames.clear();

		}
		return filteredObjects;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isMatchingDocument(DBObject objectToEvaluate) {
		Map<String, Object> map = objectToEvaluate.toMap();
		Iterator<Map.Entry<String, Object>> itr = map.entrySet().iterator();

		while (itr.hasNext()) {
			Map.Entry<String, Object> entry = itr.next();
			fieldNames.push(entry.getKey());

			// For field "a.b" and size 2, the document {a: {b: [1, 2]}} matches when the stack
			// holds [a, b]; values that are not lists never match.
			if (field.equals(getFieldName())) {
				if (entry.getValue() instanceof List<?>) {

					List<?> l = (List<?>) (List.class.cast(entry.getValue()));
					if (l.size() == size) {

						fieldNames.clear();
						return true;
					}
				}
			}

			if (entry.getValue() instanceof DBObject) {
				boolean isMatchingObject = isMatchingDocument((DBObject) (DBObject.class
						.cast(entry.getValue())));

				if (isMatchingObject) {
					fieldNames.clear();
					return true;
				}

			}

			// Popping drops this key so the next sibling is compared with the correct path.
			fieldNames.pop();

		}

		return false;
	}

	public String getFieldName() {

		StringBuilder builder = new StringBuilder();
		Iterator<String> fields = fieldNames.iterator();
		while (fields.hasNext()) {
			String field = fields.next();
			builder.append(field);
			if (fields.hasNext()) {
				builder.append('.');
			}

		}
		return builder.toString();
	}
}
