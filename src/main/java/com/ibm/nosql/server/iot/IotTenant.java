/*
 * Creates and drops the storage for one IoT tenant, which is a database named after the tenant.
 * Creation builds a device collection with a unique key index, then a BSON timeseries row type,
 * base table and virtual table. Deletion drops the whole database.
 */
package com.ibm.nosql.server.iot;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.util.TimeSeriesDocumentUtilities;
import com.ibm.nosql.server.rest.AbstractRestServlet;

/**
 * Provides constants and methods for creating the constructs needed to work with a tenant
 * in the IoT environment.
 */
public class IotTenant {

    /**
     * The name of the collection that contains device/key information.
     */
    static final String DEVICE_COLLECTION = "device";

    /**
     * The name of the BSON timeseries table.
     */
    static final String TIMESERIES_TABLE = "devicedata_ts";

    /**
     * The name of the BSON timeseries virtual table.
     */
    static final String TIMESERIES_VIRTUAL_TABLE = "devicedata";

    /**
     * Creates the (empty) constructs needed to work with a tenant in the IoT environment.
     */
    static void create(Session session, String tenantName) {
        InformixDB db = null;
        try {
            // The timeseries helpers take the Informix-specific DB, so the session's DB is
            // converted before anything is built.
            db = InformixDB.ensureInformixDB( session.getDB(tenantName) );
            ensureDeviceCollection(db);
            // The row type comes before the base table, and the virtual table call receives the
            // base table name, so the base table must exist first.
            TimeSeriesDocumentUtilities.ensureBSONTimeSeriesRowType(db);
            TimeSeriesDocumentUtilities.ensureBSONTimeSeriesBaseTable(db, TIMESERIES_TABLE);
            TimeSeriesDocumentUtilities.ensureBSONTimeSeriesVirtualTable(db, TIMESERIES_TABLE, TIMESERIES_VIRTUAL_TABLE);
        }
        catch (Exception e) {
            // Any failure, checked or not, surfaces as a NosqlException; steps already completed
            // are not undone.
            throw new NosqlException("unable to create tenant", e);
        } finally {
            // Runs on success and failure alike, so the tenant DB is closed even when a step
            // throws.
            AbstractRestServlet.closeDbWithoutException(db);
        }
    }

    /**
     * Ensures the presence of the collection that contains device/key information.
     *
     * @param db the db for the desired tenant
     *
     * @return the collection
     */
    static DBCollection ensureDeviceCollection(DB db) {
        DBCollection deviceCollection;
        if (!db.doesCollectionExist(DEVICE_COLLECTION)) {
            deviceCollection = db.createCollection(DEVICE_COLLECTION, new BasicDBObject());
            // Duplicate device keys are rejected by this index; it is only built when the
            // collection is new, so an existing collection keeps its indexes as they are.
            deviceCollection.ensureIndex(new BasicDBObject("key", 1), new BasicDBObject("unique", true));
        } else {
            deviceCollection = db.getCollection(DEVICE_COLLECTION);
        }
        return deviceCollection;
    }

    /**
     * Deletes the constructs needed to work with a tenant in the IoT environment.  All data will be lost!!
     * @param session the session used to access the tenant
     * @param tenantName the name of the tenant to delete
     */
    static void delete(Session session, String tenantName) {
        DB db = null;
        try {
            db = session.getDB(tenantName);
            // Drops the entire tenant database, not only the IoT tables, with no existence check
            // first.
            db.dropDatabase();
        } finally {
            AbstractRestServlet.closeDbWithoutException(db);
        }
    }
}
