/*
 * Runs the setup script on a fresh connection, inserts one document outside a batch and one inside
 * it, and asks for the DB again on the same connection while the batch is open. endBatch must then
 * report no error, and both documents must be stored.
 */
package com.ibm.nosql.json.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.nosql.json.internal.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * A user batch of the JSON API (DB.startBatch, endBatch) on the DB2 stand-in.
 */
public class DBBatchTest {

    @Test
    public void aBatchEndsWellWhileAnotherCallerGetsTheDB() throws Exception {
        Class.forName("com.ibm.db2.jcc.DB2Driver");
        Connection con = DriverManager.getConnection("jdbc:db2://localhost:50000/batch", "u", "p");
        Statement s = con.createStatement();
        // The script is split using the '@' and '--' arguments given here. Each piece runs as a
        // separate update.
        for (String sql : Util.loadSqlFromResource(Util.class, "setupLUW.sql", "@", "--"))
            s.executeUpdate(sql);
        DB db = NoSQLClient.getDB(con);
        DBCollection c = db.getCollection("c");
        c.insert(new BasicDBObject("a", 0));
        db.startBatch();
        c.insert(new BasicDBObject("a", 1));
        // The result is dropped. The point is that another getDB on the same connection must not
        // break the open batch.
        NoSQLClient.getDB(con);
        assertNull(db.endBatch().getLastError().getException());
        // 2 = the document inserted before the batch plus the one inserted inside it.
        assertEquals(2, c.count());
    }
}
