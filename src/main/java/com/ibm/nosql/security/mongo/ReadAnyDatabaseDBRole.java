/*
 * Builds the readAnyDatabase role. It grants read-type actions on every database, listDatabases on
 * the cluster, and the same read actions on four named system collections in every database. Every
 * resource here has an empty db, so the db argument reaches only the superclass constructor and
 * does not narrow any privilege.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

import org.bson.BasicBSONObject;

public class ReadAnyDatabaseDBRole extends AbstractDBRole {

    public ReadAnyDatabaseDBRole( String db ) {
        // The wildcard resource ("", "") does not match namespaces that NamespaceUtils reports as
        // system namespaces. The INDEXES, JOIN, JS and NAMESPACES entries therefore match those
        // collections by exact name, even when they count as system namespaces. The cluster
        // resource reports only CLUSTER, the one type listDatabases accepts. The read actions here
        // all list DB, so they apply to the [DB, COLLECTION] namespace resources.
        super(
                "readAnyDatabase",
                db,
                true,
                new String[0],
                new Privilege[] {
                        new Privilege( 
                        		new PrivilegeResource( "", ""),new PrivilegeAction[] {
                        				PrivilegeAction.collStats,
                        				PrivilegeAction.dbHash,
                        				PrivilegeAction.dbStats,
                        				PrivilegeAction.find,
                        				PrivilegeAction.killCursors,
                        				PrivilegeAction.planCacheRead
                        		}),
                        new Privilege( 
                        		new PrivilegeResource( new BasicBSONObject("cluster", Boolean.TRUE)),new PrivilegeAction[] {
                        				PrivilegeAction.listDatabases
                        				}),
                        new Privilege( new PrivilegeResource( "", SystemCollection.INDEXES.getName()),new PrivilegeAction[] {
                        				PrivilegeAction.collStats,
                        				PrivilegeAction.dbHash,
                        				PrivilegeAction.dbStats,
                        				PrivilegeAction.find,
                        				PrivilegeAction.killCursors,
                        				PrivilegeAction.planCacheRead
                        		}),
                        new Privilege( new PrivilegeResource( "", SystemCollection.JOIN.getName()),new PrivilegeAction[] {
                        				PrivilegeAction.collStats,
                        				PrivilegeAction.dbHash,
                        				PrivilegeAction.dbStats,
                        				PrivilegeAction.find,
                        				PrivilegeAction.killCursors,
                        				PrivilegeAction.planCacheRead
                        		}),
                        new Privilege( new PrivilegeResource( "", SystemCollection.JS.getName()),new PrivilegeAction[] {
                        				PrivilegeAction.collStats,
                        				PrivilegeAction.dbHash,
                        				PrivilegeAction.dbStats,
                        				PrivilegeAction.find,
                        				PrivilegeAction.killCursors,
                        				PrivilegeAction.planCacheRead
                        		}	),
                        new Privilege( new PrivilegeResource( "", SystemCollection.NAMESPACES.getName()),new PrivilegeAction[] {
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
