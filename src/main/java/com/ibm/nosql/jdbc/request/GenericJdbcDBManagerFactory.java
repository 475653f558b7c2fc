/*
 * Registers the "jdbc" manager type and accepts any non-null URL that parses to a JSON document;
 * the document's fields are checked only later, when GenericJdbcDBManager loads the driver.
 */
package com.ibm.nosql.jdbc.request;

import com.ibm.nosql.client.SessionOptions;
import com.ibm.nosql.request.DBManager;
import com.ibm.nosql.request.DBManagerFactory;
import com.informix.json.JSON;

import org.bson.BSONObject;

public class GenericJdbcDBManagerFactory implements DBManagerFactory
{
	private static final String type="jdbc";
	
	@Override
	public String getType()
	{
		return type;
	}
	
	@Override
	public boolean supports(String url)
	{
		if (url==null)
		{
			return false;
		}
		
		try
		{
			// A parse exception is reported as "not supported" rather than propagated.
			Object o=JSON.parse(url);
			
			if (!(o instanceof BSONObject))
			{
				return false;
			}
		}
		catch (Exception exception)
		{
			return false;
		}

		return true;
	}
	
	@Override
	public DBManager newDBManager(SessionOptions sessionOptions)
	{
		return new GenericJdbcDBManager(sessionOptions);
	}
}
