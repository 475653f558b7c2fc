package com.ibm.nosql.json.api;

import static org.junit.Assert.assertEquals;

import com.ibm.nosql.json.internal.Util;
import com.ibm.nosql.json.util.JSON;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * Projections of the JSON API on the DB2 stand-in.
 */
public class DBProjectionTest {

    @Test
    public void elemMatchComparesNumbersOfOtherTypesByValue() throws Exception {
        Class.forName("com.ibm.db2.jcc.DB2Driver");
        Connection con = DriverManager.getConnection("jdbc:db2://localhost:50000/projection", "u", "p");
        Statement s = con.createStatement();
        for (String sql : Util.loadSqlFromResource(Util.class, "setupLUW.sql", "@", "--"))
            s.executeUpdate(sql);
        DBCollection c = NoSQLClient.getDB(con).getCollection("c");
        BasicDBList scores = new BasicDBList();
        scores.add(new BasicDBObject("s", 2L));
        scores.add(new BasicDBObject("s", 5L));
        c.insert(new BasicDBObject("scores", scores));
        DBObject found = c.findOne(new BasicDBObject(), (DBObject) JSON.parse("{scores:{$elemMatch:{s:5}}, _id:0}"));
        scores.remove(0);
        assertEquals(new BasicDBObject("scores", scores), found);
    }
}
