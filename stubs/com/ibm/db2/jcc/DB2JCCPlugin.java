// Stand-in for the DB2 JDBC driver's security plug-in type (a class named by the pluginName property).
package com.ibm.db2.jcc;

/**
 * Declares no members in this stub, unlike the IBM driver's class, which declares the abstract
 * methods a security plug-in must implement.
 */
public abstract class DB2JCCPlugin {
}
