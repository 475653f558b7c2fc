/*
 * Backs a Tomcat resource root with the webdav_metadata collection, answering lookups, directory
 * listings, directory creation and file writes. Lookups return DbWebResource objects that fetch
 * their documents at once; listings query documents by their parent field; writes read the whole
 * upload into memory and store it through DbWebResource.update. Paths are validated by the
 * inherited checkPath before use.
 */
package com.ibm.nosql.server.webdav;

import com.ibm.arcs.basic.stream.StreamUtils;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBCursor;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.server.rest.AbstractRestServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.util.ResourceSet;
import org.apache.catalina.webresources.AbstractResourceSet;

/**
 * Implementation of Tomcat's {@link org.apache.catalina.WebResourceSet}.
 */
public class DbWebResourceSet extends AbstractResourceSet
{

    private final DbWebResourceRoot root;
    private final String dbName;

    /**
     * Only stored and reported; no method here consults it.
     */
    private boolean readOnly = false;

    public DbWebResourceSet(DbWebResourceRoot root, String dbName)
    {
        setRoot(root);
        this.root = root;
        this.dbName = dbName;
    }

    protected DbWebResourceRoot getDbWebResourceRoot()
    {
        return root;
    }

    private DBCollection getWebdavCollection() {
        return root.getWebdavCollection(null);
    }

    /**
     * Create a DbWebResource to represent path
     * @param path is of the form mywebapp/dir1/dir2/
     */
    @Override
    public DbWebResource getResource(String path)
    {
       return new DbWebResource(getDbWebResourceRoot(), path, true);
    }


    @Override
    public String[] list(String path)
    {
        DBCollection collection = null;
        try {
            checkPath(path);
            
            // Listing "/a" and "/a/" gives the same result, because children store their parent
            // with a trailing slash.
            if(path.charAt(path.length()-1) != '/') {
                path += '/';
            }
            collection = getWebdavCollection();
            DBCursor cursor = collection.find(new BasicDBObject(DbWebResource.FIELD_PARENT, path));
            // Names come back sorted ascending, unlike listWebAppPaths.
            cursor.sort(new BasicDBObject(DbWebResource.FIELD_NAME, 1));
            List<String> results = new ArrayList<String>();
            while (cursor.hasNext()) {
                DBObject row = cursor.next();
                // Returns the leaf names, not full paths.
                String id = row.get(DbWebResource.FIELD_NAME).toString();
                results.add(id);
            }
            return results.toArray(new String[results.size()]);
        }
        finally {
            AbstractRestServlet.closeDbWithoutException(collection);
        }
    }


    /**
     * Return the children of directory named by 'path'
     * @param path must end in '/'
     * @return paths represented by these children
     */
    @Override
    public Set<String> listWebAppPaths(String path)
    {
        DBCollection collection = null;
        try {
            checkPath(path);

            collection = getWebdavCollection();
            
            // No trailing slash is added here, so "/a" matches nothing while "/a/" lists its
            // children.
            DBCursor cursor = collection.find(new BasicDBObject(DbWebResource.FIELD_PARENT, path));
            ResourceSet<String> results = new ResourceSet<String>();
            while (cursor.hasNext()) {
                DBObject row = cursor.next();
                // Returns full stored paths, unsorted.
                String id = row.get(DbWebResource.FIELD_PATH).toString();
                results.add(id);
            }

            return results;
        }
        finally {
            AbstractRestServlet.closeDbWithoutException(collection);
        }
    }

    /**
     * @param path is a path relative to the web app
     */
    @Override
    public boolean mkdir(String path)
    {
        DBCollection collection = null;
        try {
            checkPath(path);
        
            collection = getWebdavCollection();
            // The trailing slash makes the new resource a directory, and it is built without a
            // database lookup.
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            DbWebResource resource = new DbWebResource(root, path, false);
            if (!resource.getType().equals("d")) {
                return false;
            }
            
            // Inserts directly without ensureParent, so the parent directory must already have a
            // document for the new one to appear in listings.
            WriteResult wr = collection.insert(resource.createDocument());
            return wr.getLastError().ok();
        }
        finally {
            AbstractRestServlet.closeDbWithoutException(collection);
        }
    }

    @Override
    public boolean write(String path, InputStream is, boolean overwrite)
    {
        DbWebResource resource = getResource(path);
        
        // The overwrite check is assumed to have been done by the caller.
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Reads the entire stream into memory before storing it.
            StreamUtils.copy(is, baos);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        byte[] content = baos.toByteArray();
        // Creates the document and missing parent directories if needed, and replaces any existing
        // content.
        return resource.update(DbWebResource.FIELD_CONTENT, content);
    }

    @Override
    public URL getBaseUrl() {
        return null;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    protected void initInternal() throws LifecycleException {
    }

    @Override
    public void gc() {
    }
}
