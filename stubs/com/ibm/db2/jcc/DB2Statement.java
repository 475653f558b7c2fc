// Stand-in for the DB2 JDBC driver's statement type, with its heterogeneous batch: several prepared
// statements, each with its own batch of parameter sets, run as one batch.
package com.ibm.db2.jcc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public interface DB2Statement extends Statement {

    /** Adds prepared statements (each with parameters set, or with batches added) to the batch. */
    void addDBBatch(List<?> statements) throws SQLException;

    /** Update counts of the last heterogeneous batch, one array per statement added. */
    int[][] getHeterogeneousBatchUpdateCounts() throws SQLException;
}
