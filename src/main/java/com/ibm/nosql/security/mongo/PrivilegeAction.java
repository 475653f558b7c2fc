/*
 * Enumerates the actions a privilege can grant and, for each one, the resource types (cluster,
 * database, collection) it may be applied to. Each constant's type array is sorted once at
 * construction so that canBeAppliedTo and getPrivilegeActionsForResourceType can test membership
 * with a binary search. canBeAppliedTo checks an action against the types a PrivilegeResource
 * reports, and the static lookup scans every constant to collect those that list a given type.
 */
package com.ibm.nosql.security.mongo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum PrivilegeAction {
	/**
	 * Each constant passes its own fresh array literal, so sorting it in the constructor touches
	 * no other constant's data. find lists DB and COLLECTION, so it applies to any resource that
	 * reports either one.
	 */
	find( new PrivilegeResourceType[] {	PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	insert(	new PrivilegeResourceType[] {	PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	remove(	new PrivilegeResourceType[] {	 PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	update(	new PrivilegeResourceType[] { 	 PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	/**
	 * Actions that list only DB still apply to a resource built from a database and collection
	 * name, because such a resource reports both DB and COLLECTION and one shared type is enough.
	 */
	autolocate(	new PrivilegeResourceType[] { 	PrivilegeResourceType.DB	}),
	changeCustomData( new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	changeOwnCustomData(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	changeOwnPassword(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	changePassword(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	/**
	 * CLUSTER-only actions apply only to resources that report CLUSTER, such as one built from a
	 * document with a cluster field. A resource built from a database and collection name never
	 * matches them.
	 */
	closeSession(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	closeSessions(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	createCollection(	new PrivilegeResourceType[] { 	PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	createDatabase(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	createIndex(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	createRole(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	createUser(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	/**
	 * The trailing comma inside the array initializer is legal Java and adds no element, so
	 * dropCollection holds two types.
	 */
	dropCollection(	new PrivilegeResourceType[] { 	PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION,	}),
	dropDatabases(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	dropRole(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	dropUser(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	emptycapped(	new PrivilegeResourceType[] { PrivilegeResourceType.DB,	PrivilegeResourceType.COLLECTION	}),
	enableProfiler(	new PrivilegeResourceType[] { PrivilegeResourceType.DB				}),
	exportCollection(	new PrivilegeResourceType[] { PrivilegeResourceType.DB }),
	grantRole(	new PrivilegeResourceType[] { PrivilegeResourceType.DB }),
	importCollection(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	killCursors(			new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	lockAccounts(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	manageListener(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	revokeRole(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	unlock(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	unlockAccounts(	new PrivilegeResourceType[] { 	PrivilegeResourceType.DB	}),
	viewRole(	new PrivilegeResourceType[] { 	PrivilegeResourceType.DB	}),
	viewUser(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	authSchemaUpgrade(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	cleanupOrphaned(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	cpuProfiler(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	inprog(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	invalidateUserCache(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	killop(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	planCacheRead(	new PrivilegeResourceType[] { PrivilegeResourceType.DB,	PrivilegeResourceType.COLLECTION	}),
	planCacheWrite(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	planCacheIndexFilter(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	storageDetails(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	appendOplogNote(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	replSetConfigure(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	replSetGetStatus(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	replSetHeartbeat(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	replSetStateChange(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	resync(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	addShard(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER				}),
	changeShardCollection(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	enableSharding(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	flushRouterConfig(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	getShardMap(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	getShardVersion(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	listShards(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	moveChunk(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	removeShard(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	shardingState(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	splitChunk(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	splitVector(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	applicationMessage(		new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	closeAllDatabases(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER				}),
	collMod(	new PrivilegeResourceType[] { PrivilegeResourceType.DB,	PrivilegeResourceType.COLLECTION	}),
	compact(	new PrivilegeResourceType[] { PrivilegeResourceType.DB,	PrivilegeResourceType.COLLECTION	}),
	connPoolSync(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	convertToCapped(	new PrivilegeResourceType[] { PrivilegeResourceType.DB,	PrivilegeResourceType.COLLECTION	}),
	dropDatabase(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	dropIndex(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	fsync(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	getParameter(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	hostInfo(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	logRotate(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	reIndex(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	renameCollectionSameDB(	new PrivilegeResourceType[] { PrivilegeResourceType.DB			}),
	repairDatabase(	new PrivilegeResourceType[] { PrivilegeResourceType.DB	}),
	setParameter(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	shutdown(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	touch(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	collStats(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	connPoolStats(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	cursorInfo(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	dbHash(	new PrivilegeResourceType[] {	PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	dbStats(	new PrivilegeResourceType[] { PrivilegeResourceType.DB}),
	dbStatus(	new PrivilegeResourceType[] { PrivilegeResourceType.DB		}),
	diagLogging(	new PrivilegeResourceType[] {	PrivilegeResourceType.CLUSTER	}),
	getCmdLineOpts(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	getLog(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	indexStats(	new PrivilegeResourceType[] {					PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION		}),
	listDatabases(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	listProperties(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	netstat(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	serverStatus(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	validate(	new PrivilegeResourceType[] { PrivilegeResourceType.DB, PrivilegeResourceType.COLLECTION	}),
	top(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER	}),
	/**
	 * anyAction and internal list CLUSTER, DB and COLLECTION but not ANY. No constant lists ANY,
	 * so a resource whose only type is ANY fails canBeAppliedTo for every action, and
	 * getPrivilegeActionsForResourceType(ANY) returns an empty array.
	 */
	anyAction(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER, PrivilegeResourceType.DB,PrivilegeResourceType.COLLECTION	}),
	internal(	new PrivilegeResourceType[] { PrivilegeResourceType.CLUSTER, PrivilegeResourceType.DB,	PrivilegeResourceType.COLLECTION	});


	/**
	 * Kept in the declaration order of PrivilegeResourceType (ANY, CLUSTER, DB, COLLECTION), which
	 * Arrays.binarySearch requires; the constructor establishes this order and nothing here
	 * re-sorts the array.
	 */
	private final PrivilegeResourceType[] resourceTypes;

	PrivilegeAction( final PrivilegeResourceType[] resourceTypes) {
		this.resourceTypes = resourceTypes;
		// Enums compare by ordinal, so this puts the types in ANY, CLUSTER, DB, COLLECTION order.
		// Without it, a constant written as COLLECTION, DB could make binarySearch miss a type
		// that is present. The arrays as listed are already in this order, so the sort leaves them
		// unchanged.
		Arrays.sort( this.resourceTypes );
	}

	/**
	 * Returns the constant's own sorted array, not a copy.
	 */
	public PrivilegeResourceType[] getResourceTypes() {
		return resourceTypes;
	}

	/**
	 * Returns true as soon as any one of the resource's types appears among this action's types.
	 * The resource's array is only iterated, so it need not be sorted. Example: find holds [DB,
	 * COLLECTION]; a resource from PrivilegeResource(db, collection) reports [DB, COLLECTION], DB
	 * is found, and the result is true. A resource from {cluster: true} reports only [CLUSTER] and
	 * gives false, and a resource that reports no types also gives false.
	 */
	public boolean canBeAppliedTo( PrivilegeResource resource ){
		for( PrivilegeResourceType prt : resource.getResourceTypes()){
			// A non-negative index means the type is present; a missing type yields a negative,
			// encoded insertion point.
			boolean found = Arrays.binarySearch(this.resourceTypes, prt)>=0;
			if( found ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans values() in declaration order and keeps each constant whose sorted type array contains
	 * prt, so the result is in declaration order and has no duplicates. For DB it begins find,
	 * insert, remove, update, autolocate; for ANY it is empty.
	 */
	public static PrivilegeAction[] getPrivilegeActionsForResourceType( PrivilegeResourceType prt ){
		List<PrivilegeAction> tmp = new ArrayList<PrivilegeAction>();
		for( PrivilegeAction pa : PrivilegeAction.values() ){
			if( Arrays.binarySearch(pa.resourceTypes, prt)>=0 ){
				tmp.add( pa );
			}
		}
		// Passing a zero-length array lets toArray allocate a correctly typed array sized to the
		// list.
		return tmp.toArray(new PrivilegeAction[0]);
	}
}
