package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.NoSQLProperties;

/**
 * Provides properties for query processing.
 * Nosql.afq.unwindKeyRequirePrefix: unwind keys fields with same suffix but different prefixes,
 * users must use prefixes on the unwind key, eg. use $tag instead of tag.
 */

public class DBQueryControl {
    /**
     * Each flag is read once at class load; a missing property parses as false.
     */
    public static boolean require_unwind_prefix = Boolean.parseBoolean(NoSQLProperties.getProperty("nosql.afq.unwindKeyRequirePrefix"));
    public static boolean accept_limit_0 = Boolean.parseBoolean(NoSQLProperties.getProperty("nosql.afq.acceptLimit0"));
    public static boolean includeID = Boolean.parseBoolean(NoSQLProperties.getProperty("nosql.afq.includeID"));
    public static boolean exceptionAsMsg = Boolean.parseBoolean(NoSQLProperties.getProperty("nosql.afq.exceptionAsMsg"));
    public static boolean allFieldsWithPrefix = Boolean.parseBoolean(NoSQLProperties.getProperty("nosql.afq.allFieldsWithPrefix"));
    
    /**
     * Whether to get all fields for an _id projection.
     */
    public static boolean getAllFieldsWithIDProjection = false; //false: not to get all fields for _id projection.
     
    
}
