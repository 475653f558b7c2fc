/*
 * Enumerates the wire protocol message types, each carrying its numeric code, a deprecated flag, a
 * reply-required flag and a description. lookup maps a code read from a message back to its
 * constant. getMessage joins the name and description for display.
 */
package com.ibm.nosql.client;

/**
 * Operation codes of the wire protocol messages.
 */
public enum OpCode {


    /**
     * OP_REPLY is 1, and only OP_QUERY and OP_GETMORE set replyRequired. OP_GET_BY_OID is the only
     * deprecated code, but lookup still returns it for 2003.
     */
    OP_REPLY(1, false, false, "send a reply to a client"),
    OP_MSG(1000, false, false, "generic msg command followed by a string"),
    OP_UPDATE(2001, false, false, "update document"),
    OP_INSERT(2002, false, false, "insert new document"),
    OP_GET_BY_OID(2003, true, false, "formerly used for OP_GET_BY_OID"),
    OP_QUERY(2004, false, true, "query a collection"),
    OP_GETMORE(2005, false, true, "get more results from a query"),
    OP_DELETE(2006, false, false, "delete documents"),
    OP_KILL_CURSORS(2007, false, false, "tell the database that the client is done with a cursor");


    private final int value;
    private final boolean deprecated;
    private final boolean replyRequired;
    private final String description;

    OpCode(final int value, final boolean isDeprecated, final boolean isReplyRequired,
           final String description) {
        this.value = value;
        this.deprecated = isDeprecated;
        this.replyRequired = isReplyRequired;
        this.description = description;
    }

    /**
     * Gets the wire protocol value for this op code.
     *
     * @return the wire protocol value
     */
    public int getValue() {
        return value;
    }

    /**
     * True if this op code has been deprecated.
     *
     * @return whether this op code has been deprecated
     */
    public boolean isDeprecated() {
        return deprecated;
    }

    public boolean isReplyRequired() {
        return replyRequired;
    }

    /**
     * Gets a description of this op code.
     *
     * @return a description of this op code.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets a message describing this op code.
     *
     * @return a message describing this op code.
     */
    public String getMessage() {
        // For example, OP_QUERY gives "OP_QUERY: query a collection".
        return name() + ": " + description;
    }

    /**
     * Gets the OpCode corresponding to the integer value.
     *
     * @param code the integer value
     * @return the corresponding op code, or null if no corresponding value is found.
     */
    public static OpCode lookup(int code) {
        // Scans values() in declaration order, a linear search over nine constants that builds a
        // fresh array on each call. Codes are distinct, so at most one matches, and an unknown
        // code such as 0 or 2008 returns null, which the caller has to handle.
        for (final OpCode opCode : OpCode.values()) {
            if (opCode.value == code) {
                return opCode;
            }
        }
        return null;
    }

}
