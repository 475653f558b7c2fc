/*
 * Holds a server's sharding state behind synchronized accessors and reports it as a shard version
 * document. Every accessor shown locks the instance, so getShardVersionDocument reads all fields
 * under one lock. The getters it calls re-enter that same lock, which does not block in Java.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;

import org.bson.types.BSONTimestamp;
import org.bson.types.ObjectId;

public class ShardInformation {
    protected boolean sharded = false;
    protected String configdb;
    protected BSONTimestamp globalTimestamp;
    protected BSONTimestamp localTimestamp;
    protected boolean initialized = false;
    protected boolean authoritative = false;
    protected ObjectId serverID = null;


    public synchronized boolean isSharded() {
        return sharded;
    }

    public synchronized void setSharded(boolean isSharded) {
        this.sharded = isSharded;
    }

    public synchronized String getConfigDb() { return configdb;}

    public synchronized void setConfigDb(String configdb) {
        this.configdb = configdb;
    }

    public synchronized BSONTimestamp getGlobalTimestamp() {
        return globalTimestamp;
    }

    public synchronized BSONTimestamp getLocalTimestamp() {
        return localTimestamp;
    }

    /**
     * The timestamps and config server are put in as stored, so they are null unless something has
     * assigned them. ok is always the Float 1.0.
     */
    public synchronized DBObject getShardVersionDocument() {
        BasicDBObject doc = new BasicDBObject();
        doc.put("configServer", getConfigDb());
        doc.put("global", getGlobalTimestamp());
        doc.put("inShardedMode", Boolean.valueOf(isSharded()));
        doc.put("mine", getLocalTimestamp());
        doc.put("ok", Float.valueOf(1.0f));
        return doc;

    }
}
