/*
 * Serves the document operations and the collection commands by mapping each request onto
 * DB2Utils' collection lookup and the JSON API's DBCollection calls. Inserts, updates and deletes
 * never reply directly: they store their outcome, or their exception, through
 * DB2Utils.setLastError for a later getLastError. Queries hand their cursor to DB2CursorHelper,
 * which sends the first batch and keeps the rest. Commands build a reply with ok set to 1, or an
 * error document from DB2Utils; the flag constants are bit masks tested against the request's
 * flags.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.utils.RequestContext;

import java.util.List;

/**
 * Documents and the collection commands, over the JSON API's DBCollection. A write keeps its
 * outcome for getLastError; a command adds its reply to the response.
 */
public class DB2CollectionHelper
{
	/** Insert flag: go on with the next documents after one fails. */
	static final int CONTINUE_ON_ERROR = 1;
	/** Update flags. */
	static final int UPSERT = 1;
	static final int MULTI_UPDATE = 2;
	/** Delete flag: remove the first matching document only. */
	static final int SINGLE_REMOVE = 1;

	/**
	 * Returns whether to go on with the next document: always after a success, and after a failure
	 * only when CONTINUE_ON_ERROR is set.
	 */
	public static boolean insert(RequestContext context, DBObject obj, int flags)
	{
		try
		{
			DBCollection coll = DB2Utils.getCollection(context, context.getCollectionName());
			DB2Utils.setLastError(context, coll.insert(obj));
			return true;
		}
		catch (RuntimeException ex)
		{
			DB2Utils.setLastError(context, ex);
			return (flags & CONTINUE_ON_ERROR) != 0;
		}
	}

	public static void update(RequestContext context, DBObject query, DBObject ref)
	{
		try
		{
			DBCollection coll = DB2Utils.getCollection(context, context.getCollectionName());
			// Bit 1 asks for an upsert and bit 2 for a multi-document update; flags 3 set both.
			int flags = context.getFlags();
			DB2Utils.setLastError(context, coll.update(query, ref, (flags & UPSERT) != 0,
					(flags & MULTI_UPDATE) != 0, coll.getWriteConcern()));
		}
		catch (RuntimeException ex)
		{
			DB2Utils.setLastError(context, ex);
		}
	}

	/**
	 * A null query removes every document.
	 */
	public static void delete(RequestContext context, DBObject obj)
	{
		try
		{
			DBCollection coll = DB2Utils.getCollection(context, context.getCollectionName());
			DBObject query = obj == null ? new BasicDBObject() : obj;
			if ((context.getFlags() & SINGLE_REMOVE) != 0)
			{
				// The API's remove takes a query only, so a single remove looks up the first match
				// and then removes by its _id. With no match, the outcome is an error-free write
				// that affected 0 documents.
				DBObject first = coll.findOne(query);
				if (first == null)
				{
					DB2Utils.setLastError(context, null, 0);
					return;
				}
				query = new BasicDBObject("_id", first.get("_id"));
			}
			DB2Utils.setLastError(context, coll.remove(query));
		}
		catch (RuntimeException ex)
		{
			DB2Utils.setLastError(context, ex);
		}
	}

	/**
	 * A query of the collection: the selection, or {$query, $orderby} when the client sorts;
	 * null selects every document. The first batch goes to the response, the rest stays on a
	 * cursor for getMore.
	 */
	public static void findDoc(RequestContext context, DBObject query, DBObject fields)
	{
		try
		{
			DBCollection coll = DB2Utils.getCollection(context, context.getCollectionName());
			DBObject orderBy = null;
			// A wrapped query is recognised by a document-valued $query, and $orderby is read only
			// then. A plain selection that merely holds a $orderby field is therefore used as it
			// stands.
			if (query != null && query.get("$query") instanceof DBObject)
			{
				orderBy = (DBObject) query.get("$orderby");
				query = (DBObject) query.get("$query");
			}
			DBCursor cursor = coll.find(query == null ? new BasicDBObject() : query, fields);
			if (orderBy != null)
				cursor.sort(orderBy);
			// Skip is applied only for a positive number; 0 or a negative number leaves the cursor
			// at the start.
			if (context.getNumberToSkip() > 0)
				cursor.skip(context.getNumberToSkip());
			DB2CursorHelper.firstBatch(context, cursor);
		}
		catch (RuntimeException ex)
		{
			// A query reply carries its error as a $err document with cursor id 0, not as a
			// command error with ok.
			BasicDBObject obj_out = new BasicDBObject("$err", ex.getMessage());
			context.addToResponse(obj_out);
			context.setResult(new Long(0));
		}
	}

