/*
 * Answers the server-level and database-level commands that need no collection, building reply
 * documents with ok set to 1 or error documents from DB2Utils. getLastError reads back the write
 * outcome that the collection helpers keep through DB2Utils.setLastError. commit keeps its
 * transaction state as a connection attribute named per database.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.api.NoSQLClient;
import com.ibm.nosql.utils.RequestContext;

import java.util.Date;
import java.util.List;

/**
 * The server and database commands.
 */
public class DB2Helper
{
	/** The MongoDB release whose wire protocol the plug-in speaks: requests, then getLastError. */
	static final String MONGO_VERSION = "2.4.0";

	/**
	 * Prefix of the context attribute that marks an open transaction; the database name is
	 * appended, so each database of a connection has its own flag.
	 */
	private static final String TRANSACTION_ATTRIBUTE = "db2wire.transaction.";

	public static void buildInfo(RequestContext context)
	{
		BasicDBObject obj_out = new BasicDBObject("version", MONGO_VERSION);
		BasicDBList versionArray = new BasicDBList();
		// Appends a zero, so "2.4.0" becomes the four numbers 2, 4, 0, 0.
		for (String part : (MONGO_VERSION + ".0").split("\\."))
			versionArray.add(Integer.valueOf(part));
		obj_out.put("versionArray", versionArray);
		obj_out.put("sysInfo", System.getProperty("os.name") + " "
				+ System.getProperty("os.arch"));
		// Any architecture name containing 64, such as amd64, reports 64 bits; every other name
		// reports 32.
		obj_out.put("bits", System.getProperty("os.arch").contains("64") ? 64 : 32);
		obj_out.put("maxBsonObjectSize", DB2Utils.getDB(context).getMaxBsonObjectSize());
		obj_out.put("ok", new Double(1));
		context.addToResponse(obj_out);
	}

	public static void isMaster(RequestContext context)
	{
		BasicDBObject obj_out = new BasicDBObject("ismaster", Boolean.TRUE);
		obj_out.put("maxBsonObjectSize", DB2Utils.getDB(context).getMaxBsonObjectSize());
		obj_out.put("localTime", new Date());
		obj_out.put("ok", new Double(1));
		context.addToResponse(obj_out);
	}

	/**
	 * The outcome of the connection's last write; writes are done when the request ends, so the
	 * options w, j and wtimeout have nothing to wait for.
	 */
	public static void getLastError(RequestContext context, DBObject obj)
	{
		BasicDBObject obj_out = new BasicDBObject();
		BasicDBObject lastError = DB2Utils.getLastError(context);
		if (lastError != null)
			obj_out.putAll(lastError.toMap());
		if (!obj_out.containsField("n"))
			obj_out.put("n", 0);
		if (!obj_out.containsField("err"))
			obj_out.put("err", null);
		obj_out.put("ok", new Double(1));
		context.addToResponse(obj_out);
	}

	public static void whatsmyuri(RequestContext context)
	{
		BasicDBObject obj_out = new BasicDBObject("you", context.getClientAddress());
		obj_out.put("ok", new Double(1));
		context.addToResponse(obj_out);
	}

	/**
	 * The plug-in is no shard router.
	 */
	public static void dbGrid(RequestContext context)
	{
		context.addToResponse(DB2Utils.error("no such cmd: isdbgrid"));
	}

	/**
	 * The plug-in serves one database server, not a replica set.
	 */
	public static void replSetGetStatus(RequestContext context)
	{
		context.addToResponse(DB2Utils.error("not running with --replSet"));
	}

