/*
 * Each test joins its lines into one script, runs it through NoSqlCmdLine.executeCmdLine and
 * checks fragments of the pretty-printed output; rc_ holds the return code of the last run. Every
 * call to run advances db__ before building the URL, so every call works in a fresh database and
 * tests do not see each other's collections. Most tests start from BOOKS, and their expected
 * counts follow from its page numbers. The last test reaches the same shell over HTTP through the
 * servlet example instead.
 */
package com.ibm.nosql.json.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;

import javax.management.ObjectName;

import org.junit.Test;

import com.ibm.nosql.json.servlet.NoSQLWebClientExample;

/**
 * The shell's jobs, run as scripts through NoSqlCmdLine.executeCmdLine on the DB2 stand-in; each
 * test has a database of its own, enabled by its first line.
 */
public class NoSqlCmdLineTest {

    /**
     * Suffix counter for the database name; it is static, so it keeps rising across the instances
     * that JUnit creates for each test.
     */
    private static int db__;
    /**
     * Return code of the last executeCmdLine call, read by tests after run.
     */
    private int rc_;

    private String run(String... lines) throws Exception {
        String[] args = { "--url", "jdbc:db2://localhost:50000/shell" + (++db__), "--user", "u", "--password", "p" };
        NoSqlCmdLine.processCmdLineArgs(args);
        // Every script starts with enable(true), so the JSON feature exists in the new database
        // before the test's own lines run.
        StringBuilder script = new StringBuilder("enable(true)\n");
        for (String line : lines)
            script.append(line).append('\n');
        StringWriter out = new StringWriter();
        // The script is fed as UTF-8 bytes, and the PrintWriter flushes automatically on each
        // println.
        rc_ = NoSqlCmdLine.executeCmdLine(args, new ByteArrayInputStream(script.toString().getBytes("UTF-8")),
                new PrintWriter(out, true));
        // Dropping carriage returns lets the expected strings use "\n" alone.
        return out.toString().replace("\r", "");
    }

    /**
     * Two books each by Austen and Melville, with 600, 400, 250 and 300 pages; several counts
     * below depend on these numbers.
     */
    private static final String BOOKS = "db.books.insert([{title:\"Moby Dick\", author:\"Melville\", pages:600},"
        + " {title:\"Emma\", author:\"Austen\", pages:400}, {title:\"Persuasion\", author:\"Austen\", pages:250},"
        + " {title:\"Typee\", author:\"Melville\", pages:300}])";

    @Test
    public void findsWithFilterProjectionSortAndPaging() throws Exception {
        String out = run(BOOKS,
            "db.books.find({pages:{$gt:280}}, {title:1, _id:0}).sort({pages:1}).skip(1).limit(2)",
            "db.books.findOne({title:\"Emma\"}, {author:1, _id:0})",
            "db.books.count({author:\"Austen\"})");
        // Pages above 280 leave Typee at 300, Emma at 400 and Moby Dick at 600; sorting ascending
        // and skipping one gives Emma, then Moby Dick.
        assertTrue(out, out.contains("{\n  \"title\" : \"Emma\"\n}\nRow 2:\n{\n  \"title\" : \"Moby Dick\"\n}\n2 rows"));
        assertTrue(out, out.contains("\"author\" : \"Austen\""));
        // Austen wrote two of the books, so count prints 2 last.
        assertTrue(out, out.endsWith("\n2\n"));
        assertEquals(0, rc_);
    }

    @Test
    public void updatesUpsertsAndRemoves() throws Exception {
        String out = run(BOOKS,
            "db.books.update({author:\"Austen\"}, {$inc:{pages:1}}, false, true)",
            "db.books.update({title:\"Omoo\"}, {$set:{author:\"Melville\", pages:10}}, true)",
            "db.books.find({pages:{$gt:400}}, {title:1, pages:1, _id:0})",
            "db.books.remove({author:\"Melville\"})",
            "db.books.count()");
        // The multi update raises Emma to 401 and Persuasion to 251; the upsert adds Omoo as a
        // third Melville book, so the remove deletes 3 and the two Austen books remain.
        assertTrue(out, out.contains("Updated 2 documents."));
        assertTrue(out, out.contains("Upserted 1 documents."));
        // Emma at 401 and Moby Dick at 600 both pass the filter; this checks Emma's incremented
        // value.
        assertTrue(out, out.contains("\"title\" : \"Emma\",\n  \"pages\" : 401"));
        assertTrue(out, out.contains("Removed 3 documents."));
        assertTrue(out, out.endsWith("\n2\n"));
    }

