package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.wireListener.bson.BasicBSONObject;

/**
 * This is the main interface implementation.
 * 
 * @see MongoPlugin
 * 
 */
public class DB2Plugin extends MongoPlugin
{
	private final static TraceComponent tc = Tr.register(DB2Plugin.class
			.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
	private Listener listener = null;

	public DB2Plugin(Listener lsnr)
	{
		listener = lsnr;
	}

	/**
	 * Sending the messge to DB to decode.
	 */
	public Object decode(byte[] inputBSONBytes)
	{
		return DB2Utils.decode(inputBSONBytes,null);
	}

	/**
	 * Killing the cursor.
	 */
	public void killCursors(long cursorID)
	{
		DB2CursorHelper.killCursors(cursorID);
	}

	/**
	 * Updating documents or users.
	 */
	public void update(RequestContext context, Object query, Object ref)
	{
		// Writes to the system user collection are gated at authentication level 3, all other
		// collections at level 2. When the database requires no authentication, neither check
		// applies.
		if (context.isSystemUserCollection())
		{
			// There is a scenario of updating the collection in 'MongoDB'
			// style :
			// {"user":"test","$set":{"pwd":"<hash>"}},this
			// is used internally for security with 2 fields
			// but usually "user" and "pwd" fields needed for updating
			BasicDBObject newobj = new BasicDBObject();
			// Only "user" and the "pwd" inside "$set" (or the top-level "pwd" when there is no
			// "$set") are forwarded, and all other fields of the
			// query or update document are dropped. A null query leaves "user" absent from the
			// forwarded object.
			if (query != null)
				newobj.put("user", ((DBObject) query).get("user"));

			if (ref != null)
			{
				BasicDBObject bdo=(BasicDBObject)((DBObject) ref).get("$set");
				newobj.put("pwd", bdo != null ? bdo.get("pwd") : ((DBObject) ref).get("pwd"));
			}
			if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
					|| context.userIsAuthenticated(3))
			{
				DB2Security.updateUser(context, newobj);
			}
			else
			{
				context.addToResponse(DB2Security.getResponseNotAuthAccess());
			}
		}
		else
		{
			// for regular collection update

			if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
					|| context.userIsAuthenticated(2))
			{
				DB2CollectionHelper.update(context, (DBObject) query,
						(DBObject) ref);
			}
			else
			{
				context.addToResponse(DB2Security.getResponseNotAuthAccess());
			}

		}
	}

	/**
	 * Add new user to the collection.
	 */
	public void user(RequestContext context, Object obj) // insert doc into
															// system.users
															// namespace
	{
		if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
				|| context.userIsAuthenticated(3))
		{
			DB2Security.insertUser(context, (DBObject) obj);
		}
		else
		{
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		}
	}
	/**
	 * Indexing the collection.
	 */
	public void index(RequestContext context, Object obj) // insert doc into
															// system.indexes
															// namespace
	{
		if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
				|| context.userIsAuthenticated(4))
		{
			DB2IndexHelper.insertIndexes(context, (DBObject) obj);
		}
		else
		{
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		}
	}
	/**
	 * Inserting the indexes.
	 */
	public void insertIndexes(RequestContext context, Object obj) // insert doc
																	// into
																	// system.indexes
																	// namespace
	{
		if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
				|| context.userIsAuthenticated(4))
		{
			DB2IndexHelper.insertIndexes(context, (DBObject) obj);
		}
		else
		{
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		}

	}
	/**
	 * Sending the messge to DB to insert data.
	 * If returns value is continuable
	 * If returns false, should error out
	 */
	public boolean insert(RequestContext context, Object obj, int flags)
	{
		// cont is returned unchanged from the not-authorized branches, so those return true after
		// queuing the error reply. Only insertUser and DB2CollectionHelper.insert can make it
		// false.
		boolean cont = true;
		DBObject obj_in = (DBObject) obj;
		if (tc.isDebugEnabled())
			Tr.debug(tc, "DB2Plugin: insert");
		// if performing insert into system collection, go to the respective
		// helper
		if (context.isSystemUserCollection())
		{
			// System user inserts are checked first, at level 3, so they never reach the commit or
			// "db2" handling below.
			if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
					|| context.userIsAuthenticated(3))
			{
				cont = DB2Security.insertUser(context, obj_in);
			}
			else
			{
				context.addToResponse(DB2Security.getResponseNotAuthAccess());
				return cont;
			}
		}
		else if (DB2Security.isDbAuthenticationRequired(context
				.getDBName())
				&& !context
						.userIsAuthenticated(2))
		{
			// Every other insert, including commit and "_id":"db2" requests, needs level 2 when
			// the database requires authentication.
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
			return cont;
		}
		// if performing insert into system.comment collection, go to the
		// respective helper
		else if (obj_in.containsField("commit") == true) // db.system.comment.insert({"commit":true...)
		{
			// A document holding both "commit" and "_id":"db2" is treated as a commit.
			DB2Helper.commit(context, obj_in);
		}
		else if (((obj_in.get("_id") instanceof String) && ((String) obj_in
				.get("_id")).equals("db2")))
		{ // db.system.createid.insert({"_id":"db2","_createId",:..)
			// "_createId" or "_createTemporal" takes precedence over "_setTime", which takes
			// precedence over "_release". An "_id" of "db2" with none of them does nothing and
			// still returns true.
			TimeTravel travel = new TimeTravel();
			if (obj_in.containsField("_createId") == true
					|| obj_in.containsField("_createTemporal") == true)
			{
				travel.createCollection(context, obj_in);
			}
			else if (obj_in.containsField("_setTime") == true)
			{ // db.db2.insert({"_id":"db2","_setTime":"TIME"})
				travel.setTime(context, obj_in);
			}
			else if (obj_in.containsField("_release") == true)
			{
				travel.Release(context, obj_in);
			}
		}
		else
		// for normal collection unsing collection helper.
		{
			// Only ordinary documents reach here, and this is the only path that passes flags on.
			cont = DB2CollectionHelper.insert(context, obj_in, flags);
		}
		return cont;
	}
	/**
	 * Sending the messge to DB to query the index.
	 */
	public void queryIndex(RequestContext context, Object obj)
	{
		if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
				|| context.userIsAuthenticated(1))
		{
			DB2IndexHelper.queryIndexes(context, (DBObject) obj);
		}
		else
		{
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		}
	}
	/**
	 * Sending the messge to DB to get collection.
	 */
	public void queryNameSpace(RequestContext context, Object obj)
	{
		if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
				|| context.userIsAuthenticated(1))
		{
			DB2NamespaceHelper.queryNames(context, (DBObject) obj);
		}
		else
		{
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		}

	}

	/**
	 * Sending the messge to DB to select.
	 */
	public void query(RequestContext context, Object query_in,
			Object queryFields_in)
	{
		// obj_in is dereferenced at once, so query_in must not be null. queryFields_in may be
		// null.
		DBObject obj_in = (DBObject) query_in;
		DBObject obj_fields = null;

		if (queryFields_in != null)
			obj_fields = (DBObject) queryFields_in;
		// if there is no collection that is specified and 'getnonce' in
		if (obj_in.containsField("getnonce") == true) // "getnonce" query
		{
			// The commands up to "isdbgrid" are matched before the authentication check, so they
			// answer even for a client that has not logged in. The first matching field wins.
			DB2Security.nonce(context, obj_in);
		}

		// if there is no collection that is specified and 'authenticate' in
		// query
		else if (obj_in.containsField("authenticate") == true) // "authenticate"
																	// query
		{
			DB2Security.authenticate(context, obj_in);
		}

		// logout
		else if (obj_in.containsField("logout") == true)
		{
			DB2Security.logoutUser(context, obj_in);
		}

		// if there is no collection that is specified and no query clause
		else if (obj_in.containsField("buildinfo") == true
				|| obj_in.containsField("buildInfo") == true)
		{
			DB2Helper.buildInfo(context);
		}
		// isMaster
		else if (obj_in.containsField("ismaster") == true
				|| obj_in.containsField("isMaster") == true)
		{
			DB2Helper.isMaster(context);
		}

		// getLastError
		else if (obj_in.containsField("getLastError") == true
				|| obj_in.containsField("getlasterror") == true)
		{
			DB2Helper.getLastError(context, obj_in);
		}

		else if (obj_in.containsField("whatsmyuri") == true)
		{
			DB2Helper.whatsmyuri(context);
		}
		// dbgrid
		else if (obj_in.containsField("isdbgrid") == true)
		{
			DB2Helper.dbGrid(context);
		}
		else if (!DB2Security.isDbAuthenticationRequired(context
				.getDBName())
				|| context.userIsAuthenticated(0))
		{
			// replSetGetStatus
			if (obj_in.containsField("replSetGetStatus") == true)
			{
				// Everything from here needs level 0 when the database requires authentication.
				// Order matters: a document holding several command fields runs the first one
				// listed, e.g. {"count":..., "distinct":...} runs count.
				DB2Helper.replSetGetStatus(context);
			}

			// stats
			else if (obj_in.containsField("stats") == true)
			{
				DB2Helper.stats(context);
			}

			else if (obj_in.containsField("getLog") == true)
				DB2Helper.getLog(context);

			// if creating a collection
			else if (obj_in.containsField("create") == true)
			{
				DB2CollectionHelper.create(context, obj_in);
			}

			// if collection statistics is being done
			else if (obj_in.containsField("collstats") == true)
			{
				DB2CollectionHelper.collStats(context, obj_in);
			}
			// if there aggregation query that is found
			else if (obj_in.containsField("aggregate") == true)
			{
				DB2AggregationHelper.pipeline(context, obj_in);
			}
			// if index to be deleted
			else if (obj_in.containsField("deleteIndexes") == true)
			{
				DB2Helper.deleteIndexes(context, obj_in);
			}
			// 'dropping the namespace'
			else if (obj_in.containsField("drop") == true) /*
																						 * dropped
																						 * collection
																						 */
			{
				DB2CollectionHelper.dropCollection(context, obj_in);

			}
			else if (obj_in.containsField("dropDatabase") == true)
			{
				DB2Helper.dropDatabase(context);
			}
			else if (obj_in.containsField("listDatabases") == true)
			{
				DB2Helper.listDatabases(context);
			}
			else if (obj_in
					.containsField("count") == true)
			{
				DB2CollectionHelper.count(context, obj_in);
			}

			// distinct query. If we got here and we found a 'distinct' string
			// in the
			// query parameters, process it.
			else if (obj_in
					.containsField("distinct") == true)
			{
				DB2CollectionHelper.distinct(context, obj_in, obj_fields);
			}
			else if (obj_in
					.containsField("findAndModify") == true
					|| obj_in
							.containsField("findandmodify") == true)
			{
				// On the system user collection, findAndModify goes to updateUser under the same
				// level 3 check as update.
				if (context.isSystemUserCollection())
				{
					if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
							|| context.userIsAuthenticated(3))
					{
						DB2Security.updateUser(context, obj_in);
					}
					else
					{
						context.addToResponse(DB2Security.getResponseNotAuthAccess());
					}
				}
				else
				{
					DB2CollectionHelper.findAndModify(context, obj_in);
				}
			}
			else if (obj_in.containsField("shutdown") == true) /*
																		 * 'admin
																		 * namespace'
																		 */
			{
				// The listener takes its own BSON object type, so the command is converted first.
				getListener().shutdown(context, convertToNoSQLDBObject(obj_in));
			}
			else if (obj_in.containsField("$eval") == true) /*
																	 * 'admin
																	 * namespace'
																	 */
			{
				DB2Helper.eval(context, obj_in);
			}
			else if (obj_in.containsField("renameCollection") == true) /*
																			 * 'admin
																			 * namespace'
																			 */
			{
				DB2CollectionHelper.renameCollection(context, obj_in,
						obj_fields);
			}
			else if (obj_in
					.containsField("isCapped") == true)
			{
				DB2CollectionHelper.isCapped(context, obj_in);
			}
			// query for all docs in the db2nosql.OIT if no collection name in
			// context
			else if (context.getCollectionName() == null)
			{
				// The last branches are reached only when no command field matched. They test, in
				// order, for no collection name, then the system user collection, then a non-empty
				// selection.
				DB2Helper.oid(context, obj_in);
			}
			// if query for all docs in system.users
			else if (context.isSystemUserCollection())
			{
				DB2Security.checkDuplicateUser(context, obj_in);
			}
			// if there is a query clause
			else if (context.getDocumentSize() > 5)
			{
				// 5 bytes is the size of an empty BSON document (a 4-byte length plus the 0
				// terminator). A larger size means the query has a selection; otherwise findDoc
				// gets null and matches every document.
				DB2CollectionHelper.findDoc(context, obj_in, obj_fields);
			}
			// else use collection helper to look for docs in a query with no
			// selection.
			else
			{
				DB2CollectionHelper.findDoc(context, null, obj_fields);
			}

		}
		else
		{
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		}
	}

	/**
	 * Copies keys in the source's iteration order and converts nested DBObject values recursively.
	 * All other values, nulls included, are put unchanged.
	 */
	private BasicBSONObject convertToNoSQLDBObject(DBObject in)
	{
		BasicBSONObject out = new BasicBSONObject();

		for (String key : in.keySet())
		{
			Object val = in.get(key);
			if (val instanceof DBObject)
				val = convertToNoSQLDBObject((DBObject) val);

			out.put(key, val);
		}

		return out;
	}

	/**
	 * Dropping the collection. Not Supported. return not supported msg.
	 */
	public void dropCollection(RequestContext context)
	{
		// Every authorized call is answered with "ok":0 and an error message, and no collection is
		// dropped. Level 5 is required when the database requires authentication.
		if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
				|| context.userIsAuthenticated(5))
		{
			BasicBSONObject obj_out = new BasicBSONObject();
			obj_out.put("errmsg", "operation is not supported");
			obj_out.put("ok", new Double(0));
			context.addToResponse(obj_out);
		}
		else
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
	}

	/**
	 * Sending the messge to DB to delete.
	 */
	public void delete(RequestContext context, Object obj)
	{
		if (context.isSystemUserCollection())
		{
			if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
					|| context.userIsAuthenticated(3))
			{
				DB2Security.removeUser(context, (DBObject) obj);
			}
			else
			{
				context.addToResponse(DB2Security.getResponseNotAuthAccess());
			}
		}
		else
		{
			if (!DB2Security.isDbAuthenticationRequired(context.getDBName())
					|| context
							.userIsAuthenticated(2))
			{
				// if there is a query clause
				if (context.getDocumentSize() > 5)
				{
					DB2CollectionHelper.delete(context, (DBObject) obj);
				}
				/*
				 * This is reached when deleting everything in the collection
				 * Equal to the drop command in mongo db
				 */
				else
				{
					DB2CollectionHelper.delete(context, null);
				}
			}
			else
			{
				context
						.addToResponse(DB2Security.getResponseNotAuthAccess());
			}

		}
	}

	/**
	 * Some Cursors are returned. Sending the message to DB to get more cursor
	 * results.
	 */
	public void getMoreCursorResults(RequestContext context, long cursorID)
	{
		DB2CursorHelper.getMore(context, cursorID);
	}

	@Override
	public void init(RequestContext reqCtx)
	{
		// Starts each request with no result set on the context.
		reqCtx.setResult(null);

	}

    public Listener getListener() {
        return this.listener;
    }

}
