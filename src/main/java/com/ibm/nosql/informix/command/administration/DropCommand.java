/*
 * Handles the drop command. process resolves the namespace and collection name, then checks that
 * something exists to drop: either the namespace itself or, on an InformixDB, a relational table
 * of that collection name. If neither exists it answers "ns not found" as a normal reply.
 * Otherwise it drops the collection and reports how many indexes it had. can checks the
 * dropCollection privilege, and any exception is logged and turned into an error reply that
 * carries the exception.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.client.InformixDB;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the collection named by the value of the "drop" field, with its indexes. A collection that
 * does not exist is answered with "ns not found".
 */
public class DropCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(DropCommand.class);

	private static final String name = "drop";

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
				PrivilegeAction.dropCollection, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		DB db = request.getDB();
		try {
			String namespace = NamespaceUtils.extractNamespace(request, name);
			// The collection name is the namespace without its database part; the same name is
			// used for the relational table check and for getCollection.
			String collectionName = NamespaceUtils.extractCollectionName(namespace);
			// A relational table has no namespace of its own but may be dropped as well.
			boolean exists = db.doesNamespaceExist(namespace)
					|| (db instanceof InformixDB && ((InformixDB) db).doesRelationalTableExist(collectionName));
			if (!exists) {
				// A reply, not a query failure, so that clients can tell a missing collection apart.
				responseBuilder.addObject(ResponseBuilder.buildErrorObject("ns not found", null, null, 0));
				return new ResponseWrapper(responseBuilder.get());
			}
			DBCollection collection = db.getCollection(collectionName);
			// Counted before the drop, since the indexes go with the collection; for example, a
			// collection with the _id index and one other reports nIndexesWas 2.
			int nIndexesWas = collection.getIndexInfo().size();
			// A back end that does not drop tables (generic JDBC) answers false.
			if (!collection.drop()) {
				// A false drop becomes an error message in the reply, but the wrapper carries no
				// exception, unlike the catch below.
				responseBuilder.addErrorMessage(MessageFormat.format("Unable to drop collection {0}", namespace), null, null);
				return new ResponseWrapper(responseBuilder.get());
			}
			BasicDBObject responseObject = new BasicDBObject("ns", namespace);
			responseObject.put("nIndexesWas", nIndexesWas);
			responseObject.put("ok", 1.0F);
			responseBuilder.addObject(responseObject);
		} catch (Exception e) {
			logger.error("Error dropping collection", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "drop a collection";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