    @Test
    public void createsUsesAndDropsIndexes() throws Exception {
        String out = run(BOOKS,
            "db.books.ensureIndex({pages:[1, \"$int\"]}, \"pagesidx\", true)",
            "db.books.getIndexes()",
            "db.books.insert({title:\"Mardi\", pages:300})",
            "db.books.find({pages:300}, {title:1, _id:0})",
            "db.books.dropIndex(\"pagesidx\")",
            "db.books.insert({title:\"Mardi\", pages:300})",
            "db.books.count({pages:300})");
        assertTrue(out, out.contains("Index <pagesidx> created."));
        // getIndexes reports the name, the unique flag and the SQL type chosen for "$int".
        assertTrue(out, out.contains("\"name\" : \"pagesidx\" , \"unique\" : true , \"datatype\" : \"INTEGER\""));
        // Typee already has 300 pages, so the unique index makes the first Mardi insert fail with
        // SQLSTATE 23505.
        assertTrue(out, out.contains("SQLSTATE=23505"));
        // Because that insert failed, the find returns Typee alone.
        assertTrue(out, out.contains("\"title\" : \"Typee\"\n}\n1 rows"));
        assertTrue(out, out.contains("Index pagesidx dropped."));
        // After the index is dropped the same insert succeeds, so two books have 300 pages.
        assertTrue(out, out.endsWith("\n2\n"));
    }

    @Test
    public void dropsAnIndexOfARenamedCollection() throws Exception {
        String out = run(BOOKS,
            "db.books.ensureIndex({pages:1})",
            "db.books.rename(\"novels\")",
            "db.novels.dropIndex({pages:1})");
        // The index created before the rename keeps its generated name pages_1 and can be dropped
        // by key pattern under the new collection name.
        assertTrue(out, out.contains("Index pages_1 dropped."));
    }

    @Test
    public void findsThroughAnArrayIndexAfterAnUpdate() throws Exception {
        // Emma's tags are an array and Typee's is a plain string; after the $set replaces Emma's
        // tags, only Typee still has "novel", so the array index must lose Emma's old entries.
        String out = run("db.books.insert([{title:\"Emma\", tags:[\"novel\", \"satire\"]}, {title:\"Typee\", tags:\"novel\"}])",
            "db.books.ensureIndex({tags:1}, {array:true})",
            "db.books.update({title:\"Emma\"}, {$set:{tags:[\"classic\"]}})",
            "db.books.find({tags:\"classic\"}, {title:1, _id:0})",
            "db.books.count({tags:\"novel\"})");
        assertTrue(out, out.contains("Index <tags_1> created."));
        assertTrue(out, out.contains("{\n  \"title\" : \"Emma\"\n}\n1 rows"));
        assertTrue(out, out.endsWith("\n1\n"));
    }

    @Test
    public void twoCollectionsHoldArrayIndexesOfTheSameName() throws Exception {
        String out = run("db.books.insert({title:\"Emma\", tags:[\"novel\"]})", "db.mags.insert({title:\"Punch\", tags:[\"novel\"]})",
            "db.books.ensureIndex({tags:1}, {array:true})", "db.mags.ensureIndex({tags:1}, {array:true})",
            "db.books.count({tags:\"novel\"})");
        // Creating the second array index with the same generated name must not print a "was not
        // created" warning, and counting on the first collection still works.
        assertFalse(out, out.contains("was not created"));
        assertTrue(out, out.endsWith("\n1\n"));
    }

    @Test
    public void aggregates() throws Exception {
        String out = run(BOOKS,
            "db.books.distinct(\"author\")",
            "db.books.group({_id:\"$author\", n:{$sum:1}})",
            "db.books.aggregate({$match:{pages:{$lt:500}}}, {$group:{_id:\"$author\", most:{$max:\"$pages\"}}})");
        assertTrue(out, out.contains("[Austen, Melville]"));
        assertTrue(out, out.contains("\"_id\" : \"Austen\",\n  \"n\" : 2"));
        // $match removes Moby Dick at 600, so Melville's largest remaining page count is Typee's
        // 300.
        assertTrue(out, out.contains("\"_id\" : \"Melville\",\n  \"most\" : 300"));
    }

    @Test
    public void projectsTheIdBesideFieldsAndFieldsNamedLikeOperators() throws Exception {
        String out = run("db.people.insert({firstName:\"Ann\", _id:7})",
            "db.people.aggregate({$project:{firstName:1, _id:1}})",
            "db.people.aggregate({$project:{n:{$toUpper:\"$firstName\"}, _id:0}})");
        // _id is printed before firstName even though the $project lists it second.
        assertTrue(out, out.contains("{\n  \"_id\" : 7,\n  \"firstName\" : \"Ann\"\n}\n1 rows"));
        // $toUpper inside a projected field is evaluated rather than read as a field name.
        assertTrue(out, out.contains("\"n\" : \"ANN\""));
    }

