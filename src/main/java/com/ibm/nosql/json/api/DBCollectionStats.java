package com.ibm.nosql.json.api;

import java.util.ArrayList;

public class DBCollectionStats {

	// set to this value if did not select a particular value
	public final static int UNSELECTED = -999;
	
	private String schema = null;
	private String collection = null;
	/**
	 * -1 in these fields means the value was never set.
	 */
	private long rowcount = -1;
	private long size = -1;
	private double  avgObjSize = -1;
	private double storageSize = -1;
	private double assignedStorageSize = -1;
	private long distinctKeys = -1;
	private int numExtents = -1;
	private int numIndexes = -1;
	private int lastExtentSize = -1;
	private int paddingFactor = -1;
	private int systemFlags = -1;
	private int userFlags = -1;
	private long totalIndexSize = -1;
	private ArrayList<DBObject> allIndexes = null;
	private long numberPages = -1;
	private long columnCount = -1;

	public DBCollectionStats() {}

	/**
	 * Constructs a stats object for a particular schema name and collection name.
	 * @param schema
	 * @param collection
	 */
	public DBCollectionStats(String schema, String collection) {
		this.schema = schema;
		this.collection = collection;
	}

	/**
	 * Sets the schema name.
	 * @param schema
	 */
	public void setSchema(String schema) {
		this.schema = schema;
	}
	
	/**
	 * Returns the schema name.
	 * @return schema name
	 */
	public String getSchema() {
		return schema;
	}

	/**
	 * Sets the collection name.
	 * @param collection
	 */
	public void setCollectionName(String collection) {
		this.collection = collection;
	}

	/**
	 * Returns the collection name.
	 * @return collection name
	 */
	public String getCollectionName() {
		return collection;
	}

    /**
	 * Sets the number of JSON documents in this collection
     * @param rowcount 
     */
    public void setRowcount(long rowcount) {
    	this.rowcount = rowcount;
	}
    /**
     * Returns the number of JSON documents in this collection
	 * @return number of rows
     */
    public long getRowcount() {
		return rowcount;
	}
    /**
     * Sets the total size of the data, in bytes, that are being
     * used for the JSON documents
     * @param size 
     */
    public void setSize(long size) {
		this.size = size;
	}
    /**
     * Returns the total size of the data, in bytes, that are being
     * used for the JSON documents
	 * @return document size
     */
    public long getSize() {
		return size;
	}
    /**
     * Sets the average size of the JSON documents, in bytes
     * @param avgObjSize 
     */
    public void setAverageObjectSize(double avgObjSize) {
    	this.avgObjSize = avgObjSize;
	}
    /**
     * Returns the average size of the JSON documents, in bytes
	 * @return average size
     */
    public double getAverageObjectSize() {
		return avgObjSize;
	}
    /**
     * Sets the total amount of disk space that have been allocated for
     * storing database objects
     * @param storageSize 
     */
    public void setStorageSize(double storageSize) {
		this.storageSize = storageSize;
	}
    /**
     * Returns the total amount of disk space that have been allocated for
     * storing database objects
	 * @return storage size
     */
    public double getStorageSize() {
		return storageSize;
	}
    /**
     * Sets the number of extents that have been allocated for storing
     * collection data or this collection.
     * @param numExtents
     */
    public void setNumberOfExtents(int numExtents) {
    	this.numExtents = numExtents;
	}
    /**
     * Returns the number of extents that have been allocated for storing
     * collection data or this collection.
	 * @return number of extents
     */
    public int getNumberOfExtents() {
		return numExtents;
	}
    /**
     * Sets the number of indexes of this collection.
     * @param numIndexes
     */
    public void setNumberOfIndexes(int numIndexes) {
    	this.numIndexes = numIndexes;
	}
    /**
     * Returns the number of indexes of this collection, falling back to the
     * number of recorded index entries.
	 * @return number of indexes
     */
    public int getNumberOfIndexes() {
		// An explicit positive count wins; otherwise the number of recorded index entries is used,
		// and 0 when none were added.
		if (numIndexes > 0)
		 return numIndexes;
		else if (allIndexes != null)
			return allIndexes.size();
		else
			return 0;
	}
    /**
     * Sets the rowsize of the last extent that have been allocated for storing
     * collection data or this collection.
     * @param lastExtentSize
     */
    public void setLastExtentSize(int lastExtentSize) {
    	this.lastExtentSize = lastExtentSize;
	}    
    /**
     * Returns the rowsize of the last extent that have been allocated for storing
     * collection data or this collection.
	 * @return rowsize of the last extent
     */
    public int getLastExtentSize() {
		return lastExtentSize;
	}
    /**
     * Sets the factor of padding that have been allocated for storing
     * collection data or this collection.
     * @param paddingFactor
     */
    public void setPaddingFactor(int paddingFactor) {
    	this.paddingFactor = paddingFactor;
	}
    /**
     * Returns the factor of padding that have been allocated for storing
     * collection data or this collection.
	 * @return factor of padding size
     */
    public int getPaddingFactor() {
		return paddingFactor;
	}
    /**
     * Sets the factor of system flags of this collection.
     * @param systemFlags
     */
    public void setSystemFlags(int systemFlags) {
    	this.systemFlags = systemFlags;
	}    
    /**
     * Returns the factor of system flags of this collection.
	 * @return factor of system flags
     */
    public int getSystemFlags() {
		return systemFlags;
	}
    /**
     * Sets the factor of user flags of this collection.
     * @param userFlags
     */
    public void setUserFlags(int userFlags) {
    	this.userFlags = userFlags;
	}    
    /**
     * Returns the factor of user flags of this collection.
	 * @return factor of user flags
     */
    public int getUserFlags() {
		return userFlags;
	}