	/**
	 * {create: name, capped, size, max, ...}: the other fields are the collection's options.
	 */
	public static void create(RequestContext context, DBObject obj)
	{
		try
		{
			String name = String.valueOf(obj.get("create"));
			DB db = DB2Utils.getDB(context);
			if (db.collectionExists(name))
			{
				context.addToResponse(DB2Utils.error("collection already exists"));
				return;
			}
			// Copies every field of the command and drops the command name, so {create: "c",
			// capped: true, size: 1000} creates c with {capped: true, size: 1000}.
			BasicDBObject options = new BasicDBObject(obj.toMap());
			options.remove("create");
			db.createCollection(name, options);
			context.addToResponse(DB2Utils.ok());
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * {collstats: name, scale}.
	 */
	public static void collStats(RequestContext context, DBObject obj)
	{
		try
		{
			DBCollection coll = DB2Utils.getCommandCollection(context, obj, "collstats");
			Object scale = obj.get("scale");
			// A missing or non-numeric scale falls back to 1.
			DBObject stats = coll.stats(scale instanceof Number ? ((Number) scale).intValue()
					: 1);
			BasicDBObject obj_out = new BasicDBObject(stats.toMap());
			// the API names the namespace by schema; the client by database
			obj_out.put("ns", context.getDBName() + "." + obj.get("collstats"));
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * {count: name, query, skip, limit}.
	 */
	public static void count(RequestContext context, DBObject obj)
	{
		try
		{
			DBCollection coll = DB2Utils.getCommandCollection(context, obj, "count");
			DBObject query = (DBObject) obj.get("query");
			long n = coll.count(query == null ? new BasicDBObject() : query);
			Object skip = obj.get("skip");
			Object limit = obj.get("limit");
			if (skip instanceof Number)
				n = Math.max(0, n - ((Number) skip).longValue());
			if (limit instanceof Number && ((Number) limit).longValue() != 0)
				n = Math.min(n, Math.abs(((Number) limit).longValue()));
			// The count goes out as a double, as ok does.
			BasicDBObject obj_out = new BasicDBObject("n", new Double(n));
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * {distinct: name, key, query}.
	 */
	public static void distinct(RequestContext context, DBObject obj, DBObject fields)
	{
		try
		{
			DBCollection coll = DB2Utils.getCommandCollection(context, obj, "distinct");
			DBObject query = (DBObject) obj.get("query");
			List<?> values = coll.distinct(String.valueOf(obj.get("key")),
					query == null ? new BasicDBObject() : query, null, 0, 0);
			BasicDBObject obj_out = new BasicDBObject("values", values);
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * {findAndModify: name, query, sort, remove, update, new, fields, upsert}.
	 */
	public static void findAndModify(RequestContext context, DBObject obj)
	{
		// Clients may spell the command either way; the spelling present is the one passed to
		// getCommandCollection.
		String command = obj.containsField("findAndModify") ? "findAndModify"
				: "findandmodify";
		try
		{
			DBCollection coll = DB2Utils.getCommandCollection(context, obj, command);
			DBObject value = coll.findAndModify((DBObject) obj.get("query"), (DBObject) obj
					.get("fields"), (DBObject) obj.get("sort"), DB2Utils.isTrue(obj
					.get("remove")), (DBObject) obj.get("update"), DB2Utils.isTrue(obj
					.get("new")), DB2Utils.isTrue(obj.get("upsert")), false);
			BasicDBObject obj_out = new BasicDBObject("value", value);
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * {renameCollection: "db.from", to: "db.to", dropTarget}, within one database.
	 */
	public static void renameCollection(RequestContext context, DBObject obj,
			DBObject fields)
	{
		String from = String.valueOf(obj.get("renameCollection"));
		String to = String.valueOf(obj.get("to"));
		// Both names must carry a database prefix. "test.a" to "test.b" renames a to b within
		// test, while "test.a" to "other.b", or a name without a dot, is refused before any
		// database work.
		int fromDot = from.indexOf('.');
		int toDot = to.indexOf('.');
		if (fromDot < 0 || toDot < 0
				|| !from.substring(0, fromDot).equals(to.substring(0, toDot)))
		{
			context.addToResponse(DB2Utils
					.error("source and target must be in the same database"));
			return;
		}
		try
		{
			// Only the part after the first dot is the collection name, so "test.x.y" names
			// collection x.y.
			DB2Utils.getDB(context, from.substring(0, fromDot)).getCollection(
					from.substring(fromDot + 1)).rename(to.substring(toDot + 1),
					DB2Utils.isTrue(obj.get("dropTarget")));
			context.addToResponse(DB2Utils.ok());
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	public static void isCapped(RequestContext context, DBObject obj)
	{
		try
		{
			DBCollection coll = DB2Utils.getCommandCollection(context, obj, "isCapped");
			BasicDBObject obj_out = new BasicDBObject("capped", coll.isCapped());
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * {drop: name}.
	 */
	public static void dropCollection(RequestContext context, DBObject obj)
	{
		try
		{
			String name = String.valueOf(obj.get("drop"));
			DB db = DB2Utils.getDB(context);
			// Dropping a missing collection answers with an error instead of succeeding silently.
			if (!db.collectionExists(name))
			{
				context.addToResponse(DB2Utils.error("ns not found"));
				return;
			}
			db.getCollection(name).drop();
			// The reply names the dropped collection by the client's database name, e.g. test.c.
			BasicDBObject obj_out = new BasicDBObject("ns", context.getDBName() + "." + name);
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}
}
