/*
 * Translates a query document into the SQL text an Informix query processor produces for it. The
 * query sits under "convertQueryToSql" and the target under "collection". The collection's class
 * chooses between a relational-table processor and one from the collection factory, and the
 * request's projection, limit, skip and session options are passed through. The SQL is returned as
 * "$sql" alongside ok 1.0; any exception, including the validation errors thrown here, is logged
 * and turned into an error response.
 */
package com.ibm.nosql.informix.command.relationaldb;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.AbstractQueryProcessor;
import com.ibm.nosql.informix.query.IfxCollectionQueryProcessorFactory;
import com.ibm.nosql.informix.query.IfxRelationalQueryProcessor;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that converts a mongo query into Informix SQL
 */
public class ConvertQueryToSqlCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(ConvertQueryToSqlCommand.class);
	
	private static final String name = "convertQueryToSql";
	
	private static final String FIELD_COLLECTION = "collection";
	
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
    	// Requires find privilege on the request's namespace; the collection named in "collection"
    	// is not checked separately here.
    	return request.getDB().getDBAuthorization().
        		   can(request.getSession(),
        		       PrivilegeAction.find, 
        		       request.getNamespace());
    }

	@Override
	public ResponseWrapper process(QueryRequest request)
	{
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		DBObject query = request.getQuery();
		
		InformixDB db = null;
		try 
		{
			//get database
			db = InformixDB.ensureInformixDB(request.getDB());
			
			//check query field
			Object queryObject = query.get(name);
			if(!(queryObject instanceof DBObject))
			{
				// Validation failures are thrown as IllegalArgumentException so the single catch
				// block below reports them like any other error.
				throw new IllegalArgumentException(MessageFormat.format(
					"the query must be an instance of {0} but was an instance of {1}", 
					DBObject.class.getName(), query.get(name).getClass().getName()));
			}
			
			//check collection field
			if(!query.containsField(FIELD_COLLECTION))
			{
				throw new IllegalArgumentException(MessageFormat.format(
					"the query must contain the field ''{0}''",
					FIELD_COLLECTION));
			}
			
			Object collectionObject = query.get(FIELD_COLLECTION);
			// A present but null collection value also lands here and is reported as an instance
			// of null.
			if(!(collectionObject instanceof String))
			{
				throw new IllegalArgumentException(MessageFormat.format(
					"the collection must be an instance of {0} but was an instance of {1}", 
					String.class.getName(), collectionObject == null ? null : collectionObject.getClass().getName()));
			}
			
			DBObject mongoQuery = (DBObject) queryObject;
			String collectionName = (String) collectionObject;
		
			InformixDBCollection collection = db.getCollection(collectionName);
			BasicDBObject responseObject = new BasicDBObject("ok", 1.0f);
			
			AbstractQueryProcessor processor;
			// Relational tables use IfxRelationalQueryProcessor directly, and any other collection
			// gets a processor from the factory; both receive the same false argument.
			if(collection instanceof InformixDBRelationalTable)
			{
				processor = new IfxRelationalQueryProcessor(false);
			}
			else
			{
				processor = IfxCollectionQueryProcessorFactory.getIfxCollectionQueryProcessor(collection, false);
			}
			
			// The command document supplies only the query body and the collection name;
			// projection, limit, skip and options are taken from the request and session.
			String sql = processor.convertDBObjectToSQLQuery(
				collection.getTableName(),
				mongoQuery,
				request.getFields(),
				request.getNumberToReturn(),
				request.getNumberToSkip(),
				request.getSession().getSessionOptions());
				
			responseObject.put("$sql", sql);
			responseBuilder.addObject(responseObject);
		}
		catch (Exception e)
		{
			// On failure the exception is both added to the builder and carried in the returned
			// wrapper.
			logger.error("Error converting to SQL", e);
			responseBuilder.addError(e);
			
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() 
	{
		return "converts a mongo query into Informix SQL";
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
