/*
 * Defines the builtin dbAdminAnyDatabase role, with no child roles and a privilege list fixed in
 * the constructor. The db argument sets only the role's database and id. Every resource below uses
 * an empty database string, unlike DbAdminDBRole, which builds its resources from db. The
 * privileges grant twenty administrative actions on the ("", "") resource, listDatabases on the
 * cluster resource, and a six-action read set on the cursors, indexes and namespaces system
 * collections.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

import org.bson.BasicBSONObject;

public class DbAdminAnyDatabaseDBRole extends AbstractDBRole {
	public DbAdminAnyDatabaseDBRole(String db) {
		// The profile collection adds convertToCapped, createCollection and dropCollection to the
		// read set, and replicate adds insert, remove and update. AbstractDBRole.permits grants
		// when any entry matches, so the order of entries changes no result.
		super("dbAdminAnyDatabase", db, true, new String[]{}, new Privilege[]{
			new Privilege(new PrivilegeResource("", ""),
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
			new Privilege(new PrivilegeResource(new BasicBSONObject("cluster", true)), new PrivilegeAction[]{PrivilegeAction.listDatabases}),
			new Privilege(new PrivilegeResource("", SystemCollection.CURSORS.getName()), new PrivilegeAction[]{
					PrivilegeAction.collStats,
					PrivilegeAction.dbHash,
					PrivilegeAction.dbStats,
					PrivilegeAction.find,
					PrivilegeAction.killCursors,
					PrivilegeAction.planCacheRead}),
			new Privilege(new PrivilegeResource("", SystemCollection.INDEXES.getName()), new PrivilegeAction[]{
					PrivilegeAction.collStats,
					PrivilegeAction.dbHash,
					PrivilegeAction.dbStats,
					PrivilegeAction.find,
					PrivilegeAction.killCursors,
					PrivilegeAction.planCacheRead}),
			new Privilege(new PrivilegeResource("", SystemCollection.NAMESPACES.getName()), new PrivilegeAction[]{
					PrivilegeAction.collStats,
					PrivilegeAction.dbHash,
					PrivilegeAction.dbStats,
					PrivilegeAction.find,
					PrivilegeAction.killCursors,
					PrivilegeAction.planCacheRead}),
			new Privilege(new PrivilegeResource("", SystemCollection.PROFILE.getName()), new PrivilegeAction[]{
					PrivilegeAction.collStats,
					PrivilegeAction.convertToCapped,
					PrivilegeAction.createCollection,
					PrivilegeAction.dbHash,
					PrivilegeAction.dbStats,
					PrivilegeAction.dropCollection,
					PrivilegeAction.find,
					PrivilegeAction.killCursors,
					PrivilegeAction.planCacheRead}),
			new Privilege(new PrivilegeResource("", SystemCollection.REPLICATE.getName()), new PrivilegeAction[]{
					PrivilegeAction.collStats,
					PrivilegeAction.dbHash,
					PrivilegeAction.dbStats,
					PrivilegeAction.find,
					PrivilegeAction.insert,
					PrivilegeAction.killCursors,
					PrivilegeAction.planCacheRead,
					PrivilegeAction.remove,
					PrivilegeAction.update})
		});
	}
}
