package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSON;
import com.ibm.nosql.bson.BSONObject;
import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.api.DB.IndexInfo;
import com.ibm.nosql.json.cache.CacheProvider;
import com.ibm.nosql.json.cmd.CmdLineUtil;
import com.ibm.nosql.json.internal.DataInserter;
import com.ibm.nosql.json.internal.Debug;
import com.ibm.nosql.json.internal.MongoImport;
import com.ibm.nosql.json.internal.NoSQLProperties;
import com.ibm.nosql.json.internal.UniqueFieldLister;
import com.ibm.nosql.json.internal.trace.Log;
import com.ibm.nosql.json.internal.trace.NoSQLLogger;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.json.util.AttributeAnnotations;
import com.ibm.nosql.json.util.JSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A collection of JSON documents. Each collection is a table schema."name"(ID, DATA): ID holds the
 * document's _id and DATA the rest of the document as BSON. Its indexes, the type of its ID column,
 * its temporal columns and its capped setting are rows of SYSTOOLS.SYSJSON_INDEX.
 */
public class DBCollection {

    private static Logger logger__ = Log.getLogger();

    // field of the SYSJSON_INDEX row that describes the ID column
    static final String ID_FIELD = "ID";
    private static final String LOB_TYPE = "BLOB(16M)";
    private static final int DEFAULT_INLINE_LENGTH = 25000;
    // longest string and binary values of an index or ID column
    private static final int MAX_STRING_LENGTH = 1000;
    private static final int MAX_BINARY_LENGTH = 1022;
    private static final int SAMPLE_SIZE = 100;

    private static boolean multiTypedID__ = Boolean.parseBoolean(NoSQLProperties.getProperty(NoSQLProperties.MULTI_TYPED_ID));
    private static int multiTypedIDLength__ = Integer.parseInt(NoSQLProperties.getProperty(NoSQLProperties.MULTI_TYPED_ID_LEN));

    final DB db_;
    final String schema_;
    final String name_;
    final String fullname_;                  // schema."name" as used in SQL
    boolean idIsMultiTyped_;                 // ID holds a type byte and an order preserving value
    ArrayList<IndexInfo> timeTravelIdx_ = new ArrayList<IndexInfo>();
    CacheProvider cacheProvider_;
    boolean printStressDebug = false;

    private IndexInfo idInfo_;               // row of the ID column; null while there is no table
    private String idType_ = AttributeAnnotations.TM_OID;
    private int cappedMax_ = -1;             // most documents kept by a capped collection
    private WriteConcern concern_;
    private Class<?> objectClass_;

    DBCollection(DB db, String schema, String name) {
        db_ = db;
        schema_ = schema;
        name_ = name;
        fullname_ = db.getFullName(schema, name);
        loadMetaData();
    }

    /**
     * Reads the ID column, temporal columns and capped setting from the index rows the DB holds.
     */
    private void loadMetaData() {
        idInfo_ = null;
        idType_ = AttributeAnnotations.TM_OID;
        idIsMultiTyped_ = multiTypedID__;
        cappedMax_ = -1;
        ArrayList<IndexInfo> timeIdx = new ArrayList<IndexInfo>();
        HashMap<String, Object> map = getMetaData();
        if (map != null) {
            for (Object o : map.values()) {
                for (Object i : (BasicDBList) o) {
                    IndexInfo idx = (IndexInfo) i;
                    if (isTemporal(idx))
                        timeIdx.add(idx);
                    else if (idx.idxName == null && ID_FIELD.equals(idx.field))
                        idInfo_ = idx;
                }
            }
        }
        if (idInfo_ != null) {
            idType_ = idInfo_.dataType;
            idIsMultiTyped_ = (idInfo_.direction & DB.ID_DIRECTION_BITMASK_MULTI_TYPED_ID) != 0;
            if (idInfo_.options != null && idInfo_.options.length() > 0) {
                BasicDBObject options = (BasicDBObject) JSON.parse(idInfo_.options);
                if (options.get("capped") != null && DBQueryCommon.getBoolVal(options.get("capped")))
                    cappedMax_ = DBCursor.getIntVal(options.get("max"));
            }
        }
        timeTravelIdx_ = timeIdx;
    }

    private static boolean isTemporal(IndexInfo idx) {
        return IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_START.equals(idx.idxtype)
            || IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_END.equals(idx.idxtype)
            || IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_START.equals(idx.idxtype)
            || IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_END.equals(idx.idxtype);
    }

    /**
     * The index rows of this collection, keyed by field: each value is a BasicDBList of IndexInfo.
     */
    HashMap<String, Object> getMetaData() {
        BasicDBObject indexInfo = db_.metaData_.indexInfo_;
        return indexInfo == null ? null : (BasicDBObject) indexInfo.get(fullname_);
    }

    /**
     * Reloads the index rows of the DB's schema and what this collection derives from them.
     */
    void reloadIndexes(Connection con) {
        db_.loadIndexInfo(con);
        loadMetaData();
    }

    private void reloadIndexes() {
        Connection con = getConnection();
        try {
            reloadIndexes(con);
        } finally {
            DBData.close(con);
        }
    }

    private Connection getConnection() {
        return db_.ds_.getConnection(db_.getUser2(), db_.getPass2());
    }

    public DB getDB() {
        return db_;
    }

    public String getCollectionName() {
        return name_;
    }

    /**
     * @return the table name as used in SQL, for example TEST."friends"
     */
    public String getFullName() {
        return fullname_;
    }

    public String getDatabaseSchema() {
        return schema_;
    }

    public WriteConcern getWriteConcern() {
        return concern_ != null ? concern_ : db_.getWriteConcern();
    }

    public void setWriteConcern(WriteConcern concern) {
        concern_ = concern;
    }

    /**
     * @return the class of the documents a cursor returns, or null for BasicDBObject
     */
    public Class<?> getObjectClass() {
        return objectClass_;
    }

    public void setObjectClass(Class<?> c) {
        objectClass_ = c;
    }

    public void setCacheProvider(CacheProvider cacheProvider) {
        cacheProvider_ = cacheProvider;
    }

    /**
     * SQL that replaced the given SQL after it failed (on arrays, with SQLSTATE 22547), or the
     * given SQL itself.
     */
    String getReplacedSql(String sql) {
        Map<String, String> map = db_.metaData_.queryMap_.get(fullname_);
        String replaced = map == null || sql == null ? null : map.get(sql);
        return replaced != null ? replaced : sql;
    }

    void setReplacedSql(String oldSql, String newSql) {
        if (oldSql == null || newSql == null)
            return;
        Map<String, String> map = db_.metaData_.queryMap_.get(fullname_);
        if (map == null) {
            db_.metaData_.queryMap_.putIfAbsent(fullname_, new java.util.concurrent.ConcurrentHashMap<String, String>());
            map = db_.metaData_.queryMap_.get(fullname_);
        }
        map.put(oldSql, newSql);
    }

    // ------------------------------------------------------------------------------------------
    // Table and ID

    /**
     * The column definition of ID for an _id value (or for the value getObjectID made of it).
     */
    static String guessIDColumnType(Object id) {
        if (multiTypedID__)
            return "ID VARCHAR(" + multiTypedIDLength__ + ") FOR BIT DATA";
        if (id == null || id instanceof ObjectId || (id instanceof byte[] && ((byte[]) id).length == 12))
            return "ID CHAR(12) FOR BIT DATA";
        if (id instanceof Integer || id instanceof Short || id instanceof Byte)
            return "ID INTEGER";
        if (id instanceof Long)
            return "ID BIGINT";
        if (id instanceof BigDecimal)
            return "ID DECFLOAT(34)";
        if (id instanceof Number)
            return "ID DOUBLE";
        if (id instanceof String)
            return "ID VARCHAR(" + MAX_STRING_LENGTH + ")";
        if (id instanceof java.util.Date)
            return "ID TIMESTAMP";
        return "ID VARCHAR(" + MAX_BINARY_LENGTH + ") FOR BIT DATA";
    }

