package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.DefaultDBDecoder;
import com.informix.jdbc.IfxBSONObject;

import java.sql.SQLData;
import java.text.MessageFormat;

import org.bson.BSONObject;
import org.bson.BasicBSONEncoder;

/**
 * The data type object for Mongo documents and embedded documents
 *  within relational tables in the Informix JDBC driver.
 */
public class IfxDBObject extends IfxBSONObject implements SQLData, DBObject
{
	/** 
	 * The DBCollection to which this object belongs.
	 */
	protected DBCollection collection = null;	

	/** 
	 * Marks objects that are known to hold only part of the document's fields.
	 */
	private boolean partial = false;
	
	/**
	 * Default Constructor	 
	 */
	public IfxDBObject() { }
	
	/**
	 * Constructor with an Informix Increment Scan BLOB, read from disk. 
	 * @param bytes The blob, already read from disk
	 */
	public IfxDBObject(byte[] bytes)
	{
		this(bytes, null, false);
	}
	
	/**
	 * Constructor with an Informix Increment Scan BLOB and a collection
	 *  that the document is being read from. 
	 * 
	 * @param bytes     The blob, already read from disk.
	 * @param livingIn  The collection that this document is being created from 
	 */
	public IfxDBObject(byte[] bytes, DBCollection livingIn)
	{
		this(bytes, livingIn, false);
	}
	
	/**
	 * Constructor with an Informix Increment Scan BLOB and a collection
	 *  that the document is being read from, and a flag about copying to buffers.
	 * @param bytes         The blob, already read from disk
	 * @param livingIn      The collection that this document is being created from
	 * @param copyBytesFlag Indicates whether the bytes pertaining to the blob should be copied  
	 */
	public IfxDBObject(byte[] bytes, DBCollection livingIn, boolean copyBytesFlag)
	{
	    // copyBytesFlag is passed on to IfxBSONObject, which decides whether the blob is copied.
	    super(bytes, copyBytesFlag);
	    this.collection = livingIn;
	}
	
    /**
     * Creates a IfxDBObject wrapper for the provided dbObject.
     *
     * @param dbObject
     */
    public IfxDBObject(DBObject dbObject) 
    {
    	super(dbObject);
    }
    
    /**
     * Creates a IfxDBObject wrapper for the provided BSONObject.
     *
     * @param bObject
     */
    public IfxDBObject(BSONObject bObject) 
    {
    	super(bObject);
    }
    
	/**
	 * Bytes are encoded lazily. With neither bytes nor an object, an empty document is encoded.
	 */
	protected void ensureBsonObjectBytes() 
	{
		if(this.bsonObjectBytes == null) 
		{
			if(this.bsonObject == null) 
			{
				this.unsafeSetBSONObject(new BasicDBObject());
			}
			
			this.bsonObjectBytes = new BasicBSONEncoder().encode(this.bsonObject);
		}
		else 
		{
			if(this.bsonObject != null) 
			{
				// A change to the object is detected only when its hashCode differs from the one
				// recorded with the bytes.
				if(this.bsonObjectHashCode != this.bsonObject.hashCode()) 
				{
					// The contents of the bsonObject has changed. Recalculate the bytes.
					this.bsonObjectBytes = new BasicBSONEncoder().encode(this.bsonObject);
					this.bsonObjectHashCode = this.bsonObject.hashCode();
				}
			}
		}
	}
	
	/**
	 * Bytes are decoded lazily, using the current collection, so setCollection should be called
	 * before the first access.
	 */
	protected void ensureBsonObject() 
	{
		if(this.bsonObject == null) 
		{
			if(this.bsonObjectBytes != null) 
			{
				this.unsafeSetBSONObject(new DefaultDBDecoder().decode(this.bsonObjectBytes, collection));
			}
			else 
			{
				this.unsafeSetBSONObject(new BasicDBObject());
			}
		}
	}

	
	/**
	 * Method to set the DBCollection on this DBObject.
	 * 
	 * @param livingIn  The new collection.
	 */
	public void setCollection(DBCollection livingIn)
	{
		this.collection = livingIn;
	}
	
	/**
	 * Method to get the DBCollection the document is placed within.
	 * 
	 * @return The collection this document is in.
	 */
	public DBCollection getCollection()
	{
		return this.collection;
	}
	
	@Override
    public byte[] getBytes() { 
        ensureBsonObjectBytes();
        return this.bsonObjectBytes; 
    }
    
    /**
     * Dropping the cached bytes makes the next getBytes re-encode from the new object.
     */
    public void setDBObject(DBObject dbObject) 
    { 
    	if(dbObject == null) 
    	{
    		throw new NullPointerException("The dbObject must not be null");
    	}
    	
    	unsafeSetBSONObject(dbObject);
    	// Null is rejected because the bytes are cleared and the object is their only source.
    	this.bsonObjectBytes = null;
    }
    
    public static IfxDBObject ensureIfxDBObject(Object obj)
    {
    	if(obj == null)
    	{
    		throw new NullPointerException("The object must not be null");
    	}
    	
    	// An IfxDBObject is returned as the same instance. Other DBObject or BSONObject values are
    	// wrapped.
    	if(obj instanceof IfxDBObject) {
			return (IfxDBObject)obj;
		} else if(obj instanceof DBObject) {
			IfxDBObject ifxBsonObj = new IfxDBObject((DBObject)obj);
			return ifxBsonObj;
		} else if(obj instanceof BSONObject) {
			IfxDBObject ifxBsonObj = new IfxDBObject((BSONObject)obj);
			return ifxBsonObj;
		}
		
    	throw new IllegalArgumentException(MessageFormat.format("The specified object is not of type {0} and does not implement the interface {1} or {2}", 
    			IfxDBObject.class.getSimpleName(), 
    			DBObject.class.getSimpleName(), 
    			BSONObject.class.getSimpleName()));
    }
    
    @Override
    public String toString()
    {
        // Decodes the bytes if the object has not been built yet.
        ensureBsonObject();
        StringBuilder b = new StringBuilder();
        b.append(IfxDBObject.class.getSimpleName());
        b.append(" ");
        b.append(this.bsonObject.toString());
        return b.toString();
    }

	@Override
	public void markAsPartialObject() {
		// Nothing shown clears this flag once it is set.
		partial = true;		
	}

	@Override
	public boolean isPartialObject() {
		return partial;
	}
}
