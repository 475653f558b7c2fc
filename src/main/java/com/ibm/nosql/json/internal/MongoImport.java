/*
 * Copies documents from MongoDB through the Mongo Java driver into this library's collections, for
 * either one collection or every non-system collection of a database. importData and
 * importDatabase open a Mongo client, authenticate only when both username and password are
 * non-null, and hand each source and target collection pair to importDataInternal.
 * importDataInternal reads the source cursor, converts each document with processFields, and
 * inserts the results through a DataInserter in batches of ten. processFields, processElements and
 * processValue recurse through nested documents and lists, replacing driver BSON types with their
 * com.ibm.nosql.bson.types counterparts. The client is closed in a finally block, and an
 * IOException is rethrown as a DBException naming the host and port.
 */
package com.ibm.nosql.json.internal;

import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.api.DBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.Mongo;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.BasicBSONList;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

public class MongoImport
{   
    /**
     * Returns the number of documents read from the source, widened to long. A numberDocuments of
     * zero or less imports the whole collection. Exceptions other than IOException propagate
     * unchanged.
     */
    public static long importData(String host, int port, String sourceDatabase, String sourceColl, int numberDocuments,
        String username, String password, DBCollection targetCollection, Connection conn) throws Exception
    {
        Mongo m = null;
        int numDocuments = 0;

        try
        {
            m = new Mongo(host, port);
            DB db = m.getDB(sourceDatabase);
            
            if (username != null && password != null)
            {
                db.authenticate(username, password.toCharArray());
            }

            com.mongodb.DBCollection sourceCollection = db.getCollection(sourceColl);

            numDocuments = importDataInternal(sourceCollection, targetCollection, conn, numberDocuments);
        }
        catch (IOException io)
        {
            throw new DBException("Could not connect to mongodb at host :" + host + " and port :" + port);
        }
        finally
        {
            if (m != null)
            {
                m.close();
            }
        }

        return (long) numDocuments;
    }
    
    /**
     * Returns how many documents were read and queued for insertion. The count is only returned
     * when no insert error occurred; any error is thrown instead.
     */
    private static int importDataInternal(com.mongodb.DBCollection sourceCollection, 
                                      DBCollection targetCollection, Connection conn, int numberDocuments)
                                              throws InterruptedException, Exception
    {
        int commitFrequency = 100; // use our default
        int batchSize = 10; // use our default
        ArrayList<com.ibm.nosql.json.api.DBObject> batch = new ArrayList<com.ibm.nosql.json.api.DBObject>();

        int numDocuments = 0;
        DBCursor sourceCursor = null;

        DataInserter dins = new DataInserter();
        
        try
        {
            // Under autocommit the DataInserter is initialised with a commit frequency of 0
            // instead of the default 100.
            if (conn.getAutoCommit())
            {
                commitFrequency = 0;
            }
            
            // Only a positive count applies a cursor limit. importDatabase passes -1 to read
            // everything.
            if (numberDocuments > 0)
            {
                sourceCursor = sourceCollection.find().limit(numberDocuments);
            }
            else
            {
                sourceCursor = sourceCollection.find();
            }
            
            dins.init(targetCollection, commitFrequency);
            
            while (sourceCursor.hasNext())
            {
                BSONObject sourceDbObject = sourceCursor.next();

                BasicDBObject targetDbObject = processFields(sourceDbObject);

                batch.add(targetDbObject);

                // A batch is sent as soon as it reaches exactly ten documents. For example, 25
                // documents give two inserts of ten inside the loop and one insert of five after
                // it.
                if (batch.size() == batchSize)
                {
                    dins.insertList(batch);

                    // The inserter's error is checked after every batch, so the first failure
                    // stops reading the cursor.
                    if (dins.getLastError() != null)
                    {
                        throw dins.getLastError();
                    }
                    else
                    {
                        batch.clear();
                    }
                }

                numDocuments++;
            } // while

            if (batch.size() > 0)
            {
                dins.insertList(batch);

                if (dins.getLastError() != null)
                {
                    throw dins.getLastError();
                }
                else
                {
                    batch.clear();
                }
            }
        }
        finally
        {
            // stop() runs on every exit path, and its error is checked again afterwards. By Java
            // rules, an exception thrown here replaces any exception already leaving the try
            // block.
            dins.stop();

            if (dins.getLastError() != null)
            {
                throw dins.getLastError();
            }
        }

        return numDocuments;
    }
    
    /**
     * Keys are taken from toMap(), but each value is read back through get(). The result is always
     * a new BasicDBObject, even for a source with no fields.
     */
    private static BasicDBObject processFields(BSONObject sourceDbObject)
    {
        final Map<String, Object> columnMaps = sourceDbObject.toMap();
        final BasicDBObject targetObject = new BasicDBObject();
        
        for (final String field : columnMaps.keySet()) 
        {   
            final Object val = sourceDbObject.get(field);
            
            processValue(targetObject, field, val);
        }

        return targetObject;
    }
    
    /**
     * Each element's index, as a string ("0", "1", …), is used as its field name, so list elements
     * go through the same conversion as document fields.
     */
    private static List<Object> processElements(List<Object> sourceList)
    {
        final BasicDBList targetObject = new BasicDBList();
        
        for (int i = 0; i < sourceList.size(); i++)
        {
            processValue(targetObject, String.valueOf(i), sourceList.get(i));
        }
        
        return targetObject;
    }
    
