/*
 * Declares namespace and database-name accessors and redeclares equals and hashCode.
 */
package com.ibm.nosql.informix.util;

public interface NamespaceDescriptor {
	String getNamespace();
	String getDBName();
	String getDatabaseName();
	@Override
	int hashCode();
	@Override
	boolean equals(Object other);
}
