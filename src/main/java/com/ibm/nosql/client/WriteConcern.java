/*
 * An immutable acknowledgement setting. w is stored as an Integer or a String, and every public
 * constructor funnels into the private one, which rejects a null w. getCommand() builds the
 * getlasterror document and callGetLastError() decides whether the writer waits.
 * continueOnErrorForInsert() returns a changed copy, whose flag OutMessage.insert writes into the
 * insert header.
 */
package com.ibm.nosql.client;

import java.io.Serializable;

/**
 * How far a write must get before it is acknowledged: w (a server count or a mode name), a
 * timeout for w, fsync and journal. getCommand() gives the getlasterror command that asks for it.
 */
public class WriteConcern implements Serializable {

    private static final long serialVersionUID = 1884671104750417011L;

    /** The write is acknowledged by the server. */
    public static final WriteConcern ACKNOWLEDGED = new WriteConcern(1);

    /** The write is sent and not waited for. */
    public static final WriteConcern UNACKNOWLEDGED = new WriteConcern(0);

    /** The write is acknowledged after the data is flushed to disk. */
    public static final WriteConcern FSYNCED = new WriteConcern(1, 0, true);

    /** Same as FSYNCED. */
    public static final WriteConcern FSYNC_SAFE = FSYNCED;

    /** The write is acknowledged after the journal commit. */
    public static final WriteConcern JOURNALED = new WriteConcern(1, 0, false, true);

    private final Object w;
    private final int wtimeout;
    private final boolean fsync;
    private final boolean j;
    private final boolean continueOnErrorForInsert;

    public WriteConcern() {
        // With no arguments the concern is unacknowledged (w 0).
        this(0);
    }

    public WriteConcern(final int w) {
        this(w, 0, false);
    }

    public WriteConcern(final String w) {
        this(w, 0, false, false);
    }

    public WriteConcern(final int w, final int wtimeout, final boolean fsync) {
        this(w, wtimeout, fsync, false);
    }

    public WriteConcern(final int w, final int wtimeout, final boolean fsync, final boolean j) {
        // w is boxed here, so new WriteConcern(1) does not equal new WriteConcern("1"), because
        // Integer.equals rejects a String.
        this(Integer.valueOf(w), wtimeout, fsync, j, false);
    }

    public WriteConcern(final String w, final int wtimeout, final boolean fsync, final boolean j) {
        this(w, wtimeout, fsync, j, false);
    }

    private WriteConcern(final Object w, final int wtimeout, final boolean fsync, final boolean j,
            final boolean continueOnErrorForInsert) {
        // A null w can only arrive through the String constructors, since the int path always
        // boxes a value.
        if (w == null) {
            throw new IllegalArgumentException("w can not be null");
        }
        this.w = w;
        this.wtimeout = wtimeout;
        this.fsync = fsync;
        this.j = j;
        this.continueOnErrorForInsert = continueOnErrorForInsert;
    }

    /**
     * The getlasterror command for this concern; w, wtimeout, fsync and j are named only when they
     * ask for more than one plain acknowledgement.
     */
    public BasicDBObject getCommand() {
        BasicDBObject command = new BasicDBObject("getlasterror", 1);
        // ACKNOWLEDGED gives just {getlasterror:1}, because w 0 and 1 are left out. w 2 with
        // wtimeout 500 gives {getlasterror:1, w:2, wtimeout:500}. A string w is always included.
        if ((w instanceof Integer && ((Integer) w).intValue() > 1) || (w instanceof String)) {
            command.put("w", w);
        }
        if (wtimeout > 0) {
            command.put("wtimeout", wtimeout);
        }
        if (fsync) {
            command.put("fsync", true);
        }
        if (j) {
            command.put("j", true);
        }
        return command;
    }

    /**
     * The count form of w, or 0 when w is a mode name.
     */
    public int getW() {
        // A string w also gives 0 here, so getWObject() is needed to tell a mode name apart from w
        // 0.
        return (w instanceof Integer) ? ((Integer) w).intValue() : 0;
    }

    public Object getWObject() {
        return w;
    }

    public String getWString() {
        return w.toString();
    }

    public int getWtimeout() {
        return wtimeout;
    }

    public boolean getFsync() {
        return fsync;
    }

    public boolean fsync() {
        return fsync;
    }

    public boolean getJ() {
        return j;
    }

    /**
     * True when the writer waits for an answer.
     */
    public boolean callGetLastError() {
        // UNACKNOWLEDGED gives false and FSYNCED gives true. w 0 with j true still waits, and any
        // string w waits.
        return (w instanceof Integer && ((Integer) w).intValue() > 0) || (w instanceof String) || fsync || j;
    }

    public boolean getContinueOnErrorForInsert() {
        return continueOnErrorForInsert;
    }

    public boolean isContinueOnErrorForInsert() {
        return continueOnErrorForInsert;
    }

    /**
     * A copy of this concern that carries on inserting the rest of a batch after a failed
     * document, or not.
     */
    public WriteConcern continueOnErrorForInsert(final boolean continueOnErrorForInsert) {
        // A copy with w, wtimeout, fsync and j unchanged and only the insert flag replaced.
        return new WriteConcern(w, wtimeout, fsync, j, continueOnErrorForInsert);
    }

    @Override
    public int hashCode() {
        // The constructor never stores a null w, so hashCode cannot throw here.
        int result = w.hashCode();
        result = 31 * result + wtimeout;
        result = 31 * result + (fsync ? 1 : 0);
        result = 31 * result + (j ? 1 : 0);
        result = 31 * result + (continueOnErrorForInsert ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WriteConcern that = (WriteConcern) o;
        return w.equals(that.w) && wtimeout == that.wtimeout && fsync == that.fsync && j == that.j
                && continueOnErrorForInsert == that.continueOnErrorForInsert;
    }

    @Override
    public String toString() {
        // The command form leaves out w 0 and w 1, so UNACKNOWLEDGED and ACKNOWLEDGED print the
        // same command and differ only in how they behave.
        return "WriteConcern " + getCommand() + " / (Continue Inserting on Errors? " + continueOnErrorForInsert + ")";
    }
}
