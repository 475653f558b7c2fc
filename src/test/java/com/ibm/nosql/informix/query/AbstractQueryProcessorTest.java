/*
 * Converts MongoDB-style query documents into Informix SQL through the collection query processor
 * and checks both the SQL text and the list of bound parameters. A one-time setup opens a session
 * on the queryrules database, fetches the things collection and builds a second options object
 * with sharding turned on. Each check gets its processor from the factory before converting.
 */
package com.ibm.nosql.informix.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.JSONDBCallback;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.informix.json.JSON;

/** The SQL that the collection query processor builds from MongoDB queries. */
public class AbstractQueryProcessorTest {

    private static InformixDBCollection things;
    private static BaseOptions sharded;

    /**
     * Settings are read as name/value pairs: session("a", "1", "b", "2") sets a=1 and b=2, while
     * an odd count throws ArrayIndexOutOfBoundsException.
     */
    static Session session(String... settings) {
        Properties p = new Properties();
        p.setProperty("url", "jdbc:informix-sqli://localhost:28234/sysmaster:INFORMIXSERVER=ol_rules");
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        return SessionManager.getInstance().newSession(new BaseOptions.Builder(p).build());
    }

    @BeforeClass
    public static void collection() {
        things = ((InformixDB) session().getDB("queryrules")).getCollection("things");
        Properties p = new Properties();
        p.setProperty("sharding.enable", "true");
        sharded = new BaseOptions.Builder(p).build();
    }

    static DBObject o(String json) {
        return (DBObject) JSON.parse(json, new JSONDBCallback());
    }

    private static AbstractIfxCollectionQueryProcessor processor() {
        return IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(things, true);
    }

    @Test
    public void skipComesFirstAsAParameterThenTheWhereValuesAndTheOrderBy() {
        AbstractIfxCollectionQueryProcessor p = processor();
        // A limit of -5 is emitted as LIMIT 5, while the skip of 2 is bound as the first
        // parameter.
        String sql = p.convertDBObjectToSQLQuery("things", o("{$query:{a:{$ne:1}, b:{$in:[1, 2]}}, $orderby:{c:-1}}"), null, -5, 2,
                null);
        // $ne also matches documents that lack a, through the NOT bson_keys_exist branch; $in with
        // two values becomes IN ( ?, ? ) and c:-1 becomes DESC.
        assertEquals("SELECT SKIP ? LIMIT 5 data FROM things WHERE (  (bson_get(data, 'a') <> ? OR NOT bson_keys_exist(data, 'a'))  )"
                + " AND ( bson_get(data, 'b') IN ( ?, ? ) ) ORDER BY bson_get(data, 'c') DESC", sql);
        // After the skip, each compared value is bound as a one-key document {field: value}, in
        // query order.
        assertEquals(Arrays.asList(2, o("{a:1}"), o("{b:1}"), o("{b:2}")), p.getParameterArguments());
    }

    @Test
    public void shardedSortsAndNearQueriesSortADerivedTable() {
        // With sharding on, the filtered rows form a derived table and ORDER BY sorts outside it;
        // SKIP ? appears even for a skip of 0.
        String sql = processor().convertDBObjectToSQLQuery("things", o("{$query:{a:1}, $orderby:{a:1}}"), null, 0, 0, sharded);
        assertEquals("SELECT SKIP ? * FROM (  SELECT  data FROM things WHERE bson_get(data, 'a') = ?)  ORDER BY bson_get(data, 'a') ASC",
                sql);
        sql = processor().convertDBObjectToSQLQuery("things", o("{loc:{$near:{$geometry:{type:'Point', coordinates:[1, 2]}}}}"), null,
                0, 0, sharded);
        assertTrue(sql, sql.contains(" AS st_distance  FROM things WHERE SE_Nearest(") && sql.endsWith(")  ORDER BY st_distance asc"));
    }

    @Test
    public void elemMatchUnwindsTheArrayAndLogicalOperatorsNest() {
        // $elemMatch selects ids from a subquery that unwinds array a, and each inner condition
        // uses the dotted path a.x or a.y.
        String sql = processor().convertDBObjectToWhereClause(o("{a:{$elemMatch:{x:1, y:{$gt:2}}}}"));
        assertTrue(sql, sql.contains("id IN ( SELECT id FROM (SELECT id, data FROM things UNWIND bson_unwind(data,'$a') ) WHERE "));
        assertTrue(sql, sql.contains("bson_get(data, 'a.x') = ?") && sql.contains("bson_get(data, 'a.y') > ?"));
        sql = processor().convertDBObjectToWhereClause(o("{$nor:[{a:1}, {b:{$exists:true}}]}"));
        assertTrue(sql, sql.contains("NOT (( bson_get(data, 'a') = ? ) OR ( bson_keys_exist(data, 'b') ))"));
    }

    @Test
    public void regularExpressionsBecomeLikePatternsOrAreRefused() {
        AbstractIfxCollectionQueryProcessor p = processor();
        // The regex ab.*c\.d with option i becomes a LIKE on the lowered field: .* turns into %,
        // the escaped dot into a plain dot, and each unanchored end into a %.
        assertTrue(p.convertDBObjectToWhereClause(o("{a:{$regex:'ab.*c\\\\.d', $options:'i'}}"))
                .contains("LOWER(bson_value_lvarchar(data, 'a')) LIKE  ? "));
        assertEquals(Arrays.asList((Object) "%ab%c.d%"), p.getParameterArguments());
        p = processor();
        p.convertDBObjectToWhereClause(o("{a:{$regex:'a_b%'}}"));
        // LIKE wildcards in the regex are escaped, so a_b% becomes %a\_b\%% with the unanchored %
        // at each end.
        assertEquals(Arrays.asList((Object) "%a\\_b\\%%"), p.getParameterArguments());
        try {
            processor().convertDBObjectToWhereClause(o("{a:{$regex:'^a+'}}"));
            fail("a regular expression that no LIKE pattern matches");
        } catch (NosqlException expected) {
        }
    }
}
