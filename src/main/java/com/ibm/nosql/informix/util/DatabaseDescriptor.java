/*
 * Holds the two names of one database, fixed at construction. Descriptors compare by both names,
 * allowing null, and the hash code is built from the same two fields, so equal descriptors hash
 * alike.
 */
package com.ibm.nosql.informix.util;

/**
 * Names a database: the name clients use and the name of the Informix database that holds it.
 */
public class DatabaseDescriptor implements NamespaceDescriptor {

	private final String dbName;
	private final String databaseName;

	public DatabaseDescriptor(String dbName, String databaseName) {
		this.dbName = dbName;
		this.databaseName = databaseName;
	}

	/** A database's namespace is its name. */
	@Override
	public String getNamespace() {
		return dbName;
	}

	@Override
	public String getDBName() {
		return dbName;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dbName == null) ? 0 : dbName.hashCode());
		result = prime * result + ((databaseName == null) ? 0 : databaseName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass rather than instanceof, so descriptors of different classes are never equal
		// even when their names match.
		if (obj == null || getClass() != obj.getClass())
			return false;
		DatabaseDescriptor other = (DatabaseDescriptor) obj;
		return (dbName == null ? other.dbName == null : dbName.equals(other.dbName))
		        && (databaseName == null ? other.databaseName == null : databaseName.equals(other.databaseName));
	}

	@Override
	public String toString() {
		return "DatabaseDescriptor [dbName=" + dbName + ", databaseName=" + databaseName + "]";
	}
}
