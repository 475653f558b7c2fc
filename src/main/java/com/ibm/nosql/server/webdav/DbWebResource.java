/*
 * Maps one WebDAV file or directory onto one document in the webdav_metadata collection,
 * presenting it to Tomcat as a web resource. The constructor either loads the stored document or
 * derives type, name, directory and parent from the path text. The document is cached in a field:
 * getDocument reloads it only when it is absent, a refresh is forced, or content is needed but was
 * left out of the cached copy. Writes go through ensureDocument, which can insert a missing
 * document and then walk up creating parent directories. Each database operation opens the
 * collection and closes it in a finally block.
 */
package com.ibm.nosql.server.webdav;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.WriteResult;
import com.ibm.nosql.server.rest.AbstractRestServlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.jar.Manifest;

import org.apache.catalina.webresources.AbstractResource;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.impl.WrappedLogger;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements org.apache.catalina.WebResource, corresponding to a row in collection
 * webdav_metadata
 */
public class DbWebResource extends AbstractResource
{
    /**
     * Field names of the stored document; DbWebResourceSet queries by FIELD_PARENT, FIELD_NAME and
     * FIELD_PATH, so these must match what createDocument writes.
     */
    public static final String FIELD_PATH = "path";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DIRECTORY = "directory";
    public static final String FIELD_ID = "_id";
    public static final String FIELD_MOD_TIME = "modTime";
    public static final String FIELD_CREATE_TIME = "createTime";
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_CONTENT_LENGTH = "contentLength";

    private static final Logger logger = LoggerFactory.getLogger(DbWebResource.class);
    private static final Log log = new WrappedLogger(logger);

    private final DbWebResourceRoot root;
    private final String path; // part of resource specifier, path starting AFTER context root, may or may not end in '/'
    private final String directory;
    private final String parent;
    private final String name;
    private final String type;

    /**
     * Cached stored document, or null when none was found; ensureDocument replaces it and most
     * WebResource methods read it after calling getDocument.
     */
    private DBObject document;

    /**
     * Construct a DbWebResource for a path relative to the web app
     * e.g. mywebapp/path1/path2 (i.e. relative to /<context name>/<path1>/<path2>)
     *
     * @param root
     * @param webAppPath represents a leaf (i.e. the "name" of the resource), cannot be '/' if fetchFromServer==false
     *            "/" is OK if fetchFromServer==true
     * @param fetchFromServer if true, attempt to fetch the stored document for webAppPath
     */
    public DbWebResource(DbWebResourceRoot root, String webAppPath, boolean fetchFromServer)
    {
        // The path must be non-empty, since its last character is read below.
        super(root, webAppPath);
        this.root = root;
        path = webAppPath;

        if (fetchFromServer) {
            // Only the path-derived fields are filled when no document is found, so a lookup that
            // finds nothing still yields a usable resource for create calls.
            ensureDocument(webAppPath, false, false);
        }
        
        if (document == null) { // no stored document, derive the fields from the path
            // For the root "/", the search below starts before index 0 and finds no slash, so name
            // and parent are both "", which exists() treats as always present.
            if (webAppPath.charAt(webAppPath.length() - 1) == '/') { // path is a directory 
                type = "d";
                // webAppPath is something like /web3/a/b/c/
                // if a/b/ is a pre-existing directory, directory is a/b/c/
                int endOfName = webAppPath.length() - 1;
                // For "/web3/a/b/c/", endOfName is 11, the previous slash is at 9, so name is "c"
                // and parent is "/web3/a/b/".
                int startOfName = webAppPath.lastIndexOf("/", endOfName - 1) + 1;
                name = webAppPath.substring(startOfName, endOfName);
                directory = path;
                parent = webAppPath.substring(0, startOfName);
            }
            else { // path is a file
                type = "f";
                // For "/a/b.txt" the last slash is at 2, giving directory and parent "/a/" and
                // name "b.txt"; a path with no slash gives an empty directory.
                int index = webAppPath.lastIndexOf('/');
                directory = webAppPath.substring(0, index + 1);
                parent = directory;
                name = webAppPath.substring(index + 1);
            }
        } else {
            // A stored document overrides the path-derived values, so its type decides whether the
            // resource is a file or directory.
            type = document.get(FIELD_TYPE).toString();
            name = document.get(FIELD_NAME).toString();
            directory = document.get(FIELD_DIRECTORY).toString();
            parent = document.get(FIELD_PARENT).toString();
            
        }
        
    }

