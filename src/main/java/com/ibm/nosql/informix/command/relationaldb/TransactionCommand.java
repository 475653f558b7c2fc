/*
 * Controls transactions on a TransactionalDB through the string under "transaction". commit,
 * disable, enable and rollback call the matching database method, while status reports
 * isInTransaction as "enabled" and supportsTransactions as "supported". A missing or non-string
 * value adds the usage message as an error and no object. Any exception from the database is
 * logged and returned as an error response.
 */
package com.ibm.nosql.informix.command.relationaldb;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.TransactionalDB;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to control transactions in the listener
 */
public class TransactionCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(TransactionCommand.class);
	
	private static final String name = "transaction";
	private static final String TransactionUsageMessage = "Value must be one of : { enable, disable, commit, rollback, status }";
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public boolean is(QueryRequest request)
	{
        String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
        return name.equals(firstField);
	}
 
    @Override
    public boolean can(QueryRequest request)
    {
    	// Only find privilege is required, even for commit and rollback.
    	return request.getDB().getDBAuthorization().
        		   can(request.getSession(),
        		       PrivilegeAction.find, 
        		       request.getNamespace());
    }

	@Override
	public ResponseWrapper process(QueryRequest request)
	{
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		
		// This check sits outside the try, so a non-transactional database surfaces as a thrown
		// IllegalArgumentException rather than an error response.
		if (!(request.getDB() instanceof TransactionalDB))
			throw new IllegalArgumentException("db is not an instance of TransactionalDB");
		
		TransactionalDB db = (TransactionalDB) request.getDB();
		DBObject query = request.getQuery();
		
		try 
		{
			Object o = query.get(name);
			String value = null;
			
			// Anything other than a String, including a missing field, leaves value null.
			if (o instanceof String)
				value = (String) o;
		
			BasicDBObject responseObject = new BasicDBObject();
			
			if (value == null)
			{
				responseBuilder.addErrorMessage(TransactionUsageMessage, "", 0);
			}
			else 
			{
				// Values match exactly and are case-sensitive, so "Commit" falls through to the
				// usage error.
				if (value.equals("commit"))
					db.commitTransaction();
				else if (value.equals("disable"))
					db.disableTransactions();
				else if (value.equals("enable"))
					db.enableTransactions();
				else if (value.equals("rollback"))
					db.rollbackTransaction();
				else if (value.equals("status"))
				{
					responseObject.put("enabled", db.isInTransaction());
					responseObject.put("supported", db.supportsTransactions());
				}
				else
				{
					// An unknown string adds the usage error and still goes on to add an object
					// with ok 1.0, unlike the null case.
					responseBuilder.addErrorMessage(TransactionUsageMessage, "", 0);
				}
				
				responseObject.put("ok", 1.0f);
				responseBuilder.addObject(responseObject);
			}
		}
		catch (Exception e)
		{
			logger.error("Error with transaction", e);
			responseBuilder.addError(e);
			
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		
		return new ResponseWrapper(responseBuilder.get());

	}

	@Override
	public String getHelp() 
	{
		return "used to enable, disable, commit, and rollback transactions in the listener";
	}

	@Override
	public DBObject getInfo() 
	{
		BasicDBObject info = new BasicDBObject();
		info.put("help", this.getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
