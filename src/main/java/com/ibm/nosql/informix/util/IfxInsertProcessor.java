/*
 * Checks documents and turns them into a parameterized INSERT for a relational table: column names
 * come from the document's top-level keys, _id is dropped, and values are bound through ?
 * placeholders. createSQLForRelationalInsert and getParameterObjectsFromDocument each walk
 * doc.toMap(), so the bound values line up with the column list only when both walks see the same
 * key order.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;

/**
 *     Utility methods for the implementation of insert into Informix (relational).
 *      
 */
public class IfxInsertProcessor 
{
	private static void validateId (BSONObject doc) {
	    Object idVal = doc.get("_id");
	    
	    // A missing or null _id passes, while both Java arrays and BSON list values are rejected.
	    if (idVal != null && (idVal.getClass().isArray() || idVal instanceof BasicBSONList)) {
	        throw new NosqlException("_id cannot be an array");
	    }
	}
	
	static void validateColumnName (String name) {
	    // A name must start with a letter or underscore and continue with letters, digits,
	    // underscores or dollar signs, so "a$1" and "_x" pass while "1a", "a-b", an empty string
	    // or null fail.
	    boolean valid = name != null && !name.isEmpty()
	            && (Character.isLetter(name.charAt(0)) || name.charAt(0) == '_');
	    for (int i = 1; valid && i < name.length(); i++) {
	        char c = name.charAt(i);
	        valid = Character.isLetterOrDigit(c) || c == '_' || c == '$';
	    }
	    if (!valid) {
	        throw new NosqlException("Invalid column name for relational insert: " + name);
	    }
	}
	
	public static void validateDocumentForInsert (BSONObject doc) {
	    validateId(doc);
	    
	    //other outer level checks can go here if necessary.
	}
	
	/**
	 * Method to convert json document into a insert statement.
	 */	
	public static String createSQLForRelationalInsert(DBObject doc, String tableName) 
	{
	    StringBuilder sb = new StringBuilder("INSERT INTO ");
	        //discard _id if present
	        doc.removeField("_id");
	        
	        sb.append(tableName);
	        sb.append('(');
	        boolean isFirst = true;
	        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) doc.toMap().entrySet())
	        {
	            // Only list values are refused; nested documents pass this check.
	            if (entry.getValue() instanceof List) {
	                throw new NosqlException("Inserts into relational tables cannot have arrays/lists");
	            }
	            
	            validateColumnName(entry.getKey());
	            
	            if (!isFirst) {
	                sb.append(',');
	            }
	            else {
	                isFirst = false;
	            }
	            sb.append(entry.getKey());
	        }
	        
	        sb.append(") VALUES (");
	        
	        // The placeholder count follows the map size after _id is removed, so {_id:1, a:5,
	        // b:"x"} into table t gives INSERT INTO t(a,b) VALUES (?,?).
	        for (int i = 0; i < doc.toMap().size(); i++) {
	            if (i>0) {
	                sb.append(',');
	            }
	            sb.append('?');
	        }
	        
	        sb.append(')');
	        
	    return sb.toString();
	}

	
	public static List<Object> getParameterObjectsFromDocument(DBObject doc)
	{
		List<Object> objList = new ArrayList<Object>();
		
		for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) doc.toMap().entrySet())
        {
		    //need to skip _id if present
		    if (entry.getKey().equals("_id")) {
		        continue;
		    }
		    
            objList.add(entry.getValue());
        }
		
		return objList;
	}
}