    /**
     * Path relative to the web app
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Directory part of path
     */
    public String getDirectory()
    {
        return directory;
    }

    /**
     * Parent directory of the resource
     */
    public String getParent()
    {
        return parent;
    }

    /**
     * Leaf part of path
     */
    public String getName()
    {
        return name;
    }

    /**
     * file ("f") or directory ("d")
     */
    public String getType()
    {
        return type;
    }

    /**
     * Drops a single trailing '/'; the path must be non-empty.
     */
    static String cleanPath(String path)
    {
        if (path.charAt(path.length() - 1) == '/') {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    protected DBCollection getWebdavCollection() {
        // A null session makes the servlet use the current session.
        return getDbWebResourceRoot().getWebdavCollection(null);
    }

    public final DbWebResourceRoot getDbWebResourceRoot()
    {
        return root;
    }

    /**
     * Fetch the document for path, with or without a trailing '/'
     * @param path
     * @param includeContent
     * @param addIfNotExists if true and no document exists, insert a new one and ensure its parent
     */
    protected void ensureDocument(String path, boolean includeContent,
            boolean addIfNotExists)
    {
        // Queries both "x" and "x/" so a resource is found whether or not the caller's path
        // carries the trailing slash. The projection excludes the content field unless
        // includeContent is set, which keeps metadata lookups from loading file bodies. A new
        // document is built from this object's own fields, not from the path argument, and is
        // followed by ensureParent, which recurses upward through ensureDocument until an ancestor
        // already has a document or "/" is reached.
        DBCollection collection = null;
        try {
            collection = getWebdavCollection();
            final DBObject fields;
            if (includeContent) {
                fields = new BasicDBObject();
            }
            else {
                fields = new BasicDBObject(FIELD_CONTENT, 0);
            }

            String path1 = cleanPath(path);

            String path2 = path1 + "/";

            BasicDBObject query = new BasicDBObject("$or", Arrays.asList(
                    new BasicDBObject(FIELD_PATH, path1), new BasicDBObject(
                            FIELD_PATH, path2)));

            document = collection.findOne(query, fields);

            if ((document == null) && addIfNotExists) {
                document = createDocument();
                collection.insert(document);
                ensureParent(getPath());
            }
        }
        finally {
            // Runs even when the query or insert throws, so no collection handle is left open.
            AbstractRestServlet.closeDbWithoutException(collection);
        }
    }

    /**
     * Ensure that a document exists for the parent directory of path
     * @param path
     */
    protected void ensureParent(String path)
    {
        // Stops at "/" so recursion from ensureDocument terminates at the root.
        if ((path == null) || (path.length() == 0) || path.equals("/")) {
            return;
        }
        int lastSlash = path.lastIndexOf("/");
        int nextToLastSlash = path.lastIndexOf("/", lastSlash - 1);
        String parentPath;
        // "/a/b.txt" has its last slash at 2, before the end, giving "/a/"; "/a/b/" ends in a
        // slash, so the one before it (at 2) is used, also giving "/a/".
        if (lastSlash < path.length() - 1) {
            parentPath = path.substring(0, lastSlash + 1);
        }
        else {
            parentPath = path.substring(0, nextToLastSlash + 1);
        }
        // Built without a fetch; ensureDocument then looks it up and inserts it only if missing.
        DbWebResource parent = new DbWebResource(root, parentPath, false);
        parent.ensureDocument(parent.getPath(), false, true);
    }

    /**
     * Either fetch this resource's document or recycle it
     * @param refreshCache -- if true, always re-fetch document
     * @param includeContent -- if true, include the resource's content in fetched document
     * @param addIfNoDocExists -- if true and if document does not exist, add a new, empty document
     * @return a DBObject representing the resource
     *          or null if the resource does not exist yet 
     */
    protected DBObject getDocument(boolean refreshCache,
            boolean includeContent, boolean addIfNoDocExists)
    {
        // A cached document without content is reloaded when content is requested, because
        // ensureDocument may have fetched it with content excluded.
        if ((document == null) || refreshCache) {
            ensureDocument(getPath(), includeContent, addIfNoDocExists);
        }
        else if (includeContent && !document.containsField(FIELD_CONTENT)) {
            ensureDocument(getPath(), includeContent, addIfNoDocExists);
        }

        return document;
    }

    /**
     * Create an empty document with standard field values for this resource
     */
    public DBObject createDocument()
    {
        // The _id is the inherited web-app path, so inserting a second document for the same path
        // fails at the database.
        BasicDBObject document = new BasicDBObject();
        document.append(FIELD_ID, getWebappPath());
        document.append(FIELD_PATH, getPath());
        document.append(FIELD_DIRECTORY, getDirectory());
        document.append(FIELD_PARENT, getParent());
        document.append(FIELD_NAME, getName());
        document.append(FIELD_TYPE, getType());
        // Creation and modification times start equal, in milliseconds since the epoch.
        long now = System.currentTimeMillis();
        document.append(FIELD_CREATE_TIME, now);
        document.append(FIELD_MOD_TIME, now);
        // Only files get content fields; directories carry none, so getContentLength reports 0 for
        // them.
        if (getType().equals("f")) {
            document.append(FIELD_CONTENT, null);
            document.append(FIELD_CONTENT_LENGTH, 0L);
        }
        return document;
    }

    // WebResource interface methods

    @Override
    public long getLastModified()
    {
        // Returns 0 when no document is stored.
        getDocument(false, false, false);
        if (document == null) {
            return 0;
        }
        Object o = document.get(FIELD_MOD_TIME);
        // XXX cast might throw ClassCastException

        return (Long) o;
    }

    @Override
    public boolean exists()
    {
        // An empty parent means this is the root, which exists without a stored document.
        if (parent.length() == 0) {
            return true;
        }
        // While no document is cached this queries the database on every call.
        return getDocument(false, false, false) != null;
    }

    @Override
    public boolean isVirtual()
    {
        return false;
    }

    @Override
    public boolean isDirectory()
    {
        // Type comes from the stored document when present, otherwise from whether the path ends
        // in '/'.
        return type.equals("d") && exists();
    }

    @Override
    public boolean isFile()
    {
        return type.equals("f") && exists();
    }

    @Override
    public boolean delete()
    {
        DBCollection collection = null;
        try {
            collection = getWebdavCollection();
            WriteResult wr;

            if (getType().equals("f")) {
                wr = collection.remove(new BasicDBObject(FIELD_PATH, getPath()));
            }
            else {
                // remove every document whose directory starts with this directory's path (which
                // ends in '/'), as a range: queries take no anchored regular expressions
                String directory = getDirectory();
                // For directory "a/b/" the range is from "a/b/" up to but not including "a/b0",
                // since '0' is the character after '/'; this covers the directory itself and
                // everything below it.
                wr = collection.remove(new BasicDBObject(FIELD_DIRECTORY, new BasicDBObject("$gte", directory)
                        .append("$lt", directory.substring(0, directory.length() - 1) + '0')));
            }

            // Reports the database acknowledgement; a remove that matched nothing still counts as
            // success here.
            return wr.getLastError().ok();
        }
        finally {
            AbstractRestServlet.closeDbWithoutException(collection);
        }
    }

    @Override
    public String getCanonicalPath()
    {
        return getWebappPath();
    }

    @Override
    public boolean canRead()
    {
        return true;
    }

    /**
     * Return the stored content of the resource, or an empty array if there is none
     */
    @Override
    public byte[] getContent()
    {

        // Always reloads with content, ignoring the cached document.
        ensureDocument(getPath(), true, false);

        if ((document != null) && document.containsField(FIELD_CONTENT)) {
            Object content = document.get(FIELD_CONTENT);
            // Content may come back as a plain array or as a BSON Binary; any other value,
            // including the null that createDocument stores, yields an empty array.
            if (content instanceof byte[]) {
                return (byte[]) content;
            }
            else if (content instanceof Binary) {
                return ((Binary)content).getData();
            }
            return new byte[0];
        }

        return new byte[0];
    }

    /**
     * Return the size in bytes of a file's contents 
     */
    @Override
    public long getContentLength()
    {
        // Loads content along with the length when the cached copy lacks it, although only the
        // length field is read.
        getDocument(false, true, false);
        if ((document != null) && document.containsField(FIELD_CONTENT_LENGTH)) {
            return ((Long)document.get(FIELD_CONTENT_LENGTH)).longValue();
        }
        else {
            return 0L;
        }
    }

    
    /**
     * Update a field in the resource document in the webdav metadata collection
     * The document is created if it does not exist yet
     * 
     * @param field - name of the field to update
     * @param obj - update value object, e.g. byte[] if the field is 'content'
     * @return true if the updated was successful
     */
    public boolean update(String field, Object obj) {
        // Creates the document and any missing parent directories first, so writing a new file
        // also creates its folders.
        ensureDocument(getPath(), true, true);
        document.put(field, obj);

        // Length is kept in step with content: bytes for byte arrays and Binary, characters for a
        // String, Long.MAX_VALUE for any other type.
        if (field.equals(FIELD_CONTENT)) {
            if (obj instanceof byte[]) {
                document.put(FIELD_CONTENT_LENGTH, (long) ((byte[])obj).length);
            }
            else if (obj instanceof String) {
                document.put(FIELD_CONTENT_LENGTH, (long) ((String)obj).length());
            }
            else if (obj instanceof Binary) {
                document.put(FIELD_CONTENT_LENGTH, (long) ((Binary)obj).length());
            }
            else {
                document.put(FIELD_CONTENT_LENGTH, Long.MAX_VALUE);
            }
        }
        
        DBCollection collection = null;
        try {
            collection = getWebdavCollection();
            // The whole document is replaced by removing every row with this path and inserting
            // the updated copy; only the insert's result is returned.
            BasicDBObject query = new BasicDBObject(FIELD_PATH, getPath());
            collection.remove(query);
            WriteResult wr = collection.insert(document);

            return wr.getLastError().ok();
        }
        finally {
            AbstractRestServlet.closeDbWithoutException(collection);
        }
    }

    @Override
    public long getCreation()
    {
        // Returns 0 when no document is stored; the stored value must be a Long.
        getDocument(false, false, false);
        if (document == null) {
            return 0L;
        }
        return (Long)document.get(FIELD_CREATE_TIME);
    }

    @Override
    public URL getURL()
    {
        try {
            // Any failure building the URL is rethrown unchecked.
            return new URL("db://" + getCanonicalPath());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public Certificate[] getCertificates()
    {
        return null;
    }

    @Override
    public Manifest getManifest()
    {
        return null;
    }

    @Override
    protected InputStream doGetInputStream()
    {
        // The whole content is held in memory before the stream is made.
        byte[] content = getContent();
        if (content == null) {
            return null;
        }
        return new ByteArrayInputStream(content);
    }

    @Override
    protected Log getLog()
    {
        return log;
    }

    @Override
    public URL getCodeBase() {
        return getURL();
    }
}
