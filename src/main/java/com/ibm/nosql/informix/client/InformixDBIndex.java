package com.ibm.nosql.informix.client;

import com.ibm.arcs.basic.unit.ByteUnit;
import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.arcs.database.universal.JdbcObjectClosers;
import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.Bytes;
import com.ibm.nosql.client.CommandResult;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBIndex;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ReflectionDBObject;
import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.informix.util.IndexDescriptor;
import com.ibm.nosql.informix.util.InformixCollectionUtils;
import com.ibm.nosql.jdbc.SqlLogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index seen as a namespace of its collection. Sizes come from the sysmaster catalog, and
 * descriptor and page size are loaded lazily.
 */
public class InformixDBIndex implements DBIndex {
    
    protected static final Logger logger = LoggerFactory.getLogger(InformixDBIndex.class);

    /** The informix collection. */
    protected final InformixDBCollection collection;

    /** The full name of the index. */
    protected final String namespace;

    /** The index name. */
    protected final String indexName;

    /** The session options. */
    protected SessionOptions options;

    /** The index descriptor. */
    protected IndexDescriptor descriptor = null;

    /** The options bits. */
    final Bytes.OptionHolder _options;

    /** The page size. */
    private ByteValue pageSize = null;

    protected Class<?> _objectClass = null;
    /**
     * Synchronized because setInternalClass and getInternalClass may run on different threads.
     * Explicit entries win over the reflection wrapper.
     */
    private Map<String,Class<?>> _internalClass = Collections.synchronizedMap(new HashMap<String,Class<?>>());
    private ReflectionDBObject.JavaWrapper _wrapper = null;

    /**
     * Initialize the informix index instance.
     * 
     * @param collection
     *            the informix collection
     * @param indexName
     *            the index name
     */
    protected InformixDBIndex(final InformixDBCollection collection, final String indexName) {
        // Full name is the collection full name plus ".$" plus the index name, e.g. "db.users" and
        // "name_1" give "db.users.$name_1".
        super();

        this.indexName = indexName;
        this.collection = collection;
        this.options = collection.getDB().getSessionOptions();

        namespace = collection.getFullName() + ".$" + indexName;

        _options = new Bytes.OptionHolder(collection.getDB().getNetworkOptions());
    }

    /**
     * Drops the index
     *
     * @return whether the action succeeded
     */    
    public boolean drop() {
        // Always reports failure without touching the database.
        return false;
    }

    /**
     * @return the number of document in the index.
     */
    public long count() {
        // Reports 1 whatever the index holds. The other count variants below ignore their query,
        // fields, limit and skip the same way.
        return 1l;
    }

    /**
     * @return the number of document in the index matching the query.
     */
    public long count(DBObject query) {
        return 1l;
    }

    @Override
    public long getCount() {
        return 1l;
    }

    @Override
    public long getCount(DBObject query) {
        return 1l;
    }

    @Override
    public long getCount(DBObject query, DBObject fields) {
        return 1l;
    }

    @Override
    public long getCount(DBObject query, DBObject fields, long limit, long skip) {
        return 1l;
    }

    public DBNamespace rename(final String newName) {
        final String message = MessageFormat.format("Unable to rename index {0} to {1}", indexName, newName);
        // Always throws, with UnsupportedOperationException as the cause.
        throw new NosqlException(message, new UnsupportedOperationException());
    }

    public DBNamespace rename(final String newName, final boolean dropTarget) {
        final String message = MessageFormat.format("Unable to rename index {0} to {1}", indexName, newName);
        throw new NosqlException(message, new UnsupportedOperationException());
    }

    @Override
    public List<DBObject> getIndexInfo() {
        return Collections.emptyList();
    }

    @Override
    public List<DBObject> getIndexInfo(final DBObject query) {
        return Collections.emptyList();
    }

    public CommandResult getStats() {
        // Sends "collstats" with the name of the owning collection, using the current option
        // bits.
        return getDB().command(new BasicDBObject("collstats", collection.getName()), getOptions());
    }

