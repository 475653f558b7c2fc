/*
 * Builds aggregation pipelines from JSON text against one shared collection and checks the SQL
 * that convertToSQL produces, either as substrings or as counts of nested SELECTs. The session and
 * collection are opened once before all tests, and every pipeline is built from them. Further
 * tests turn a pipeline ending in $out into an INSERT ... SELECT, and rewrite result rows so that
 * grouping keys come back under _id. Bound values are checked through getParameterArguments, in
 * the order their placeholders appear in the SQL text.
 */
package com.ibm.nosql.informix.query.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.BasicDBList;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.JSONDBCallback;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.informix.json.JSON;

/** The SQL that aggregation pipelines become: how stages fuse and nest, and what each operator emits. */
public class AggregationQueryProcessorTest {

    /**
     * Shared by every test and set only in collection(), so all generated SQL reads FROM sales.
     */
    private static Session session;
    private static InformixDBCollection sales;

    @BeforeClass
    public static void collection() {
        Properties p = new Properties();
        p.setProperty("url", "jdbc:informix-sqli://localhost:28234/sysmaster:INFORMIXSERVER=ol_rules");
        session = SessionManager.getInstance().newSession(new BaseOptions.Builder(p).build());
        // The cast is needed because getCollection on InformixDB is what yields the
        // InformixDBCollection that the processor constructor takes.
        sales = ((InformixDB) session.getDB("aggrules")).getCollection("sales");
    }

    /**
     * JSONDBCallback makes documents and arrays parse into client DBObject types, which the
     * BasicDBList cast in pipeline() relies on.
     */
    private static Object o(String json) {
        return JSON.parse(json, new JSONDBCallback());
    }

    /**
     * Each call makes a fresh processor, so parameter lists from one pipeline never leak into
     * another.
     */
    private static AggregationQueryProcessor pipeline(String stages) {
        AggregationQueryProcessor processor = new AggregationQueryProcessor(session, sales);
        processor.buildAggregationPipeline((BasicDBList) o(stages), 0, true);
        return processor;
    }

    /**
     * The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
     * occurrences. For example, "SELECT a FROM (SELECT b)" splits on "SELECT " into 3 pieces,
     * giving 2.
     */
    private static int count(String sql, String part) {
        return sql.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void aMatchBeforeAGroupFusesAndAMatchAfterItNests() {
        AggregationQueryProcessor before = pipeline("[{$match:{a:1}}, {$group:{_id:'$b', n:{$sum:1}}}]");
        String sql = before.convertToSQL();
        // A $match placed before the $group becomes the WHERE of the grouping query itself, inside
        // the derived table DT2.
        assertTrue(sql, sql.contains("FROM sales WHERE bson_get(data, 'a') = ? GROUP BY 1) AS DT2(_id,n)"));
        assertEquals(2, count(sql, "SELECT "));
        AggregationQueryProcessor after = pipeline("[{$group:{_id:'$b', n:{$sum:1}}}, {$match:{n:{$gt:1}}}, {$skip:2}]");
        sql = after.convertToSQL();
        // The request's own skip (0) wraps the stage that took $skip and the $match after the $group.
        assertTrue(sql, sql.startsWith("SELECT SKIP ? data FROM (SELECT SKIP ? data FROM ( SELECT "));
        // A $match placed after the $group cannot join the grouping WHERE. It filters the grouped
        // rows from an enclosing query instead, which the two skips then wrap.
        assertTrue(sql, sql.endsWith(") WHERE bson_get(data, 'n') > ?)"));
        assertEquals(4, count(sql, "SELECT "));
        // The order follows the placeholders from outside in: the request skip 0, the stage skip
        // 2, then the $gt bound. That bound is passed as the document {n:1}, not as the bare
        // number 1.
        assertEquals(Arrays.asList(0, 2, o("{n:1}")), after.getParameterArguments());
    }

    @Test
    public void accumulatorsBecomeAggregatesAndFirstAndLastUseTheSortBefore() {
        String sql = pipeline("[{$group:{_id:'$b', t:{$sum:'$q'}, m:{$max:'$q'}, l:{$addToSet:'$q'}}}]").convertToSQL();
        // $sum reads the field as a double and wraps the total in a new document. $max and
        // $addToSet rename the key q returned by bson_get to the output name. Only $max gets the
        // ifx_max_ alias prefix.
        assertTrue(sql, sql.contains("bson_create('t', SUM(bson_value_double(data, 'q'))) AS t"));
        assertTrue(sql, sql.contains("bson_rename(MAX(bson_get(data, 'q')), 'q', 'm') AS ifx_max_m"));
        assertTrue(sql, sql.contains("bson_rename(addtoset(bson_get(data, 'q')), 'q', 'l') AS l"));
        sql = pipeline("[{$sort:{q:1}}, {$group:{_id:'$b', f:{$first:'$i'}, z:{$last:'$i'}}}]").convertToSQL();
        // $first becomes a first_value window over each group key, ordered by the preceding $sort.
        assertTrue(sql, sql.contains("first_value(bson_get(data, 'i')) over (partition by bson_get(data, 'b') order by "
                + "bson_get(data, 'q') ASC) AS f"));
        // $last uses the same window with the sort direction flipped from ASC to DESC.
        assertTrue(sql, sql.contains("order by bson_get(data, 'q') DESC) AS z"));
        assertTrue(sql, sql.contains("GROUP BY 1"));
    }

    @Test
    public void outInsertsTheResultsWithNewIdsAndGroupKeysReturnUnderId() {
        AggregationQueryProcessor out = pipeline("[{$match:{a:1}}, {$out:'kept'}]");
        // Each inserted row gets a new id from the named sequence, and modCount and flags are set
        // to 0. The query text is placed unchanged inside FROM ( ).
        assertEquals("INSERT INTO kept SELECT seq_1.NEXTVAL as id, data, 0 as modCount, 0 as flags FROM (q)",
                out.convertQueryToOutCollectionInsert("q", "seq_1"));

        List<DBObject> rows = new ArrayList<DBObject>();
        rows.add(new BasicDBObject("t", 3));
        pipeline("[{$group:{_id:null, t:{$sum:'$q'}}}]").setAggregationIDOnResults(rows, false);
        // With _id:null the grouped row still gains an _id field, and it holds null rather than
        // being left out.
        assertTrue(rows.get(0).containsField("_id") && rows.get(0).get("_id") == null);
        rows.set(0, new BasicDBObject("_id_y", 2015).append("_id_m", 3).append("t", 1));
        pipeline("[{$group:{_id:{y:'$year', m:'$month'}, t:{$sum:'$q'}}}]").setAggregationIDOnResults(rows, true);
        // The flattened key columns _id_y and _id_m are removed and folded into one _id document,
        // {y:2015, m:3}.
        assertEquals(new BasicDBObject("t", 1).append("_id", new BasicDBObject("y", 2015).append("m", 3)), rows.get(0));
    }

    @Test
    public void aSmallerLimitAfterALargerOneIsTheOneKept() {
        String sql = pipeline("[{$limit:5}, {$limit:2}]").convertToSQL();
        // Of two successive limits, only the smaller one, 2, reaches the SQL.
        assertTrue(sql, sql.contains("FIRST 2 ") && !sql.contains("FIRST 5 "));
    }
}
