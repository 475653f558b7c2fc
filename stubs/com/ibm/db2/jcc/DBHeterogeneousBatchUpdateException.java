// Stand-in for the DB2 JDBC driver's exception of a failed heterogeneous batch (DB2Statement.addDBBatch).
package com.ibm.db2.jcc;

import java.sql.BatchUpdateException;

public class DBHeterogeneousBatchUpdateException extends BatchUpdateException {

    private static final long serialVersionUID = 1L;

    private final int[][] counts_;

    DBHeterogeneousBatchUpdateException(String reason, String sqlState, int vendorCode, int[][] counts, Throwable cause) {
        super(reason, sqlState, vendorCode, flatten(counts), cause);
        counts_ = counts;
    }

    private static int[] flatten(int[][] counts) {
        int n = 0;
        for (int[] c : counts)
            n += c.length;
        int[] out = new int[n];
        n = 0;
        for (int[] c : counts)
            for (int x : c)
                out[n++] = x;
        return out;
    }

    /** Update counts per statement added; EXECUTE_FAILED from the failed one on. */
    public int[][] getHeterogeneousBatchUpdateCounts() {
        return counts_;
    }
}
