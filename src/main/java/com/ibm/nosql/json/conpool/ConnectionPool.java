package com.ibm.nosql.json.conpool;

import com.ibm.db2.jcc.DB2BaseDataSource;
import com.ibm.db2.jcc.DB2ConnectionPoolDataSource;
import com.ibm.db2.jcc.DB2JCCPlugin;
import com.ibm.db2.jcc.DB2PooledConnection;
import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.resources.Messages;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Pool of DB2 connections that is both a DataSource and the Owner its PooledConnection wrappers
 * hand themselves back to. Free connections sit in the connections vector. numAlloc counts every
 * physical connection the pool has open, in use or free. So the number of free connections is
 * numAlloc minus inUse.
 */
public final class ConnectionPool implements  javax.sql.DataSource, Owner {

    private DB2ConnectionPoolDataSource cpds_ = null;
    private Vector <java.sql.Connection> connections = null;
    private String
        driverName = null,
        url = null,
        username = null,
        password = null;
    private int maxAlloc = 0;
    private int inUse = 0,
        numAlloc = 0,
        waiting = 0;
    private boolean shutdown_ = false;

    /**
     * This constant is used to represent a <code>DB2</code>
     * <code>url</code>.
     */
    private static final int DB2_PROTOCOL = 1;

    /**
     * This constant is used to represent a <code>DB2</code>
     * <code>url</code> for an application (Type 2) connection for
     * Z/OS and OS/390 databases.
     */
    private static final int DB2_LEGACY_PROTOCOL = 2;

    /**
     * This constant is used to represent a <code>CloudScape</code>
     * <code>url</code> for a remote (Type 4) connection.
     */
    private static final int CLOUDSCAPE_REMOTE_PROTOCOL = 3;

    /**
     * This constant is used to represent an <code>IDS</code>
     * <code>url</code>.
     */
    private static final int IDS_PROTOCOL = 4;

    /**
     * This constant represents special internal DataSource
     * <code>url</code>s of "jdbc:default:connection".
     */
    private static final int DEFAULT_CONNECTION_PROTOCOL = 5;


    private Properties cpdsProperties_;

    public static final String kSQLSTATE_UNABLETOESTABLISHCONN="08001";
    public static final String kSQLSTATE_USERNAMEPASSWORDINCORRECT="08004";
    public static final String kSQLSTATE_SHUTDOWNFORCEAPPL="08007";

    public static final String
        copyrightNotice = "Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Inc. 1999, 2004     All Rights Reserved.  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Inc.";
    private  int timeout_;

    /**
     * Constructs a connection pool.
     * @param driver the JDBC driver class name
     * @param url the JDBC URL
     * @param userName the user name
     * @param password the password
     * @param maxConn the maximum number of connections allowed in the pool
     * @param timeout the time in seconds to wait if the maximum number of connections is allocated
     */
    public ConnectionPool(String driver, String url, String userName,
            String password, int maxConn, int timeout)
            throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, SQLException {

        this.url = url;
        this.username = userName;
        this.password = password;
        // A zero or negative maxConn still gives a pool of one connection.
        this.maxAlloc = (maxConn <= 0) ? 1 : maxConn;

        connections = new Vector(maxAlloc);
        timeout_ = timeout;

        this.driverName = driver;
        // The driver is loaded and registered before getDB2CPDS runs, so that DriverManager
        // already lists it when the URL is examined.
        Class dc = Class.forName(driverName);
        Driver d = (Driver) dc.newInstance();
        DriverManager.registerDriver(d);
        if (cpds_ == null)
            cpds_ = getDB2CPDS();

        Debug.out.println(toString());
    }

