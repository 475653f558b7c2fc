/*
 * Runs the aggregate command by passing the pipeline's stages to the collection's
 * aggregateAsCursor. It drains the cursor into one list and replies with that list inline; any
 * runtime failure becomes an error reply instead.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.utils.RequestContext;

import java.util.List;

/**
 * The aggregate command, run by the JSON API's aggregation.
 */
public class DB2AggregationHelper
{
	/**
	 * {aggregate: name, pipeline: [stage, ...]}: the documents come back inline, in "result".
	 */
	public static void pipeline(RequestContext context, DBObject obj)
	{
		try
		{
			DBCollection coll = DB2Utils.getCommandCollection(context, obj, "aggregate");
			List<?> stages = (List<?>) obj.get("pipeline");
			if (stages == null || stages.isEmpty())
			{
				context.addToResponse(DB2Utils.error("aggregate needs a pipeline"));
				return;
			}
			// The API takes the first stage apart from the rest, so a pipeline of three stages
			// gives stage 0 plus an array of the other two.
			DBObject[] rest = new DBObject[stages.size() - 1];
			for (int i = 0; i < rest.length; i++)
				rest[i] = (DBObject) stages.get(i + 1);
			DBCursor cursor = coll.aggregateAsCursor((DBObject) stages.get(0), rest);
			BasicDBList result = new BasicDBList();
			try
			{
				while (cursor.hasNext())
					result.add(cursor.next());
			}
			finally
			{
				// Closed even when reading the cursor fails part way.
				cursor.close();
			}
			BasicDBObject obj_out = new BasicDBObject("result", result);
			obj_out.put("ok", new Double(1));
			context.addToResponse(obj_out);
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(DB2Utils.error(ex));
		}
	}
}