	public static void stats(RequestContext context)
	{
		try
		{
			DBObject stats = DB2Utils.getDB(context).stats();
			// The db field is put first and the API's statistics are added after it, so a
			// statistic also named db would replace it.
			BasicDBObject obj_out = new BasicDBObject("db", context.getDBName());
			obj_out.putAll(stats.toMap());
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * The plug-in keeps no log of its own to show; what it logs goes to java.util.logging.
	 */
	public static void getLog(RequestContext context)
	{
		BasicDBObject obj_out = new BasicDBObject("totalLinesWritten", 0);
		obj_out.put("log", new BasicDBList());
		obj_out.put("ok", new Double(1));
		context.addToResponse(obj_out);
	}

	/**
	 * {deleteIndexes: collection, index: name, key document or "*"}; "*" drops every index but
	 * the one on _id.
	 */
	public static void deleteIndexes(RequestContext context, DBObject obj)
	{
		try
		{
			DBCollection coll = DB2Utils.getCommandCollection(context, obj, "deleteIndexes");
			List<DBObject> indexes = coll.getIndexInfo();
			Object index = obj.get("index");
			if ("*".equals(index))
			{
				for (DBObject idx : indexes)
				{
					if (!"_id_".equals(idx.get("name")))
						coll.dropIndex((String) idx.get("name"));
				}
			}
			else if (index instanceof BasicDBObject)
				coll.dropIndex((BasicDBObject) index);
			else
				coll.dropIndex(String.valueOf(index));
			// nIndexesWas counts the indexes read before any drop.
			BasicDBObject obj_out = new BasicDBObject("nIndexesWas", indexes.size());
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	public static void dropDatabase(RequestContext context)
	{
		try
		{
			DB2Utils.getDB(context).dropDatabase();
			BasicDBObject obj_out = new BasicDBObject("dropped", context.getDBName());
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * The databases are the schemas that hold collections.
	 */
	public static void listDatabases(RequestContext context)
	{
		try
		{
			List<DBObject> databases = NoSQLClient.getDatabaseNamesEx(DB2Utils
					.getDB(context));
			long totalSize = 0;
			for (DBObject database : databases)
				totalSize += ((Number) database.get("sizeOnDisk")).longValue();
			BasicDBObject obj_out = new BasicDBObject("databases", databases);
			obj_out.put("totalSize", totalSize);
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * {$eval: code, args: [...]}, run by the JSON API's DB.eval.
	 */
	public static void eval(RequestContext context, DBObject obj)
	{
		try
		{
			Object args = obj.get("args");
			Object retval = DB2Utils.getDB(context).eval(String.valueOf(obj.get("$eval")),
					args instanceof List ? ((List<?>) args).toArray() : new Object[0]);
			BasicDBObject obj_out = new BasicDBObject("retval", retval);
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}

	/**
	 * A query on the database's $cmd namespace that names no command the plug-in knows.
	 */
	public static void oid(RequestContext context, DBObject obj)
	{
		// Names the first key of the command document, or an empty name for an empty document, and
		// returns the whole document under bad cmd.
		String name = obj.keySet().isEmpty() ? "" : obj.keySet().iterator().next();
		BasicDBObject obj_out = DB2Utils.error("no such cmd: " + name);
		obj_out.put("bad cmd", obj);
		context.addToResponse(obj_out);
	}

	/**
	 * {commit: false} starts a transaction on the connection: its writes are kept until
	 * {commit: true} commits them, and the connection commits each write again.
	 */
	public static void commit(RequestContext context, DBObject obj)
	{
		DB db = DB2Utils.getDB(context);
		String key = TRANSACTION_ATTRIBUTE + context.getDBName();
		try
		{
			// With commit true, a commit runs only when this connection has started a transaction
			// on this database, and the flag is cleared before commitTransaction is called. Any
			// other commit value starts a transaction unless one is already open, and sets the
			// flag only after startTransaction returns.
			if (DB2Utils.isTrue(obj.get("commit")))
			{
				if (context.getAttribute(key) != null)
				{
					context.setAttribute(key, null);
					db.commitTransaction();
				}
			}
			else if (context.getAttribute(key) == null)
			{
				db.startTransaction();
				context.setAttribute(key, Boolean.TRUE);
			}
			// The result is kept as a last error with no error and n 0, so a following
			// getLastError reports success; a failure is kept instead.
			DB2Utils.setLastError(context, null, 0);
		}
		catch (RuntimeException ex)
		{
			DB2Utils.setLastError(context, ex);
		}
	}
}
