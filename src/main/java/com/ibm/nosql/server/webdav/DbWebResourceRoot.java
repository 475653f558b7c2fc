/*
 * Acts as the Tomcat resource root for one database context, with caching turned off so every
 * lookup reads the metadata collection. It owns a single DbWebResourceSet as its main resources
 * and reaches the database through the servlet that created it, which picks the session.
 */
package com.ibm.nosql.server.webdav;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.Session;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Represents the root of web resources associated with a Context 
 */
public class DbWebResourceRoot extends StandardRoot
{
    static final String METADATA_COLLECTION_NAME = "webdav_metadata";

    private final DbWebdavServlet servlet;
    private final String dbName;
    private final DbWebResourceSet dbWebResourceSet;

    public DbWebResourceRoot(DbWebdavServlet servlet, String dbName)
    {
        // With caching off, changes written by one request are visible to the next without
        // invalidation.
        setCachingAllowed(false);
        this.servlet = servlet;
        this.dbName = dbName;
        this.dbWebResourceSet = new DbWebResourceSet(this, dbName);
        super.setMainResources(dbWebResourceSet);
    }

    public String getDbName()
    {
        return dbName;
    }

    public DB getDB(Session session)
    {
        return servlet.getDB(session);
    }

    public DBCollection getWebdavCollection(Session session) {
        // All resources of a database share one collection.
        return getDB(session).getCollection(METADATA_COLLECTION_NAME);
    }
    
    public DbWebResourceSet getDbWebResourceSet()
    {
        return dbWebResourceSet;
    }

    @Override
    protected void startInternal() throws LifecycleException
    {
        // Overrides StandardRoot's startup without calling it, so only the database-backed set is
        // started.
        setMainResources(dbWebResourceSet);
        dbWebResourceSet.start();
        setState(LifecycleState.STARTING);
    }

}
