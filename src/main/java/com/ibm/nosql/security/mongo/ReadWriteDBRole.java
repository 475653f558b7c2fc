/*
 * Defines the readWrite role for one database as a fixed list of privileges, each pairing a
 * resource in that database with the actions allowed on it.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

/**
 * Grants the read and write actions on the given database's non-system collections and on
 * system.js, and the read actions on system.indexes, system.join and system.namespaces.
 */
public class ReadWriteDBRole extends AbstractDBRole {
	/**
	 * Like the other roles here, it passes true and an empty String array to AbstractDBRole; the
	 * roles differ in name and privileges.
	 */
	public ReadWriteDBRole(final String db) {
		// The first privilege (collection "") and the system.js one carry the same sixteen
		// actions, and the system.indexes, system.join and system.namespaces ones the same six;
		// keep each group in step when adding or removing an action, or system.js will drift from
		// ordinary collections.
		super(
				"readWrite",
				db,
				true,
				new String[0],
				new Privilege[] {
				new Privilege(
					new PrivilegeResource(db, ""),
					new PrivilegeAction[] {
						PrivilegeAction.collStats,
						PrivilegeAction.convertToCapped,
						PrivilegeAction.createCollection,
						PrivilegeAction.createIndex,
						PrivilegeAction.dbHash,
						PrivilegeAction.dbStats,
						PrivilegeAction.dropCollection,
						PrivilegeAction.dropIndex,
						PrivilegeAction.emptycapped,
						PrivilegeAction.find,
						PrivilegeAction.insert,
						PrivilegeAction.killCursors,
						PrivilegeAction.planCacheRead,
						PrivilegeAction.remove,
						PrivilegeAction.renameCollectionSameDB,
						PrivilegeAction.update
					}),
				new Privilege(
					new PrivilegeResource(db, SystemCollection.INDEXES.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.collStats,
						PrivilegeAction.dbHash,
						PrivilegeAction.dbStats,
						PrivilegeAction.find,
						PrivilegeAction.killCursors,
						PrivilegeAction.planCacheRead
					}),
				new Privilege(
					new PrivilegeResource(db, SystemCollection.JS.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.collStats,
						PrivilegeAction.convertToCapped,
						PrivilegeAction.createCollection,
						PrivilegeAction.createIndex,
						PrivilegeAction.dbHash,
						PrivilegeAction.dbStats,
						PrivilegeAction.dropCollection,
						PrivilegeAction.dropIndex,
						PrivilegeAction.emptycapped,
						PrivilegeAction.find,
						PrivilegeAction.insert,
						PrivilegeAction.killCursors,
						PrivilegeAction.planCacheRead,
						PrivilegeAction.remove,
						PrivilegeAction.renameCollectionSameDB,
						PrivilegeAction.update
					}),
				new Privilege(
					new PrivilegeResource(db, SystemCollection.JOIN.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.collStats,
						PrivilegeAction.dbHash,
						PrivilegeAction.dbStats,
						PrivilegeAction.find,
						PrivilegeAction.killCursors,
						PrivilegeAction.planCacheRead
					}),
				new Privilege(
					new PrivilegeResource(db, SystemCollection.NAMESPACES.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.collStats,
						PrivilegeAction.dbHash,
						PrivilegeAction.dbStats,
						PrivilegeAction.find,
						PrivilegeAction.killCursors,
						PrivilegeAction.planCacheRead
					})
		});
	}
}