    @Test
    public void projectsTheFirstElementMatchingEveryBound() throws Exception {
        String out = run("db.runs.insert([{scores:[{s:95}, {s:85}]}, {scores:[1, 2]}])",
            "db.runs.find({}, {scores:{$elemMatch:{s:{$gt:70, $lt:90}}}, _id:0})");
        // Only 85 lies within both bounds, so the first document keeps {s:85}; the second holds
        // bare numbers, matches nothing and prints as an empty document.
        assertTrue(out, out.contains("{\n  \"scores\" : [ {\n    \"s\" : 85\n  }]\n}\nRow 2:\n{}\n2 rows"));
    }

    @Test
    public void countsADistinctCursorBeforeListingIt() throws Exception {
        String out = run(BOOKS, "c = db.books.distinct({author:1}); c.size()", "c");
        // The size 2 is printed first, and the following listing still starts at Row 1.
        assertTrue(out, out.contains("\n2\nRow 1:\n{\n  \"author\" : \"Austen\"\n}"));
    }

    @Test
    public void findsAndModifies() throws Exception {
        String out = run(BOOKS,
            "db.books.findAndModify({query:{author:\"Austen\"}, sort:{pages:1}, update:{$set:{read:true}}, new:true})",
            "db.books.count({read:true})");
        // The sort by pages picks Persuasion, the shorter Austen book, and new:true prints the
        // document after the update, with read set.
        assertTrue(out, out.contains("\"title\" : \"Persuasion\""));
        assertTrue(out, out.contains("\"read\" : true"));
        assertTrue(out, out.endsWith("\n1\n"));
    }

    @Test
    public void findsAndModifiesThroughAnArrayField() throws Exception {
        String out = run("db.books.insert([{title:\"Emma\", tags:[\"novel\", \"satire\"]}, {title:\"Typee\", tags:\"travel\"}])",
            "db.books.findAndModify({query:{tags:\"novel\"}, update:{$set:{read:true}}})",
            "db.books.count({read:true})");
        // The query matches "novel" inside Emma's tag array, and Typee's "travel" does not, so
        // exactly one document gets read set.
        assertTrue(out, out.contains("\"title\" : \"Emma\""));
        assertTrue(out, out.endsWith("\n1\n"));
    }

    @Test
    public void exportsAndImportsFiles() throws Exception {
        File file = File.createTempFile("books", ".json");
        try {
            // Forward slashes let the path sit inside a script string literal without backslash
            // escapes.
            String path = file.getAbsolutePath().replace("\\", "/");
            String out = run(BOOKS,
                "db.books.exportFile(\"" + path + "\")",
                "db.copy.importFile(\"" + path + "\", 2)",
                "db.copy.count({author:\"Melville\"})");
            // The export writes one line per document, four in all.
            assertEquals(4, Files.readAllLines(file.toPath()).size());
            assertTrue(out, out.contains("4 documents exported"));
            assertTrue(out, out.contains("4 documents imported"));
            assertTrue(out, out.endsWith("\n2\n"));
        } finally {
            file.delete();
        }
    }

    @Test
    public void runsSql() throws Exception {
        // The escaped quotes keep the quoted table name intact inside the script's string; binding
        // 300 deletes only Persuasion at 250, so the update prints 1 and three rows remain.
        String out = run(BOOKS,
            "db.sqlUpdate(\"DELETE FROM TEST.\\\"books\\\" WHERE JSON_VAL(DATA, 'pages', 'i') < ?\", 300)",
            "db.sqlQuery(\"SELECT COUNT(*) AS N FROM TEST.\\\"books\\\"\")");
        assertTrue(out, out.contains("\n1\n"));
        assertTrue(out, out.contains("\"N\" : 3"));
    }

    @Test
    public void findsTheOldDocumentUnderTimeTravel() throws Exception {
        // The pauses before and after reading the clock put t strictly between the insert and the
        // update, so traveling to t shows v as 1; the time is formatted in the layout that
        // timeTravel receives.
        String out = run("db.createCollection(\"cars\", {systemTime:[\"sysStart\", \"sysEnd\"]})",
            "db.cars.insert({name:\"a\", v:1})",
            "java.lang.Thread.sleep(20)",
            "var t = String(new java.text.SimpleDateFormat(\"yyyy-MM-dd-HH.mm.ss.SSS\").format(new java.util.Date()))",
            "java.lang.Thread.sleep(20)",
            "db.cars.update({name:\"a\"}, {$set:{v:2}})",
            "db.timeTravel(t)",
            "db.cars.find()",
            "db.timeTravel()",
            "db.cars.find()");
        int travel = out.indexOf("Time travel set: system time 2");
        int back = out.indexOf("Time travel set: system time current date");
        assertTrue(out, travel > 0 && back > travel);
        // Output between the two messages belongs to the find under time travel; output after the
        // second belongs to the current find.
        assertTrue(out, out.substring(travel, back).contains("\"v\" : 1,\n  \"sysStart\""));
        assertTrue(out, out.substring(back).contains("\"v\" : 2,\n  \"sysStart\""));
    }