    /**
     * Gets the collection within this namespace.
     * 
     * @return the collection with the given name
     */
    public DBCollection getCollection(final String n) {
        return collection.getCollection(n);
    }

    /**
     * Gets the name of this index.
     * 
     * @return the name
     */
    public String getName() {
        return indexName;
    }

    /**
     * Gets the full name of this index, in the form <tt>collection-full-name.$index-name</tt>.
     * 
     * @return the name
     */
    public String getFullName() {
        return namespace;
    }

    /**
     * Gets the containing database.
     * 
     * @return the database
     */
    public InformixDB getDB() {
        return collection.getDB();
    }

    public DBCollection getDBCollection() {
        return collection;
    }

    /**
     * Looked up once and cached. Synchronized so concurrent first callers share one catalog
     * lookup. getBsonUdrForKey and getIndexName both go through here, so their first call hits the
     * database.
     */
    public synchronized IndexDescriptor getDescriptor() {
        if (descriptor == null) {
            descriptor = InformixCollectionUtils.getIndexDescriptor(collection.getDB(), namespace, logger);
        }
        return descriptor;
    }

    /**
     * Gets the name of the UDR used for this key.
     * 
     * @param key
     *            the indexed column
     * @return the UDR name
     */
    public String getBsonUdrForKey(final String key) {
        return getDescriptor().getBsonUdrForKey(key);
    }

    /**
     * Gets the name of the table for this index in Informix.
     * 
     * @return the name
     */
    public String getIndexName() {
        return getDescriptor().getIndex();
    }

    /**
     * Sets an option for subsequent queries and commands
     * 
     * @param option
     *            value to add
     */
    public void addOption(final int option) {
        _options.add(option);
    }

    /**
     * Sets the options to be used with queries or commands
     * 
     * @param options
     *            bitmask
     */
    public void setOptions(final int options) {
        _options.set(options);
    }

    /**
     * Resets the options to be used with queries.
     */
    public void resetOptions() {
        _options.reset();
    }

    /**
     * Gets the options that will be used with queries or commands.
     * 
     * @return the current option bit mask
     */
    public int getOptions() {
        return _options.get();
    }

    public boolean isSystem() {
        // Case-sensitive prefix test on the index name.
        return indexName.startsWith("system");
    }

    public boolean isIndex() {
        return true;
    }

    @Override
    public ByteValue computeSize() {
        // Joins the index partition (t1) to its owning table (t3) through the tablock of the
        // partition. Rows where partnum equals tablock are the table's own partition and are
        // excluded. Size is used pages times page size, e.g. 10 pages of 2048 bytes gives 20480
        // bytes. It is cast to INT in SQL.
        InformixDB sysmasterDb = null;
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ByteValue indexSize = ByteValue.ZERO;

        try {
            sysmasterDb = getDB().getSisterDB("sysmaster");
            final StringBuilder indexSizeQuery = new StringBuilder();
            indexSizeQuery
                .append("SELECT t1.dbsname, t3.tabname, t1.tabname AS idxname, (t4.npused * t4.pagesize) :: INT AS size ");
            indexSizeQuery.append("FROM systabnames AS t1, sysptntab AS t2, systabnames AS t3, sysptnhdr AS t4 ");
            indexSizeQuery.append("WHERE t1.partnum = t2.partnum ");
            indexSizeQuery.append("AND t2.partnum != t2.tablock ");
            indexSizeQuery.append("AND t2.tablock = t3.partnum ");
            indexSizeQuery.append("AND t4.partnum = t1.partnum ");

            // Which collection
            indexSizeQuery.append("AND t3.tabname = LOWER(?) ");

            // Which index
            indexSizeQuery.append("AND t1.tabname = LOWER(?)");

            // Both names are lowercased in SQL, so callers may pass any case.
            SqlLogUtils.logSql(indexSizeQuery.toString(), logger);
            connection = sysmasterDb.getConnection();
            pstmt = connection.prepareStatement(indexSizeQuery.toString());
            pstmt.setString(1, collection.getTableName());
            pstmt.setString(2, getIndexName());
            rs = pstmt.executeQuery();
            // No matching partition leaves the size at zero instead of failing.
            if (rs.next()) {
                indexSize = new ByteValue(rs.getInt(4), ByteUnit.BYTE);
            }

        } catch (final SQLException e) {
            // sysmasterDb stays null if getSisterDB failed, so there is no connection to report.
            if (sysmasterDb != null) {
                sysmasterDb.processDatabaseException(e, connection);
            }
            final String message = MessageFormat.format("Unable to determine the size of the index {0}", getName());
            logger.error(message, e);
            throw new NosqlException(message, e);
        } finally {

            // Result set and statement close before the connection goes back to the sister
            // database, whose session is then unset.
            JdbcObjectClosers.closeWithoutException(rs);
            JdbcObjectClosers.closeWithoutException(pstmt);
            if (sysmasterDb != null) {
                sysmasterDb.returnConnection(connection);
                sysmasterDb.unsetSession();
            }
        }

        return indexSize;
    }

