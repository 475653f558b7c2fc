/*
 * Collects a database name plus row type, base table and virtual table names through chained
 * setters, then build creates whatever time-series objects that database lacks. build runs three
 * steps in a fixed order. It first ensures the row type, then a base table whose time-series
 * column is typed by that row type, then a virtual table over that base table and column. Each
 * step depends on the names set before build, and each later step refers to objects made by an
 * earlier one. Any failure inside the steps reaches the caller as a NosqlException.
 */
package com.ibm.nosql.server.iot;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBCursor;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.util.SystemCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeSeriesBuilder
{
    /**
     * Package-visible default names; of these, only the id and time-series column defaults are
     * assigned to fields here.
     */
    final static String     DEFAULT_ROWTYPE                      = "tsbson";
    final static String     DEFAULT_ROWTYPE_TIMESTAMP_FIELD      = "t";
    final static String     DEFAULT_ROWTYPE_BSON_FIELD           = "data";
    final static String     DEFAULT_BASETABLE                    = "tsdata";
    final static String     DEFAULT_BASETABLE_ID_COLUMN          = "id";
    final static String     DEFAULT_BASETABLE_TIMESERIES_COLUMN  = "ts";
    final static String     DEFAULT_VIRTUALTABLE                 = "tsdata_vti";
    final static String     DEFAULT_VIRTUALTABLE_SUFFIX          = "_vti";

    private String databaseName   = null;
    private String rowTypeName    = null;
    private String rowTypeTimestampField = null;
    private String rowTypeBsonField = null;
    private String baseTableName  = null;
    /**
     * No setter exists for the two column names, so every build uses "id" and "ts" unless these
     * initializers change.
     */
    private String baseTableIdColumn = DEFAULT_BASETABLE_ID_COLUMN;
    private String baseTableTimeSeriesColumn = DEFAULT_BASETABLE_TIMESERIES_COLUMN;
    private String virtualTableName = null;

    /**
     * Each setter stores its value and returns this, so calls chain as new
     * TimeSeriesBuilder().databaseName(n).rowTypeName(r)...build(s).
     */
    public TimeSeriesBuilder databaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public TimeSeriesBuilder rowTypeName(String rowTypeName) {
        this.rowTypeName = rowTypeName;
        return this;
    }

    public TimeSeriesBuilder rowTypeTimestampField(String rowTypeTimestampField) {
        this.rowTypeTimestampField = rowTypeTimestampField;
        return this;
    }

    public TimeSeriesBuilder rowTypeBsonField(String rowTypeBsonField) {
        this.rowTypeBsonField = rowTypeBsonField;
        return this;
    }

    public TimeSeriesBuilder baseTableName(String baseTableName) {
        this.baseTableName = baseTableName;
        return this;
    }

    public TimeSeriesBuilder virtualTableName(String virtualTableName) {
        this.virtualTableName = virtualTableName;
        return this;
    }

    /**
     * Throws only when the database name is null; the other names are not checked here.
     */
    private void verify() {
        if (this.databaseName == null)
            throw new IllegalArgumentException("database name must not be null");

        if (this.baseTableName == null)
        {

        }
                
    }

    public void build(Session s)
    {
        // verify runs before the try block, so its IllegalArgumentException reaches the caller
        // unwrapped rather than as a NosqlException.
        verify();

        try
        {
            final InformixDB db = InformixDB.ensureInformixDB(s.getDB(this.databaseName));
            ensureTimeSeriesRowType(db);
            ensureTimeSeriesBaseTable(db);
            ensureTimeSeriesVirtualTable(db);
        }
        catch (Exception e)
        {
            // The original exception is kept as the cause, so callers can still inspect the
            // underlying database error.
            throw new NosqlException("unable to create tenant", e);
        }
    }

    private void ensureTimeSeriesRowType(InformixDB db)
    {
        // check to see if there is a time-series rowtype with the same name
        // if so check to see if that rowtype matches. If it does not match then delete the existing
        // rowtype so that a new one can be created. If no such rowtype exists, create it.

        final DBCollection rowTypeCollection = db.getCollection(SystemCollection.TIMESERIES_ROWTYPE.getName());
        final BasicDBObject rowTypeQuery = new BasicDBObject("name", this.rowTypeName);
        // The expected definition lists two fields in this order: the timestamp as datetime year
        // to fraction(5), then the bson payload. The stored document is compared against it with
        // equals.
        final BasicDBObject rowType = new BasicDBObject("name", this.rowTypeName).append("fields", Arrays.asList(new BasicDBObject("name", this.rowTypeTimestampField).append("type", "datetime year to fraction(5)"),
                                                                                                                  new BasicDBObject("name", this.rowTypeBsonField).append("type", "bson")));
        boolean createRowType, deleteRowType;
        final DBCursor cursor = rowTypeCollection.find(rowTypeQuery);
        if (cursor.hasNext())
        {
            final DBObject result = cursor.next();
            // Only the first stored row type with this name is compared. A mismatch causes a
            // remove followed by an insert; a match changes nothing, so repeated builds leave an
            // equal row type in place.
            if (!result.equals(rowType))
            {
                deleteRowType = true;
                createRowType = true;
            }
            else
                createRowType = deleteRowType = false;
        }
        else
        {
            createRowType = true;
            deleteRowType = false;
        }

        // Removal must come before insert so the replacement does not sit beside the stale
        // definition under the same name.
        if (deleteRowType)
            rowTypeCollection.remove(rowTypeQuery);

        if (createRowType)
            rowTypeCollection.insert(rowType);
    }

    private void ensureTimeSeriesBaseTable(InformixDB db)
    {
        // Only absence triggers creation; an existing table with other columns is kept as it is.
        if (!db.doesRelationalTableExist(this.baseTableName))
        {
            final BasicDBObject baseTableOptions = new BasicDBObject();
            List<DBObject> baseTableColumns = new ArrayList<DBObject>();
            // The id column is char(128), a primary key and not null, so each id appears in at
            // most one row.
            baseTableColumns.add(new BasicDBObject("name", this.baseTableIdColumn).append("type", "char(128)").append("primaryKey", true).append("notNull", true));
            // The column type names rowTypeName, so it matches the row type created above.
            baseTableColumns.add(new BasicDBObject("name", this.baseTableTimeSeriesColumn).append("type", "timeseries(" + this.rowTypeName + ")"));
            baseTableOptions.put("columns", baseTableColumns);
            db.createCollection(this.baseTableName, baseTableOptions);
        }
    }

    private void ensureTimeSeriesVirtualTable(InformixDB db)
    {
        // As with the base table, an existing table of this name is left unchanged.
        if (!db.doesRelationalTableExist(this.virtualTableName))
        {
            final BasicDBObject virtualTableOptions = new BasicDBObject();
            final BasicDBObject tsVtSpec = new BasicDBObject();
            // The virtual table is tied to the base table and its time-series column, so the base
            // table must already exist.
            tsVtSpec.append("baseTableName", this.baseTableName);
            tsVtSpec.append("newTimeseries", "calendar(ts_1min), origin(2014-01-01 00:00:00.00000), irregular");
            tsVtSpec.append("virtualTableMode", 0);
            tsVtSpec.append("timeseriesColumnName", this.baseTableTimeSeriesColumn);
            virtualTableOptions.put("timeseriesVirtualTable", tsVtSpec);
            db.createCollection(this.virtualTableName, virtualTableOptions);
        }
    }

    /**
     * Drops the whole database named tenantName, not just the tables created by build.
     */
    @SuppressWarnings("unused")
    private void delete(Session s, String tenantName)
    {
        // drop the tenant database
        final DB db = s.getDB(tenantName);
        db.dropDatabase();
    }
}