    /**
     * Sets the total size of the indexes of this collection
     * @param totalIndexSize 
     */
    public void setTotalIndexSize(long totalIndexSize) {
		this.totalIndexSize = totalIndexSize;
	}
    /**
     * Returns the total size of the indexes of this collection
	 * @return totalIndexSize
     */
    public long getTotalIndexSize() {
		return totalIndexSize;
	}
    /**
     * Adds information about an index of this collection
     * @param idxName
     * @param avgleafkeysize 
     * @param avgnleafkeysize
     */
    public void setIndexColInfo(String idxName, double avgleafkeysize, double avgnleafkeysize) {
    	if (allIndexes == null) {
    		allIndexes = new ArrayList<DBObject>();
    	}
    	
    	DBObject indexInfo = new BasicDBObject();
    	// A null name is recorded as the default "_id_" index.
    	if (idxName == null)
    		indexInfo.put("indexName", "_id_");
    	else
    		indexInfo.put("indexName", idxName);
    	indexInfo.put("avgleafkeysize", avgleafkeysize);
    	indexInfo.put("avgnleafkeysize", avgnleafkeysize);
    	// This overload has no size value, so indexSize is stored as -1.
    	indexInfo.put("indexSize", -1);
    	allIndexes.add(indexInfo);
	}
    /**
     * Adds information about an index of this collection
     * @param idxName
     * @param avgleafkeysize 
     * @param avgnleafkeysize
     * @param actualSpace
     * @param assignedSpace
     * @param distinctKeys
     */
    public void setIndexColInfo(String idxName, double avgleafkeysize, double avgnleafkeysize, double actualSpace, double assignedSpace, long distinctKeys) {
    	// actualSpace goes into indexSize; assignedSpace and distinctKeys are accepted but not
    	// stored in the entry.
    	if (allIndexes == null) {
    		allIndexes = new ArrayList<DBObject>();
    	}
    	
    	DBObject indexInfo = new BasicDBObject();
    	if (idxName == null)
    		indexInfo.put("indexName", "_id_");
    	else
    		indexInfo.put("indexName", idxName);
    	indexInfo.put("avgleafkeysize", avgleafkeysize);
    	indexInfo.put("avgnleafkeysize", avgnleafkeysize);
    	indexInfo.put("indexSize", actualSpace);
    	allIndexes.add(indexInfo);
	}
    /**
     * Returns all information for indexes  of this collectionName
	 * @return index Information
     */
    public ArrayList<DBObject> getIndexInfo() {
		// Never returns null; the list is created on first access and the caller receives the live
		// list, not a copy.
		if (allIndexes == null) {
    		allIndexes = new ArrayList<DBObject>();
    	}
        return allIndexes;
	}
    
    /**
     * Sets the total number of pages of this table
     * @param numberPages 
     */
    public void setNumberPages(long numberPages) {
		this.numberPages = numberPages;
	}
    /**
     * Returns the total number of pages of this table
	 * @return numberPages
     */
    public long getNumberPages() {
		return numberPages;
	}

	/**
     * Sets the column count of the rows in this table
     * @param columnCount 
     */
    public void setColumnCount(long columnCount) {
		this.columnCount = columnCount;
	}
    /**
     * Returns the column count of the rows in this table
	 * @return columnCount
     */
    public long getColumnCount() {
		return columnCount;
	}
	
    /**
     * Capped collections do not apply here: always false, with -1 as the maximum.
     */
    public boolean getCapped() {
		return false;
	}
    
    public long getCappedMax() {
    	return -1;
    }
    
    public void setAssignedDASD(double assignedDasd) {
    	assignedStorageSize = assignedDasd;
    }
    
    /**
     * Actual DASD and storage size share one field, so this overwrites setStorageSize.
     */
    public void setActualDASD(double actualDasd) {
    	storageSize = actualDasd;
    }
    
    public void setDistinctKeys(long distinctKeys) {
    	this.distinctKeys = distinctKeys;
    }
}