    /**
     * Puts one converted value into targetObject under field. The first instanceof branch that
     * matches decides the conversion, so branch order matters.
     */
    private static void processValue(DBObject targetObject, final String field, Object val)
    {
        if (val instanceof ObjectId) 
        {
            // The new ObjectId is built from the driver ObjectId's string form.
            com.ibm.nosql.bson.types.ObjectId oid = new com.ibm.nosql.bson.types.ObjectId(val.toString());
            
            targetObject.put(field, oid);
        }
        else if (val instanceof BSONTimestamp)
        {
            BSONTimestamp sts = (BSONTimestamp)val;
            // The seconds and increment parts are copied into a new timestamp.
            com.ibm.nosql.bson.types.BSONTimestamp tts = new com.ibm.nosql.bson.types.BSONTimestamp(sts.getTime(), sts.getInc());
            
            targetObject.put(field, tts);
        }
        else if (val instanceof Binary) 
        {
            Binary sbin = (Binary)val;
            // The target Binary is built from the source's byte array alone.
            com.ibm.nosql.bson.types.Binary tbin = new com.ibm.nosql.bson.types.Binary(sbin.getData());
            
            targetObject.put(field, tbin);
        }
        else if (val instanceof Code)
        {
            Code sCode = (Code)val;
            com.ibm.nosql.bson.types.Code tCode = new com.ibm.nosql.bson.types.Code(sCode.toString());
            
            targetObject.put(field, tCode);
        }
        else if (val instanceof CodeWScope)
        {
            CodeWScope sCodeScope = (CodeWScope)val;
            
            com.ibm.nosql.bson.types.CodeWScope tCodeScope = new com.ibm.nosql.bson.types.CodeWScope(sCodeScope.getCode(), processFields(sCodeScope.getScope()));
            
            targetObject.put(field, tCodeScope);
        }
        else if (val instanceof MaxKey)
        {
            com.ibm.nosql.bson.types.MaxKey tKey = new com.ibm.nosql.bson.types.MaxKey();
            
            targetObject.put(field, tKey);
        }
        else if (val instanceof MinKey)
        {
            com.ibm.nosql.bson.types.MinKey tKey = new com.ibm.nosql.bson.types.MinKey();
            
            targetObject.put(field, tKey);
        }
        else if (val instanceof Symbol)
        {
            Symbol sSymbol = (Symbol)val;
            com.ibm.nosql.bson.types.Symbol tSymbol = new com.ibm.nosql.bson.types.Symbol(sSymbol.getSymbol());
            
            targetObject.put(field, tSymbol);
        }
        else if (val instanceof BasicBSONList)
        {
            // This test must come before the BSONObject branch, because a BasicBSONList is also a
            // BSONObject and would otherwise be converted as a document.
            List<Object> tList = (List<Object>)processElements((List<Object>)val);
            
            targetObject.put(field, tList);
        }
        else if (val instanceof BSONObject) 
        {
            // Nested documents are converted recursively into BasicDBObject.
            BasicDBObject tObj = processFields((BSONObject)val);
            
            targetObject.put(field, tObj);
        }
        else if (val instanceof Double)
        {
            double d = ((Double) val).doubleValue();
            double floor = Math.floor(d);
            
            // Values that have a fraction or lie outside int range stay Double. For example, 2.5
            // has floor 2.0, and 3e10 exceeds Integer.MAX_VALUE. NaN also stays, because NaN never
            // equals its floor.
            if (d != floor || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE)
                targetObject.put(field, val);
            else
            {
                // The value is a whole number in int range here. For example, 3.0 is stored as
                // Integer 3, and -0.0 becomes 0.
                int i = (int) floor;
                
                targetObject.put(field, i); // whole-number doubles are stored as ints
            }
        }
        else 
        {
            // Every other value, including strings, booleans, ints, longs and null, is stored as
            // the same object.
            targetObject.put(field, val);
        }
    }
    
    /**
     * Imports each collection into a target collection of the same name in targetDb, and returns
     * how many collections were imported. Unlike importData, the password is passed on as the
     * given char array.
     */
    public static int importDatabase(String host, int port, String database, String username, char[] password,
                                  Connection targetConn, com.ibm.nosql.json.api.DB targetDb) throws Exception
    {
        Mongo m = null;

        int numDocuments = 0;
        int numCollections = 0;

        try
        {
            m = new Mongo(host, port);
            DB db = m.getDB(database);
            
            if (username != null && password != null)
            {
                db.authenticate(username, password);
            }
            
            for (String sourceCollectionName : db.getCollectionNames())
            {
                // Printed before the "system." check, so skipped collections are also listed.
                System.out.println("Processing collection = " + sourceCollectionName);

                // Collections whose names start with "system." are neither imported nor counted.
                if (sourceCollectionName.startsWith("system."))
                {
                    continue;
                }

                com.mongodb.DBCollection sourceCollection = db.getCollection(sourceCollectionName);

                DBCollection targetCollection = targetDb.getCollection(sourceCollectionName);

                numDocuments = importDataInternal(sourceCollection, targetCollection, targetConn, -1 /*don't limit*/);
                numCollections++;
            }
        }
        catch (IOException io)
        {
            throw new DBException("Could not connect to mongodb at host :" + host + " and port :" + port);
        }
        finally
        {
            if (m != null)
            {
                m.close();
            }
        }

        return numCollections;
    }
}
