/*
 * Describes the target of a privilege: either a database and collection pair, where an empty name
 * means any, or a cluster or any-resource marker read from a BSON resource document. Both
 * constructors record the resource types the target reports, which PrivilegeAction.canBeAppliedTo
 * compares against an action's types. matches decides whether a namespace string falls under the
 * target.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.util.NamespaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BSONObject;

public class PrivilegeResource {
	/**
	 * db and collection are never null. The string constructor maps null to an empty string, and
	 * the document constructor either requires a String (a null value fails the instanceof test
	 * and throws) or uses an empty string. An empty value means any.
	 */
	private final String db;
	private final String collection;
	private final boolean cluster;
	private final boolean anyResource;
	private final PrivilegeResourceType[] resourceTypes;
	
	/**
	 * Always reports [DB, COLLECTION] whatever names are passed, so this constructor can never
	 * produce a cluster or any-resource target.
	 */
	public PrivilegeResource( String db, String collection ){
		this.db = (db==null) ? "" : db;
		this.collection = (collection==null) ? "" : collection;
		this.cluster = false;
		this.anyResource = false;
		resourceTypes = new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION };
	}
	
	/**
	 * Adds a type for each field present, in the fixed order DB, COLLECTION, CLUSTER, ANY. The
	 * order matters because equals compares the arrays position by position. A document with only
	 * a db field reports [DB], so it is not equal to new PrivilegeResource(db, "") even though
	 * both have an empty collection.
	 */
	public PrivilegeResource(BSONObject resourceDocument) {
		
		List<PrivilegeResourceType> tmp_resourceTypes = new ArrayList<PrivilegeResourceType>();
		
		if( resourceDocument.containsField("db")){
			tmp_resourceTypes.add( PrivilegeResourceType.DB);
			Object value = resourceDocument.get("db");
			if( !(value instanceof String)){
				throw new IllegalArgumentException("the ''db'' field in resource document must be a string");
			}
			this.db = (String)value;
		}else{
			this.db = "";
		}
		
		if( resourceDocument.containsField("collection")){
			tmp_resourceTypes.add( PrivilegeResourceType.COLLECTION);
			Object value = resourceDocument.get("collection");
			if( ! (value instanceof String )){
				throw new IllegalArgumentException("the ''collection'' field in the resource document must be a string");
			}
			this.collection = (String)value;
		}else{
			this.collection = "";
		}
		
		// Only whether a Boolean came back counts, not its value, so a cluster field set to false
		// still marks the resource as a cluster.
		Boolean clusterValue =  DocumentFieldHelper.getFieldAsBoolean(resourceDocument, "cluster");
		if( clusterValue != null ){ 
			tmp_resourceTypes.add( PrivilegeResourceType.CLUSTER );
			cluster = true;
		}else{
			cluster = false;
		}
		
		Boolean anyResourceValue =  DocumentFieldHelper.getFieldAsBoolean(resourceDocument, "anyResource");
		if( anyResourceValue != null ){
			tmp_resourceTypes.add(PrivilegeResourceType.ANY);
			anyResource = true;
		}else{
			anyResource = false;
		}
		resourceTypes = tmp_resourceTypes.toArray(new PrivilegeResourceType[0]);
	}

	public String getDb() {
		return db;
	}

	public String getCollection() {
		return collection;
	}
	
	/**
	 * Example: for a resource with db "" and collection "", any namespace the utilities do not
	 * report as a system namespace matches. For a system namespace, the extracted collection name
	 * is compared with "" instead, so a wildcard collection does not cover system collections;
	 * roles therefore grant those by name.
	 */
	public boolean matches( String namespace ){
		if( anyResource ){
			return true;
		}
		
		boolean dbMatches;
		if( db.length() == 0 ){
			dbMatches = true;// matches any db
		}else{
			String dbName = NamespaceUtils.extractDBName(namespace);
			dbMatches = db.equals(dbName);
		}
		
		boolean collectionMatches;
		if( collection.length() == 0 && ! NamespaceUtils.isSystemNamespace(namespace)){
			collectionMatches = true;// matches any collection
		}else{
			// Unchecked, since command namespaces such as db.$cmd are no collection names
			String collectionName = NamespaceUtils.uncheckedFilterIndex(NamespaceUtils.uncheckedFilterDatabase(namespace));
			collectionMatches = collection.equals(collectionName);
		}
		
		return dbMatches && collectionMatches;
	}

	public boolean isNamespace() {
		return !cluster && !anyResource;
	}

	public boolean isCluster() {
		return cluster;
	}

	public boolean isAnyResource() {
		return anyResource;
	}

	public PrivilegeResourceType[] getResourceTypes() {
		return resourceTypes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (anyResource ? 1231 : 1237);
		result = prime * result + (cluster ? 1231 : 1237);
		result = prime * result
				+ ((collection == null) ? 0 : collection.hashCode());
		result = prime * result + ((db == null) ? 0 : db.hashCode());
		result = prime * result + Arrays.hashCode(resourceTypes);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrivilegeResource other = (PrivilegeResource) obj;
		if (anyResource != other.anyResource)
			return false;
		if (cluster != other.cluster)
			return false;
		if (collection == null) {
			if (other.collection != null)
				return false;
		} else if (!collection.equals(other.collection))
			return false;
		if (db == null) {
			if (other.db != null)
				return false;
		} else if (!db.equals(other.db))
			return false;
		if (!Arrays.equals(resourceTypes, other.resourceTypes))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PrivilegeResource [db=");
		builder.append(db);
		builder.append(", collection=");
		builder.append(collection);
		builder.append(", cluster=");
		builder.append(cluster);
		builder.append(", anyResource=");
		builder.append(anyResource);
		builder.append(", resourceTypes=");
		builder.append(Arrays.toString(resourceTypes));
		builder.append("]");
		return builder.toString();
	}
	
	
	
	
}
