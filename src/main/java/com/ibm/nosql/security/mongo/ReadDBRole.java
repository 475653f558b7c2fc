/*
 * Builds the read role for one database: the same six read actions on every ordinary collection of
 * db, and, by name, on its INDEXES, JOIN, JS and NAMESPACES collections.
 */
package com.ibm.nosql.security.mongo;

import com.ibm.nosql.informix.util.SystemCollection;

/**
 * No write action appears in any entry. Granting one means adding it to the action array of each
 * Privilege whose namespaces should allow it.
 */
public class ReadDBRole extends AbstractDBRole {
    public ReadDBRole( final String db ) {
        // Each resource carries db, so matches accepts only namespaces whose extracted database
        // name equals it. A null or empty db becomes "" and then matches every database, like
        // readAnyDatabase but without its cluster listDatabases privilege. The named-collection
        // entries exist because the (db, "") wildcard skips namespaces reported as system
        // namespaces.
        super(
                "read",
                db,
                true,
                new String[0],
                new Privilege[] {
                    new Privilege( 
                    		new PrivilegeResource( db, ""),new PrivilegeAction[] {
                    		 PrivilegeAction.collStats,
                    		 PrivilegeAction.dbHash,
                    		 PrivilegeAction.dbStats,
                    		 PrivilegeAction.find,
                    		 PrivilegeAction.killCursors,
                    		 PrivilegeAction.planCacheRead
                    		}),
                    new Privilege( 
                    		new PrivilegeResource( db, SystemCollection.INDEXES.getName()),new PrivilegeAction[] {
                    		 PrivilegeAction.collStats,
                    		 PrivilegeAction.dbHash,
                    		 PrivilegeAction.dbStats,
                    		 PrivilegeAction.find,
                    		 PrivilegeAction.killCursors,
                    		 PrivilegeAction.planCacheRead	
                    		}),
                    new Privilege( 
                    		new PrivilegeResource( db, SystemCollection.JOIN.getName()),new PrivilegeAction[] {
                    		 PrivilegeAction.collStats,
                    		 PrivilegeAction.dbHash,
                    		 PrivilegeAction.dbStats,
                    		 PrivilegeAction.find,
                    		 PrivilegeAction.killCursors,
                    		 PrivilegeAction.planCacheRead
                    		}),
                    new Privilege( 
                    		new PrivilegeResource( db, SystemCollection.JS.getName()),new PrivilegeAction[] {
                    		 PrivilegeAction.collStats,
                    		 PrivilegeAction.dbHash,
                    		 PrivilegeAction.dbStats,
                    		 PrivilegeAction.find,
                    		 PrivilegeAction.killCursors,
                    		 PrivilegeAction.planCacheRead
                    		}),
                    new Privilege( 
                    		new PrivilegeResource( db, SystemCollection.NAMESPACES.getName()),new PrivilegeAction[] {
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
