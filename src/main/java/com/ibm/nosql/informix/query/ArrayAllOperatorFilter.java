/*
 * Filters documents in memory after a query by checking that a field, given as a dotted path,
 * holds all of a list of values. isMatchingDocument walks each document recursively, pushing keys
 * onto the fieldNames stack and joining them with getFieldName to compare against the target path.
 * For an array field every matching value must be in the array. For a scalar field every matching
 * value must equal it, so more than one distinct value never matches. The stack is per-instance
 * state, and filterObjects clears it after each document.
 */
package com.ibm.nosql.informix.query;

import com.ibm.nosql.client.DBObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

public class ArrayAllOperatorFilter implements IPostQueryFilterAction {
    /**
     * Copied from the constructor argument, so later changes to the caller's list have no effect
     * here.
     */
    private final List<Object> matchingValues = new ArrayList<Object>();
    private final String field;
    /**
     * Holds the keys from the document root down to the entry being examined; getFieldName joins
     * them into the current dotted path.
     */
    private final Stack<String> fieldNames = new Stack<String>();

    public ArrayAllOperatorFilter(String field, List<?> matchingValues) {
        this.field = field;
        this.matchingValues.addAll(matchingValues);
    }

    @Override
    public List<DBObject> filterObjects(List<DBObject> originalDocuments) {
        ArrayList<DBObject> filteredObjects = new ArrayList<DBObject>();

        // With no values to match, no document matches.
        if (matchingValues.isEmpty()) {
            return filteredObjects;
        }

        for (DBObject object : originalDocuments) {
            if (isMatchingDocument(object)) {
                filteredObjects.add(object);
            }
            fieldNames.clear();
        }

        return filteredObjects;
    }

    @Override
    public boolean isMatchingDocument(DBObject object) {
        // With no values to match, no document matches.
        if (matchingValues.isEmpty()) {
            return false;
        }

        Map<String, Object> map = object.toMap();
        Iterator<Entry<String, Object>> i = map.entrySet().iterator();

        while (i.hasNext()) {
            Entry<String, Object> entry = i.next();
            // Pushed before comparing so that getFieldName yields the full path of this entry,
            // e.g. "a.b" when inside subdocument a.
            fieldNames.push(entry.getKey());

            // If we found the key, perform the set-related logic.
            if (field.equals(getFieldName())) {
                fieldNames.pop();
                if (entry.getValue() instanceof List) {
                    List<?> values = (List<?>) entry.getValue();

                    for (Object o : matchingValues) {
                        if (!values.contains(o)) {
                            // We have at least one element that does not match! Return false,
                            return false;
                        }
                    }
                    // We made it through without returning, so all elements match.
                    return true;
                } else {
                    Object value = entry.getValue();
                    for (Object o : matchingValues) {
                        // Handles null values: a null matching value equals only a null field
                        // value.
                        if (o == null ? value != null : !o.equals(value)) {
                            return false;
                        }
                    }
                    return true;
                }
            }

            // Check the subdocument for the array field.
            if (entry.getValue() instanceof DBObject) {
                boolean subDocumentMatched = isMatchingDocument(DBObject.class.cast(entry.getValue()));
                if (subDocumentMatched) {
                    // Clearing on success drops the keys pushed by the enclosing levels, which
                    // would otherwise never be popped.
                    fieldNames.clear();
                    return true;
                }
            }

            fieldNames.pop();
        }

        return false;
    }

    /**
     * Iterates the stack from bottom to top, so the root key comes first: a pushed then b gives
     * "a.b".
     */
    public String getFieldName() {
        StringBuilder sb = new StringBuilder();
        Iterator<String> i = fieldNames.iterator();
        while (i.hasNext()) {
            sb.append(i.next());
            if (i.hasNext()) {
                sb.append('.');
            }
        }
        return sb.toString();
    }
}
