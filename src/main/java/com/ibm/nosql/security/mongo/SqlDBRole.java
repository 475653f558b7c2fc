/*
 * Defines the sql role for one database: find and killCursors on that database's system.sql
 * collection, nothing else.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

/**
 * Grants SQL passthrough on the given database: queries on its system.sql collection.
 */
public class SqlDBRole extends AbstractDBRole {
	public SqlDBRole(final String db) {
		super(
				"sql",
				db,
				true,
				new String[0],
				new Privilege[] {
				new Privilege(
					new PrivilegeResource(db, SystemCollection.SQL.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.find,
						PrivilegeAction.killCursors
					})
		});
	}
}
