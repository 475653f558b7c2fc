/*
 * Sends a query's documents in batches and parks the cursors that may still hold documents in a
 * static map keyed by cursor id. The map is shared by all connections, so getMore can go on with a
 * cursor and killCursors can close it. sendBatch is the one place that decides whether a cursor is
 * closed or kept.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.utils.RequestContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends query results in batches and keeps the cursors that still hold documents for getMore,
 * until they are read to the end or killed.
 */
public class DB2CursorHelper
{
	/** Documents in a batch when the client asks for no number. */
	static final int DEFAULT_BATCH_SIZE = 101;

	private static final Map<Long, DBCursor> cursors = new ConcurrentHashMap<Long, DBCursor>();

	/**
	 * Adds the first batch of a query's results to the response. A negative number to return,
	 * or 1, asks for a single batch and leaves no cursor open.
	 */
	static void firstBatch(RequestContext context, DBCursor cursor)
	{
		int n = context.getNumberToReturn();
		// For example, 5 sends up to 5 documents and keeps the cursor, -5 sends up to 5 and closes
		// it, and 0 sends up to 101.
		sendBatch(context, cursor, n, n < 0 || n == 1);
	}

	/**
	 * Sends the next batch of an open cursor, as many documents as the request asks for.
	 */
	public static void getMore(RequestContext context, long cursorID)
	{
		DBCursor cursor = cursors.get(cursorID);
		if (cursor == null)
		{
			BasicDBObject obj_out = new BasicDBObject("$err", "cursor " + cursorID
					+ " not found");
			obj_out.put("code", 16336);
			context.addToResponse(obj_out);
			context.setResult(new Long(0));
			return;
		}
		// A cursor whose id comes back 0 is done and leaves the map; otherwise sendBatch has
		// already put it back under the same id.
		if (sendBatch(context, cursor, context.getNumberToReturn(), false) == 0)
			cursors.remove(cursorID);
	}

	public static void killCursors(long cursorID)
	{
		DBCursor cursor = cursors.remove(cursorID);
		if (cursor != null)
			cursor.close();
	}

	/**
	 * The cursor id of the reply, 0 once the cursor is read to the end, goes to the context's
	 * result.
	 */
	private static long sendBatch(RequestContext context, DBCursor cursor, int n,
			boolean single)
	{
		int max = n == 0 ? DEFAULT_BATCH_SIZE : Math.abs(n);
		int count = 0;
		while (count < max && cursor.hasNext())
		{
			context.addToResponse(cursor.next());
			count++;
		}
		long cursorID = single ? 0 : cursor.getCursorId();
		if (cursorID == 0)
			cursor.close();
		else
			cursors.put(cursorID, cursor);
		context.setResult(new Long(cursorID));
		return cursorID;
	}
}
