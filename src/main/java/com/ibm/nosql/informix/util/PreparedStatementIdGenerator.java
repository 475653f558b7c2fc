/*
 * Builds the prepared-statement key for an insert by putting insert and a space before the table
 * name.
 */
package com.ibm.nosql.informix.util;

public final class PreparedStatementIdGenerator {

    public static final String generateIdForInsert(String collectionTableName) {
        return "insert " + collectionTableName;
    }

}
