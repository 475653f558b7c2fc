/*
 * Handles dropIndexes and its older name deleteIndexes with one code path. process finds which
 * name the query used and checks the index field. A missing namespace gets "ns not found" as a
 * normal reply. Otherwise it records the index count and drops by key document or by name. can
 * checks the dropIndex privilege.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.RequestHandlerUtils;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops indexes of a collection: {dropIndexes: collection, index: name | key document | "*"}. "*"
 * drops every index but the one on _id. Also answers the older name, deleteIndexes.
 */
public class DropIndexesCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(DropIndexesCommand.class);

	private static final String name = "dropIndexes";

	private static final String oldname = "deleteIndexes";

	private static final String FIELD_INDEX = "index";

	public String getName(){
		return name;
	}

	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		// Either name is accepted as the first field, so an old client's deleteIndexes is
		// processed exactly like dropIndexes.
		return name.equals(firstField) || oldname.equals(firstField);
	}

	@Override
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization().can(request.getSession(),
				PrivilegeAction.dropIndex, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		// The field that holds the collection decides the namespace; when both names are present,
		// dropIndexes is used.
		String field = request.getQuery().containsField(name) ? name : oldname;
		Object index = request.getQuery().get(FIELD_INDEX);
		// A missing index field reads as null and fails this check too, so the reply reports found
		// null.
		if (!(index instanceof String) && !(index instanceof DBObject)) {
			String message = MessageFormat.format("wrong type for {0} field, expected string or object, found {1}", FIELD_INDEX, index);
			return RequestHandlerUtils.buildErrorResponse(request, message);
		}
		DB db = request.getDB();
		try {
			String namespace = NamespaceUtils.extractNamespace(request, field);
			// Only the namespace is checked here, with no relational-table fallback as in the drop
			// command.
			if (!db.doesNamespaceExist(namespace)) {
				// A reply, not a query failure, so that clients can tell a missing collection apart.
				responseBuilder.addObject(ResponseBuilder.buildErrorObject("ns not found", null, null, 0));
				return new ResponseWrapper(responseBuilder.get());
			}
			DBCollection collection = db.getCollection(NamespaceUtils.extractCollectionName(namespace));
			// Counted before the drop, so the reply gives the number of indexes the collection had
			// when the command arrived.
			int nIndexesWas = collection.getIndexInfo().size();
			// A document selects the index by its key pattern and a string by its name; "*" goes
			// to the string overload like any other name.
			if (index instanceof DBObject) {
				collection.dropIndex((DBObject) index);
			} else {
				collection.dropIndex((String) index);
			}
			BasicDBObject responseObject = new BasicDBObject("nIndexesWas", nIndexesWas);
			responseObject.put("ok", 1.0F);
			responseBuilder.addObject(responseObject);
		} catch (Exception e) {
			logger.error("Error dropping indexes", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "drop indexes for a collection";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
