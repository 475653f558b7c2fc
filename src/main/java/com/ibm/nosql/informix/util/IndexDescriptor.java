/*
 * Wraps a Mongo-style index specification document together with the namespace it belongs to. The
 * name, key document, index entry and per-key Informix BSON type lookups are all read straight
 * from that document. The Mongo and Informix database names are derived once from the namespace,
 * at construction, through NamespaceUtils.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.informix.query.InformixUDRConstants;
import com.ibm.nosql.util.NamespaceUtils;

import java.util.List;

import org.bson.BSONObject;

/**
 * Mongo db index format:
 * 
 *  { 
 *    "name" : "_id_",
 *    "ns" : "test.testCol3",
 *    "key" : {
 *              "_id" : 1
 *             }
 *  }
 * 
 */
public class IndexDescriptor implements NamespaceDescriptor {

	public static final String NAMESPACE_KEY = "ns";
	public static final String VERSION_KEY = "v";
	public static final String KEY_KEY = "key";
	public static final String INDEX_KEY = "index";
	public static final String NAME_KEY = "name";
	public static final String UNIQUE_KEY = "unique";
	

	private final String namespace;
	private final String dbName;
	private final DBObject specification;
	private final String databaseName;

	public IndexDescriptor(String namespace, DBObject specification) 
	{
		this.namespace = namespace;
		this.specification = specification;
		this.dbName = NamespaceUtils.extractDBName(namespace);
		this.databaseName = NamespaceUtils.extractInformixDatabaseName(namespace);
	}
	
	/**
	 * Extracts the namespace from an index identifier that contains a '$' character.
	 * The namespace is the substring from the start up to the character preceding the '$'.
	 * @return the namespace part of the identifier
	 */
	public static final String extractNamespaceFromIndexIdentifier(String indexIdentifier) 
	{
		// The identifier must contain '$'. The position is then stepped back once more, so
		// "db.coll.$idx" gives substring(0, 7), which is "db.coll" without the trailing dot.
		// Without a '$', -2 reaches substring and it throws.
		int index1IndexOf = indexIdentifier.indexOf('$');
		index1IndexOf = index1IndexOf - 1;
		return indexIdentifier.substring(0, index1IndexOf);
	}
	

	public String getName() 
	{
		return this.specification.get(NAME_KEY).toString();
	}
	
	public BSONObject getKey() 
	{
		return ((BSONObject)this.specification.get(KEY_KEY));
	}
	
	public String getNamespace() 
	{
		return this.namespace;
	}
	
	public String getDBName() 
	{
		return this.dbName;
	}
	
	public String getDatabaseName()
    {
        return databaseName;
    }

	public String getBsonUdrForKey(String key) {
		BSONObject indexKeys = getKey();
		Object v = indexKeys.get(key);
		
		// A key absent from the index gives null, as does a plain direction value such as 1; only
		// a list value is looked up.
		if(v == null) {
			return null;
		}
		
		if(v instanceof List) {
			// For a list value, the second element as text selects the UDR type from
			// INFORMIX_BSON_UDR_TYPE_MAP, and a list with fewer than two elements throws
			// IndexOutOfBoundsException.
			String k = ((List)v).get(1).toString();
			return InformixUDRConstants.INFORMIX_BSON_UDR_TYPE_MAP.get(k);
		}
		
		return null;
	}
	
	public String getIndex() 
	{
		return this.specification.get(INDEX_KEY).toString();
	}
	
	public DBObject getSpecification() 
	{
		return this.specification;
	}
}
