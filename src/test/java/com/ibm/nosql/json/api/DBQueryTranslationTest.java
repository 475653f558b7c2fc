/*
 * Each test builds a DBCursor or DBQueryBuilder over the shared collection, renders SQL without
 * executing it, and compares the text and the list of bound parameters. The $elemMatch test is the
 * only one that writes and reads rows. setUp must run first because every helper reads coll__,
 * which it assigns after the setup script has run. The helpers where and assertFails cut the
 * statement at the first WHERE, so most assertions see just the predicate.
 */
package com.ibm.nosql.json.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.internal.Util;
import com.ibm.nosql.json.util.JSON;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How queries, projections, paging, updates and aggregations become SQL (DBQueryCommon,
 * DBCursor, DBQueryBuilder), on an empty collection of the DB2 stand-in.
 */
public class DBQueryTranslationTest {

    /**
     * Collection shared by all tests; it is assigned once in setUp from a connection that stays
     * open for the whole class.
     */
    private static DBCollection coll__;

    @BeforeClass
    public static void setUp() throws Exception {
        Class.forName("com.ibm.db2.jcc.DB2Driver");
        Connection con = DriverManager.getConnection("jdbc:db2://localhost:50000/translation", "u", "p");
        Statement s = con.createStatement();
        // Runs, in order, each statement that Util.loadSqlFromResource reads from setupLUW.sql, so
        // the schema exists before getDB uses the connection.
        for (String sql : Util.loadSqlFromResource(Util.class, "setupLUW.sql", "@", "--"))
            s.executeUpdate(sql);
        coll__ = NoSQLClient.getDB(con).getCollection("c");
    }

    private static DBObject doc(String json) {
        return (DBObject) JSON.parse(json);
    }

    /**
     * Renders the find SQL for the query and returns the text after the first " WHERE ", skipping
     * that marker's 7 characters; bound values are appended to params in placeholder order. If no
     * WHERE occurs, indexOf gives -1 and the substring starts at index 6.
     */
    private static String where(String query, ArrayList<Object> params) {
        DBCursor c = new DBCursor(doc(query), coll__);
        String sql = c.buildQuery(c.getSelectProjection(), params, false);
        return sql.substring(sql.indexOf(" WHERE ") + 7);
    }