    @Test
    public void projectsATemporalCollection() throws Exception {
        String out = run("db.createCollection(\"cars\", {systemTime:[\"sysStart\", \"sysEnd\"]})",
            "db.cars.insert({make:\"Fiat\", price:5})",
            "db.cars.find({}, {make:1, _id:0})",
            "db.cars.find({}, {make:1, price:1})");
        // Projections on a temporal collection still include sysStart even when _id is excluded.
        assertTrue(out, out.contains("{\n  \"make\" : \"Fiat\",\n  \"sysStart\" : \"2"));
        assertTrue(out, out.contains("\"price\" : 5,\n  \"sysStart\" : \"2"));
        // sysEnd appears with a value beginning 9999, the open end of a current row.
        assertTrue(out, out.contains("\"sysEnd\" : \"9999-"));
    }

    @Test
    public void sortsATemporalCollectionByAnIndexedField() throws Exception {
        String out = run("db.createCollection(\"cars\", {systemTime:[\"sysStart\", \"sysEnd\"]})",
            "db.cars.insert([{make:\"Fiat\", price:9}, {make:\"Audi\", price:5}])",
            "db.cars.ensureIndex({price:[1, \"$int\"]}, \"priceidx\")",
            "db.cars.find({}, {make:1, _id:0}).sort({price:1})");
        // Audi at 5 sorts before Fiat at 9 through the integer index, and sysStart follows make in
        // the projected row.
        assertTrue(out, out.contains("Row 1:\n{\n  \"make\" : \"Audi\",\n  \"sysStart\""));
    }

    @Test
    public void migratesAndDisables() throws Exception {
        String out = run("migrate(true)", "migrate(true)", "disable(true)", "db.books.find()");
        assertTrue(out, out.contains("The migration is done."));
        assertTrue(out, out.contains("There is nothing to migrate."));
        assertTrue(out, out.contains("The JSON feature is disabled."));
        // After disable, the find prints no "rows in" line.
        assertFalse(out, out.contains("rows in"));
    }

    @Test
    public void migrateFalseOnlyPrintsTheStatements() throws Exception {
        String out = run("migrate(false)", "migrate(true)");
        // migrate(false) prints statements such as the JSON_REGISTER procedure without running
        // them; the following migrate(true) reports the migration as done, not that nothing is
        // left.
        assertTrue(out, out.contains("CREATE PROCEDURE SYSTOOLS.JSON_REGISTER"));
        assertTrue(out, out.contains("The migration is done."));
    }

    @Test
    public void reportsAnUnknownOperator() throws Exception {
        String out = run(BOOKS, "db.books.find({pages:{$foo:1}})", "db.books.count()");
        assertTrue(out, out.contains("$foo is not supported."));
        // The unsupported operator prints an error but the script goes on, so count still prints
        // all 4 books.
        assertTrue(out, out.endsWith("\n4\n"));
        // The failure leaves -2 as the return code.
        assertEquals(-2, rc_);
    }

    /** Sends shell commands to the NoSQLWebClient servlet, waiting for Tomcat to start on the first call. */
    private static String web(String command) throws Exception {
        URL url = new URL("http://localhost:28182/nosql?command=" + URLEncoder.encode(command, "UTF-8"));
        // A refused connection is retried every 100 ms, and the 101st refusal is rethrown, after
        // about ten seconds; any other failure ends the loop at once.
        for (int i = 0;; i++) {
            try (InputStream in = url.openStream()) {
                // The "\A" delimiter makes next() return the whole response body as one token.
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } catch (ConnectException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void theWebClientServletRunsCommandsInTomcat() throws Exception {
        Thread tomcat = new Thread() {
            public void run() {
                try {
                    NoSQLWebClientExample.main(new String[] { "28182" });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // As a daemon, this thread does not keep the JVM alive if stopping the connector fails.
        tomcat.setDaemon(true);
        tomcat.start();
        try {
            // Sent first so that the JSON feature exists before the insert.
            web("enable(true)");
            web("db.friends.insert({name:\"Joe\", age:5})");
            String out = web("db.friends.find({age:5}, {name:1, _id:0})");
            assertTrue(out, out.contains("\"name\" : \"Joe\"\n}\n1 rows"));
        } finally {
            // Stops and destroys the Tomcat connector on this port through its JMX bean, which
            // frees the port even when the assertion fails.
            ObjectName connector = new ObjectName("Tomcat:type=Connector,port=28182");
            ManagementFactory.getPlatformMBeanServer().invoke(connector, "stop", null, null);
            ManagementFactory.getPlatformMBeanServer().invoke(connector, "destroy", null, null);
        }
    }
}
