/*
 * An unchecked exception that always carries an int code. Constructors that take a cause first
 * unwrap reflection and executor wrappers with _massage. When no code is given, they take it from
 * the unwrapped cause. DuplicateKey is the subtype for unique-index violations; it takes the code
 * passed to it, or a fixed 11000 when built from a message and a cause.
 */
package com.ibm.nosql.client;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

/**
 * Unchecked exception of the listener and its client API. It carries an error code: the code given
 * to the constructor, else the code of a NosqlException or SQLException cause, else -3.
 */
public class NosqlException extends RuntimeException {

    private static final long serialVersionUID = -4912342867423411372L;

    /** Code of an exception that names no code of its own. */
    public static final int UNKNOWN_CODE = -3;

    private final int code;

    public NosqlException(final String msg) {
        super(msg);
        this.code = UNKNOWN_CODE;
    }

    public NosqlException(final String msg, final Throwable t) {
        super(msg, _massage(t));
        // getCause() already returns the unwrapped cause. So an InvocationTargetException wrapping
        // a SQLException with error code 100 gives code 100. A null cause gives -3.
        this.code = codeOf(getCause());
    }

    public NosqlException(final Throwable t) {
        super(_massage(t));
        this.code = codeOf(getCause());
    }

    public NosqlException(final int code, final String msg) {
        super(msg);
        this.code = code;
    }

    public NosqlException(final int code, final String msg, final Throwable t) {
        super(msg, _massage(t));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Strips the reflection and executor wrappers off a cause, so the exception that really
     * happened is the one reported.
     */
    static Throwable _massage(final Throwable t) {
        Throwable cause = t;
        // Unwrapping stops at a wrapper that has no cause, and that wrapper is returned; a null
        // input returns null. For example,
        // ExecutionException(InvocationTargetException(IOException)) yields the IOException.
        while ((cause instanceof InvocationTargetException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static int codeOf(final Throwable t) {
        if (t instanceof NosqlException) {
            return ((NosqlException) t).getCode();
        }
        if (t instanceof SQLException) {
            return ((SQLException) t).getErrorCode();
        }
        return UNKNOWN_CODE;
    }

    /**
     * A write failed on a unique index. The listener reports it with code 11000.
     */
    public static class DuplicateKey extends NosqlException {

        private static final long serialVersionUID = 6557680785576001838L;

        public DuplicateKey(final int code, final String msg) {
            super(code, msg);
        }

        public DuplicateKey(final String msg, final Throwable t) {
            // The code is fixed at 11000 whatever the cause carries.
            super(11000, msg, t);
        }
    }
}
