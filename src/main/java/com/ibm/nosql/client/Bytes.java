/*
 * Holds the query-option and reply-flag bits of the wire protocol, plus OptionHolder, the chain
 * through which a collection's options fall back to its DB's.
 */
package com.ibm.nosql.client;

/**
 * Wire constants of the client API.
 */
public class Bytes {

    /** Query option: the cursor stays open after the last document. */
    public static final int QUERYOPTION_TAILABLE = 1 << 1;
    /** Query option: the query may run on a secondary. */
    public static final int QUERYOPTION_SLAVEOK = 1 << 2;
    /** Query option: the cursor does not time out. */
    public static final int QUERYOPTION_NOTIMEOUT = 1 << 4;
    /** Query option: all results are sent in one go. */
    public static final int QUERYOPTION_EXHAUST = 1 << 6;
    /** Query option: partial results are returned when a shard is down. */
    public static final int QUERYOPTION_PARTIAL = 1 << 7;

    /** Reply flag: the cursor id named in the getmore is unknown. */
    public static final int RESULTFLAG_CURSORNOTFOUND = 1;
    /** Reply flag: the query failed; the one document holds $err. */
    public static final int RESULTFLAG_ERRSET = 2;

    /**
     * Option bits that fall back to a parent's bits until they are set here.
     */
    public static class OptionHolder {

        /**
         * Null at the top of the chain, where unset options read as 0.
         */
        private final OptionHolder parent;
        private int options = 0;
        /**
         * Separates an explicitly set 0 from unset, so set(0) hides the parent's bits.
         */
        private boolean hasOptions = false;

        public OptionHolder(final OptionHolder parent) {
            this.parent = parent;
        }

        public synchronized void set(final int options) {
            this.options = options;
            this.hasOptions = true;
        }

        /**
         * Each holder locks only itself, so a child's get takes its parent's lock in turn.
         */
        public synchronized int get() {
            if (hasOptions) {
                return options;
            }
            if (parent == null) {
                return 0;
            }
            return parent.get();
        }

        /**
         * Copies the effective bits, parent's included, into this holder: with parent 4, add(2)
         * gives 6, and later parent changes no longer show here.
         */
        public synchronized void add(final int option) {
            set(get() | option);
        }

        public synchronized void reset() {
            // The stored bits are left as they were but ignored; get follows the parent again.
            hasOptions = false;
        }
    }
}
