/*
 * Builds a result document from an optional exception. Null means success with ok 1.0; otherwise
 * ok is 0.0, with the message and a code taken from the mapped exception. getException redoes the
 * mapping to a MongoException on each call, and throwOnError relies on it. The batch update counts
 * are a separate slot that callers set and read.
 */
package com.ibm.nosql.json.api;

import java.sql.SQLException;

/**
 * The outcome of a command or write: "ok", and for a failure "err", "code" and the exception.
 */
public class CommandResult extends BasicDBObject {

    private static final long serialVersionUID = 5907909423864204060L;

    /** Duplicate key code, as the Mongo servers give it. */
    static final int DUPLICATE_KEY_CODE = 11000;

    /**
     * One shared success result, which the batch code sets on every statement that succeeded.
     */
    static final CommandResult SUCCESS__ = new CommandResult(null);

    private final Exception exception_;
    private int[][] batchUpdateCounts_;

    public CommandResult(Exception ex) {
        exception_ = ex;
        if (ex == null) {
            put("ok", 1.0);
            put("err", null);
        } else {
            put("ok", 0.0);
            put("err", ex.getMessage());
            // exception_ is assigned before this line because getException reads it to build the
            // code. A duplicate key gives 11000 here.
            put("code", getException().getCode());
        }
    }

    public boolean ok() {
        // ok may be a Boolean or a Number. A number counts when its int value is 1, so 1.0 and 1.9
        // pass and 0.0 fails, and any other type is false.
        Object ok = get("ok");
        if (ok instanceof Boolean)
            return (Boolean) ok;
        if (ok instanceof Number)
            return ((Number) ok).intValue() == 1;
        return false;
    }

    public String getErrorMessage() {
        // errmsg, when present, takes precedence over err.
        Object err = get("errmsg");
        if (err == null)
            err = get("err");
        return err == null ? null : err.toString();
    }

    /**
     * The failure as a MongoException: a duplicate key (SQLSTATE 23505) is a DuplicateKey,
     * another exception is wrapped in a DBException. Null on success.
     */
    public MongoException getException() {
        if (exception_ == null)
            return null;
        // Finds the first SQLException along the cause chain. For example, a wrapper around an
        // SQLException with SQLSTATE 23505 becomes a DuplicateKey with code 11000, while an
        // exception that already is a DuplicateKey is returned as it is.
        Throwable t = exception_;
        while (t != null && !(t instanceof SQLException))
            t = t.getCause();
        if (t != null && "23505".equals(((SQLException) t).getSQLState()) && !(exception_ instanceof MongoException.DuplicateKey))
            return new MongoException.DuplicateKey(DUPLICATE_KEY_CODE, exception_.getMessage(), exception_);
        if (exception_ instanceof MongoException)
            return (MongoException) exception_;
        return new DBException(exception_);
    }

    public void throwOnError() {
        // When ok is false but no exception is stored, this result itself is turned into the
        // thrown MongoException.
        if (!ok())
            throw getException() != null ? getException() : new MongoException(this);
    }

    public void setBatchUpdateCounts(int[][] counts) {
        batchUpdateCounts_ = counts;
    }

    public int[][] getBatchUpdateCounts() {
        return batchUpdateCounts_;
    }
}
