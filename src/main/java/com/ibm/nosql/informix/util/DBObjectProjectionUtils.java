package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Encoder;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.informix.query.MongoValueUtils;
import com.ibm.nosql.util.DBObjectUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Utility methods to apply inclusion or exclusion projection to a DBObject.
 */
public class DBObjectProjectionUtils {
    
    /**
     * Applies inclusion or exclusion projection to a DBObject.
     */
    public static DBObject processProjection(DBObject document, DBObject projection) {
        // A null document or projection is returned as-is, so a null projection keeps every field.
        if (document==null || projection==null) {
            return document;
        }
        Map<String, Object> map = projection.toMap();
        boolean include = false;
        boolean exclude = false;
        boolean excludeId = false;
        ArrayList<String> includeList = new ArrayList<String>();
        ArrayList<String> excludeList = new ArrayList<String>();
        
        // Any value that MongoValueUtils does not treat as true counts as an exclusion, not only 0
        // or false.
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            if (MongoValueUtils.isMongoTrueValue(entry.getValue())) {
                include = true;
                includeList.add(entry.getKey());
                //Include the field if necessary
            }
            else {
                //Exclude the field if necessary
                if (entry.getKey().equals("_id")) {
                    // Excluding _id does not set the exclude flag, so {"a":1,"_id":0} is a valid
                    // inclusion projection.
                    excludeId = true;
                }
                else
                    exclude = true;
                    
                // _id is listed here too, so an exclusion projection such as {"_id":0} removes it
                // from the copy.
                excludeList.add(entry.getKey());
            }
        }

        if (include && exclude)
            throw new NosqlException("You cannot mix including and excluding fields in the projection clause.");
        
        // With no included fields, including an empty projection, the exclusion path runs and
        // returns a full copy.
        if (include) {
            return processIncludeProjection(document, includeList, excludeId);
        }
        else {
            return processExcludeProjection(document, excludeList);
        }
    }

    /**
     * Manages an inclusion projection clause
     */
    private static DBObject processIncludeProjection(DBObject document, ArrayList<String> includeList, boolean excludeId) {
        //Iterate on include list
        DBObject newDocument = new BasicDBObject();
        for (String key : includeList) {
            //Check for field
            Object newValue = DBObjectUtils.recursiveGet(document, key);
            
            //Fall back to the parent paths only if value null
            while (newValue==null && key.contains(".")) {
                //Avoid to add a new object if already exists, otherwise you
                //may overwrite on an already extracted object
                key = key.substring(0, key.lastIndexOf("."));
                // Walk up a dotted path that is missing, e.g. "a.b.c" to "a.b" to "a". The deepest
                // parent that exists gets an empty object. It is skipped if the result already
                // holds that path, so fields extracted earlier are not overwritten.
                if (DBObjectUtils.recursiveGet(document, key)!= null && newDocument.get(key)==null) {
                    newValue = new BasicDBObject();    
                }
            }
            DBObjectUtils.recursivePut(newDocument, key, newValue);
        }
            
        // _id is kept by default and is dropped only when the projection explicitly excludes it.
        if (!excludeId) {
            //Add _id to result table if not excluded
            if (newDocument.get("_id")==null)
                newDocument.put("_id", document.get("_id"));
        }
        return newDocument;
    }

    /**
     * Manages an exclusion projection clause
     */
    private static DBObject processExcludeProjection(DBObject document, ArrayList<String> excludeList) {
        //Make a copy of the document
        byte[] bytes = Encoder.encode(document);
        // Encoding and decoding builds a separate copy, so the removals below leave the caller's
        // document untouched.
        DBObject newDocument = Encoder.decode(bytes);
        //Iterate on exclude list
        for (String key : excludeList) {
            //Remove fields. If field not found no exception is thrown because some of the fields may be contained
            //in some docs and not into others
            DBObjectUtils.recursiveRemove(newDocument, key);
        }
        return newDocument;
    }
    
    /**
     * Tells if a projection is for exclusion or inclusion.
     */
    public static boolean isExclusionProjection(DBObject projection) {
        if (projection==null)
            return false;
        
        Map<String, Object> map = projection.toMap();
        boolean include = false;
        boolean exclude = false;
        
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            // Entries such as {"$meta":"textScore"} are ignored when deciding between inclusion
            // and exclusion.
            if (entry.getValue() instanceof DBObject && ((DBObject)entry.getValue())
                    .get("$meta") != null) {
                //Clauses like this -> "projection":{"_id":1,"favorite":1,"score":{"$meta":"textScore"}}}
                //Discard these from checks
                continue;
            }
            if (MongoValueUtils.isMongoTrueValue(entry.getValue())) {    
                include = true;
            }
            else if (!entry.getKey().equals("_id")) {
                exclude = true;
            }
        }

        if (include && exclude)
            throw new NosqlException("You cannot mix including and excluding fields in the projection clause.");
        
        // True only when some field other than _id is excluded, so {"_id":0} alone returns false.
        return exclude;
    }
}