    /**
     * This method first sets maxAlloc to 0 to ensure that the pool will not expand
     * once this method is called.
     * The method uses the synchronized keyword to ensure safe multi-threaded
     * access to the connection pool
     */
    public synchronized void shutdown() {
        // Setting maxAlloc to 0 first makes numAlloc greater than maxAlloc, so release closes
        // every connection physically instead of putting it back. No new connection can be created
        // either.
        maxAlloc = 0;

        if(connections == null) //this means the pool is already shutdown
            return;

        Debug.out.println(Thread.currentThread().getName()
                + "- shutdown pool" + hashCode()
                + " " + connections.size() + " connections in pool.");


        // release does not add to the vector while maxAlloc is 0, so iterating the vector while
        // releasing its entries does not change it.
        for (Iterator it = connections.iterator(); it.hasNext();) {
            PooledConnection c = (PooledConnection) it.next();
            try {
                // The false flag leaves inUse unchanged, because these free connections were not
                // counted as in use.
                this.release(c, false );
            }
            catch (SQLException sex) {
                sex.printStackTrace(Debug.out);
            }
        }
        connections = null;
        shutdown_ = false;
        // Wakes every waiter. The loop in getConnection ends when it sees connections as null, and
        // the waiter then gets null rather than a timeout.
        notifyAll();
    }

    /**
    * Sets the maximum number of connections allocated to this pool.
    * @param maxConn the number of connections allocated to this pool
    */
    public void setmaxConnections(int maxConn){
            // This is not synchronized and does not close connections. A lower value only takes
            // effect as connections are released, because release closes them while numAlloc is
            // greater than maxAlloc.
            this.maxAlloc = maxConn;
    }

    /**
     * Getter method for the number of connections currently held by
     * applications.
     *
     * @return number of connections currently held by applications
     */
    public int getInUse() {
        return inUse;
    }

    /**
     * Getter method for the maxAlloc attribute.
     *
     * @return the maximum number of connections to be allocated to the pool
     */
    public int getMaxAlloc() {
        return maxAlloc;
    }

    /**
     * Getter method for the numAlloc attribute.
     *
     * @return the current  number of connections allocated to the pool
     */
    public int getNumAlloc() {
        return numAlloc;
    }

    private synchronized java.sql.Connection getConnection(boolean trace, int timeout)
                throws SQLException {

        return getConnection( trace,  timeout, null, null ) ;

    }

