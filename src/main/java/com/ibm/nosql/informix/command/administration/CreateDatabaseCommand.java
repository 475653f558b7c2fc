/*
 * Creates a database for the current session, named by the createDatabase field, with optional
 * locale, dbspace and dbManager fields. process() picks a DBManagerFactory and asks the session to
 * create the database. It replies with the name as given, the Informix database name derived from
 * it, and ok.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.DBManagerFactory;
import com.ibm.nosql.request.DBManagerRegistry;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

public class CreateDatabaseCommand implements Command {

	private static final String name = "createDatabase";
	/**
	 * Keys of the optional fields read from the request document.
	 */
	public static final String KEY_LOCALE = "locale";
	public static final String KEY_DBSPACE = "dbspace";
	public static final String KEY_DB_MANAGER = "dbManager";

	public String getName(){
		return name;
	}

	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}

	@Override
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization().can(request.getSession(),
		          PrivilegeAction.createDatabase, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
	    ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		String dbName = request.getQuery().get(name).toString();

		String locale = DocumentFieldHelper.getFieldAsString(request.getQuery(), KEY_LOCALE);
		String dbspace = DocumentFieldHelper.getFieldAsString(request.getQuery(), KEY_DBSPACE);
		String dbManagerType = DocumentFieldHelper.getFieldAsString(request.getQuery(), KEY_DB_MANAGER);
		try{
			DBManagerFactory dbManagerFactory;

			// A missing or empty dbManager value falls back to the default factory for the
			// session's options. Any other value is looked up by type name.
			if(dbManagerType == null || dbManagerType.length() == 0){
				dbManagerFactory = DBManagerRegistry.getDefaultDBManagerFactory(request.getSession().getSessionOptions());
			}else{
				dbManagerFactory = DBManagerRegistry.getDBManagerFactoryForType(dbManagerType);
			}

			// Locale and dbspace are passed to createDB as read, with no checks here.
			request.getSession().createDB(dbName, locale, dbspace, dbManagerFactory);
		    responseBuilder.setFlags(0x00000008);

			BasicDBObject doc = new BasicDBObject();
			doc.put("dbName", dbName);
			// dbName echoes the requested name, while databaseName is what NamespaceUtils derives
			// from it for Informix.
			doc.put("databaseName", NamespaceUtils.extractInformixDatabaseName(dbName));
			doc.put("ok", 1.0F);
			responseBuilder.addObject(doc);
		}catch (Exception e) {
		    // Failures are added to the response and share the single return path with success.
		    // Unlike the create command, the exception is not attached to the wrapper.
		    responseBuilder.addError(e);
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "create a database";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
