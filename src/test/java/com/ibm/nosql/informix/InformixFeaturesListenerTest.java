/*
 * Starts two listeners through ListenerCLI, each on its own port and an Informix JDBC URL with
 * different settings: server-side updates with SQL passthrough on one, sharding on the other. It
 * also starts an in-process CloudantServer with one user. A MongoDB driver client per listener
 * then exercises aggregation, updates, relational tables, geospatial and text queries, time
 * series, sharding, replication from Cloudant, import and export, and statistics. Each test works
 * in a database of its own, so tests do not depend on run order. After the class, the clients, the
 * Cloudant server and the collected listeners are stopped once.
 */
package com.ibm.nosql.informix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.cloudant.CloudantServer;
import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ListenerCLI;
import com.ibm.nosql.server.ListenerManager;
import com.mongodb.BasicDBList;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

/**
 * The listener's features beyond the basic path, from a MongoDB 2.x client, over the Informix stand-in:
 * one listener updating on the server with SQL passthrough, one with sharding, and a Cloudant stand-in.
 */
public class InformixFeaturesListenerTest {

    private static final int PORT = 28230;
    private static final int SHARDED_PORT = 28231;
    private static final int CLOUDANT_PORT = 28232;

    /**
     * Filled by start, so stop shuts down exactly the listeners this class started.
     */
    private static final List<Listener> listeners = new ArrayList<Listener>();
    private static MongoClient client;
    private static MongoClient sharded;
    private static CloudantServer cloudant;

