/*
 * Static helpers that the request handlers of the package share, all working on a RequestContext
 * whose attributes carry per-connection state. getDB keeps one DB per database name in the
 * context, and getCollection and getCommandCollection reuse it. The setLastError variants store
 * one document that getLastError later returns as it is. ok and error build reply documents with
 * an "ok" of 1 or 0.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.CommandResult;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.api.Decoder;
import com.ibm.nosql.json.api.MongoException;
import com.ibm.nosql.json.api.NoSQLClient;
import com.ibm.nosql.json.api.WriteResult;
import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.RequestContext;

/**
 * What the helpers share: decoding, the connection's DB for each database, the reply documents
 * and the outcome of the last write that getLastError reports.
 */
public class DB2Utils
{
	/**
	 * The database name is appended to this prefix, so each database a connection uses gets its
	 * own attribute, e.g. "db2wire.db.test".
	 */
	private static final String DB_ATTRIBUTE = "db2wire.db.";
	/**
	 * One attribute per context, so each setLastError call replaces whatever the previous write
	 * left.
	 */
	private static final String LAST_ERROR_ATTRIBUTE = "db2wire.lastError";

	/**
	 * Decodes a BSON document of a request.
	 */
	public static Object decode(byte[] inputBSONBytes, DBCollection collection)
	{
		return Decoder.decode(inputBSONBytes, collection, null);
	}

	static DB getDB(RequestContext context)
	{
		return getDB(context, context.getDBName());
	}

	/**
	 * The database is the schema of that name, on the database the listener's url, user and
	 * password name. Each connection keeps its own DB, so that its transaction and its time
	 * travel settings last from one request to the next.
	 */
	static DB getDB(RequestContext context, String dbName)
	{
		String key = DB_ATTRIBUTE + dbName;
		DB db = (DB) context.getAttribute(key);
		// Only the first request for a database on this context opens it; later requests find it
		// in the attribute.
		if (db == null)
		{
			Listener listener = context.getListener();
			db = NoSQLClient.getDB(listener.getProperty("url"), listener
					.getProperty("user"), listener.getProperty("password"), dbName);
			context.setAttribute(key, db);
		}
		return db;
	}

	static DBCollection getCollection(RequestContext context, String name)
	{
		return getDB(context).getCollection(name);
	}

	/**
	 * The collection a command names in its first field, e.g. {"count":"orders",...}.
	 */
	static DBCollection getCommandCollection(RequestContext context, DBObject cmd,
			String command)
	{
		// String.valueOf turns an absent command field into "null", so a collection of that name
		// is looked up and no exception is thrown here.
		return getCollection(context, String.valueOf(cmd.get(command)));
	}

	static BasicDBObject ok()
	{
		return new BasicDBObject("ok", new Double(1));
	}

	static BasicDBObject error(String msg)
	{
		BasicDBObject obj_out = new BasicDBObject("errmsg", msg);
		obj_out.put("ok", new Double(0));
		return obj_out;
	}

	static BasicDBObject error(RuntimeException ex)
	{
		// The exception's message becomes errmsg, and only a MongoException adds its code.
		BasicDBObject obj_out = error(ex.getMessage());
		if (ex instanceof MongoException)
			obj_out.put("code", ((MongoException) ex).getCode());
		return obj_out;
	}

	static boolean isTrue(Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		// A Boolean counts as itself and any nonzero Number as true; null, strings and other types
		// are false, e.g. 0.5 is true and "1" is false.
		return value instanceof Number && ((Number) value).doubleValue() != 0;
	}

	/**
	 * Keeps the outcome of a write for getLastError: the fields of its result, with "n".
	 */
	static void setLastError(RequestContext context, WriteResult wr)
	{
		CommandResult cr = wr.getLastError();
		BasicDBObject lastError = new BasicDBObject();
		// A write with no result still yields a document, holding just n = 0.
		if (cr != null)
			lastError.putAll(cr.toMap());
		// n is defaulted only when the result gave none, so a count taken from the result is kept.
		if (lastError.get("n") == null)
			lastError.put("n", 0);
		context.setAttribute(LAST_ERROR_ATTRIBUTE, lastError);
	}

	static void setLastError(RequestContext context, RuntimeException ex)
	{
		BasicDBObject lastError = new BasicDBObject("n", 0);
		lastError.put("err", ex.getMessage());
		if (ex instanceof MongoException)
			lastError.put("code", ((MongoException) ex).getCode());
		context.setAttribute(LAST_ERROR_ATTRIBUTE, lastError);
	}

	static void setLastError(RequestContext context, String err, int n)
	{
		BasicDBObject lastError = new BasicDBObject("n", n);
		lastError.put("err", err);
		context.setAttribute(LAST_ERROR_ATTRIBUTE, lastError);
	}

	static BasicDBObject getLastError(RequestContext context)
	{
		// Null until some setLastError has run on this context.
		return (BasicDBObject) context.getAttribute(LAST_ERROR_ATTRIBUTE);
	}

	/**
	 * Whether each field of the selection equals the document's field of that name.
	 */
	static boolean matches(DBObject doc, DBObject selection)
	{
		// A null selection matches every document.
		if (selection == null)
			return true;
		for (String key : selection.keySet())
		{
			Object want = selection.get(key);
			// A null in the selection requires the field to be null or absent; other values must
			// be equal by equals, so an Integer 1 does not match a Double 1.0.
			if (want == null ? doc.get(key) != null : !want.equals(doc.get(key)))
				return false;
		}
		return true;
	}
}