    @Override
    public ByteValue estimateSize() {
        // All size estimates reuse the exact catalog query. divisor and updateStatistics are
        // ignored.
        return computeSize();
    }

    @Override
    public ByteValue estimateSize(final long divisor, final boolean updateStatistics) {
        return computeSize();
    }

    @Override
    public ByteValue storageSize() {
        return computeSize();
    }

    /**
     * {@inheritDoc}
     */
    public long computeCount() {
        return collection.computeCount();
    }

    public void updateStatistics() {
        collection.updateStatistics();
    }

    /**
     * Gets the page size configured for the index.
     * 
     * @return the page size
     */
    public synchronized ByteValue pageSize() {
        // Cached only after a successful read. A failure leaves it null, so the next call queries
        // again.
        if (pageSize == null) {

            Connection connection = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                connection = collection.getConnection();
                final String sql = "SELECT pagesize FROM sysindices WHERE idxname = LOWER(?)";
                SqlLogUtils.logSql(sql, logger);
                pstmt = connection.prepareStatement(sql);
                pstmt.setString(1, getIndexName());
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    pageSize = new ByteValue(rs.getInt(1), ByteUnit.BYTE);
                } else {
                    final String message = MessageFormat.format(
                            "Unable to determine the page size of the index {0}. The table {1} was not found in systables.",
                            getName(), getName());
                    logger.error(message);
                    throw new NosqlException(message);
                }
            } catch (final SQLException e) {
                collection.getDB().processDatabaseException(e, connection);
                final String message = MessageFormat.format("Unable to determine the page size of the index {0}",
                        getName());
                logger.error(message, e);
                throw new NosqlException(message, e);
            } finally {
                JdbcObjectClosers.closeWithoutException(rs);
                JdbcObjectClosers.closeWithoutException(pstmt);
                getDB().returnConnection(connection);
            }
        }

        return pageSize;
    }

    /**
     * {@inheritDoc}
     */
    public void setObjectClass(Class<?> c) {
        // Null clears both the class and the wrapper. A non-DBObject class is rejected before any
        // field changes.
        if (c == null) {
            _wrapper = null;
            _objectClass = null;
            return;
        }

        if (!DBObject.class.isAssignableFrom(c))
            throw new IllegalArgumentException(c.getName() + " is not a DBObject");

        _objectClass = c;
        // Only ReflectionDBObject subclasses get a wrapper for resolving internal classes.
        if (ReflectionDBObject.class.isAssignableFrom(c))
            _wrapper = ReflectionDBObject.getWrapper(c);
        else
            _wrapper = null;
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getObjectClass() {
        return _objectClass;
    }

    /**
     * {@inheritDoc}
     */
    public void setInternalClass(String path, Class<?> c) {
        _internalClass.put(path, c);
    }

    /**
     * Gets the class for the internal entry at the given path.
     * 
     * @param path
     * @return the class, or null if none is known
     */
    public Class<?> getInternalClass(String path) {
        Class<?> c = _internalClass.get(path);
        if (c != null)
            return c;
        if (_wrapper == null)
            return null;
        return _wrapper.getInternalClass(path);
    }

}
