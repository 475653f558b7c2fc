/*
 * Builds sessions through the SessionManager on a hashtable URL with authentication enabled, gives
 * each a remote address, and asks one shared AuthMongoDBAuthorization whether an action on a
 * namespace is allowed. login attaches an AuthenticationInfo whose roles are looked up by name in
 * a DBRoleCatalog for the given database. The assertions after each later login show only that
 * login's roles deciding the outcome: for example, find on test.people is refused once userAdmin
 * follows read. Every session opened is recorded and closed after each test.
 */
package com.ibm.nosql.security.mongo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.ibm.nosql.client.BaseOptions;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.SessionManager;
import com.ibm.nosql.security.AuthenticationInfo;

/**
 * The rules the listener's authorization applies once authentication is enabled: the localhost
 * bypass, the roles of the namespace's database and the roles held on admin.
 */
public class AuthMongoDBAuthorizationTest {

    private static final AuthMongoDBAuthorization AUTHORIZATION = new AuthMongoDBAuthorization("test");

    /**
     * Filled by session() so that close() ends every session opened by a test, even a failing one.
     */
    private final List<Session> sessions = new ArrayList<Session>();

    @After
    public void close() {
        for (Session session : sessions) {
            session.close();
        }
    }

    /**
     * bypass sets the localhost-bypass property, and from is the client address the authorization
     * checks against loopback.
     */
    private Session session(boolean bypass, InetAddress from) {
        Properties properties = new Properties();
        properties.setProperty("url", "hashtable:");
        properties.setProperty("authentication.enable", "true");
        properties.setProperty("authentication.localhost.bypass.enable", Boolean.toString(bypass));
        Session session = SessionManager.getInstance().newSession(new BaseOptions.Builder(properties).build());
        session.setRemoteAddress(from);
        sessions.add(session);
        return session;
    }

    private Session remoteSession() throws UnknownHostException {
        // A non-loopback address with the bypass enabled, so only roles can grant access to this
        // session.
        return session(true, InetAddress.getByAddress(new byte[] { (byte) 192, 0, 2, 10 }));
    }

    /**
     * Every info uses the same user name; roles not present in the catalog are not guarded against
     * here.
     */
    private static void login(Session session, String db, String... roles) {
        AuthenticationInfo authInfo = new AuthenticationInfo(db, "user");
        DBRoleCatalog catalog = new DBRoleCatalog(db);
        for (String role : roles) {
            authInfo.addRole(catalog.getRole(role));
        }
        session.addAuthenticationInfo(authInfo);
    }

    @Test
    public void anUnauthenticatedClientPassesOnlyFromLocalhostWithTheBypass() throws Exception {
        // The bypass applies only when it is enabled and the client is on loopback; the next two
        // lines turn off each condition in turn.
        assertTrue(AUTHORIZATION.can(session(true, InetAddress.getLoopbackAddress()), PrivilegeAction.insert, "test.people"));
        assertFalse(AUTHORIZATION.can(session(false, InetAddress.getLoopbackAddress()), PrivilegeAction.insert, "test.people"));
        assertFalse(AUTHORIZATION.can(remoteSession(), PrivilegeAction.find, "test.people"));
    }

    @Test
    public void rolesGrantTheirActionsOnTheirOwnDatabase() throws Exception {
        Session session = remoteSession();
        login(session, "test", "read");
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.find, "test.people"));
        assertFalse(AUTHORIZATION.can(session, PrivilegeAction.insert, "test.people"));

        login(session, "test", "readWrite");
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.insert, "test.people"));
        // readWrite does not cover the system.users collection, nor any other database.
        assertFalse(AUTHORIZATION.can(session, PrivilegeAction.insert, "test.system.users"));
        assertFalse(AUTHORIZATION.can(session, PrivilegeAction.insert, "other.people"));

        login(session, "test", "userAdmin");
        // userAdmin grants user administration, including writing system.users and lockAccounts on
        // the $cmd namespace, but not reading ordinary collections.
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.insert, "test.system.users"));
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.lockAccounts, "test.$cmd"));
        assertFalse(AUTHORIZATION.can(session, PrivilegeAction.find, "test.people"));
    }

    @Test
    public void commandsAreCheckedAgainstEachRoleInTurn() throws Exception {
        Session session = remoteSession();
        login(session, "test", "read");
        assertFalse(AUTHORIZATION.can(session, PrivilegeAction.dropDatabase, "test.$cmd"));
        login(session, "test", "read", "dbAdmin");
        // With dbAdmin alongside read, dropDatabase passes, so a command is allowed when any one
        // of the info's roles grants it.
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.dropDatabase, "test.$cmd"));
    }

    @Test
    public void rolesHeldOnAdminReachOtherDatabasesOnlyWhenTheyAreAnyDatabaseRoles() throws Exception {
        Session session = remoteSession();
        login(session, "admin", "readWrite");
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.insert, "admin.people"));
        // A plain role held on admin acts only within admin.
        assertFalse(AUTHORIZATION.can(session, PrivilegeAction.insert, "test.people"));

        login(session, "admin", "readWriteAnyDatabase");
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.insert, "test.people"));
        // The AnyDatabase role reaches other databases but still not their system.users; only
        // root, below, covers that and shutdown.
        assertFalse(AUTHORIZATION.can(session, PrivilegeAction.insert, "test.system.users"));

        login(session, "admin", "root");
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.insert, "test.system.users"));
        assertTrue(AUTHORIZATION.can(session, PrivilegeAction.shutdown, "admin.$cmd"));
    }
}