    /**
     * Returns a free connection, a new one while fewer than maxAlloc are in use, or waits. A
     * negative timeout never waits and may return null. A timeout of 0 waits in 120 second rounds
     * until a connection appears or the pool shuts down. A positive timeout waits once and then
     * throws.
     */
    private synchronized java.sql.Connection getConnection(boolean trace, int timeout, String usn, String pwd)
            throws SQLException {

        java.sql.Connection con = null;
        int waitCount = 1;
        boolean timedOut = false;
        while (connections != null) {
            Debug.out.println(Thread.currentThread().getName()+ " ConnectionPool:getConnection "+ this+" "+hashCode()+ "connections: " + connections.hashCode());
            // inUse below numAlloc means the vector holds at least one free connection. The last
            // one is taken, so the most recently returned connection is reused first.
            if (inUse < numAlloc ) {
                con = connections.remove(
                        connections.size() - 1);

                // With a user name, the existing physical connection is switched to that user. The
                // switch uses the trusted token stored in the wrapper, so no new physical
                // connection is needed.
                if (usn != null ) {
                /*
                 * Reuse the physical connection for the calling user id
                 */
                           try {
                           byte[] sec=((PooledConnection) con).getSecToken() ;
                           ((PooledConnection)con).reuseDB2Connection( (byte[]) sec, usn, pwd,  null,  null,  null,  null );
                           Debug.out.println (Thread.currentThread().getName()+ " - poolconnection "+con+" token="+ (byte[]) sec);
                           } catch (SQLException | RuntimeException e) {
                               try {
                                   ((PooledConnection) con).physicalClose();
                               } catch (SQLException sqle1) {}
                               numAlloc--;
                               throw e;
                           }
                }
                Debug.out.println(Thread.currentThread().getName()
                        + " - Get connection from Pool"
                        + "- inUse: " + (inUse + 1)
                        + " numAlloc: " + numAlloc
                        + " maxAlloc: " + maxAlloc
                        + " " + hashCode());
            }
            if (con == null && inUse < maxAlloc) {
                try {
                    if (usn != null) {
                    /*
                     * Create a trusted connection because we are calling get connection with a user name
                     */
                           Object [] objects = cpds_.getDB2TrustedPooledConnection(username, password, cpdsProperties_);
                           javax.sql.PooledConnection pc = (javax.sql.PooledConnection) objects[0];
                           try {
                               con = ((DB2PooledConnection) pc).getDB2Connection((byte[])  objects[1], usn, pwd, null, null, null, cpdsProperties_);
                           } catch (SQLException sqle2) {
                               try {
                                   pc.close();
                               } catch (SQLException sqle3) {}
                               throw sqle2;
                           }
                           con = new PooledConnection (con, this, (byte[])  objects[1]);
                           Debug.out.println (Thread.currentThread().getName()+ " - poolconnection "+con+" token="+ (byte[])  objects[1]);

                    } else {
                        // Credentials are passed only when both are set. Otherwise the URL must
                        // carry them.
                        if (username != null && password != null)
                            con = DriverManager.getConnection(url, username, password);
                        else
                            con = DriverManager.getConnection(url);

                        con = new PooledConnection(con, this);
                    }

                    con.setAutoCommit(true);

                    Debug.out.println(Thread.currentThread().getName()+ " - Create new Connection in Pool"
                            + " - inUse: " + inUse
                            + " numAlloc: " + numAlloc
                            + " maxAlloc: " + maxAlloc
                            + " " + hashCode());
                    // numAlloc is counted only after creation and autocommit succeed, so a failed
                    // attempt leaves the counts unchanged.
                    numAlloc++;
                } catch (SQLException sqle) {
                    Debug.out.println(sqle.getMessage());
                    // A half-built connection is closed before the error is passed on, so it does
                    // not stay open uncounted.
                    if(con!=null) {
                           try {
                                  con.close();
                           } catch (SQLException sqle1) {}
                    }
                    throw sqle;
                }
            }

            if (timeout >= 0 && con == null) {
                try {
                    waiting++;
                    Debug.out.println(Thread.currentThread().getName()
                            + "- Wait for Connection from Pool"
                            + " - inUse: " + inUse
                            + " numAlloc: " + numAlloc
                            + " maxAlloc: " + maxAlloc
                            + " " + hashCode()
                            + " timeout: " + timeout);
                    //wait for timeout or a connection to show up
                    wait(timeout > 0 ? timeout * 1000 : 120000);
                } catch (InterruptedException ie) {
                    // An interrupt is treated like a wake-up. The loop checks again and does not
                    // restore the interrupt flag.
                    Debug.out.println(Thread.currentThread().getName() + "Interrupted");
                } finally {
                    // The waiting count lets release skip notify when nobody waits.
                    waiting--;
                }
                //a positive timeout is waited for only once; if the next pass
                //finds no connection, the loop ends and a timeout is reported
                if (timeout > 0) {
                    timeout = -1;
                    timedOut = true;
                }
                if (con == null)
                    continue;
            }
            break;

        }

        // This is reached only after a positive timeout ran out. A negative timeout, or a pool
        // shut down while waiting, returns null instead.
        if (con == null && timedOut) {
            Debug.out.println(Thread.currentThread().getName()+ " " + Messages.getText("TXT_0150",this) );
            throw new SQLException(Messages.getText("TXT_0150", this));
        }

        if (con != null)
            inUse++;

        return con;
    }