    // type marker of the ID column for a column definition of guessIDColumnType or of the options
    private String idTypeFor(String idColumnDDL, Object id) {
        String ddl = idColumnDDL.toUpperCase();
        if (id instanceof BSONObject)
            return "$object";
        if (ddl.contains("CHAR(12) FOR BIT DATA") && !ddl.contains("VARCHAR"))
            return AttributeAnnotations.TM_OID;
        if (ddl.contains("FOR BIT DATA"))
            return AttributeAnnotations.TM_BINARY;
        if (ddl.contains("BIGINT"))
            return AttributeAnnotations.TM_LONG;
        if (ddl.contains("INT"))
            return AttributeAnnotations.TM_INTEGER;
        if (ddl.contains("DOUBLE") || ddl.contains("DECFLOAT"))
            return AttributeAnnotations.TM_NUMBER;
        if (ddl.contains("TIMESTAMP") || ddl.contains("DATE"))
            return AttributeAnnotations.TM_DATE;
        return AttributeAnnotations.TM_STRING;
    }

    /**
     * The BSON type of the _id values: 7 ObjectId, 2 string, 16 int, 18 long, 1 number, 9 date,
     * 5 binary, 3 document.
     */
    byte getIDBSONType() {
        if (AttributeAnnotations.TM_OID.equals(idType_)) return 7;
        if (AttributeAnnotations.TM_STRING.equals(idType_)) return 2;
        if (AttributeAnnotations.TM_INTEGER.equals(idType_)) return 16;
        if (AttributeAnnotations.TM_LONG.equals(idType_)) return 18;
        if (AttributeAnnotations.TM_NUMBER.equals(idType_)) return 1;
        if (AttributeAnnotations.TM_DATE.equals(idType_)) return 9;
        if ("$object".equals(idType_)) return 3;
        return 5;
    }

    /**
     * The value of the ID column for a document; a new ObjectId is added as _id when it has none.
     */
    Object getObjectID(DBObject o) {
        Object id = o.get("_id");
        if (id == null) {
            id = new ObjectId();
            // an ID column of strings holds a new id as its hex text
            if (!idIsMultiTyped_ && AttributeAnnotations.TM_STRING.equals(idType_))
                id = id.toString();
            o.put("_id", id);
        }
        if (idIsMultiTyped_)
            return IDEncoder.encode(id);
        if (id instanceof ObjectId)
            return ((ObjectId) id).toByteArray();
        if (id instanceof Binary)
            return ((Binary) id).getData();
        if (id instanceof BSONObject)
            return BSON.encodeObjectField(id);
        return id;
    }

    void CheckBsonLength(byte[] bson) {
        if (bson != null && bson.length > db_.getMaxBsonObjectSize())
            throw new DBException(Messages.getText("TXT_0104", "DATA", bson.length + " bytes", "BSON"));
    }

    /**
     * Creates the table with the given ID column and records its ID column.
     */
    void createTable(Connection con, String idColumnDDL) {
        createTable(con, idColumnDDL, null, null);
    }

    private void createTable(Connection con, String idColumnDDL, DBObject spec, Object id) {
        int inline = DEFAULT_INLINE_LENGTH;
        String append = "";
        String[] systemTime = null;
        String[] businessTime = null;
        String options = null;
        if (spec != null) {
            if (spec.get("inline") != null)
                inline = DBCursor.getIntVal(spec.get("inline"));
            if (spec.get("tablespace") != null)
                append += " IN " + spec.get("tablespace");
            if (spec.get("compress") != null)
                append += " COMPRESS " + ("YES".equalsIgnoreCase(String.valueOf(spec.get("compress"))) ? "YES" : "NO");
            systemTime = periodColumns(spec, "systemTime");
            businessTime = periodColumns(spec, "businessTime");
            if (spec.get("capped") != null && DBQueryCommon.getBoolVal(spec.get("capped"))) {
                int max = spec.get("max") != null ? DBCursor.getIntVal(spec.get("max")) : DBCursor.getIntVal(spec.get("size"));
                options = new BasicDBObject("capped", true).append("max", max).toString();
            }
        }
        boolean multi = idColumnDDL.toUpperCase().contains("VARCHAR(" + multiTypedIDLength__ + ") FOR BIT DATA") && multiTypedID__;
        String sql = CmdLineUtil.generateDefaultDDL(fullname_, LOB_TYPE, inline, true,
                systemTime == null ? null : quote(systemTime[0]), systemTime == null ? null : quote(systemTime[1]),
                businessTime == null ? null : quote(businessTime[0]), businessTime == null ? null : quote(businessTime[1]),
                idColumnDDL, append);
        Debug.out.println(sql);
        try {
            DBData.update(db_, con, sql);
        } catch (DBException ex) {
            // made meanwhile by another writer, which records it
            if (!"42710".equals(ex.getSQLState()))
                throw ex;
            reloadIndexes(con);
            return;
        }

        IndexInfo idx = newIndexInfo(null, ID_FIELD, null, 0, "ID", DB.ID_DIRECTION_BITMASK_ASC
                | (multi ? DB.ID_DIRECTION_BITMASK_MULTI_TYPED_ID : 0), 1, IndexInfo.INDEX_COL_TYPE_NORMAL);
        idx.dataType = idTypeFor(idColumnDDL, id);
        idx.options = options;
        idx.insert(db_, con);
        if (systemTime != null) {
            newIndexInfo(null, systemTime[0], "TIMESTAMP", 0, quote(systemTime[0]), 1, 0,
                    IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_START).insert(db_, con);
            newIndexInfo(null, systemTime[1], "TIMESTAMP", 0, quote(systemTime[1]), 1, 0,
                    IndexInfo.INDEX_COL_TYPE_SYSTEM_TEMPORAL_END).insert(db_, con);
        }
        if (businessTime != null) {
            newIndexInfo(null, businessTime[0], "TIMESTAMP", 0, quote(businessTime[0]), 1, 0,
                    IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_START).insert(db_, con);
            newIndexInfo(null, businessTime[1], "TIMESTAMP", 0, quote(businessTime[1]), 1, 0,
                    IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_END).insert(db_, con);
        }
        reloadIndexes(con);
    }

    // the two field names of a period option, such as systemTime: ["sysStart", "sysEnd"]
    private static String[] periodColumns(DBObject spec, String option) {
        Object o = spec.get(option);
        if (o == null)
            return null;
        if (!(o instanceof List) || ((List<?>) o).size() != 2)
            throw new DBException(Messages.getText("TXT_0325", option, o));
        return new String[] { String.valueOf(((List<?>) o).get(0)), String.valueOf(((List<?>) o).get(1)) };
    }

    private IndexInfo newIndexInfo(String idxName, String field, String dataType, int length, String colName,
            int direction, int unique, String idxtype) {
        IndexInfo idx = new IndexInfo();
        idx.idxName = idxName;
        idx.collection = name_;
        idx.collectionSchema = schema_;
        idx.field = field;
        idx.dataType = dataType;
        idx.length = length;
        idx.colName = colName;
        idx.direction = direction;
        idx.unique = unique;
        idx.idxtype = idxtype;
        return idx;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String literal(String s) {
        return s.replace("'", "''");
    }

    /**
     * Creates the table of the collection. Options: _id (type of the _id values: $int, $long,
     * $number, $date, $timestamp, $oid, or [$string, length], [$binary, length]), inline, tablespace,
     * compress, systemTime and businessTime ([startField, endField]), capped with size or max.
     */
    public void createCollection(DBObject spec) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "createCollection", spec);

