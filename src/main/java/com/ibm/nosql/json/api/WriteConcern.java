/*
 * Describes how long a write waits as a level w and a journal flag, both fixed at construction,
 * with three shared constants for the usual cases; toString renders both fields in a JSON-like
 * form such as { w : 1, j : true }.
 */
package com.ibm.nosql.json.api;

/**
 * How far a write is waited for. The constants are compared by identity.
 */
public class WriteConcern {

    /** No waiting, and network errors are ignored. */
    public static final WriteConcern NONE = new WriteConcern(-1, false);

    /** No waiting for the write to finish. */
    public static final WriteConcern NORMAL = new WriteConcern(0, false);

    /** Waits until the write is committed to the journal. */
    public static final WriteConcern JOURNAL_SAFE = new WriteConcern(1, true);

    private final int w_;
    private final boolean journal_;

    public WriteConcern(int w, boolean journal) {
        w_ = w;
        journal_ = journal;
    }

    public int getW() {
        return w_;
    }

    @Override
    public String toString() {
        return "{ w : " + w_ + ", j : " + journal_ + " }";
    }
}
