package com.ibm.nosql.security.mongo;

/**
 * Arrays.sort and binarySearch in PrivilegeAction use this declaration order as the natural order.
 */
public enum PrivilegeResourceType {
	// ordered (as defined) by the most comprehensive object to the least comprehensive one
	ANY,
	CLUSTER,
	DB,
	COLLECTION;
}
