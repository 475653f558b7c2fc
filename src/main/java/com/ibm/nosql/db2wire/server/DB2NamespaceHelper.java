/*
 * Lists the database's collections as {name: "db.collection"} documents and keeps those that
 * DB2Utils.matches accepts for the selection. The reply always ends with cursor id 0, also after
 * an error.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.utils.RequestContext;

/**
 * The system.namespaces namespace: one document {name: "db.collection"} a collection.
 */
public class DB2NamespaceHelper
{
	public static void queryNames(RequestContext context, DBObject obj)
	{
		try
		{
			for (String name : DB2Utils.getDB(context).getCollectionNames())
			{
				BasicDBObject doc = new BasicDBObject("name", context.getDBName() + "." + name);
				if (DB2Utils.matches(doc, obj))
					context.addToResponse(doc);
			}
		}
		catch (RuntimeException ex)
		{
			context.addToResponse(new BasicDBObject("$err", ex.getMessage()));
		}
		context.setResult(new Long(0));
	}
}
