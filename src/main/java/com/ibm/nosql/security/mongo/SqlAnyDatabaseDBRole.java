/*
 * Defines the sqlAnyDatabase role as find and killCursors on system.sql.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

/**
 * Grants SQL passthrough on every database: queries on each system.sql collection.
 */
public class SqlAnyDatabaseDBRole extends AbstractDBRole {
	public SqlAnyDatabaseDBRole(final String db) {
		// Differs from SqlDBRole only in the name and in giving "" as the resource's database
		// instead of db.
		super(
				"sqlAnyDatabase",
				db,
				true,
				new String[0],
				new Privilege[] {
				new Privilege(
					new PrivilegeResource("", SystemCollection.SQL.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.find,
						PrivilegeAction.killCursors
					})
		});
	}
}