    /**
     * This method returns the connection to the pool, or closes it
     * physically if more connections are allocated than allowed.
     * The method uses the synchronized keyword to enable multi-threaded access.
     *
     * @param con the PooledConnection to be returned to the pool
     * @param returnToPool
     *               <code>true</code> indicates that the connection is returned
     *                  by its user, so it is no longer counted as in use
     *                  when it is closed
     *               <code>false</code> indicates that the method is invoked
     *                  while the pool is shut down
     */
    public synchronized void release(PooledConnection con, boolean returnToPool) throws SQLException {
        // Only wrappers created by this pool are expected here. The counts assume the connection
        // was counted when handed out.
        if(con == null)
            return;

        // The pool holds more than allowed, either because maxAlloc was lowered or because of
        // shutdown, so this connection is closed for good rather than kept.
        if (numAlloc > maxAlloc) {
            try {
                // An open unit of work is rolled back before closing, so nothing half-done is
                // committed by the close.
                if( con.isInDB2UnitOfWork() )
                    con.rollback();

                con.physicalClose();
            } catch (SQLException sqle) {
                // If the rollback fails, the close is still attempted and its error is ignored.
                // The counts below are adjusted either way.
                try {
                    con.physicalClose();
                }
                catch (Exception e) {}
            }
            finally {
                Debug.out.println("ConnectionPool.releaseConnection : Removing extra allocated connection from pool " +this);
                numAlloc--;
                if(returnToPool)
                    inUse--;
                Debug.out.println(new StringBuilder().append(Thread.currentThread().getName()).append
                        (" - Release connection from pool ").append("- inUse: ").append
                        (inUse).append(" numAlloc: ").append(numAlloc).append
                        (" maxAlloc: ").append(maxAlloc).append(" ").append
                        (hashCode()).append(" returnToPool ").append(returnToPool).toString());
             }

        } else {
            try {
                // An open unit of work is rolled back and autocommit is restored, so the next user
                // gets a clean connection.
                if (con.isInDB2UnitOfWork())
                    con.rollback();

                con.setAutoCommit(true);
                if (connections != null) 
                	connections.add(con);
            } catch (SQLException sqle) {
                try {
                    con.physicalClose();
                }
                catch (SQLException sqle2) {}
                numAlloc--;
            }
            // inUse drops here even when returnToPool is false.
            inUse--;
            // Only one waiter is woken, because one connection came back.
            if (waiting > 0)
                this.notify();
            if (connections != null) {
            Debug.out.println(Thread.currentThread().getName()
                    + "- Return to connection pool"
                    + "- inUse: " + inUse
                    + " numAlloc: " + numAlloc
                    + " maxAlloc: " + maxAlloc
                    + " free: " + connections.size()
                    + " " + hashCode());
        }
        }

    }//end of release

    /**
     * Returns a string with details about the current state of the
     * pool.
     * @return a String with details of the current basic data for the pool
     */
    public String toString() {
        return "driver=" + driverName
                + ", url=" + url
                + ", user=" + username
                + ", maxAlloc=" + maxAlloc
                + ", numAlloc=" + numAlloc
                + ", inUse=" + inUse
                + ", waiting=" + waiting + "}";
    }

    /**
     * This method returns the current connection pool statistics that can be used for later analysis.
     */
    public synchronized String getStatistics()
    {
        return ", maxAlloc="+ maxAlloc
        + ", numAlloc="+ numAlloc
        + ", inUse="+ inUse
        + " Waiting=" + waiting;
    }

    public java.sql.Connection getConnection() throws SQLException {
        return getConnection(true, timeout_);
    }

    /**
    * The method uses the supplied user/password to get a trusted connection
    */
    public java.sql.Connection getConnection(String username, String password)
                   throws SQLException {
        return getConnection(true, timeout_, username,password);
    }



    public int getLoginTimeout() throws SQLException {
        return timeout_;
    }

    public java.io.PrintWriter getLogWriter() throws SQLException {
        return new java.io.PrintWriter(Debug.out);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        timeout_ = seconds;
    }

