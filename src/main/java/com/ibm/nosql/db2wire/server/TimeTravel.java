/*
 * Handlers for the pseudo-documents, each making one call on the connection's DB from DB2Utils and
 * recording the outcome for getLastError. Success records a null error with n 0, and failure
 * records the exception's message and code. setTime and Release both go through travel, which
 * passes the two times to timeTravel.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.utils.RequestContext;

import java.util.List;

/**
 * The pseudo-documents {_id: "db2", ...} of DB2's own features: collections with a typed _id or
 * temporal periods, and the time the connection's queries see.
 */
public class TimeTravel
{
	/**
	 * {_id: "db2", _createId: name, id: "$int"} creates a collection whose _id has the given
	 * type; {_id: "db2", _createTemporal: name, systemTime: [start, end], businessTime: [start,
	 * end]} one with those periods. The other fields are the collection's options, as for
	 * db.createCollection in the shell.
	 */
	public void createCollection(RequestContext context, DBObject obj)
	{
		try
		{
			// A document without _createId is taken as _createTemporal, and the collection name is
			// read from whichever key applies.
			String key = obj.containsField("_createId") ? "_createId" : "_createTemporal";
			BasicDBObject options = new BasicDBObject(obj.toMap());
			// _id and the name key are dropped and id becomes _id, so {_id: "db2", _createId: "t",
			// id: "$int"} creates t with options {_id: "$int"}.
			options.remove("_id");
			options.remove(key);
			if (options.containsField("id"))
				options.put("_id", options.remove("id"));
			DB2Utils.getDB(context).createCollection(String.valueOf(obj.get(key)), options);
			DB2Utils.setLastError(context, null, 0);
		}
		catch (RuntimeException ex)
		{
			// The error is not rethrown, so the client learns of it only through getLastError.
			DB2Utils.setLastError(context, ex);
		}
	}

	/**
	 * {_id: "db2", _setTime: systemTime} or {_setTime: [systemTime, businessTime]}: the
	 * connection's queries see the data as it was then (a null time is the current one).
	 */
	public void setTime(RequestContext context, DBObject obj)
	{
		Object time = obj.get("_setTime");
		String systemTime = null;
		String businessTime = null;
		if (time instanceof List)
		{
			List<?> times = (List<?>) time;
			// Missing or null elements stay null: [null, t] sets only the business time, and a
			// one-element list sets only the system time.
			systemTime = times.size() > 0 && times.get(0) != null ? times.get(0).toString()
					: null;
			businessTime = times.size() > 1 && times.get(1) != null ? times.get(1).toString()
					: null;
		}
		else if (time != null)
			systemTime = time.toString();
		travel(context, systemTime, businessTime);
	}

	/**
	 * {_id: "db2", _release: 1}: back to the current data.
	 */
	public void Release(RequestContext context, DBObject obj)
	{
		// Passing null for both times takes the queries back to the current data.
		travel(context, null, null);
	}

	private void travel(RequestContext context, String systemTime, String businessTime)
	{
		try
		{
			DB2Utils.getDB(context).timeTravel(systemTime, businessTime);
			DB2Utils.setLastError(context, null, 0);
		}
		catch (RuntimeException ex)
		{
			DB2Utils.setLastError(context, ex);
		}
	}
}
