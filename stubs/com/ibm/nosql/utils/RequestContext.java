// Stand-in for the wire listener's request context (com.ibm.nosql.utils.RequestContext): one per
// client connection. The host sets the namespace and header fields of each request with
// setRequest, and a command's document with setCommand; the plug-in reads them, records what the
// client is authenticated for, keeps its own per-connection state as attributes, and adds the
// documents of the reply with addToResponse.
package com.ibm.nosql.utils;

import com.ibm.nosql.socket.Listener;

import org.bson.BSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestContext {

    private final Listener listener;
    private final String clientAddress;
    private final Map<String, Integer> authLevels = new HashMap<String, Integer>();
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private String dbName;
    private String collectionName;
    private Object commandCollection;
    private int documentSize;
    private int flags;
    private int numberToSkip;
    private int numberToReturn;
    private final List<Object> response = new ArrayList<Object>();
    private Object result;

    public RequestContext(Listener listener, String clientAddress) {
        this.listener = listener;
        this.clientAddress = clientAddress;
    }

    /**
     * Starts a request on the namespace "db.collection" ("db.$cmd" for a command, which names no
     * collection); documentSize is the BSON length of the request's (first) document.
     */
    public void setRequest(String namespace, int documentSize, int flags, int numberToSkip, int numberToReturn) {
        int dot = namespace.indexOf('.');
        dbName = dot < 0 ? namespace : namespace.substring(0, dot);
        collectionName = dot < 0 || namespace.endsWith(".$cmd") ? null : namespace.substring(dot + 1);
        commandCollection = null;
        this.documentSize = documentSize;
        this.flags = flags;
        this.numberToSkip = numberToSkip;
        this.numberToReturn = numberToReturn;
        response.clear();
    }

    public Listener getListener() {
        return listener;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public String getDBName() {
        return dbName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /**
     * For a command, the host also gives its document: the collection it names (the value of its
     * first field, as in {findAndModify: "system.users", ...}) is the one isSystemUserCollection
     * answers for.
     */
    public void setCommand(BSONObject command) {
        commandCollection = command.keySet().isEmpty() ? null : command.get(command.keySet().iterator().next());
    }

    public boolean isSystemUserCollection() {
        return "system.users".equals(collectionName != null ? collectionName : commandCollection);
    }

    public int getDocumentSize() {
        return documentSize;
    }

    /** The flags word of the request (for an update, 1 is upsert and 2 multi; for a delete, 1 is single). */
    public int getFlags() {
        return flags;
    }

    public int getNumberToSkip() {
        return numberToSkip;
    }

    public int getNumberToReturn() {
        return numberToReturn;
    }

    /** Whether the client is authenticated at the given level or above on this database or on admin. */
    public boolean userIsAuthenticated(int level) {
        Integer l = authLevels.get(dbName);
        Integer admin = authLevels.get("admin");
        return (l != null && l >= level) || (admin != null && admin >= level);
    }

    /** Records the level the client is authenticated at on this database; a negative level logs it out. */
    public void setAuthenticationLevel(int level) {
        if (level < 0)
            authLevels.remove(dbName);
        else
            authLevels.put(dbName, level);
    }

    public void addToResponse(Object obj) {
        response.add(obj);
    }

    public List<Object> getResponse() {
        return response;
    }

    /** The cursor id of the reply. */
    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
