/*
 * Holds the naming of one collection, with every field fixed at construction. The one-argument
 * constructor derives the table from the namespace and chains to the two-argument one. That
 * constructor derives the Informix database name and chains to the full constructor, which splits
 * the namespace into the client database name and the collection part. equals and hashCode use
 * namespace, table and database name only, since dbName and collection follow from the namespace.
 */
package com.ibm.nosql.informix.util;

import com.ibm.nosql.util.NamespaceUtils;

/**
 * Names a collection: its namespace ("db.collection"), the table that holds it and the database
 * that holds the table. The table may also be a derived table, "( SELECT ... )", for the system
 * collections that are views of the catalog.
 */
public class CollectionDescriptor implements NamespaceDescriptor {

	/**
	 * Built once when the class loads and returned to every caller of getAdminCmd; sharing one
	 * instance works because no field can change after construction.
	 */
	private static final CollectionDescriptor ADMIN_CMD = new CollectionDescriptor("admin." + NamespaceUtils.COMMAND_COLLECTION);

	private final String namespace;
	private final String dbName;
	private final String collection;
	private final String table;
	private final String databaseName;

	/**
	 * The table is named after the collection, with dots turned into underscores and the
	 * characters Informix does not allow dropped.
	 */
	public CollectionDescriptor(String namespace) {
		this(namespace, NamespaceUtils.convertCollectionNameToTableName(
		        NamespaceUtils.uncheckedFilterIndex(NamespaceUtils.uncheckedFilterDatabase(namespace))));
	}

	public CollectionDescriptor(String namespace, String table) {
		this(namespace, table, NamespaceUtils.extractInformixDatabaseName(namespace));
	}

	public CollectionDescriptor(String namespace, String table, String databaseName) {
		this.namespace = namespace;
		// dbName is the client-side database part of the namespace, kept apart from databaseName,
		// which the constructor receives and which names the Informix database.
		this.dbName = NamespaceUtils.uncheckedExtractDBName(namespace);
		this.collection = NamespaceUtils.uncheckedFilterDatabase(namespace);
		this.table = table;
		this.databaseName = databaseName;
	}

	/**
	 * The descriptor of the admin database's command collection, admin.$cmd.
	 */
	public static CollectionDescriptor getAdminCmd() {
		return ADMIN_CMD;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public String getDBName() {
		return dbName;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	/** The collection part of the namespace, e.g. "system.indexes" of "db.system.indexes". */
	public String getCollection() {
		return collection;
	}

	public String getTable() {
		return table;
	}

	public boolean isSystem() {
		// Decided by the collection part alone, so a descriptor whose table is a derived SELECT is
		// system only when its collection name is.
		return NamespaceUtils.isSystemCollection(collection);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// dbName and collection are left out because both are computed from namespace, so equal
		// namespaces give equal values and hashCode stays consistent with equals.
		result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
		result = prime * result + ((table == null) ? 0 : table.hashCode());
		result = prime * result + ((databaseName == null) ? 0 : databaseName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof, so an instance of a subclass never equals a plain
		// CollectionDescriptor.
		if (obj == null || getClass() != obj.getClass())
			return false;
		CollectionDescriptor other = (CollectionDescriptor) obj;
		return equal(namespace, other.namespace) && equal(table, other.table)
		        && equal(databaseName, other.databaseName);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "CollectionDescriptor [namespace=" + namespace + ", table=" + table + ", databaseName=" + databaseName
		        + "]";
	}
}
