/*
 * An unchecked exception that carries an integer code with its message. Every constructor without
 * a code uses -1, and one takes both the code and the message from a command result document.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONObject;

/**
 * Base of the errors raised by this API; unchecked. Carries an error code, -1 when none is known.
 */
public class MongoException extends RuntimeException {

    private static final long serialVersionUID = -4415279469780082174L;

    private final int code_;

    public MongoException(String msg) {
        this(-1, msg);
    }

    public MongoException(int code, String msg) {
        super(msg);
        code_ = code;
    }

    public MongoException(String msg, Throwable t) {
        this(-1, msg, t);
    }

    public MongoException(int code, String msg, Throwable t) {
        super(msg, t);
        code_ = code;
    }

    public MongoException(Throwable t) {
        super(t);
        code_ = -1;
    }

    /**
     * From a command result: the message is its "errmsg" (or "err") field, the code its "code"
     * field.
     */
    public MongoException(BSONObject o) {
        // The helpers are static because their results are needed inside the this(...) call,
        // before the object exists.
        this(codeOf(o), messageOf(o));
    }

    private static int codeOf(BSONObject o) {
        Object c = o.get("code");
        // Any Number is truncated by intValue, so 11000.0 gives 11000; a missing or non-numeric
        // code gives -1.
        return c instanceof Number ? ((Number) c).intValue() : -1;
    }

    private static String messageOf(BSONObject o) {
        // errmsg wins when both fields are present, and the message is null when neither is.
        Object m = o.get("errmsg");
        if (m == null)
            m = o.get("err");
        return m == null ? null : m.toString();
    }

    public int getCode() {
        return code_;
    }

    /**
     * Raised when a write would give two documents the same unique key.
     */
    public static class DuplicateKey extends MongoException {

        private static final long serialVersionUID = -4415279469780082175L;

        /**
         * Only the full constructor exists, so a code, a message and a cause must always be given.
         */
        public DuplicateKey(int code, String msg, Throwable t) {
            super(code, msg, t);
        }
    }
}
