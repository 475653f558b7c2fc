/*
 * Picks a query processor for a collection based on the server version reported by its database.
 * Both overloads return a new processor on every call.
 */
package com.ibm.nosql.informix.query;

import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.util.InformixServerInfo;

/**
 * InformixDBCollectionQueryProcessor generator, depends on the InformixServerInfo
 * 
 */

public class IfxCollectionQueryProcessorFactory {

	public static AbstractIfxCollectionQueryProcessor getIfxCollectionQueryProcessor(InformixDBCollection coll)
	{
		// Arguments are sent as query parameters by default.
		return getIfxCollectionQueryProcessor(coll,true);
	}
	
	
	public static AbstractIfxCollectionQueryProcessor getIfxCollectionQueryProcessor(InformixDBCollection coll, boolean useParameters)
	{
		// Servers at exactly 12.10xC4 get the bson_get processor too; only older servers get the
		// bson_extract one.
		if (coll.getDB().getInformixServerInfo().compareTo(InformixServerInfo.VERSION_1210xC4) >= 0)
		{
			return new IfxCollectionQueryProcessor(coll, useParameters);
		}
		return new IfxCollectionLegacyQueryProcessor(coll, useParameters);
	}
	
	
}
