package com.ibm.nosql.util;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;

import java.util.Comparator;
import java.util.Map;

/**
 * Compares two DBObjects according to an input $sort pattern.
 */
public class DBObjectComparator implements Comparator<com.ibm.nosql.client.DBObject> {
    // storing a sort Map for easy access when comparing two DBObjects
    DBObject sort;
    Map<String, Object> sortMap;

    /**
     * Initializes the DBObjectComparator with a $sort object.
     * @param sort DBObject containing Mongo $sort operations.
     * @throws NosqlException if sort is null
     */
    public DBObjectComparator(DBObject sort) {
        // A null pattern is rejected here so compare never has to check for it.
        if (sort == null) {
            throw new NosqlException("$sort object cannot be null");
        }
        this.sort = sort;
        this.sortMap = sort.toMap();
    }

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(com.ibm.nosql.client.DBObject object1,
            com.ibm.nosql.client.DBObject object2)
    {
        if (object1 == null && object2 == null)
            return 0;
        if (object1 == null)
            return -1;
        if (object2 == null)
            return 1;
        int cmp = 0;

        // for each pair (sortField, sortDirection)
        for (Map.Entry<String, Object> e : this.sortMap.entrySet()) {
            Object o1 = recursiveGetValue(object1, e.getKey());
            Object o2 = recursiveGetValue(object2, e.getKey());

            cmp = MongoObjectComparator.compareObjects(o1, o2);

            // Only a negative Integer or Double direction reverses the order. Any other value,
            // including a negative Long, sorts ascending.
            if ( e.getValue() instanceof Integer && (((Integer)e.getValue()).intValue() < 0) ||
                 e.getValue() instanceof Double && (((Double)e.getValue()).doubleValue() < 0) )
                cmp = cmp * -1;

            if (cmp != 0)
                break; // found order; exit now
        }

        return cmp;
    }

    /**
     * Recursively find the value from a DBObject given a key. Keys can be paths, e.g., foo.goo.biz
     * @param o DBObject
     * @param key Key as String
     * @return Value as java Object, or null if not found.
     */
    private static Object recursiveGetValue(DBObject o, String key) {
        if (o == null)
            return null;
        // A path is split at its first dot, so "a.b.c" looks up "a" and then "b.c" inside it. A
        // missing step or a non-object step yields null, the same as a missing field.
        if (key.indexOf('.') == -1) {

            return o.get(key);

        } else {
            String parentKey = key.substring(0, key.indexOf('.'));
            String childKey = key.substring(key.indexOf('.')+1);
            Object parentValue = o.get(parentKey);
            if (parentValue instanceof DBObject) {
                return recursiveGetValue((DBObject)parentValue, childKey);
            } else {
                return null;
            }
        }
    }
}
