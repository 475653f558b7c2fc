/*
 * Defines the builtin dbAdmin role for one database. Every privilege resource is built from the db
 * argument, so the grants follow whatever database the role is created for. It carries the same
 * twenty administrative actions as DbAdminAnyDatabaseDBRole, but it has no cluster privilege and
 * no entries for the cursors or replicate collections.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

public class DbAdminDBRole extends AbstractDBRole {
	public DbAdminDBRole(String db) {
		// A new privilege array is built for each instance because each resource embeds db. The
		// indexes and namespaces entries get the six-action read set, and profile also gets
		// convertToCapped, createCollection and dropCollection.
		super("dbAdmin", db, true, new String[]{}, new Privilege[]{
			new Privilege(new PrivilegeResource(db, ""),
				new PrivilegeAction[]{
				PrivilegeAction.collMod,
				PrivilegeAction.collStats,
				PrivilegeAction.compact,
				PrivilegeAction.convertToCapped,
				PrivilegeAction.createCollection,
				PrivilegeAction.createIndex,
				PrivilegeAction.dbStats,
				PrivilegeAction.dropCollection,
				PrivilegeAction.dropDatabase,
				PrivilegeAction.dropIndex,
				PrivilegeAction.enableProfiler,
				PrivilegeAction.indexStats,
				PrivilegeAction.planCacheIndexFilter,
				PrivilegeAction.planCacheRead,
				PrivilegeAction.planCacheWrite,
				PrivilegeAction.reIndex,
				PrivilegeAction.renameCollectionSameDB,
				PrivilegeAction.repairDatabase,
				PrivilegeAction.storageDetails,
				PrivilegeAction.validate}),
			new Privilege(new PrivilegeResource(db, SystemCollection.INDEXES.getName()), new PrivilegeAction[]{
					PrivilegeAction.collStats,
					PrivilegeAction.dbHash,
					PrivilegeAction.dbStats,
					PrivilegeAction.find,
					PrivilegeAction.killCursors,
					PrivilegeAction.planCacheRead}),
			new Privilege(new PrivilegeResource(db, SystemCollection.NAMESPACES.getName()), new PrivilegeAction[]{
					PrivilegeAction.collStats,
					PrivilegeAction.dbHash,
					PrivilegeAction.dbStats,
					PrivilegeAction.find,
					PrivilegeAction.killCursors,
					PrivilegeAction.planCacheRead}),
			new Privilege(new PrivilegeResource(db, SystemCollection.PROFILE.getName()), new PrivilegeAction[]{
					PrivilegeAction.collStats,
					PrivilegeAction.convertToCapped,
					PrivilegeAction.createCollection,
					PrivilegeAction.dbHash,
					PrivilegeAction.dbStats,
					PrivilegeAction.dropCollection,
					PrivilegeAction.find,
					PrivilegeAction.killCursors,
					PrivilegeAction.planCacheRead})
		});
	}
}