    /**
     * Settings come as key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException on
     * the missing value; the pairs are applied after listener.type and listener.port, so a pair
     * can override them.
     */
    private static void start(int port, String server, String... settings) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("url", "jdbc:informix-sqli://localhost:28233/sysmaster:INFORMIXSERVER=" + server);
        properties.setProperty("listener.type", "mongo");
        properties.setProperty("listener.port", Integer.toString(port));
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        ListenerCLI.start(new BaseOptions.Builder(properties).build(), LoggerFactory.getLogger(InformixFeaturesListenerTest.class));
        // ListenerManager lists every running listener, so the one just started is picked out by
        // its port.
        for (Listener l : ListenerManager.getListeners()) {
            if (l.getListenerOptions().getListenerPort() == port) {
                listeners.add(l);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Both listeners must be up before the clients below connect to their ports.
        start(PORT, "ol_features", "update.mode", "server", "security.sql.passthrough", "true");
        start(SHARDED_PORT, "ol_sharded", "sharding.enable", "true");
        client = new MongoClient("localhost", PORT);
        sharded = new MongoClient("localhost", SHARDED_PORT);
        // The server accepts a single user, whose name and password the replication test sends.
        cloudant = new CloudantServer(Collections.singletonMap("ann", "secret"));
        cloudant.start(CLOUDANT_PORT);
    }

    @AfterClass
    public static void stop() {
        client.close();
        sharded.close();
        cloudant.stop();
        for (Listener l : listeners) {
            l.shutdownAndAwaitTermination(1);
        }
    }

    /**
     * Parses the driver's relaxed JSON, with unquoted keys and single quotes; arrays come back as
     * BasicDBList, which is a List, so expected arrays compare equal to result lists element by
     * element.
     */
    private static DBObject o(String json) {
        return (DBObject) JSON.parse(json);
    }

    /**
     * Keeps document order and adds null for a document without the field.
     */
    private static List<Object> values(List<DBObject> docs, String field) {
        List<Object> values = new ArrayList<Object>();
        for (DBObject doc : docs) {
            values.add(doc.get(field));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static List<DBObject> aggregate(DB db, String collection, String pipeline) {
        // throwOnError turns a failed command into an exception, so a bad pipeline fails the test
        // at this call; documents are read from the reply's result field.
        CommandResult r = db.command(o("{aggregate:'" + collection + "', pipeline:" + pipeline + "}"));
        r.throwOnError();
        return (List<DBObject>) r.get("result");
    }

    @Test
    public void aggregateCountDistinctAndUnsupportedCommands() {
        DB db = client.getDB("agg");
        DBCollection sales = db.getCollection("sales");
        sales.insert(o("{_id:1, item:'pen', qty:5, tags:['a','b']}"), o("{_id:2, item:'ink', qty:2, tags:['b']}"),
                o("{_id:3, item:'pen', qty:7}"));
        // All three documents match qty above 1. Pen totals 5 + 7 = 12, with a maximum of 7 and
        // pushed quantities [5, 7], while ink totals 2, so the descending sort puts pen first. The
        // sum comes back as the double 12.0.
        List<DBObject> byItem = aggregate(db, "sales", "[{$match:{qty:{$gt:1}}}, {$group:{_id:'$item', total:{$sum:'$qty'}, "
                + "most:{$max:'$qty'}, qtys:{$push:'$qty'}}}, {$sort:{total:-1}}]");
        assertEquals(o("{_id:'pen', total:12.0, most:7, qtys:[5, 7]}"), byItem.get(0));
        assertEquals(2, byItem.size());
        // Unwinding tags gives b twice (ids 1 and 2) and a once; id 3 has no tags and drops out.
        assertEquals(o("[{_id:'b', n:2}, {_id:'a', n:1}]"), aggregate(db, "sales",
                "[{$unwind:'$tags'}, {$group:{_id:'$tags', n:{$sum:1}}}, {$sort:{n:-1}}]"));
        // Grouping leaves one document per item, and skip 1 drops the first group, leaving pen.
        assertEquals(o("[{_id:'pen', first:'pen'}]"), aggregate(db, "sales",
                "[{$sort:{qty:1}}, {$group:{_id:'$item', first:{$first:'$item'}}}, {$skip:1}]"));
        // $out writes the two pen documents into a pens collection, which is counted next.
        aggregate(db, "sales", "[{$match:{item:'pen'}}, {$project:{qty:1}}, {$out:'pens'}]");
        assertEquals(2, db.getCollection("pens").count());
        // Only qty 5 and 7 meet $gte 5, and distinct item yields pen and ink.
        assertEquals(2, sales.count(o("{qty:{$gte:5}}")));
        assertEquals(2, sales.distinct("item").size());
        // mapReduce is not run; its reply carries an err text starting with unsupported command.
        assertTrue(db.command(o("{mapReduce:'sales', map:'function(){}', reduce:'function(){}', out:{inline:1}}"))
                .get("err").toString().startsWith("unsupported command"));
    }

    @Test
    public void serverUpdatesFindAndModifyAndExplain() {
        DBCollection people = client.getDB("upd").getCollection("people");
        people.insert(o("{_id:1, name:'ann', age:30, tags:['x']}"), o("{_id:2, name:'bob', age:40}"));
        // One update combines three operators on the same document: age 30 becomes 31, y is
        // appended to tags and city is added.
        assertEquals(1, people.update(o("{name:'ann'}"), o("{$inc:{age:1}, $push:{tags:'y'}, $set:{city:'paris'}}")).getN());
        // Compared as strings, so field order matters, and city, added by $set, must come last.
        assertEquals(o("{_id:1, name:'ann', age:31, tags:['x','y'], city:'paris'}").toString(), people.findOne(o("{_id:1}")).toString());
        // Upsert true, multi false: no document matches the queried name, so one is inserted with
        // age 20 and n is 1.
        assertEquals(1, people.update(o("{name:'cy'}"), o("{$set:{age:20}}"), true, false).getN());
        assertEquals(20, people.findOne(o("{name:'cy'}")).get("age"));
        // returnNew is true, so the reply shows age 40 + 10 = 50 rather than the old value.
        assertEquals(50, people.findAndModify(o("{name:'bob'}"), null, null, false, o("{$inc:{age:10}}"), true, false).get("age"));
        // The explain reply holds a plan whose text names the people table.
        assertTrue(people.find(o("{age:{$gt:10}}")).explain().get("plan").toString().contains("people"));
    }

    @Test
    public void joinSqlPassthroughAndRelationalTables() {
        DB db = client.getDB("rel");
        DBCollection sql = db.getCollection("system.sql");
        // Queries on system.sql run the $sql text directly, which relies on
        // security.sql.passthrough being set on this listener.
        sql.findOne(o("{$sql:'create table staff (id int primary key, name varchar(20), score int)'}"));
        // An SQL insert reports the affected row count as n.
        assertEquals(1, sql.findOne(o("{$sql:\"insert into staff values (1, 'ann', 5)\"}")).get("n"));
        DBCollection staff = db.getCollection("staff");
        // Inserting through the collection API into the relational table fills its columns by
        // field name.
        staff.insert(o("{id:2, name:'bob', score:7}"));
        assertEquals(o("[{id:1, name:'ann', score:5}, {id:2, name:'bob', score:7}]"), sql.find(o("{$sql:'select * from staff order by id'}")).toArray());
        assertEquals(1, staff.update(o("{id:1}"), o("{$set:{score:9}}")).getN());
        db.getCollection("orders").insert(o("{cust:1, item:'pen'}"));
        // system.join joins the listed collections on the condition, staff.id equal to
        // orders.cust, and projects the named fields of each; only staff id 1 matches the order.
        assertEquals(o("[{name:'ann', item:'pen'}]"), db.getCollection("system.join").find(o("{$collections:{staff:{$project:{name:1, _id:0}}, "
                + "orders:{$project:{item:1, _id:0}}}, $condition:{'staff.id':'orders.cust'}}")).toArray());
        // After the update the scores are 9 and 7, summing to 16.
        assertEquals(16, ((Number) aggregate(db, "staff", "[{$group:{_id:null, s:{$sum:'$score'}}}]").get(0).get("s")).intValue());
        // With transactions enabled, the insert of id 3 is rolled back, so the table still has two
        // rows after disabling.
        db.command(o("{transaction:'enable'}"));
        staff.insert(o("{id:3, name:'cy', score:1}"));
        db.command(o("{transaction:'rollback'}"));
        db.command(o("{transaction:'disable'}"));
        assertEquals(2, staff.count());
        // tableSchema lists the three columns from the create table.
        assertEquals(3, ((List<?>) db.command(o("{tableSchema:'staff'}")).get("columns")).size());
    }

    @Test
    public void geospatialQueriesAndGeoNear() {
        DB db = client.getDB("geo");
        DBCollection places = db.getCollection("places");
        places.insert(o("{_id:1, name:'louvre', loc:{type:'Point', coordinates:[2.3376, 48.8606]}}"),
                o("{_id:2, name:'eiffel', loc:{type:'Point', coordinates:[2.2945, 48.8584]}}"),
                o("{_id:3, name:'berlin', loc:{type:'Point', coordinates:[13.405, 52.52]}}"));
        // The 2dsphere index is created before the $near queries that use it.
        places.createIndex(o("{loc:'2dsphere'}"));
        // Left open after $geometry so $maxDistance can go inside the same $near object; the
        // callers close it with three braces.
        String near = "{$geometry:{type:'Point', coordinates:[2.29, 48.86]}";
        // From the query point the eiffel place lies about 375 m away and the louvre about 3.5 km,
        // with berlin far further, giving this order.
        assertEquals(o("['eiffel', 'louvre', 'berlin']"), values(places.find(o("{loc:{$near:" + near + "}}}")).toArray(), "name"));
        // A 2000 m limit keeps only the nearest place.
        assertEquals(o("['eiffel']"), values(places.find(o("{loc:{$near:" + near + ", $maxDistance:2000}}}")).toArray(), "name"));
        // The box from longitude 2 to 3 and latitude 48 to 49 holds both Paris points but not
        // berlin.
        assertEquals(2, places.count(o("{loc:{$geoWithin:{$geometry:{type:'Polygon', coordinates:[[[2,48],[3,48],[3,49],[2,49],[2,48]]]}}}}")));
        // The line runs along latitude 52.52 from longitude 13 to 14, crossing the berlin point at
        // 13.405.
        assertEquals(1, places.count(o("{loc:{$geoIntersects:{$geometry:{type:'LineString', coordinates:[[13,52.52],[14,52.52]]}}}}")));
        List<?> results = (List<?>) db.command(o("{geoNear:'places', near:{type:'Point', coordinates:[2.29, 48.86]}, num:2}")).get("results");
        DBObject first = (DBObject) results.get(0);
        assertEquals("eiffel", ((DBObject) first.get("obj")).get("name"));
        // dis must be 375 within 5, the distance of the eiffel point from [2.29, 48.86].
        assertEquals(375, ((Number) first.get("dis")).doubleValue(), 5);
    }

    @Test
    public void textIndexAndTextQueries() {
        DB db = client.getDB("text");
        DBCollection notes = db.getCollection("notes");
        notes.insert(o("{_id:1, t:'Coffee shop near the river'}"), o("{_id:2, t:'Tea house'}"), o("{_id:3, t:'coffee and tea and coffee'}"));
        // The $text queries below rely on this text index on t.
        notes.createIndex(o("{t:'text'}"));
        List<DBObject> found = notes.find(o("{$text:{$search:'coffee'}}"), o("{score:{$meta:'textScore'}}"))
                .sort(o("{score:{$meta:'textScore'}}")).toArray();
        // coffee occurs twice in id 3 and once in id 1, matched without regard to case, and not at
        // all in id 2, so sorting by textScore gives 3 then 1.
        assertEquals(o("[3, 1]"), values(found, "_id"));
        assertTrue((Double) found.get(0).get("score") > (Double) found.get(1).get("score"));
        // The escaped quotes make a phrase search, and id 3 has tea but not the phrase tea house.
        assertEquals(o("[2]"), values(notes.find(o("{$text:{$search:'\"tea house\"'}}")).toArray(), "_id"));
    }

    @Test
    public void timeSeriesCollections() {
        DB db = client.getDB("ts");
        // The row type, and then a container using it, must exist before a table can declare a
        // timeseries(reading) column stored in cont1.
        db.getCollection("system.timeseries.rowType").insert(o("{name:'reading', fields:[{name:'tstamp', "
                + "type:'datetime year to fraction(5)'}, {name:'value', type:'float'}]}"));
        db.getCollection("system.timeseries.container").insert(o("{name:'cont1', rowTypeName:'reading', dbspaceName:'rootdbs', "
                + "firstExtent:16, nextExtent:16}"));
        assertEquals(1, db.getCollection("system.timeseries.container").count());
        db.createCollection("sensors", o("{columns:[{name:'id', type:'char(20)', primaryKey:true, notNull:true}, "
                + "{name:'ts', type:'timeseries(reading)'}]}"));
        // The virtual table shows each reading as a row of id, tstamp and value over the ts column
        // of sensors; the calendar, origin, container and irregular settings are used to create
        // new series.
        db.createCollection("sensors_v", o("{timeseriesVirtualTable:{baseTableName:'sensors', newTimeseries:'calendar(ts_1min), "
                + "origin(2015-01-01 00:00:00.00000), container(cont1), irregular', virtualTableMode:0, timeseriesColumnName:'ts'}}"));
        DBCollection v = db.getCollection("sensors_v");
        // The readings of s1 are inserted out of time order.
        v.insert(o("{id:'s1', tstamp:{$date:'2015-01-01T10:01:00Z'}, value:21.0}"), o("{id:'s1', tstamp:{$date:'2015-01-01T10:00:00Z'}, "
                + "value:20.5}"), o("{id:'s2', tstamp:{$date:'2015-01-01T10:00:00Z'}, value:5.0}"));
        // Read back, they come in timestamp order, 10:00 then 10:01.
        assertEquals(o("[20.5, 21.0]"), values(v.find(o("{id:'s1'}")).toArray(), "value"));
        // The base table holds each sensor's whole series in one ts value, a document carrying its
        // type and data rows.
        DBObject series = (DBObject) db.getCollection("sensors").findOne(o("{id:'s1'}")).get("ts");
        assertEquals("irregular", series.get("type"));
        assertEquals(o("[20.5, 21.0]"), values((List<DBObject>) series.get("data"), "value"));
    }

    @Test
    public void shardingAndReplicationStatus() {
        DB admin = sharded.getDB("admin");
        // The shard name joins g_, the host and the port with underscores.
        assertEquals("g_hostb_9090", admin.command(o("{addShard:'hostb:9090'}")).get("name"));
        List<?> shards = (List<?>) admin.command("listShards").get("shards");
        assertEquals(o("{_id:'g_hostb_9090', host:'hostb:9090'}"), shards.get(0));
        // Two entries are expected, with the added shard first.
        assertEquals(2, shards.size());
        sharded.getDB("shop").getCollection("orders").insert(o("{_id:1, city:'paris'}"));
        // The expressions route city paris to the added shard and every other value to
        // g_ol_sharded; changeShardCollection then replaces paris with rome.
        assertTrue(admin.command(o("{shardCollection:'shop.orders', key:{city:1}, expressions:{g_hostb_9090:\"in ('paris')\", "
                + "g_ol_sharded:'remainder'}}")).ok());
        assertTrue(admin.command(o("{changeShardCollection:'shop.orders', expressions:{g_hostb_9090:\"in ('rome')\", "
                + "g_ol_sharded:'remainder'}}")).ok());
        assertEquals(1, admin.command("isdbgrid").get("isdbgrid"));
        assertEquals(true, admin.command("isMaster").get("ismaster"));
        // autolocate's reply message names the given dbspace.
        assertTrue(sharded.getDB("shop").command(o("{autolocate:'include', dbspaces:['rootdbs']}")).get("msg").toString().contains("rootdbs"));
        // The document inserted before sharding can still be removed, with n 1.
        assertEquals(1, sharded.getDB("shop").getCollection("orders").remove(o("{city:'paris'}")).getN());
    }

    /**
     * Sends one request to the Cloudant server with a fixed Basic Authorization header and returns
     * the body decoded as UTF-8. A body is written only when given, since setDoOutput turns the
     * connection into one that sends a body. getInputStream throws IOException on an error status,
     * so a failed request fails the test here, and readAllBytes needs Java 9 or later.
     */
    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + CLOUDANT_PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic YW5uOnNlY3JldA==");
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void replicateFromCloudant() throws Exception {
        // PUT creates the source database, and _bulk_docs adds two documents to it.
        http("PUT", "/src", null);
        http("POST", "/src/_bulk_docs", "{\"docs\":[{\"_id\":\"d1\",\"name\":\"ann\"},{\"_id\":\"d2\",\"name\":\"bob\"}]}");
        DB db = client.getDB("copy");
        String request = "{source:{type:'cloudant', url:'http://localhost:" + CLOUDANT_PORT + "', db:'src', user:'ann', "
                + "password:'secret'}, target:{type:'informix', tableType:'collection', table:'people'}}";
        // Inserting a request into system.replicate runs the copy, and n is the number of
        // documents copied into the people collection.
        assertEquals(2, db.getCollection("system.replicate").insert(o(request)).getN());
        assertEquals(o("['ann', 'bob']"), values(db.getCollection("people").find().sort(o("{_id:1}")).toArray(), "name"));
        // Deleting a document needs its current _rev, read first with a GET.
        String rev = ((DBObject) JSON.parse(http("GET", "/src/d1", null))).get("_rev").toString();
        http("DELETE", "/src/d1?rev=" + rev, null);
        // Replicating again carries the deletion over, leaving only the second document.
        db.getCollection("system.replicate").insert(o(request));
        assertEquals(o("['bob']"), values(db.getCollection("people").find().toArray(), "name"));
    }

    @Test
    public void importExportAndStats() {
        DB db = client.getDB("stats");
        DBCollection things = db.getCollection("things");
        // n is i modulo 5, so n 3 matches i 3, 8, ..., 48: ten documents.
        for (int i = 0; i < 50; i++) {
            things.insert(o("{_id:" + i + ", name:'thing number " + i + "', n:" + (i % 5) + "}"));
        }
        // Deleted first, so a file left by an earlier run cannot change the counts.
        File file = new File(System.getProperty("java.io.tmpdir"), "i12-things.json");
        file.delete();
        assertEquals(10, db.command(o("{exportCollection:'things', file:'" + file + "', query:{n:3}}")).get("n"));
        assertEquals(10, db.command(o("{importCollection:'copied', file:'" + file + "'}")).get("n"));
        assertEquals(10, db.getCollection("copied").count());
        file.delete();
        CommandResult coll = db.command(o("{collStats:'things'}"));
        assertEquals(50, coll.get("count"));
        // Storage cannot be smaller than data, and fifty documents whose names alone run past a
        // dozen characters exceed 1000 bytes.
        assertTrue(coll.getLong("storageSize") >= coll.getLong("size") && coll.getLong("size") > 1000);
        assertTrue(db.command(o("{dbStats:1}")).getLong("indexSize") > 0);
        boolean listed = false;
        // The stats database must be listed with a positive sizeOnDisk; the |= lets any matching
        // entry set the flag.
        for (Object d : (BasicDBList) client.getDB("admin").command(o("{listDatabases:1}")).get("databases")) {
            listed |= ((DBObject) d).get("name").equals("stats") && Long.parseLong(((DBObject) d).get("sizeOnDisk").toString()) > 0;
        }
        assertTrue(listed);
        assertFalse(db.getCollectionNames().contains("things.json"));
    }

    @Test
    public void importReadsBracesInsideStringsAndShortCsvLines() throws Exception {
        DB db = client.getDB("imports");
        File file = File.createTempFile("import", ".json");
        // A } and a { inside string values must not be taken as document boundaries, so two
        // documents are read and a}b survives intact.
        Files.write(file.toPath(), "[{\"s\":\"a}b\", \"n\":1}, {\"s\":\"{\", \"n\":2}]".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, db.command(o("{importCollection:'braces', file:'" + file + "', format:'jsonArray'}")).get("n"));
        assertEquals("a}b", db.getCollection("braces").findOne(o("{n:1}")).get("s"));
        Files.write(file.toPath(), "a,b\n1,2\n3\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, db.command(o("{importCollection:'short', file:'" + file + "', format:'csv'}")).get("n"));
        assertFalse(db.getCollection("short").findOne(o("{a:3}")).containsField("b"));
        file.delete();
    }

    @Test
    public void statsScaleSizesButNotPages() {
        DB db = client.getDB("scaled");
        DBCollection big = db.getCollection("big");
        for (int i = 0; i < 20; i++) {
            // %1000d pads each number to 1000 characters, making the twenty documents span more
            // than one extent.
            big.insert(o("{_id:" + i + ", text:'" + String.format("%1000d", i) + "'}"));
        }
        CommandResult bytes = db.command(o("{collStats:'big'}"));
        CommandResult kib = db.command(o("{collStats:'big', scale:1024}"));
        // Scale 1024 must leave numExtents and storageSize unchanged.
        assertTrue(bytes.getInt("numExtents") > 1);
        assertEquals(bytes.get("numExtents"), kib.get("numExtents"));
        assertEquals(bytes.get("storageSize"), kib.get("storageSize"));
        // The scaled dataSize must equal the byte value divided by 1024 with truncation, so 21,000
        // bytes would give 20.
        assertEquals(db.command(o("{dbStats:1}")).getLong("dataSize") / 1024, db.command(o("{dbStats:1, scale:1024}")).getLong("dataSize"));
    }
}
