/*
 * Builds the readWriteAnyDatabase role. It grants read and write actions on every ordinary
 * collection of every database and listDatabases on the cluster. The JS collection gets the same
 * read and write set, while INDEXES, JOIN and NAMESPACES get read actions only.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

import org.bson.BasicBSONObject;

public class ReadWriteAnyDatabaseDBRole extends AbstractDBRole {

	public ReadWriteAnyDatabaseDBRole(final String db) {
		// All resources use an empty db, so the db argument does not narrow any privilege. If an
		// INDEXES namespace counts as a system namespace, the wildcard entry does not cover it,
		// and only the INDEXES entry applies; that entry lists read actions only, so insert or
		// dropCollection there is not granted. renameCollectionSameDB lists only DB but still
		// applies to these resources, since they report DB. The comma after the last Privilege is
		// allowed in an array initializer.
		super(
				"readWriteAnyDatabase",
				db,
				true,
				new String[0],
				new Privilege[] {

				new Privilege(				
				new PrivilegeResource("", ""),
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
				new PrivilegeResource(new BasicBSONObject("cluster", Boolean.TRUE)),
					new PrivilegeAction[] {
						PrivilegeAction.listDatabases
					}),
				new Privilege(
				new PrivilegeResource("", SystemCollection.INDEXES.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.collStats,
						PrivilegeAction.dbHash,
						PrivilegeAction.dbStats,
						PrivilegeAction.find,
						PrivilegeAction.killCursors,
						PrivilegeAction.planCacheRead
					}),
				new Privilege(
				new PrivilegeResource("", SystemCollection.JS.getName()),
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
				new PrivilegeResource("", SystemCollection.JOIN.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.collStats,
						PrivilegeAction.dbHash,
						PrivilegeAction.dbStats,
						PrivilegeAction.find,
						PrivilegeAction.killCursors,
						PrivilegeAction.planCacheRead
					}),
				new Privilege(
					new PrivilegeResource("", SystemCollection.NAMESPACES	.getName()),
					new PrivilegeAction[] {
						PrivilegeAction.collStats,
						PrivilegeAction.dbHash,
						PrivilegeAction.dbStats,
						PrivilegeAction.find,
						PrivilegeAction.killCursors,
						PrivilegeAction.planCacheRead
					}), 
		});
	}
}
