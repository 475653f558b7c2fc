/*
 * Gives one rule for reading any value as true or false; in the update conditions of
 * IfxUpdateProcessor it decides the flag of $exists.
 */
package com.ibm.nosql.informix.query;

/**
 * How query, projection and sort documents read a value as true or false.
 */
public final class MongoValueUtils {

    private MongoValueUtils() {
    }

    /**
     * True for Boolean true, a positive number and the string "true" in any case; false for
     * everything else, so 0 and -1 (a descending sort) are false.
     */
    public static boolean isMongoTrueValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            // Compared as a double, so 0.5 is true, while 0, -1 and NaN are false.
            return ((Number) value).doubleValue() > 0;
        }
        if (value instanceof String) {
            // Surrounding blanks are trimmed, so " TRUE " is true, but the string "1" is false
            // because only the word true counts.
            return "true".equalsIgnoreCase(((String) value).trim());
        }
        return false;
    }
}