        String idDDL = guessIDColumnType(null);
        if (spec != null && spec.get("_id") != null && !multiTypedID__) {
            Object type = spec.get("_id");
            int length = 0;
            if (type instanceof List && ((List<?>) type).size() > 0) {
                if (((List<?>) type).size() > 1)
                    length = DBCursor.getIntVal(((List<?>) type).get(1));
                type = ((List<?>) type).get(0);
            }
            if (!AttributeAnnotations.TM_OID.equals(type)) {
                String sqlType = DBQueryCommon.getDB2DataType(String.valueOf(type), length);
                idDDL = "ID " + (sqlType.equals("VARCHAR(2048)") ? "VARCHAR(" + MAX_STRING_LENGTH + ")"
                        : sqlType.equals("VARCHAR(2048) FOR BIT DATA") ? "VARCHAR(" + MAX_BINARY_LENGTH + ") FOR BIT DATA" : sqlType);
            }
        }
        Connection con = getConnection();
        try {
            createTable(con, idDDL, spec, null);
        } finally {
            DBData.close(con);
        }
    }

    /**
     * Drops the table, its indexes and its rows of the index table.
     */
    public WriteResult drop() {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "drop");

        Connection con = getConnection();
        try {
            drop(con);
            return new WriteResult(db_, DBData.buildCommandResult(null), getWriteConcern());
        } catch (DBException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            return new WriteResult(db_, DBData.buildCommandResult(ex), getWriteConcern());
        } finally {
            try {
                reloadIndexes(con);
            } finally {
                DBData.close(con);
            }
        }
    }

    void drop(Connection con) {
        HashMap<String, Object> map = getMetaData();
        if (map != null) {
            for (Object o : map.values()) {
                for (Object i : (BasicDBList) o) {
                    IndexInfo idx = (IndexInfo) i;
                    if (IndexInfo.INDEX_COL_TYPE_FULLTEXT.equals(idx.idxtype))
                        dropTextIndex(con, idx);
                    else if (IndexInfo.INDEX_COL_TYPE_SPARSE.equals(idx.idxtype))
                        dropSideTable(con, idx.idxName);
                }
            }
        }
        try {
            DBData.update(db_, con, "DROP TABLE " + fullname_);
        } catch (DBException ex) {
            if (!"42704".equals(ex.getSQLState()))
                throw ex;
        }
        DBData.update(db_, con, "DELETE FROM SYSTOOLS.SYSJSON_INDEX WHERE UPPER(COLLECTION_SCHEMA) = UPPER(?) AND COLLECTION = ?",
                schema_, name_);
        db_.metaData_.queryMap_.remove(fullname_);
    }

    /**
     * Renames the table; with dropTarget, a collection of the new name is dropped first.
     */
    public void rename(String newName) {
        rename(newName, false);
    }

    public void rename(String newName, boolean dropTarget) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "rename", new Object[] { newName, dropTarget });

        if (dropTarget && db_.collectionExists(schema_, newName))
            db_.getCollection(schema_, newName).drop();
        Connection con = getConnection();
        try {
            DBData.update(db_, con, "RENAME TABLE " + fullname_ + " TO " + quote(newName));
            List<String> renamed = new ArrayList<String>();
            HashMap<String, Object> map = getMetaData();
            if (map != null) {
                for (Object o : map.values()) {
                    for (Object i : (BasicDBList) o) {
                        IndexInfo idx = (IndexInfo) i;
                        if (idx.idxName != null && !IndexInfo.INDEX_COL_TYPE_FULLTEXT.equals(idx.idxtype)
                                && !renamed.contains(idx.idxName)) {
                            renamed.add(idx.idxName);
                            DBData.update(db_, con, "RENAME INDEX " + sqlIndexName(idx.idxName) + " TO "
                                    + quote(newName + "_" + idx.idxName));
                        }
                    }
                }
            }
            DBData.update(db_, con, "UPDATE SYSTOOLS.SYSJSON_INDEX SET COLLECTION = ? WHERE UPPER(COLLECTION_SCHEMA) = UPPER(?)"
                    + " AND COLLECTION = ?", newName, schema_, name_);
            db_.metaData_.queryMap_.remove(fullname_);
            reloadIndexes(con);
        } finally {
            DBData.close(con);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Capped collections

    /**
     * Keeps at most size documents, the oldest are deleted.
     */
    public void convertToCapped(int size) {
        if (idInfo_ == null) {
            DBException dbe = new DBException(Messages.getText("TXT_1174"));
            NoSQLLogger.logThrowable(logger__, dbe);
            throw dbe;
        }
        DBData.update(db_, "UPDATE SYSTOOLS.SYSJSON_INDEX SET OPTIONS = ? WHERE ID = ?",
                new Object[] { new BasicDBObject("capped", true).append("max", size).toString(), idInfo_.id });
        reloadIndexes();
        deleteFromCappedCollection();
    }

    public boolean isCapped() {
        return cappedMax_ > 0;
    }

    /**
     * Deletes the oldest documents (lowest ID) beyond the most a capped collection keeps.
     */
    void deleteFromCappedCollection() {
        if (!isCapped())
            return;
        Object n = DBData.queryFirst(db_, "SELECT COUNT(*) FROM " + fullname_, new Object[0]);
        long extra = n == null ? 0 : ((Number) n).longValue() - cappedMax_;
        if (extra > 0)
            DBData.update(db_, "DELETE FROM " + fullname_ + " WHERE ID IN (SELECT ID FROM " + fullname_
                    + " ORDER BY ID FETCH FIRST " + extra + " ROWS ONLY)", new Object[0]);
    }

    // ------------------------------------------------------------------------------------------
    // Annotations and schema

    /**
     * @return the temporal columns, separated by commas, or "" when there are none
     */
    String getTimeTravelColumns() {
        StringBuilder sb = new StringBuilder();
        for (IndexInfo idx : timeTravelIdx_) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(idx.colName);
        }
        return sb.toString();
    }

    /**
     * Whether a field is known to hold the given JSON type; 4 (array) is known from array indexes.
     */
    boolean getJsonType(String field, int type) {
        HashMap<String, Object> map = getMetaData();
        if (type != 4 || map == null || map.get(field) == null)
            return false;
        for (Object i : (BasicDBList) map.get(field)) {
            String idxtype = ((IndexInfo) i).idxtype;
            if (IndexInfo.INDEX_COL_TYPE_ARRAY.equals(idxtype) || IndexInfo.INDEX_COL_TYPE_SPARSE.equals(idxtype))
                return true;
        }
        return false;
    }

    private String locator(String field) {
        return AttributeAnnotations.makeLocator(schema_, name_, field);
    }

    AttributeAnnotations getAnnotation(String field) {
        return db_.getAnnotation(locator(field));
    }

    void updateAnnotation(String field, String dataTypeName, int dataLength, int typeSource) {
        db_.updateAnnotation(locator(field), dataTypeName, dataLength, typeSource);
    }

    /**
     * Annotates a field with the type of its value in the first sampled document that has it.
     * @return the annotation, or null when no sampled document has the field
     */
    AttributeAnnotations setAnnotationFromSample(String field) {
        DBCursor cursor = find(null, null).limit(SAMPLE_SIZE);
        try {
            while (cursor.hasNext()) {
                Object val = valueAt(cursor.next(), field);
                if (val != null && !(val instanceof BSONObject)) {
                    updateAnnotation(field, typeMarker(val), 0, AttributeAnnotations.TSO_FROM_SAMPLE);
                    return getAnnotation(field);
                }
            }
        } catch (DBException ex) {
            // no table yet: nothing to sample
            if (!"42704".equals(ex.getSQLState()))
                throw ex;
        } finally {
            cursor.close();
        }
        return null;
    }

    // the value at a dotted path of a document
    private static Object valueAt(DBObject doc, String path) {
        Object o = doc;
        for (String part : path.split("\\.")) {
            if (o instanceof BasicDBList) {
                try {
                    o = ((BasicDBList) o).get(Integer.parseInt(part));
                } catch (RuntimeException ex) {
                    return null;
                }
            } else if (o instanceof BSONObject)
                o = ((BSONObject) o).get(part);
            else
                return null;
        }
        return o;
    }

    // type marker of a value, one that queries can cast to (an ObjectId is read as binary)
    private static String typeMarker(Object val) {
        if (val instanceof Integer || val instanceof Short || val instanceof Byte)
            return AttributeAnnotations.TM_INTEGER;
        if (val instanceof Long)
            return AttributeAnnotations.TM_LONG;
        if (val instanceof Number)
            return AttributeAnnotations.TM_NUMBER;
        if (val instanceof Timestamp)
            return AttributeAnnotations.TM_TIMESTAMP;
        if (val instanceof java.util.Date)
            return AttributeAnnotations.TM_DATE;
        if (val instanceof byte[] || val instanceof Binary || val instanceof ObjectId)
            return AttributeAnnotations.TM_BINARY;
        return AttributeAnnotations.TM_STRING;
    }

    /**
     * Records the types of fields for later queries: {field: type} or {field: [type, length]}.
     */
    public void markType(BasicDBObject types) {
        for (Map.Entry<String, Object> e : types.entrySet()) {
            Object type = e.getValue();
            int length = 0;
            if (type instanceof List) {
                List<?> l = (List<?>) type;
                if (l.size() == 0)
                    throw new DBException(Messages.getText("TXT_0372", e.getKey()));
                if (l.size() > 1)
                    length = DBCursor.getIntVal(l.get(1));
                type = l.get(0);
            }
            updateAnnotation(e.getKey(), String.valueOf(type), length, AttributeAnnotations.TSO_EXPLICIT_MARK);
        }
    }

    /**
     * The fields of n documents (all when n is 0 or less), each with the number of documents
     * that have it and its type.
     */
    public BasicDBObject sampleSchema(int n) {
        UniqueFieldLister lister = new UniqueFieldLister();
        DBCursor cursor = find(null, null);
        if (n > 0)
            cursor.limit(n);
        try {
            while (cursor.hasNext())
                lister.add((BasicDBObject) cursor.next());
        } finally {
            cursor.close();
        }
        BasicDBObject schema = new BasicDBObject();
        for (Map.Entry<String, String> e : lister.getFrequencyMap().entrySet())
            schema.put(e.getKey(), e.getValue());
        return schema;
    }

    // ------------------------------------------------------------------------------------------
    // Writes

    public WriteResult insert(DBObject o) {
        return insert(o, getWriteConcern());
    }

    /**
     * Inserts a document; with WriteConcern.NONE the insert is queued and done by the DB's
     * dispatcher, in a batch of the DB it is added to the batch. The table is created on first use.
     */
    public WriteResult insert(DBObject o, WriteConcern concern) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "insert", o);

        if (o == null) {
            DBException dbe = new DBException(Messages.getText("TXT_0100", "insert"));
            NoSQLLogger.logThrowable(logger__, dbe);
            throw dbe;
        }
        Object rawId = o.get("_id");
        Object id = getObjectID(o);
        ArrayList<Object> params = new ArrayList<Object>();
        String sql = buildInsert(o, id, params);
        try {
            if (concern == WriteConcern.NONE && params.size() == 2) {
                ensureTable(rawId != null ? rawId : id, rawId);
                WriteResult wr = new WriteResult(db_, null, concern);
                wr.collection_ = this;
                wr.sql_ = sql;
                wr.id_ = id;
                wr.data_ = (byte[]) params.get(1);
                db_.asyncExec(wr);
                return wr;
            }
            if (db_.inBatch())
                return addToBatch(sql, params);
            int n;
            try {
                n = DBData.update(db_, sql, params.toArray());
            } catch (DBException ex) {
                if (!"42704".equals(ex.getSQLState()))
                    throw ex;
                Connection con = getConnection();
                try {
                    createTable(con, guessIDColumnType(rawId != null ? rawId : id), null, rawId);
                } finally {
                    DBData.close(con);
                }
                sql = buildInsert(o, getObjectID(o), params);
                n = DBData.update(db_, sql, params.toArray());
            }
            return new WriteResult(db_, commandResult(null, n), concern);
        } catch (DBException ex) {
            return failed(ex, concern);
        } catch (SQLException ex) {
            return failed(new DBException(ex), concern);
        }
    }

    // creates the table, if missing, before inserts are queued: the queued inserts of several
    // workers would otherwise race to create it
    private void ensureTable(Object id, Object rawId) {
        if (idInfo_ != null || db_.collectionExists(schema_, name_))
            return;
        Connection con = getConnection();
        try {
            createTable(con, guessIDColumnType(id), null, rawId);
        } finally {
            DBData.close(con);
        }
    }

    // INSERT of a document; a business time period is taken out of the document into its columns
    private String buildInsert(DBObject o, Object id, ArrayList<Object> params) {
        params.clear();
        params.add(id);
        StringBuilder cols = new StringBuilder("ID,DATA");
        StringBuilder values = new StringBuilder("?, ?");
        DBObject doc = o;
        for (IndexInfo idx : timeTravelIdx_) {
            if (IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_START.equals(idx.idxtype)
                    || IndexInfo.INDEX_COL_TYPE_BUSINESS_TEMPORAL_END.equals(idx.idxtype)) {
                if (doc == o) {
                    doc = new BasicDBObject();
                    doc.putAll(o);
                }
                Object t = doc.removeField(idx.field);
                cols.append(',').append(idx.colName);
                values.append(", TIMESTAMP(?)");
                params.add(t == null ? null : t instanceof java.util.Date ? new Timestamp(((java.util.Date) t).getTime()) : t.toString());
            }
        }
        byte[] bson = doc.toBSON(false);
        CheckBsonLength(bson);
        params.add(1, bson);
        return "INSERT INTO " + fullname_ + "(" + cols + ") VALUES(" + values + ")";
    }

    private WriteResult addToBatch(String sql, ArrayList<Object> params) throws SQLException {
        PreparedStatement ps = db_.getStatement(sql);
        for (int i = 0; i < params.size(); i++)
            DBData.setObjectX(ps, i + 1, params.get(i));
        ps.addBatch();
        if (!db_.isInBatch(ps))
            return db_.addBatch(ps);
        return WriteResult.SUCCESS__;
    }

    private CommandResult commandResult(Exception ex, int n) {
        CommandResult cr = new CommandResult(ex);
        cr.put("n", n);
        return cr;
    }

    // the error as a result for the write concerns that do not raise it
    private WriteResult failed(DBException ex, WriteConcern concern) {
        NoSQLLogger.logThrowable(logger__, ex);
        if (concern == WriteConcern.NONE || concern == WriteConcern.NORMAL)
            return new WriteResult(db_, commandResult(ex, 0), concern);
        throw ex;
    }

    /**
     * Inserts documents as one batch; with WriteConcern.NONE it is queued.
     */
    public WriteResult insert(List<DBObject> list) {
        return insert(list, getWriteConcern());
    }

    public WriteResult insert(List<DBObject> list, WriteConcern concern) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "insert", list);

        if (list == null || list.size() == 0)
            return new WriteResult(db_, commandResult(null, 0), concern);
        if (!timeTravelIdx_.isEmpty() || db_.inBatch()) {
            int n = 0;
            for (DBObject o : list)
                n += insert(o, concern).getN();
            return new WriteResult(db_, commandResult(null, n), concern);
        }
        // written unlike the INSERT of one document, so that the asynchronous inserter does not
        // take this batch for one document of a run of single inserts
        String sql = "INSERT INTO " + fullname_ + " (ID, DATA) VALUES (?, ?)";
        if (concern == WriteConcern.NONE) {
            Object id = list.get(0).get("_id");
            ensureTable(id != null ? id : getObjectID(list.get(0)), id);
            WriteResult wr = new WriteResult(db_, null, concern);
            wr.collection_ = this;
            wr.sql_ = sql;
            wr.batch_ = list.toArray(new DBObject[list.size()]);
            db_.asyncExec(wr);
            return wr;
        }
        Object firstId = list.get(0).get("_id");
        Connection con = getConnection();
        try {
            try {
                return new WriteResult(db_, commandResult(null, insertBatch(con, sql, list)), concern);
            } catch (SQLException ex) {
                SQLException cause = ex instanceof BatchUpdateException && ex.getNextException() != null ? ex.getNextException() : ex;
                if (!"42704".equals(cause.getSQLState()) && !"42704".equals(ex.getSQLState()))
                    throw new DBException(ex);
                createTable(con, guessIDColumnType(firstId != null ? firstId : getObjectID(list.get(0))), null, firstId);
                return new WriteResult(db_, commandResult(null, insertBatch(con, sql, list)), concern);
            }
        } catch (DBException ex) {
            return failed(ex, concern);
        } catch (SQLException ex) {
            return failed(new DBException(ex), concern);
        } finally {
            DBData.close(con);
        }
    }

    private int insertBatch(Connection con, String sql, List<DBObject> list) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (DBObject o : list) {
                DBData.setObjectX(ps, 1, getObjectID(o));
                byte[] bson = o.toBSON(false);
                CheckBsonLength(bson);
                ps.setBytes(2, bson);
                ps.addBatch();
            }
            ps.executeBatch();
            return list.size();
        } finally {
            DBData.close(ps);
        }
    }

    /**
     * Inserts a document without _id, else replaces the document of its _id (or inserts it).
     */
    public WriteResult save(BasicDBObject o) {
        if (o.get("_id") == null)
            return insert(o);
        return update(new BasicDBObject("_id", o.get("_id")), o, true, false, getWriteConcern());
    }

    public WriteResult update(DBObject query, DBObject update, boolean upsert, boolean multi) {
        return update(query, update, upsert, multi, getWriteConcern());
    }

    /**
     * Updates the first document the query matches, or all with multi; update holds operators
     * ($set, $inc, ...) or a whole new document. With upsert a document is inserted when none
     * matches.
     */
    public WriteResult update(DBObject query, DBObject update, boolean upsert, boolean multi, WriteConcern concern) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "update", new Object[] { query, update, upsert, multi });

        DBCursor cursor = new DBCursor(query, this);
        return cursor.update(update, upsert, multi, concern);
    }

    public WriteResult remove() {
        return remove(null);
    }

    /**
     * Removes the documents the query matches (all without a query).
     */
    public WriteResult remove(DBObject query) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "remove", query);

        DBCursor cursor = new DBCursor(query, this);
        ArrayList<Object> params = new ArrayList<Object>();
        String sql = cursor.buildDeleteString(params);
        Debug.out.println(sql);
        try {
            if (db_.inBatch())
                return addToBatch(sql, params);
            return new WriteResult(db_, commandResult(null, DBData.update(db_, sql, params.toArray())), getWriteConcern());
        } catch (DBException ex) {
            if ("42704".equals(ex.getSQLState()))
                return new WriteResult(db_, commandResult(null, 0), getWriteConcern());
            return failed(ex, getWriteConcern());
        } catch (SQLException ex) {
            return failed(new DBException(ex), getWriteConcern());
        }
    }

    /**
     * Updates or removes the first document the query matches in sort order, and returns it as it
     * was before (or after, with returnNew). With fullResponse the document is the "value" of a
     * result that tells what happened.
     */
    public DBObject findAndModify(DBObject query, DBObject fields, DBObject sort, boolean remove, DBObject update,
            boolean returnNew, boolean upsert, boolean fullResponse) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "findAndModify", new Object[] { query, fields, sort, remove, update });

        if (!remove && update == null) {
            DBException dbe = new DBException(Messages.getText("TXT_0120", "findAndModify", "update"));
            NoSQLLogger.logThrowable(logger__, dbe);
            throw dbe;
        }
        BasicDBObject cmd = new BasicDBObject();
        cmd.put("query", query);
        cmd.put("fields", fields);
        cmd.put("sort", sort);
        cmd.put("remove", remove);
        cmd.put("update", update);
        cmd.put("new", returnNew);
        cmd.put("upsert", upsert);
        cmd.put("fullresponse", fullResponse);
        DBCursorFindAndModify cursor = new DBCursorFindAndModify(cmd, this);
        try {
            return cursor.hasNext() ? cursor.next() : null;
        } finally {
            cursor.close();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Reads

    public DBCursor find() {
        return find(null, null);
    }

    public DBCursor find(DBObject query) {
        return find(query, null);
    }

    /**
     * @param query the documents to find, null for all
     * @param projection the fields to return ({a:1}) or to leave out ({a:0}), null for all
     */
    public DBCursor find(DBObject query, DBObject projection) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "find", new Object[] { query, projection });
        return new DBCursor(query, projection, this);
    }

    public DBObject findOne() {
        return findOne((DBObject) null, null, null, 0);
    }

    /**
     * @return the document of this _id, or null
     */
    public DBObject findOne(Object id) {
        return findOne(new BasicDBObject("_id", id), null, null, 0);
    }

    public DBObject findOne(DBObject query) {
        return findOne(query, null, null, 0);
    }

    public DBObject findOne(DBObject query, DBObject projection) {
        return findOne(query, projection, null, 0);
    }

    public DBObject findOne(DBObject query, DBObject projection, DBObject orderBy) {
        return findOne(query, projection, orderBy, 0);
    }

    public DBObject findOne(DBObject query, DBObject projection, int offset) {
        return findOne(query, projection, null, offset);
    }

    public DBObject findOne(DBObject query, int offset) {
        return findOne(query, null, null, offset);
    }

    private DBObject findOne(DBObject query, DBObject projection, DBObject orderBy, int offset) {
        DBCursor cursor = find(query, projection).limit(1).skip(offset);
        if (orderBy != null)
            cursor.sort(orderBy);
        try {
            return cursor.hasNext() ? cursor.next() : null;
        } finally {
            cursor.close();
        }
    }

    public long count() {
        return count(null);
    }

    public long count(DBObject query) {
        return find(query, null).count();
    }

    /**
     * The distinct values of a field in the documents the query matches.
     */
    public List<Object> distinct(String key, DBObject query, DBObject orderBy, int limit, int offset) {
        DBCursorDistinct cursor = new DBCursorDistinct(query, new BasicDBObject(key, 1), this);
        cursor.limit(limit);
        cursor.offset(offset);
        if (orderBy != null)
            cursor.sort(orderBy);
        List<Object> values = new ArrayList<Object>();
        try {
            while (cursor.hasNext()) {
                DBObject o = cursor.next();
                values.add(o == null ? null : valueAt(o, key));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * The distinct combinations of the key fields, as an aggregation ($match, $distinct, $sort,
     * $skip, $limit) whose cursor can be counted.
     */
    public DBCursor distinctAsCursor(DBObject keys, DBObject query, DBObject orderBy, int limit, int offset) {
        DBCursorAggregate cursor = new DBCursorAggregate(this, pipeline(query, new BasicDBObject(DBQueryBuilder.TASK_DISTINCT, keys),
                orderBy, limit, offset));
        cursor.useAsDistinct();
        return cursor;
    }

    /**
     * One document per group of a $group definition ({_id: key, field: {$sum: ...}, ...}).
     */
    public DBCursor groupAsCursor(DBObject group, DBObject query, DBObject orderBy, int limit, int offset) {
        return new DBCursorAggregate(this, pipeline(query, new BasicDBObject(DBQueryBuilder.TASK_GROUP, group), orderBy,
                limit, offset));
    }

    private static ArrayList<DBObject> pipeline(DBObject query, DBObject task, DBObject orderBy, int limit, int offset) {
        ArrayList<DBObject> ops = new ArrayList<DBObject>();
        if (query != null && query.size() > 0)
            ops.add(new BasicDBObject(DBQueryBuilder.TASK_MATCH, query));
        ops.add(task);
        if (orderBy != null && orderBy.size() > 0)
            ops.add(new BasicDBObject(DBQueryBuilder.TASK_SORT, orderBy));
        if (offset > 0)
            ops.add(new BasicDBObject(DBQueryBuilder.TASK_SKIP, offset));
        if (limit > 0)
            ops.add(new BasicDBObject(DBQueryBuilder.TASK_LIMIT, limit));
        return ops;
    }

    /**
     * Runs an aggregation pipeline of tasks ($match, $group, $project, $sort, $skip, $limit,
     * $unwind, $distinct, $timeTravel).
     */
    public DBCursor aggregateAsCursor(DBObject firstOp, DBObject... additionalOps) {
        ArrayList<DBObject> ops = new ArrayList<DBObject>();
        ops.add(firstOp);
        if (additionalOps != null) {
            for (DBObject op : additionalOps)
                ops.add(op);
        }
        return new DBCursorAggregate(this, ops);
    }

    // ------------------------------------------------------------------------------------------
    // Indexes

    public WriteResult ensureIndex(DBObject keys) {
        return createIndex(keys, null);
    }

    public WriteResult ensureIndex(DBObject keys, DBObject options) {
        return createIndex(keys, options);
    }

    /**
     * @param array whether the index is an array index (on one field, with a side table)
     * @param skipInvalid whether documents whose value does not fit the index type are left out
     */
    public WriteResult ensureIndex(DBObject keys, String name, boolean unique, boolean array, boolean skipInvalid) {
        BasicDBObject options = new BasicDBObject();
        if (name != null)
            options.put("name", name);
        options.put("unique", unique);
        options.put("array", array);
        options.put("skipInvalid", skipInvalid);
        return createIndex(keys, options);
    }

    /**
     * Creates an index: each field {field: direction} or {field: [direction, type, length]} becomes
     * a column generated from the documents, and the index is made on these columns. Without a
     * type the type of the field in a sampled document is used. Options: name, unique, array,
     * skipInvalid. An index of the same name is left as it is.
     */
    public WriteResult createIndex(DBObject keys, DBObject options) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "createIndex", new Object[] { keys, options });

        String name = options != null && options.get("name") != null ? String.valueOf(options.get("name")) : indexName(keys);
        boolean unique = options != null && options.get("unique") != null && DBQueryCommon.getBoolVal(options.get("unique"));
        boolean array = options != null && (options.get("array") != null && DBQueryCommon.getBoolVal(options.get("array"))
                || options.get("sparse") != null && DBQueryCommon.getBoolVal(options.get("sparse")));
        int skipInvalid = options != null && options.get("skipInvalid") != null
                && DBQueryCommon.getBoolVal(options.get("skipInvalid")) ? 1 : 0;
        CommandResult cr;
        Connection con = getConnection();
        try {
            if (findIndex(name) == null) {
                if (!db_.collectionExists(schema_, name_))
                    createTable(con, guessIDColumnType(null));
                if (array)
                    createArrayIndex(con, keys, name, skipInvalid);
                else
                    createIndex(con, keys, name, unique, skipInvalid);
            }
            cr = DBData.buildCommandResult(null);
        } catch (DBException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            cr = DBData.buildCommandResult(ex);
        } catch (RuntimeException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            cr = DBData.buildCommandResult(new DBException(ex.getMessage(), ex));
        } finally {
            try {
                reloadIndexes(con);
            } finally {
                DBData.close(con);
            }
        }
        cr.put("indexName", name);
        return new WriteResult(db_, cr, getWriteConcern());
    }

    private void createIndex(Connection con, DBObject keys, String name, boolean unique, int skipInvalid) {
        StringBuilder columns = new StringBuilder();
        ArrayList<IndexInfo> rows = new ArrayList<IndexInfo>();
        ArrayList<String> added = new ArrayList<String>();
        try {
            for (Map.Entry<String, Object> e : keys.entrySet()) {
                String field = e.getKey();
                IndexInfo idx = newIndexInfo(name, field, e.getValue(), unique ? 1 : 0, IndexInfo.INDEX_COL_TYPE_NORMAL_NOARRAY);
                String sqlType = idx.dataType;
                int length = idx.length;
                int dir = idx.direction;
                idx.skipInvalid = skipInvalid;
                idx.colName = columnFor(field, sqlType);
                if (idx.colName == null) {
                    idx.colName = DBQueryCommon.makeColNameFromField("X_", field);
                    String udfType = DBQueryCommon.getUDFReturnTypeForValue(DBQueryCommon.getObjectForDataType(sqlType, length),
                            length, false, db_.featureSet_.productLevel_.serverType_ == 1);
                    String sql = "ALTER TABLE " + fullname_ + " ADD COLUMN " + idx.colName + " " + sqlType
                            + " GENERATED ALWAYS AS (JSON_VAL(DATA, '" + literal(field) + "', '" + udfType + "'))";
                    Debug.out.println(sql);
                    DBData.update(db_, con, sql);
                    added.add(idx.colName);
                }
                if (columns.length() > 0)
                    columns.append(", ");
                columns.append(idx.colName).append(dir == 1 ? " ASC" : " DESC");
                rows.add(idx);
            }
            String sql = "CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + sqlIndexName(name) + " ON "
                    + fullname_ + " (" + columns + ")";
            Debug.out.println(sql);
            DBData.update(db_, con, sql);
        } catch (RuntimeException ex) {
            for (String col : added)
                dropColumn(con, col);
            throw ex;
        }
        for (IndexInfo idx : rows)
            idx.insert(db_, con);
    }

    // the row of an index on a field: {field: direction} or {field: [direction, type, length]}, without a type
    // the type of the field in a sampled document
    private IndexInfo newIndexInfo(String name, String field, Object spec, int unique, String idxtype) {
        String marker = null;
        int length = 0;
        Object direction = spec;
        if (spec instanceof List) {
            List<?> l = (List<?>) spec;
            if (l.size() < 2)
                throw new DBException(Messages.getText("TXT_0321"));
            direction = l.get(0);
            marker = String.valueOf(l.get(1));
            if (l.size() > 2)
                length = DBCursor.getIntVal(l.get(2));
        }
        int dir = DBCursor.getIntVal(direction);
        if (dir != 1 && dir != -1)
            throw new DBException(Messages.getText("TXT_0372", field));
        if (marker == null) {
            AttributeAnnotations aa = getAnnotation(field);
            if (aa == null)
                aa = setAnnotationFromSample(field);
            marker = aa != null ? aa.getDataTypeMarker() : AttributeAnnotations.TM_STRING;
            length = aa != null ? aa.getLength() : 0;
        }
        if (AttributeAnnotations.TM_OID.equals(marker))
            marker = AttributeAnnotations.TM_BINARY;
        if (length <= 0 || length > MAX_STRING_LENGTH) {
            if (AttributeAnnotations.TM_STRING.equals(marker))
                length = MAX_STRING_LENGTH;
            else if (AttributeAnnotations.TM_BINARY.equals(marker) && (length <= 0 || length > MAX_BINARY_LENGTH))
                length = MAX_BINARY_LENGTH;
        }
        return newIndexInfo(name, field, DBQueryCommon.getDB2DataType(marker, length), length, null, dir, unique, idxtype);
    }

    /**
     * An array index on one field: the side table "t" + collection + "_" + name (DOCID, VALUE) holds a
     * row for each value of the field in each document (each element of an array), filled from the
     * documents and kept by triggers on the collection; queries on the field look for the document in it.
     */
    private void createArrayIndex(Connection con, DBObject keys, String name, int skipInvalid) {
        if (keys.keySet().size() != 1)
            throw new DBException(Messages.getText("TXT_0101", "An array index on several fields"));
        Map.Entry<String, Object> e = keys.entrySet().iterator().next();
        IndexInfo idx = newIndexInfo(name, e.getKey(), e.getValue(), 0, IndexInfo.INDEX_COL_TYPE_SPARSE);
        idx.skipInvalid = skipInvalid;
        String side = sideTable(name);
        String type = DBQueryCommon.getUDFReturnTypeForValue(DBQueryCommon.getObjectForDataType(idx.dataType, idx.length),
                idx.length, true, db_.featureSet_.productLevel_.serverType_ == 1);
        String values = "DATA, '" + literal(idx.field) + "', '" + type + "')) AS T";
        String insert = "INSERT INTO " + side + " (DOCID, VALUE) SELECT N.ID, T.VALUE FROM TABLE(SYSTOOLS.JSON_TABLE(N." + values;
        String delete = "DELETE FROM " + side + " WHERE DOCID = O.ID";
        String[] sqls = {
            "CREATE TABLE " + side + " AS (SELECT ID AS DOCID, CAST(NULL AS " + idx.dataType + ") AS VALUE FROM "
                    + fullname_ + ") WITH NO DATA",
            "CREATE INDEX " + sqlIndexName(name) + " ON " + side + " (VALUE" + (idx.direction == 1 ? " ASC" : " DESC")
                    + ", DOCID)",
            "INSERT INTO " + side + " (DOCID, VALUE) SELECT C.ID, T.VALUE FROM " + fullname_ + " AS C,"
                    + " TABLE(SYSTOOLS.JSON_TABLE(C." + values,
            "CREATE TRIGGER " + trigger(name, "I") + " AFTER INSERT ON " + fullname_
                    + " REFERENCING NEW AS N FOR EACH ROW " + insert,
            "CREATE TRIGGER " + trigger(name, "D") + " AFTER DELETE ON " + fullname_
                    + " REFERENCING OLD AS O FOR EACH ROW " + delete,
            "CREATE TRIGGER " + trigger(name, "U") + " AFTER UPDATE OF DATA ON " + fullname_
                    + " REFERENCING OLD AS O NEW AS N FOR EACH ROW BEGIN ATOMIC " + delete + "; "
                    + insert + "; END" };
        try {
            for (String sql : sqls) {
                Debug.out.println(sql);
                DBData.update(db_, con, sql);
            }
        } catch (RuntimeException ex) {
            dropSideTable(con, name);
            throw ex;
        }
        idx.colName = side;
        idx.insert(db_, con);
    }

    private String sideTable(String name) {
        return db_.getFullName(schema_, "t" + name_ + "_" + name);
    }

    private String trigger(String name, String event) {
        return db_.getFullName(schema_, "t" + name_ + "_" + name + "_" + event);
    }

    // drops the triggers and the side table of an array index, as far as they exist
    private void dropSideTable(Connection con, String name) {
        String[] sqls = { "DROP TRIGGER " + trigger(name, "I"), "DROP TRIGGER " + trigger(name, "D"),
            "DROP TRIGGER " + trigger(name, "U"), "DROP TABLE " + sideTable(name) };
        for (String sql : sqls) {
            try {
                Debug.out.println(sql);
                DBData.update(db_, con, sql);
            } catch (DBException ex) {
                NoSQLLogger.logThrowable(logger__, ex);
            }
        }
    }

    // the name of the index in the schema: index names are the collection's own, as in name_1
    private String sqlIndexName(String name) {
        return db_.getFullName(schema_, name_ + "_" + name);
    }

    // the generated column of an index on the field with this type, if there is one
    private String columnFor(String field, String sqlType) {
        HashMap<String, Object> map = getMetaData();
        if (map == null || map.get(field) == null)
            return null;
        for (Object i : (BasicDBList) map.get(field)) {
            IndexInfo idx = (IndexInfo) i;
            if (idx.idxName != null && idx.colName != null && sqlType.equals(idx.dataType)
                    && IndexInfo.INDEX_COL_TYPE_NORMAL_NOARRAY.equals(idx.idxtype))
                return idx.colName;
        }
        return null;
    }

    private void dropColumn(Connection con, String column) {
        try {
            DBData.update(db_, con, "ALTER TABLE " + fullname_ + " DROP COLUMN " + column);
            DBData.update(db_, con, "CALL SYSPROC.ADMIN_CMD('REORG TABLE " + literal(fullname_) + "')");
        } catch (DBException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
        }
    }

    // the name an index gets without one: field_direction joined by _, as in name_1_age_-1
    private static String indexName(DBObject keys) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : keys.entrySet()) {
            Object v = e.getValue() instanceof List ? ((List<?>) e.getValue()).get(0) : e.getValue();
            if (sb.length() > 0)
                sb.append('_');
            sb.append(e.getKey()).append('_').append(DBCursor.getIntVal(v));
        }
        return sb.toString();
    }

    // the rows of the index of this name
    private List<IndexInfo> findIndex(String name) {
        List<IndexInfo> rows = new ArrayList<IndexInfo>();
        HashMap<String, Object> map = getMetaData();
        if (map != null) {
            for (Object o : map.values()) {
                for (Object i : (BasicDBList) o) {
                    if (name.equals(((IndexInfo) i).idxName))
                        rows.add((IndexInfo) i);
                }
            }
        }
        return rows.isEmpty() ? null : rows;
    }

    public WriteResult dropIndex(String name) {
        return removeIndex(name);
    }

    public WriteResult dropIndex(DBObject keys) {
        return removeIndex(keys);
    }

    /**
     * Removes the index whose fields are the given keys.
     */
    public WriteResult removeIndex(DBObject keys) {
        HashMap<String, Object> map = getMetaData();
        if (map != null && keys.keySet().size() > 0) {
            String field = keys.keySet().iterator().next();
            if (map.get(field) != null) {
                for (Object i : (BasicDBList) map.get(field)) {
                    IndexInfo idx = (IndexInfo) i;
                    List<IndexInfo> rows = idx.idxName == null ? null : findIndex(idx.idxName);
                    if (rows != null && rows.size() == keys.keySet().size())
                        return removeIndex(idx.idxName);
                }
            }
        }
        return removeIndex(indexName(keys));
    }

    /**
     * Removes the index of this name, with its generated columns.
     */
    public WriteResult removeIndex(String name) {
        if (logger__.isLoggable(Level.FINER))
            NoSQLLogger.enter(logger__, this, "removeIndex", name);

        CommandResult cr;
        Connection con = getConnection();
        try {
            List<IndexInfo> rows = findIndex(name);
            if (rows == null)
                throw new DBException(Messages.getText("TXT_1130", name, "index not found"));
            if (IndexInfo.INDEX_COL_TYPE_FULLTEXT.equals(rows.get(0).idxtype)) {
                dropTextIndex(con, rows.get(0));
            } else if (IndexInfo.INDEX_COL_TYPE_SPARSE.equals(rows.get(0).idxtype)) {
                dropSideTable(con, name);
            } else {
                String sql = "DROP INDEX " + sqlIndexName(name);
                Debug.out.println(sql);
                DBData.update(db_, con, sql);
            }
            for (IndexInfo idx : rows) {
                DBData.update(db_, con, "DELETE FROM SYSTOOLS.SYSJSON_INDEX WHERE ID = ?", idx.id);
                if (!IndexInfo.INDEX_COL_TYPE_FULLTEXT.equals(idx.idxtype) && !IndexInfo.INDEX_COL_TYPE_SPARSE.equals(idx.idxtype)
                        && !columnInUse(idx))
                    dropColumn(con, idx.colName);
            }
            cr = DBData.buildCommandResult(null);
        } catch (DBException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            cr = DBData.buildCommandResult(ex);
        } finally {
            try {
                reloadIndexes(con);
            } finally {
                DBData.close(con);
            }
        }
        cr.put("indexName", name);
        return new WriteResult(db_, cr, getWriteConcern());
    }

    // whether another index uses the generated column of an index row
    private boolean columnInUse(IndexInfo row) {
        HashMap<String, Object> map = getMetaData();
        for (Object i : (BasicDBList) map.get(row.field)) {
            IndexInfo idx = (IndexInfo) i;
            if (idx != row && row.colName.equals(idx.colName) && !row.idxName.equals(idx.idxName))
                return true;
        }
        return false;
    }

    public List<DBObject> getIndexInfo() {
        return getIndexInfo(new BasicDBObject());
    }

    /**
     * The indexes of this collection that match the filter (name, key, unique, ...).
     */
    public List<DBObject> getIndexInfo(DBObject filter) {
        BasicDBObject select = new BasicDBObject();
        select.put(DB.INCLUDE_SIDEINDEX, false);
        if (filter != null)
            select.putAll(filter);
        select.put("ns", schema_ + "." + name_);
        return db_.getIndexInfo(select);
    }

    /**
     * Creates a text search index on the fields of the spec ("@" for the whole document).
     */
    public WriteResult createFullTextIndex(BasicDBObject spec, String name) {
        if (name == null)
            name = name_ + "_text";
        CommandResult cr;
        Connection con = getConnection();
        try {
            for (String field : spec.keySet()) {
                DBCollectionTS.createTextIndex(schema_, quote(name_), field, null, DBCollectionTS.FULLTIX_SCHEMA, name, con);
                IndexInfo idx = newIndexInfo(name, field, "VARCHAR(2048)", 0, DBCollectionTS.DEFAULT_COLNAME, 1, 0,
                        IndexInfo.INDEX_COL_TYPE_FULLTEXT);
                idx.options = DBCollectionTS.FULLTIX_SCHEMA;
                idx.insert(db_, con);
            }
            cr = DBData.buildCommandResult(null);
        } catch (SQLException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            cr = DBData.buildCommandResult(new DBException(ex));
        } catch (DBException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            cr = DBData.buildCommandResult(ex);
        } finally {
            try {
                reloadIndexes(con);
            } finally {
                DBData.close(con);
            }
        }
        cr.put("indexName", name);
        return new WriteResult(db_, cr, getWriteConcern());
    }

    public WriteResult removeIndexForText(String name) {
        return removeIndex(name);
    }

    private void dropTextIndex(Connection con, IndexInfo idx) {
        try {
            DBCollectionTS.dropTextIndex(con, idx.options, idx.idxName);
        } catch (SQLException ex) {
            throw new DBException(ex);
        }
    }

    /**
     * Brings a text search index up to date with the documents.
     * @return the name of the index
     */
    public String updateIndexForText(String name) {
        List<IndexInfo> rows = findIndex(name);
        Connection con = getConnection();
        try {
            DBCollectionTS.updateTextIndex(con, rows != null ? rows.get(0).options : DBCollectionTS.FULLTIX_SCHEMA, name);
        } catch (SQLException ex) {
            NoSQLLogger.logThrowable(logger__, ex);
            throw new DBException(ex);
        } finally {
            DBData.close(con);
        }
        return name;
    }

    // ------------------------------------------------------------------------------------------
    // Import, export and statistics

    /**
     * Inserts the documents of a file, one JSON document a line, committing every commitCount
     * documents (never with 0).
     * @return the number of documents inserted
     */
    public long importFile(String fileName, int commitCount) throws Exception {
        DataInserter inserter = new DataInserter();
        inserter.init(this, commitCount);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        try {
            ArrayList<DBObject> batch = new ArrayList<DBObject>();
            String line;
            while ((line = in.readLine()) != null && inserter.getLastError() == null) {
                if (line.trim().length() == 0)
                    continue;
                Object o = JSON.parse(line);
                if (o instanceof BasicDBList) {
                    for (Object e : (BasicDBList) o)
                        batch.add((DBObject) e);
                } else
                    batch.add((DBObject) o);
                if (batch.size() >= SAMPLE_SIZE) {
                    inserter.insertList(batch);
                    batch.clear();
                }
            }
            inserter.insertList(batch);
        } finally {
            in.close();
            inserter.stop();
        }
        if (inserter.getLastError() != null)
            throw inserter.getLastError();
        return inserter.getCount();
    }

    /**
     * Writes the documents to a file, one JSON document a line.
     * @return the number of documents written
     */
    public long exportFile(String fileName) throws IOException {
        long count = 0;
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
        DBCursor cursor = find(null, null).lazyFetch();
        try {
            while (cursor.hasNext()) {
                out.write(String.valueOf(cursor.next()));
                out.newLine();
                count++;
            }
        } finally {
            cursor.close();
            out.close();
        }
        return count;
    }

    public long importMongo(String host, int port, String database, String collection) throws Exception {
        return importMongoSample(host, port, database, collection, 0, null, null);
    }

    public long importMongo(String host, int port, String database, String collection, String user, String password)
            throws Exception {
        return importMongoSample(host, port, database, collection, 0, user, password);
    }

    public long importMongoSample(String host, int port, String database, String collection, int n) throws Exception {
        return importMongoSample(host, port, database, collection, n, null, null);
    }

    /**
     * Copies n documents (all when n is 0 or less) of a collection of a MongoDB server.
     * @return the number of documents copied
     */
    public long importMongoSample(String host, int port, String database, String collection, int n, String user,
            String password) throws Exception {
        Connection con = getConnection();
        try {
            return MongoImport.importData(host, port, database, collection, n, user, password, this, con);
        } finally {
            DBData.close(con);
        }
    }

    public DBObject stats() {
        return stats(0);
    }

    /**
     * Documents, sizes and indexes of the collection; sizes are divided by scale when it is more
     * than 0.
     */
    public DBObject stats(int scale) {
        ArrayList<DBObject> list = populateStatisticsInfo(
                DBData.queryStatisticsInfo(db_, null, schema_, name_, true, null), scale);
        if (list.isEmpty())
            return new BasicDBObject("ns", schema_ + "." + name_).append("count", 0).append("ok", 1);
        return list.get(0);
    }

    /**
     * The statistics of collections as documents: ns, count, size, avgObjSize, storageSize,
     * nindexes, indexSizes, capped, ok.
     */
    static ArrayList<DBObject> populateStatisticsInfo(ArrayList<DBCollectionStats> statistics, int scale) {
        ArrayList<DBObject> list = new ArrayList<DBObject>();
        if (statistics == null)
            return list;
        double divider = scale > 0 ? scale : 1;
        for (DBCollectionStats s : statistics) {
            BasicDBObject o = new BasicDBObject();
            o.put("ns", s.getSchema() + "." + s.getCollectionName());
            o.put("count", number(s.getRowcount()));
            o.put("size", scaled(s.getSize(), divider));
            o.put("avgObjSize", s.getAverageObjectSize());
            o.put("storageSize", scaled(s.getStorageSize(), divider));
            o.put("nindexes", s.getNumberOfIndexes());
            BasicDBObject sizes = new BasicDBObject();
            for (DBObject idx : s.getIndexInfo())
                sizes.put(String.valueOf(idx.get("indexName")), idx.get("indexSize"));
            o.put("indexSizes", sizes);
            o.put("capped", s.getCapped());
            o.put("ok", 1);
            list.add(o);
        }
        return list;
    }

    private static Object scaled(double value, double divider) {
        if (value < 0 || divider == 1)
            return number((long) value);
        return value / divider;
    }

    // an int when the value fits one
    private static Object number(long value) {
        return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
    }

    @Override
    public String toString() {
        return fullname_;
    }
}
