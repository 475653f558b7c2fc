package com.ibm.nosql.json.internal.trace;

/**
 * SQL codes on which the in-memory log is dumped (see Log, "nosql.dumpLogsOnSqlCodes" default).
 */
public class SqlCode {

    /** Driver errors: connection lost (-4499), connection closed (-4470), internal error (-4228). */
    public static final int[] jccErrorCodesToTriggerLogDump = { -4499, -4470, -4228 };

    /** DB2 LUW: severe system error (-901, -902), communication error (-30081). */
    public static final int[] db2LuwErrorCodesToTriggerLogDump = { -901, -902, -30081 };

    /** DB2 for z/OS: severe system error (-901), resource unavailable (-904), communication error (-30081). */
    public static final int[] db2ZErrorCodesToTriggerLogDump = { -901, -904, -30081 };
}
