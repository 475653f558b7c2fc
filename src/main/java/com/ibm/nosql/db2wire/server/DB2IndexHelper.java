/*
 * Maps the system.indexes namespace onto the JSON API. Inserting an index document becomes
 * ensureIndex on the collection its ns names, with the outcome kept for getLastError. A query
 * lists every index of the database, renames each namespace to the client's database name and
 * filters the results with DB2Utils.matches.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.utils.RequestContext;

/**
 * The system.indexes namespace: an index document inserted there creates the index, and a query
 * lists the indexes.
 */
public class DB2IndexHelper
{
	/**
	 * {ns: "db.collection", key, name, unique, ...}: the fields but ns and key are the index's
	 * options.
	 */
	public static void insertIndexes(RequestContext context, DBObject obj)
	{
		try
		{
			String ns = String.valueOf(obj.get("ns"));
			int dot = ns.indexOf('.');
			if (dot < 0)
			{
				// A namespace without a dot names no collection, so nothing is created and the
				// error is kept for getLastError.
				DB2Utils.setLastError(context, "bad ns: " + ns, 0);
				return;
			}
			DBCollection coll = DB2Utils.getDB(context, ns.substring(0, dot)).getCollection(
					ns.substring(dot + 1));
			BasicDBObject options = new BasicDBObject(obj.toMap());
			options.remove("ns");
			options.remove("key");
			DB2Utils.setLastError(context, coll.ensureIndex((DBObject) obj.get("key"),
					options));
		}
		catch (RuntimeException ex)
		{
			DB2Utils.setLastError(context, ex);
		}
	}

	/**
	 * The indexes of the database that the selection matches, e.g. {ns: "db.collection"}.
	 */
	public static void queryIndexes(RequestContext context, DBObject obj)
	{
		try
		{
			for (DBObject index : DB2Utils.getDB(context).getIndexInfo())
			{
				// the API names the namespace by schema; the client by database
				String ns = String.valueOf(index.get("ns"));
				// Replaces everything before the first dot, so an ns such as s.c becomes test.c
				// when the client uses database test.
				index.put("ns", context.getDBName() + ns.substring(ns.indexOf('.')));
				if (DB2Utils.matches(index, obj))
					context.addToResponse(index);
			}
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(new BasicDBObject("$err", ex.getMessage()));
		}
		context.setResult(new Long(0));
	}
}
