/*
 * Marks an index as a DBNamespace without adding any members of its own.
 */
package com.ibm.nosql.client;

public interface DBIndex extends DBNamespace
{

};
