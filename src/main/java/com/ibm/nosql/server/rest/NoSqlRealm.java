/*
 * Tomcat realm that checks REST users against the NoSQL server's own authentication store for one
 * configured database. Password digests and principals are looked up by opening a fresh listener
 * session and DB and closing both afterwards. authenticate delegates to a static method that
 * prefers a session from Session.getSession and copies that session's AuthenticationInfo into a
 * NoSqlPrincipal. hasResourcePermission picks the database from the URL under the ROOT context and
 * attaches the request's authentication info to the session. Any exception in these lookups yields
 * null rather than propagating.
 */
package com.ibm.nosql.server.rest;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.security.AuthenticationInfo;
import com.ibm.nosql.server.http.HttpListener;
import com.ibm.nosql.server.http.HttpUtilities;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.RealmBase;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

public class NoSqlRealm extends RealmBase {

    public static final String REST_ROLE = "nosql";

    private static final String NAME = "NoSQL";

    private static final List<String> ROLES_NOSQL = Arrays.asList(REST_ROLE);
    private final AbstractRestListener listener;
    private final String dbName;
    

    public NoSqlRealm(AbstractRestListener listener, String dbName) {
        this.listener = listener;
        this.dbName = dbName;
    }

    @Override
    protected String getName() {
        return NAME;
    }

    /**
     * Returns the stored password digest for username in dbName, or null if any step of the lookup
     * throws.
     */
    @Override
    protected String getPassword(String username) {
        Session session = null;
        DB db = null;
        try {
            session = listener.createSession();
            db = session.getDB(dbName);

            return db.getDBAuthentication().getPasswordDigest(session, db, username);     
        }
        catch (Exception e) {
            return null;
        } finally {
            // Closing is wrapped so that a failure here, including db never having been assigned,
            // does not replace the value already returned.
            try {db.close();} catch (Exception e) {}        
            if (session != null) { session.close(); }
        }
    }

    @Override
    protected Principal getPrincipal(String username) {
        Session session = null;
        DB db = null;
        try {
            session = listener.createSession();
            db = session.getDB(dbName);
            
            DBObject userEntry = db.getDBAuthentication().getUserEntry(session, db, username);
            // The user entry fetched above is passed in, so the authentication info is built from
            // that same record.
            AuthenticationInfo authInfo = db.getDBAuthentication().getAuthenticationInfo(session, db, userEntry, username);
            
            // NoSqlPrincipal stores the authentication info (and user name)
            NoSqlPrincipal principal = new NoSqlPrincipal(username);
            principal.addAuthenticationInfo(authInfo);
            return principal;
        }
        catch (Exception e) {
            return null;
        } finally {
            try {db.close();} catch (Exception e) {}        
            if (session != null) { session.close(); }
        }
    }

    @Override
    public Principal authenticate(String username, String credentials) {
        return authenticate(listener, dbName, username, credentials);
    }
    
    /**
     * Authenticate the username/password combination for dbName.
     */
    public static Principal authenticate(HttpListener listener, String dbName, String username, String credentials) {
        Session session = null;
        DB db = null;
        
        // Set only when this method creates the session itself; a session from Session.getSession
        // belongs to its caller and is left open in finally.
        boolean closeSession = false;
        
        try {
            session = Session.getSession();
            
            if (session == null) {
                closeSession = true;
                session = listener.createSession();
            }
            
            AuthenticationInfo authInfo = session.getAuthenticationInfo(dbName);
            // If the session already holds info for dbName, the principal is built from it and the
            // credentials are not checked again.
            if (authInfo != null) {
                NoSqlPrincipal principal = new NoSqlPrincipal(username);
                principal.addAuthenticationInfo(authInfo);
                return principal;
            }
            
            db = session.getDB(dbName);
            // Throws when the credentials are rejected, and the catch below turns that into a null
            // principal.
            db.getDBAuthentication().authenticate(session, dbName, username, credentials);
            
            // Copy the AuthenticationInfo that the DB operation did if it succeeded
            authInfo = session.getAuthenticationInfo(db);
            
            // NoSqlPrincipal stores the authentication info (and user name)
            NoSqlPrincipal principal = new NoSqlPrincipal(username);
            principal.addAuthenticationInfo(authInfo);
            return principal;
        }
        catch (Exception e) {
            return null;
        } finally {
            try {db.close();} catch (Exception e) {} 
           if (closeSession && session != null) { session.close(); }
        }
    }
    
    @Override
    public boolean hasResourcePermission(Request request, Response response, SecurityConstraint[] constraints, Context context) throws IOException {
        Session session = null;
        
        // db to log into -- if /ROOT it may be in the URL path
        String path = request.getPathInfo();
        String realDbName;
        // Under the ROOT context the first path component names the database; for example,
        // /mydb/orders gives mydb. Any other context uses the database the realm was built for.
        if (container.getName().equals("ROOT") && HttpUtilities.hasAtLeastNComponents(path, 1)) {
            realDbName = HttpUtilities.getFirstComponent(path);    
        }
        else {
            realDbName = dbName;
        }
        
        try {
            session = Session.getSession();
            
            if (session == null) {
                // With no session from Session.getSession, the listener supplies one for this
                // request.
                session = listener.getSessionForRequest(request, response);
            }
            
            if (session == null) {
                return true;
            }
            
            // Attaches the authentication info to the session
            AbstractRestServlet.addAuthInfo(request, session, realDbName);
            AuthenticationInfo authInfo = session.getAuthenticationInfo(realDbName);
            
            if (null == authInfo)  {
                return true;
            }
            
            return true;

        } catch (Exception e) {
            return true;
        }
    }
    
    /**
     * Sorts the caller's array in place, which callers will see, because binarySearch needs sorted
     * input. Returns true if any of the four read-capable role names is present; for example,
     * {"dbAdmin","readWrite"} gives true.
     */
    static boolean canAccess(String[] roles) {
        Arrays.sort(roles);
        
        return Arrays.binarySearch(roles, "read")               >= 0 ||
               Arrays.binarySearch(roles, "readAnyDatabase")    >= 0 ||
               Arrays.binarySearch(roles, "readWrite")          >= 0 ||
               Arrays.binarySearch(roles, "readWriteAnyDatabase") >= 0;
    }
    
}
