package com.ibm.nosql.client;

import com.ibm.arcs.basic.unit.ByteValue;
import com.ibm.nosql.informix.util.NamespaceDescriptor;

import java.util.List;

/**
 * An interface used to interact with namespaces (i.e. collections or indexes).
 */
public interface DBNamespace
{

    /**
     * Drops this namespace.
     */
    public boolean drop();

    /**
     * Returns the number of objects in the namespace.
     * 
     * @return the number of objects
     */
    public long count();

    /**
     * Counts the number of objects in the namespace that match the given query.
     * 
     * @param query the query to match against
     * 
     * @return the number of objects that match
     */
    public long count(DBObject query);

    /**
     * Returns the number of objects in the namespace.
     * 
     * @return the number of objects
     */
    public long getCount();

    /**
     * Counts the number of objects in the namespace that match the given query.
     * 
     * @param query the query to match against
     * 
     * @return the number of objects that match
     */
    public long getCount(DBObject query);

    /**
     * Returns the number of objects in the namespace that match the given query.
     * 
     * @param query the query to match against
     * @param fields a set of fields to return
     * 
     * @return the number of objects that match
     */
    public long getCount(DBObject query, DBObject fields);

    /**
     * Returns the number of objects in the namespace that match the given query.
     * 
     * @param query the query to match against
     * @param fields a set of fields to return
     * @param limit the limit on the number of objects
     * @param skip the number of objects to skip
     * 
     * @return the number of objects that match
     */
    public long getCount(DBObject query, DBObject fields, long limit, long skip);

    /**
     * Renames this namespace.
     * 
     * @param newName the new name for this namespace
     */
    public DBNamespace rename(String newName);

    /**
     * Renames this {@code DBNamespace}.
     * 
     * @param newName the new name for this namespace
     * @param dropTarget if a namespace with the new name exists, whether to drop it
     * 
     * @return the new {@code DBNamespace}
     * 
     */
    public DBNamespace rename(String newName, boolean dropTarget);

    /**
     * Returns information on the indices built on this namespace.
     * 
     * @return a list of objects describing the indices
     */
    public List<DBObject> getIndexInfo();

    /**
     * Returns information on the indices built on this namespace that match the query.
     * 
     * @return a list of objects describing the indices
     */
    public List<DBObject> getIndexInfo(DBObject query);

    /**
     * Returns metadata information associated with the underlying Informix collection.
     */
    public CommandResult getStats();

    /**
     * Returns the collection with the given name.
     * 
     * @param n name of collection
     * 
     * @return collection with given name
     */
    public DBCollection getCollection(String n);

    /**
     * Return the namespace name
     * 
     * @return the namespace name
     */
    public String getName();

    /**
     * Returns the full name of this namespace, with the database name.
     * 
     * @return the name of this namespace
     */
    public String getFullName();

    /**
     * Return the DB of this namespace
     * 
     * @return the database
     */
    public DB getDB();

    /**
     * Sets the class to use for all <code>DBObjects</code> created in this namespace
     * 
     * @param aClass the class
     */
    public void setObjectClass(Class<?> aClass);

    /**
     * Get the class being used for all <code>DBObjects</code> created in this namespace
     * 
     * @return class being used for all <code>DBObjects</code>
     */
    public Class<?> getObjectClass();

    /**
     * Sets the internal class for the given path in an object.
     * 
     * @param path the path to map
     * @param c the class to return at this path
     */
    public void setInternalClass(String path, Class<?> c);

    /**
     * Returns a class which maps to the path.
     * 
     * @param path the path to check
     * @return the class
     */
    public Class<?> getInternalClass(String path);

    /**
     * Returns the {@link NamespaceDescriptor}.
     */
    public NamespaceDescriptor getDescriptor();

    /**
     * Returns whether or not this {@code DBNamespace} is a system table.
     */
    public boolean isSystem();

    /**
     * Returns whether or not this {@code DBNamespace} is an index.
     */
    public boolean isIndex();

    /** Forces Informix to compute the count of the namespace. */
    public long computeCount();

    /** Forces Informix to compute the size of the namespace. */
    public ByteValue computeSize();

    /** The approximate size of this namespace in the database. */
    public ByteValue estimateSize();

    /** The approximate storage size of this namespace in the database. Includes un-occupied space. */
    public ByteValue storageSize();

    /**
     * Estimates the size of the namespace (rough).
     * 
     * @param maxSampleSize the maximum sample size
     * @param fastEstimate whether to use a fast estimate
     * @return approx size
     */
    public ByteValue estimateSize(long maxSampleSize, boolean fastEstimate);

    /** Forces Informix to compute the count and size of the namespace. */
    public void updateStatistics();

    /** Returns the page size of the namespace. */
    public ByteValue pageSize();

    /**
     * Re-declared so that equality is stated as part of the namespace contract rather than left to
     * Object. Java still supplies a default, so implementations are not forced to override it. Any
     * override must agree with equals: two namespaces that are equal must return the same hash
     * code, or hash-based collections will miss or duplicate them.
     */
    @Override
    public int hashCode();

    /**
     * Equality here should match hashCode above, and it must be symmetric and transitive across
     * every implementation of this interface. A collection and an index share this one contract,
     * so comparisons between different implementing classes also need to follow these rules.
     */
    @Override
    public boolean equals(Object obj);
}