    public java.util.logging.Logger getParentLogger() {
        return Log.getGlobalLogger();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException(Messages.getText("TXT_0101", "unwrap(" + iface.getName() + ")"));
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    public void setLogWriter(java.io.PrintWriter out) throws SQLException {
        throw new SQLException(Messages.getText("TXT_0101", "setLogWriter(PrintWriter out)"));
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return password;
    }

    public String getDriverName() {
        return this.driverName;
    }

    public boolean isShutdown() {
        return shutdown_;
    }

    public void setShutdownFlag(boolean flag) {
        shutdown_ = flag;
    }

    // Native driver starts here

     private com.ibm.db2.jcc.DB2ConnectionPoolDataSource getDB2CPDS() throws  SQLException {

        DB2ConnectionPoolDataSource cpds = null;
        Properties properties = new Properties();


        // Delimiters are returned as tokens (true). The parsers below compare tokens against ":",
        // "/", "=" and ";" to check the syntax, and they change the delimiter set per call.
        StringTokenizer urlTokenizer = new StringTokenizer(url, "/:=; \t\n\r\f", true);

        String databaseName;
        String xmlUrl;
        int protocol;
        String server;
        int port;
        String database;

        // A return of 0 means the URL is not one of the known kinds, and no data source is built.
        // The pool then has no cpds_ and no cpdsProperties_ for trusted connections.
        protocol = tokenizeProtocol(url, urlTokenizer);

        if (protocol == 0) {
            return null;
        }

        // Read the token following the protocol in accordance with its type.
        switch (protocol) {
            case DB2_PROTOCOL:
            case CLOUDSCAPE_REMOTE_PROTOCOL:
            case IDS_PROTOCOL:
            {
                try {
                    databaseName = urlTokenizer.nextToken(":/");
                }
                catch (NoSuchElementException nsee) {
                    throw nsee;
                }
                break;
            }

            case DB2_LEGACY_PROTOCOL:
            {
                if (urlTokenizer.hasMoreTokens()) {
                    databaseName = urlTokenizer.nextToken(":/");
                } else {
                    databaseName = null;
                }
                break;
            }

            case DEFAULT_CONNECTION_PROTOCOL: {
                databaseName = null;

                // This case is only valid in 390 environments.  No data
                // source is created if this looks like some other environment.
                String osName = getSystemProperty("os.name");

                // A null os.name is not rejected. Only a known name without z/OS or OS/390 returns
                // null.
                if ((osName != null) && (osName.indexOf("z/OS") == -1) &&
                        (osName.indexOf("OS/390") == -1)) {
                    return null;
                }
                break;
            }

            // Unknown protocols were already rejected above.
            default: {
                databaseName = null;
            }
        }

        // Every form other than a leading "/" is a type 2 URL. Type 2 uses an empty server name
        // and port -1.
        if ((protocol == DEFAULT_CONNECTION_PROTOCOL)
                || (databaseName == null)
                || (!databaseName.equals("/"))) {
            if (urlTokenizer.hasMoreTokens()) {
                // A ":" in place of the name means there is no database name, and properties
                // follow directly.
                if ((databaseName != null) && (databaseName.equals(":"))) {
                    databaseName = null;
                }
                else if (!urlTokenizer.nextToken(":").equals(":")) {
                    throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
                }
                properties = tokenizeURLProperties(urlTokenizer, url, properties);
            }
            cpds = getDataSource(2, "",
                    -1, databaseName, url, properties);
        } else {
            // Type 4 unified url format.
            if (!urlTokenizer.nextToken("/").equals("/")) {
                throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
            }
            xmlUrl = urlTokenizer.nextToken(":/");
            if (xmlUrl.equals("/")) {
                throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
            }
            server = tokenizeServerName(xmlUrl, urlTokenizer, url);

            port = tokenizeOptionalPortNumber(urlTokenizer, url);
            // A port of 0, whether omitted or written ":0", is replaced by the default for the
            // protocol.
            if (port == 0) {
                switch (protocol) {
                    case DB2_PROTOCOL: {
                        port = 446;
                        break;
                    }
                    case CLOUDSCAPE_REMOTE_PROTOCOL: {
                        port = 1527;
                        break;
                    }
                    case IDS_PROTOCOL: {
                        port = 446;
                        break;
                    }
                    default: {
                        port = 0;
                        break;
                    }
                }
            }

            database = tokenizeDatabase(urlTokenizer, url);

            if (urlTokenizer.hasMoreTokens()) {
                if (!urlTokenizer.nextToken(":").equals(":")) {
                    throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
                }
                properties = tokenizeURLProperties(urlTokenizer, url, properties);
            }
            cpds = getDataSource(4, server, port,
                    database, url, properties);
        }

        // Save these properties for later use for create DB2 trusted pooled connection .
        cpdsProperties_ = properties;
        return cpds;
    }

    /**
     * Gets the protocol specified in the url.  It starts at the current
     * location of the url tokenizer.
     *
     * @param url
     *      The input jdbc url which generated the urlTokenizer.
     * @param urlTokenizer
     *      A string tokenizer generated from the jdbc url.
     *
     * @return an int representing the type of protocol found in the
     *          url, or 0 if the url is not recognised.
     */
    private static int tokenizeProtocol(String url, StringTokenizer urlTokenizer)
            throws SQLException {
        if (url == null) {
            return 0;
        }
        if (urlTokenizer == null) {
            return 0;
        }

        try {
            // The URL must start "jdbc:". The third token selects the kind of URL. "db2j" and
            // "derby" must be followed by ":net", and "default" by ":connection".
            String jdbc = urlTokenizer.nextToken(":");
            if (!jdbc.equals("jdbc")) {
                return 0;
            }
            if (!urlTokenizer.nextToken(":").equals(":")) {
                return 0;
            }
            String db2 = urlTokenizer.nextToken(":");
            int protocol = 0;
            if (db2.equals("db2")) {
                protocol = DB2_PROTOCOL;
            } else if (db2.equals("db2os390") || db2.equals("db2os390sqlj")) {
                protocol = DB2_LEGACY_PROTOCOL;
            } else if (db2.equals("db2j") || db2.equals("derby")) {
                if (!urlTokenizer.nextToken(":").equals(":")) {
                    return 0;
                }

                if (!urlTokenizer.nextToken(":").equals("net")) {
                    return 0;
                }

                protocol = CLOUDSCAPE_REMOTE_PROTOCOL;
            } else if (db2.equals("ids") ||
                    (db2.equals("informix-sqli") &&
                            !informixNativeDriverExists())) {
                protocol = IDS_PROTOCOL;
            } else if (db2.equals("default")) {
                if (!urlTokenizer.nextToken(":").equals(":")) {
                    return 0;
                }

                if (!urlTokenizer.nextToken(":").equals("connection")) {
                    return 0;
                }

                protocol = DEFAULT_CONNECTION_PROTOCOL;
            } else {
                return 0;
            }

            // "jdbc:default:connection" has no trailing ":". Every other kind must end its prefix
            // with ":".
            if (protocol == DEFAULT_CONNECTION_PROTOCOL) {
                return protocol;
            }
            if (!urlTokenizer.nextToken(":").equals(":")) {
                return 0;
            }
            return protocol;
        } catch (NoSuchElementException nsee) {
            return 0;
        }
    }

    /**
     * Gets the properties in the url.  It starts at the current
     * location of the url tokenizer.
     *
     * @param url
     *      The input jdbc url which generated the urlTokenizer.
     * @param urlTokenizer
     *      A string tokenizer generated from the jdbc url.
     * @param properties
     *      A <code>properties</code> containing any properties specified on
     *      the connection request. Any properties in the URL which duplicate
     *      request properties result in an exception.
     *
     * @exception SQLException
     *      Thrown if the <quote>;name=value;</quote> sequence is malformed.
     */
    private static Properties tokenizeURLProperties(StringTokenizer urlTokenizer,
                                             String url,
                                             Properties properties)
            throws SQLException {
        // Works on a copy, so the caller's Properties are not changed. For ";a=1;b=2;" the result
        // adds a=1 and b=2. Empty pairs such as ";;" are skipped.
        Properties augmentedProperties= (Properties) properties.clone();

        try {
            while (urlTokenizer.hasMoreTokens()) {
                String propertyKey;
                do {
                    propertyKey = urlTokenizer.nextToken(";=");

                    //  Trailing ";" on URL is okay. Empty pairs are okay too.
                    if (!urlTokenizer.hasMoreTokens()) {
                        if (propertyKey.equals(";")) {
                            return augmentedProperties;
                        } else {
                            throw new DBException(Messages.getText("TXT_0151",
                                new Integer(2)));
                        }
                    }
                } while (propertyKey.equals(";"));

                if (!urlTokenizer.nextToken("=").equals("=")) {
                    throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
                }

                String propertyValue = urlTokenizer.nextToken(";");

                // Every pair must end with ";". A final pair without it, as in "a=1", fails at
                // this nextToken.
                if (!urlTokenizer.nextToken(";").equals(";")) {
                    throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
                }

                //  A property already given with the request may not be repeated in the url.
                if ( properties.getProperty( propertyKey ) != null )
                {
                    throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
                }

                augmentedProperties.setProperty(propertyKey, propertyValue);
            }
        } catch (NoSuchElementException nsee) {
            throw nsee;
        }

        return augmentedProperties;
    }

    /**
     * Determines if the Informix Native Client driver is
     * loaded.  The driver is loaded if it can be found in
     * the list of drivers registered with DriverManager.
     */
    private static boolean informixNativeDriverExists() {
        boolean exists = false;

        Enumeration e = DriverManager.getDrivers();

        while (e.hasMoreElements()) {
            Driver d = (Driver) e.nextElement();
            if (d.getClass().getName().equals(
                    "com.informix.jdbc.IfxDriver")) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Gets the server name specified in the url. If there is a
     * ['['<serverName>']'] syntax this method looks for the end of
     *  the data and moves the tokenizer accordingly.
     * It starts at the current location of the url tokenizer.
     *
     * @param url
     *      The input jdbc url which generated the urlTokenizer.
     * @param urlTokenizer
     *      A string tokenizer generated from the jdbc url.
     */
    private static String tokenizeServerName(String xmlUrl,
            StringTokenizer urlTokenizer,
            String url)
            throws SQLException {

        String serverName = xmlUrl;
        String tmpServerName;

        try {
              // A bracketed host such as "[::1]" is split by ":", so xmlUrl is just "[". The text
              // up to "]" is read as the name, here "::1", and the next call consumes the "]".
              if (xmlUrl.charAt(0) == '[') {
                   tmpServerName = urlTokenizer.nextToken("]");
                   serverName = xmlUrl.substring(1) + tmpServerName;
                   tmpServerName = urlTokenizer.nextToken(":/");
                   // ['['<serverName>']'] is valid
           }
        } catch (NoSuchElementException nsee) {
             throw nsee;
        }

    return (serverName);
    }

    /**
     * Gets the optional port number in the url.  It is
     * optional because it can be defaulted to 1527 or
     * 446 based on the productName protocol.  It
     * starts at the current location of the url
     * tokenizer.
     *
     * @param url
     *      The input jdbc url which geerated the urlTokenizer.
     * @param urlTokenizer
     *      A string tokenizer generated from the jdbc url.
     *
     * @exception SQLException
     *      Thrown if the url syntax is malformed.
     */
       private static int tokenizeOptionalPortNumber(
                                               StringTokenizer urlTokenizer,
                                               String url)
            throws SQLException {
        try {
            String firstToken = urlTokenizer.nextToken(":/");
            // ":" introduces a port that must be followed by "/". A bare "/" means no port,
            // returned as 0, which the caller replaces with a default.
            if (firstToken.equals(":")) {
                String port = urlTokenizer.nextToken("/");
                if (!urlTokenizer.nextToken("/").equals("/")) {
                    throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
                }
                try {
                    return Integer.parseInt(port);
                } catch (NumberFormatException nfe) {
                    throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
                }
            } else if (firstToken.equals("/")) {
                return 0;
            } else {
                throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
            }
        } catch (NoSuchElementException nsee) {
            throw nsee;
        }
    }

    /**
     * Gets the database name in the url, which may be enclosed
     * in double quotes.  It starts at the current location of
     * the url tokenizer.
     *
     * @param url
     *      The input jdbc url which geerated the urlTokenizer.
     * @param urlTokenizer
     *      A string tokenizer generated from the jdbc url.
     *
     * @exception SQLException
     *      Thrown if the closing double quote is missing.
     */
    private static String tokenizeDatabase(StringTokenizer urlTokenizer,
                                           String url)
            throws SQLException {
        try {
            String databaseName = urlTokenizer.nextToken("/;:\"");

            // A quoted name is read up to the closing quote, so it may contain "/", ";" or ":".
            if (databaseName.equals("\"")) {
                databaseName = urlTokenizer.nextToken("\"");
                String closingDelimiter = urlTokenizer.nextToken("\"");
                if (!closingDelimiter.equals("\"")) {
                    throw new DBException(Messages.getText("TXT_0151", new Integer(2)));
                }
            }

            return databaseName;
        } catch (NoSuchElementException nsee) {
            throw nsee;
        }
    }

     private static String getSystemPropertyNoSM( String name )
    {
        // Default to empty string.
        return System.getProperty( name , "");
    }

     /**
     * If we are running under a SecurityManager, construct a PrivilegedAction
     * to get the value of a system property.
     *
     * @param name The name of the system property to fetch.
     *
     * @return a privileged action to fetch the system property
     *
     */
    private static final PrivilegedAction getSystemPropertyPriv(final String name)
    {
          return new PrivilegedAction()
          {
              public Object run()
                  { return getSystemPropertyNoSM( name ); }
          };
    }

     /**
      * Returns "" when the property is unset. Under a SecurityManager it returns null if the
      * privileged call fails.
      */
     private static String getSystemProperty(String name)
    {
        String result = null;

        if ( NoSQLProperties.runningUnderSecurityManager_ )
        {
            try {
                result = (String) AccessController.doPrivileged( getSystemPropertyPriv(name) );
            } catch (Exception e) {}
        }
        else { result = getSystemPropertyNoSM( name ); }

        return result;
    }

    private synchronized  DB2ConnectionPoolDataSource getDataSource( int driverType, String serverName, int portNumber, String databaseName, String url, Properties properties) throws SQLException
    {

        // The password entry is removed from the passed Properties object itself, which is also
        // the object stored in cpdsProperties_.
        properties.remove("password");
        Set<Map.Entry<Object, Object>>  s=properties.entrySet();
        String list=null;
        String specialRegisters=null ;
        String globalSessionVariables= null;
        String queryAcceleration = null;
        LinkedList l=new LinkedList();

        for (Iterator it = s.iterator(); it.hasNext(); ) {
            // Each entry prints as "key=value". It is split at the first "=", and keys are
            // compared without case.
            list=it.next().toString(); 
            int splitIndex = list.indexOf("=");
			if(list.substring(0,splitIndex).trim().equalsIgnoreCase("specialRegisters")){
            	specialRegisters=list.substring(splitIndex+1);
            } else if(list.substring(0,splitIndex).trim().equalsIgnoreCase("globalsessionvariables")){           	
            	globalSessionVariables=list.substring(splitIndex+1);
            } else  if (list.substring(0,splitIndex).trim().equalsIgnoreCase("queryAcceleration")){
            	queryAcceleration = list.substring(splitIndex+1);
            }
            l.add(list);
        }

        // Sorting makes the list the same whatever the hash order of the entries. Example: [a=1,
        // b=2]host50000DB4.
        Collections.sort(l);

        String key = l.toString()+serverName+portNumber+databaseName+driverType;
        DB2ConnectionPoolDataSource ds = null;

        if (ds == null )
        {
        	ds = new DB2ConnectionPoolDataSource ();
        	ds.setSpecialRegisters(specialRegisters);        	
        	ds.setGlobalSessionVariables(globalSessionVariables);
        	ds.setQueryAcceleration(queryAcceleration);
            ds.initProperties(properties);

            ds.setPlugin((DB2JCCPlugin) DB2BaseDataSource.getPlugin(properties));
            ds.setDriverType(driverType);

            if (properties.containsKey("maxStatements")) {

                ds.setMaxStatements(Integer.parseInt(properties.getProperty("maxStatements")));

            }

            if (properties.containsKey("maxTransportObjects")) {
                ds.setMaxTransportObjects(Integer.parseInt(properties.getProperty("maxTransportObjects")));
            }

            // A serverName, portNumber or databaseName given as a property takes precedence over
            // the value parsed from the URL.
            if (!properties.containsKey("serverName")) {

                ds.setServerName(serverName);
            }

            if (!properties.containsKey("portNumber")) {

                ds.setPortNumber(portNumber);
            }

            if (!properties.containsKey("databaseName")) {

                ds.setDatabaseName(databaseName);
            }


        } //ds==null
        // Without a loginTimeout property, the DriverManager global login timeout is used.
        if (!properties.containsKey("loginTimeout")) {
            ds.setLoginTimeout(DriverManager.getLoginTimeout());
        }

        return ds;
    } // End of getDataSource method

}//ConnectionPool class
