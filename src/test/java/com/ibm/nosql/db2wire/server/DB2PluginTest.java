/*
 * Drives DB2Plugin end to end through DB2PluginExample, which sends insert, query, update, delete,
 * getMore and command messages for a RequestContext and returns the reply documents. Each test
 * gets a new Listener, a fresh plugin and its own database name (t1, t2 and so on), so collections
 * never carry over between tests. The credential registration file points at a path that does not
 * exist yet, so authentication stays off until a test registers a user. From then on, any other
 * context must get a nonce and authenticate before it can read or write.
 */
package com.ibm.nosql.db2wire.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.nosql.db2wire.server.example.DB2PluginExample;
import com.ibm.nosql.json.auth.ConfigTool;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.RequestContext;

import org.bson.BSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class DB2PluginTest {

    private static final String URL = "jdbc:db2://localhost:28304/plugintest";
    private static int dbCount = 0;

    private File users;
    private Listener listener;
    private DB2PluginExample host;
    private RequestContext client;
    private String db;

    @BeforeClass
    public static void enable() throws Exception {
        // enable runs once for the class, before any Listener or plugin is built on the same URL.
        DB2PluginExample.enable(URL);
    }

    @Before
    public void setUp() throws Exception {
        // createTempFile reserves a unique name; deleting the file at once leaves only the path,
        // so no users are registered when a test starts.
        users = File.createTempFile("credentials", ".bin");
        users.delete();
        // Set before the Listener and plugin are built; the tests read registered users back from
        // this same path.
        NoSQLProperties.setProperty("nosql.registrationFile", users.getPath());
        Properties config = new Properties();
        config.setProperty("url", URL);
        listener = new Listener(config);
        host = new DB2PluginExample(new DB2Plugin(listener));
        client = new RequestContext(listener, "127.0.0.1:28305");
        // The counter is static and shared by every test in the class, so the first test run uses
        // database t1.
        db = "t" + (++dbCount);
    }

    @After
    public void tearDown() {
        users.delete();
    }

    private BSONObject command(RequestContext context, String cmd) {
        // Replies arrive as a list, and a command answers with a single document, taken from index
        // 0.
        return (BSONObject) host.command(context, db, cmd).get(0);
    }

    @Test
    public void insertQueryUpdateDeleteCount() {
        host.insert(client, db + ".c", "{a: 1, s: 'x'}", "{a: 2, s: 'y'}", "{a: 3, s: 'z'}");
        assertEquals(1, command(client, "{getLastError: 1}").get("n"));

        List<Object> found = host.query(client, db + ".c", "{a: {$gte: 2}}", "{_id: 0, s: 1}", 0);
        assertEquals("[{ \"s\" : \"y\"}, { \"s\" : \"z\"}]", found.toString());

        host.update(client, db + ".c", 2, "{a: {$lt: 3}}", "{$set: {s: 'w'}}");
        // With flag 2 the test expects n of 2: both documents with a below 3 are changed.
        assertEquals(2, command(client, "{getLastError: 1}").get("n"));
        host.delete(client, db + ".c", 0, "{s: 'w'}");
        // Flags 0 on delete removes every match, here the two documents now holding s 'w'.
        assertEquals(2, command(client, "{getLastError: 1}").get("n"));

        // Two of the three documents were deleted, leaving one; count replies with doubles, 1.0
        // here and 0.0 once filtered by s 'w'.
        assertEquals(1.0, command(client, "{count: 'c'}").get("n"));
        assertEquals(0.0, command(client, "{count: 'c', query: {s: 'w'}}").get("n"));
    }

    @Test
    public void queryInBatchesThenGetMoreAndKill() {
        for (int i = 0; i < 5; i++)
            host.insert(client, db + ".c", "{i: " + i + "}");
        // With batch size 2 and i sorted descending, the first reply holds i 4 and 3, and the
        // cursor id to continue from is left in the context's result.
        assertEquals(2, host.query(client, db + ".c", "{$query: {}, $orderby: {i: -1}}", null, 2).size());
        long cursor = (Long) client.getResult();
        assertNotEquals(0, cursor);

        List<Object> more = host.getMore(client, db + ".c", cursor, 2);
        assertEquals(2, more.size());
        // The next batch continues at i 2 and keeps the same cursor id.
        assertEquals(2, ((BSONObject) more.get(0)).get("i"));
        assertEquals(cursor, client.getResult());
        // A batch size of 0 returns everything left, the single document i 0, and the result drops
        // to 0, which marks the cursor closed.
        assertEquals(1, host.getMore(client, db + ".c", cursor, 0).size());
        assertEquals(0L, client.getResult());

        assertEquals(2, host.query(client, db + ".c", "{}", null, 2).size());
        cursor = (Long) client.getResult();
        // A separate DB2Plugin on the same listener can kill the cursor, so cursors are not held
        // by one plugin instance; a later getMore gets a reply mentioning not found.
        new DB2Plugin(listener).killCursors(cursor);
        assertTrue(host.getMore(client, db + ".c", cursor, 0).get(0).toString().contains("not found"));
        // a negative number asks for one batch only
        assertEquals(3, host.query(client, db + ".c", "{}", null, -3).size());
        // Three documents come back for -3 with a cursor id of 0, so no cursor is kept open.
        assertEquals(0L, client.getResult());
    }

    @Test
    public void writesNeedAuthenticationOnceAUserIsRegistered() {
        host.insert(client, db + ".c", "{a: 1}");
        // Registering the first user switches authentication on for every context that has not
        // logged in.
        new ConfigTool().updateCredentials("app", "secret", users.getPath(), "add");

        RequestContext other = new RequestContext(listener, "127.0.0.1:28306");
        host.insert(other, db + ".c", "{a: 2}");
        // Both the write and the count reply with code 13, the error the test expects for
        // unauthenticated requests.
        assertEquals(13, ((BSONObject) other.getResponse().get(0)).get("code"));
        assertEquals(13, command(other, "{count: 'c'}").get("code"));

        // Each authenticate needs a fresh nonce from getnonce, and ConfigTool derives the key from
        // nonce, user and password, so a wrong password gives ok 0.0.
        String nonce = (String) command(other, "{getnonce: 1}").get("nonce");
        assertEquals(0.0, command(other, "{authenticate: 1, user: 'app', nonce: '" + nonce + "', key: "
                + "'" + new ConfigTool().getEncryptedPassword(nonce, "app", "wrong") + "'}").get("ok"));
        nonce = (String) command(other, "{getnonce: 1}").get("nonce");
        String key = new ConfigTool().getEncryptedPassword(nonce, "app", "secret");
        assertEquals(1.0, command(other, "{authenticate: 1, user: 'app', nonce: '" + nonce + "', key: '" + key
                + "'}").get("ok"));
        // a nonce serves once
        assertEquals(0.0, command(other, "{authenticate: 1, user: 'app', nonce: '" + nonce + "', key: '" + key
                + "'}").get("ok"));

        host.insert(other, db + ".c", "{a: 2}");
        assertEquals(2.0, command(other, "{count: 'c'}").get("n"));
        // dropping collections is kept for users of the admin database
        other.setRequest(db + ".c", 0, 0, 0, 0);
        new DB2Plugin(listener).dropCollection(other);
        assertEquals(13, ((BSONObject) other.getResponse().get(0)).get("code"));

        // After logout the context is unauthenticated again, and reads fail with code 13.
        command(other, "{logout: 1}");
        assertEquals(13, command(other, "{count: 'c'}").get("code"));
    }

    @Test
    public void onlyItsOwnerReadsTheRegistrationFile() throws Exception {
        new ConfigTool().updateCredentials("app", "secret", users.getPath(), "add");
        // Needs a POSIX file system; getPosixFilePermissions throws UnsupportedOperationException
        // elsewhere.
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(users.toPath());
        assertFalse(perms.toString(),
                perms.contains(PosixFilePermission.GROUP_READ) || perms.contains(PosixFilePermission.OTHERS_READ));
    }

    @Test
    public void systemUsersAreTheRegisteredUsers() {
        // Inserting into a system.users collection adds the user to the registration file, whose
        // cache then holds one entry.
        host.insert(client, db + ".system.users", "{user: 'u', pwd: 'h1'}");
        assertEquals(1, new ConfigTool().loadCredentialCacheFromConfigFile(users.getPath()).getCache().size());
        // the registered user now needs to log in for the rest
        assertEquals(13, ((BSONObject) host.query(client, db + ".system.users", "{user: 'u'}", null, 0).get(0))
                .get("code"));
    }

    @Test
    public void findAndModifyOnSystemUsersChangesThePassword() {
        new ConfigTool().updateCredentials("carl", "old", users.getPath(), "add");
        String nonce = (String) command(client, "{getnonce: 1}").get("nonce");
        // Once a user exists, unauthenticated commands get code 13, so the context authenticates
        // before the findAndModify.
        command(client, "{authenticate: 1, user: 'carl', nonce: '" + nonce + "', key: '"
                + new ConfigTool().getEncryptedPassword(nonce, "carl", "old") + "'}");
        command(client, "{findAndModify: 'system.users', query: {user: 'carl'}, update: {$set: {pwd: 'h2'}}}");
        // The registration file keeps the new pwd value exactly as given, so the entry reads back
        // as the text h2.
        assertEquals("h2", new String(new ConfigTool().loadCredentialCacheFromConfigFile(users.getPath())
                .getEntry("carl")));
    }

    @Test
    public void updateOnSystemUsersWithoutSetChangesThePassword() {
        new ConfigTool().updateCredentials("dora", "old", users.getPath(), "add");
        String nonce = (String) command(client, "{getnonce: 1}").get("nonce");
        command(client, "{authenticate: 1, user: 'dora', nonce: '" + nonce + "', key: '"
                + new ConfigTool().getEncryptedPassword(nonce, "dora", "old") + "'}");
        // A whole replacement document, without $set, also updates the stored password.
        host.update(client, db + ".system.users", 0, "{user: 'dora'}", "{user: 'dora', pwd: 'h2'}");
        assertEquals("h2", new String(new ConfigTool().loadCredentialCacheFromConfigFile(users.getPath())
                .getEntry("dora")));
    }

    @Test
    public void indexesThroughSystemIndexes() {
        host.insert(client, db + ".c", "{a: 1}");
        // Inserting into system.indexes creates an index on the collection named by ns, and
        // getLastError then reports no err.
        host.insert(client, db + ".system.indexes", "{ns: '" + db + ".c', key: {a: 1}, name: 'a_1'}");
        assertEquals(null, command(client, "{getLastError: 1}").get("err"));
        List<Object> indexes = host.query(client, db + ".system.indexes", "{name: 'a_1'}", null, 0);
        assertEquals(1, indexes.size());
        assertEquals(db + ".c", ((BSONObject) indexes.get(0)).get("ns"));

        // deleteIndexes takes the collection name without the database prefix plus the index name,
        // after which system.indexes no longer lists that index.
        command(client, "{deleteIndexes: 'c', index: 'a_1'}");
        assertEquals(0, host.query(client, db + ".system.indexes", "{name: 'a_1'}", null, 0).size());
    }
}