    /**
     * Passes only if rendering throws a RuntimeException with exactly this message; if the query
     * renders, fail throws an AssertionError, which is not a RuntimeException and so escapes the
     * catch.
     */
    private static void assertFails(String query, String message) {
        try {
            where(query, new ArrayList<Object>());
            fail(query);
        } catch (RuntimeException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void comparisonsReadFieldsWithTheTypeOfTheValue() {
        ArrayList<Object> p = new ArrayList<Object>();
        // The JSON_VAL type comes from the compared value: numbers give 'f:na', so the integer 5
        // and the double 9.5 share one form, and two operators on one field are joined with 'and'.
        assertEquals("( JSON_VAL(DATA, 'age', 'f:na') > ? and  JSON_VAL(DATA, 'age', 'f:na') <= ?)",
            where("{age:{$gt:5, $lte:9.5}}", p).trim());
        // Parameters keep operator order, $gt before $lte.
        assertEquals("[5, 9.5]", p.toString());

        p.clear();
        // A $date value becomes a 'ts:na' read and is bound as a java.sql.Timestamp, not as a
        // string.
        assertEquals("( JSON_VAL(DATA, 'd', 'ts:na') >= ?)", where("{d:{$gte:{$date:'2014-03-01T00:00:00Z'}}}", p).trim());
        assertEquals(new Timestamp(1393632000000L), p.get(0));

        p.clear();
        // _id is compared against the ID column directly and bound as the raw ObjectId bytes, not
        // as JSON.
        assertEquals("(ID=?)", where("{_id:{$oid:'5231b5b6a8e4b0f1a2c3d4e5'}}", p).trim());
        assertArrayEquals(new ObjectId("5231b5b6a8e4b0f1a2c3d4e5").toByteArray(), (byte[]) p.get(0));

        // p is not cleared here; $ne:null and $regex bind nothing, so no assertion depends on it.
        // $ne:null becomes IS NOT NULL, while $gt:null below is rejected.
        assertEquals("( JSON_VAL(DATA, 'a', 'u:na') IS NOT NULL )", where("{a:{$ne:null}}", p).trim());
        // The pattern and $options are written into SYSTOOLS.REG_MATCHES as literals instead of
        // being bound.
        assertEquals("(SYSTOOLS.REG_MATCHES( JSON_VAL(DATA, 'n', 's:2048:na'),'^jo','i') = 1)",
            where("{n:{$regex:'^jo', $options:'i'}}", p).trim());
        assertFails("{a:{$gt:null}}", "Operator $gt cannot be used with null.");
    }

    @Test
    public void inAndNinBecomeOrOfEqualities() {
        ArrayList<Object> p = new ArrayList<Object>();
        // $in expands into one "=?" equality per element, joined with 'or', and binds each element
        // in list order.
        assertEquals("((( JSON_VAL(DATA, 'n', 's:2048:na')=?) or ( JSON_VAL(DATA, 'n', 's:2048:na')=?)))",
            where("{n:{$in:['a','b']}}", p).trim());
        assertEquals("[a, b]", p.toString());
        // $nin wraps the same expansion in NOT.
        assertEquals("(NOT ((( JSON_VAL(DATA, 'n', 's:2048:na')=?))) )", where("{n:{$nin:['a']}}", p).trim());
        // Both messages say "on $in"; the first echoes the empty list, the second the whole query.
        assertFails("{n:{$in:[]}}", "The $in or $nin list on $in is empty: [ ]");
        assertFails("{n:{$in:[{a:1}]}}", "The values of $in or $nin on $in must not be documents: { \"n\" : { \"$in\" : [ { \"a\" : 1}]}}");
    }

    @Test
    public void pagesInSortOrder() {
        // The three-argument constructor takes the query, the projection and the collection; the
        // projection keeps b and drops _id.
        DBCursor c = new DBCursor(doc("{a:1}"), doc("{b:1, _id:0}"), coll__);
        c.sort(doc("{b:-1}")).skip(2).limit(3);
        String sql = c.buildQuery(c.getSelectProjection(), new ArrayList<Object>(), false);
        // With a projection, the outer select returns only b, cast from SYSTOOLS.JSON_BINARY2 and
        // aliased xb.
        assertTrue(sql, sql.startsWith("SELECT CAST(SYSTOOLS.JSON_BINARY2(DATA, 'b', 32670) AS VARCHAR(32670) FOR BIT DATA) AS \"xb\" FROM ("));
        // Skip is done by numbering rows with ROW_NUMBER in the sort order, here b descending.
        assertTrue(sql, sql.contains("ROW_NUMBER() OVER ( ORDER BY  JSON_VAL(DATA, 'b', 's:2048:na') DESC ) AS RN, DATA"));
        // RN > 2 applies the skip and FETCH FIRST 3 applies the limit, so rows 3 to 5 of the
        // sorted order come back.
        assertTrue(sql, sql.endsWith(") AS TEMP WHERE TEMP.RN > 2 ORDER BY TEMP.RN FETCH FIRST 3 ROWS ONLY"));

        try {
            // A projection that includes a and excludes b is refused, whereas {b:1, _id:0} above
            // passes, so _id may be excluded next to included fields.
            new DBCursor(null, doc("{a:1, b:0}"), coll__).getSelectProjection();
            fail();
        } catch (RuntimeException ex) {
            assertEquals("A projection cannot mix included and excluded fields.", ex.getMessage());
        }
    }

    @Test
    public void updatesNestOneJsonUpdatePerField() {
        ArrayList<Object> p = new ArrayList<Object>();
        // With the three flags false, each field of $set and $inc adds one JSON_UPDATE layer
        // around the previous one, in document order, and a single-row subselect picks the target.
        String sql = new DBCursor(doc("{a:1}"), coll__).buildUpdateString(doc("{$set:{b:2, c:3}, $inc:{n:1}}"), p, false,
            false, false);
        assertEquals("UPDATE TEST.\"c\" SET DATA=SYSTOOLS.JSON_UPDATE(SYSTOOLS.JSON_UPDATE(SYSTOOLS.JSON_UPDATE(DATA,"
            + "'$set','b',?,SYSTOOLS.JSON_GET_POS_ARR_INDEX(DATA,?)),'$set','c',?,SYSTOOLS.JSON_GET_POS_ARR_INDEX(DATA,?)),"
            + "'$inc','n',?,SYSTOOLS.JSON_GET_POS_ARR_INDEX(DATA,?)) WHERE TEST.\"c\".ID = (SELECT ID FROM TEST.\"c\"  WHERE"
            + " ( JSON_VAL(DATA, 'a', 'f:na')=?) FETCH FIRST ROW ONLY) ", sql);
        // Seven parameters: a value and an array-position argument for each of the three fields,
        // plus the 1 of the query.
        assertEquals(7, p.size());

        p.clear();
        // With the fourth argument true and a plain replacement document, the update becomes a
        // single JSON_UPDATE with an empty operator and field, and the WHERE filters rows directly
        // instead of through a single-row subselect.
        sql = new DBCursor(doc("{a:1}"), coll__).buildUpdateString(doc("{b:2}"), p, false, true, false);
        assertEquals("UPDATE TEST.\"c\" SET DATA=SYSTOOLS.JSON_UPDATE(DATA,'','',?,?) WHERE ( JSON_VAL(DATA, 'a', 'f:na')=?)", sql);
    }

    /**
     * Parses a JSON array of pipeline stages and renders it through DBQueryBuilder without
     * executing it.
     */
    private static String aggregate(String pipeline) {
        @SuppressWarnings("unchecked")
        ArrayList<DBObject> tasks = new ArrayList<DBObject>((List<DBObject>) JSON.parse(pipeline));
        return new DBQueryBuilder(coll__, tasks).buildQuery(false);
    }

    @Test
    public void groupsByTheKeysOfId() {
        // $match becomes the WHERE, $sum:1 becomes COUNT(*) and $avg becomes AVG of a numeric
        // read; the result is ordered by _id ascending.
        assertEquals("SELECT   JSON_VAL(DATA, 'k', 's:2048:na') AS \"_id\", COUNT(*) AS \"n\", AVG( JSON_VAL(DATA, 'v', 'f:na'))"
            + " AS \"t\"  FROM TEST.\"c\" t0 WHERE ( JSON_VAL(DATA, 'a', 'f:na')=?) GROUP BY  JSON_VAL(DATA, 'k', 's:2048:na')"
            + " ORDER BY \"_id\" ASC ", aggregate("[{$match:{a:1}}, {$group:{_id:'$k', n:{$sum:1}, t:{$avg:'$v'}}}]"));
        // A document _id groups by each of its keys, aliased _id.x and _id.y, and orders by them
        // in key order.
        assertEquals("SELECT   JSON_VAL(DATA, 'k', 's:2048:na') AS \"_id.x\",  JSON_VAL(DATA, 'j', 's:2048:na') AS \"_id.y\","
            + " COUNT(*) AS \"n\"  FROM TEST.\"c\" t0 GROUP BY  JSON_VAL(DATA, 'k', 's:2048:na'),  JSON_VAL(DATA, 'j', 's:2048:na')"
            + " ORDER BY \"_id.x\" ASC ,\"_id.y\" ASC ", aggregate("[{$group:{_id:{x:'$k', y:'$j'}, n:{$sum:1}}}]"));
        // $distinct becomes SELECT DISTINCT, with no GROUP BY or ORDER BY.
        assertEquals("SELECT  DISTINCT   JSON_VAL(DATA, 'k', 's:2048:na') AS \"k\"  FROM TEST.\"c\" t0",
            aggregate("[{$distinct:'k'}]"));
    }

    @Test
    public void elemMatchProjectsNumbersOfOtherTypesByValue() {
        // Writes to a separate collection, which leaves coll__ empty for the translation tests.
        DBCollection c = coll__.getDB().getCollection("scores");
        BasicDBList scores = new BasicDBList();
        scores.add(new BasicDBObject("s", 2L));
        scores.add(new BasicDBObject("s", 5L));
        c.insert(new BasicDBObject("scores", scores));
        // The query's 5 is an int while the stored s values are longs; the projection still
        // matches by value and returns only the matching element.
        DBObject found = c.findOne(new BasicDBObject(), doc("{scores:{$elemMatch:{s:5}}, _id:0}"));
        // Removing the element with s 2 leaves the expected array, [ {s:5} ].
        scores.remove(0);
        assertEquals(new BasicDBObject("scores", scores), found);
    }
}
