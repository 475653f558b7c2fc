/*
 * Handles createTextIndex by assembling one index specification from the command's fields instead
 * of taking one from the client. The specification holds key (empty when absent), the command's
 * namespace, the optional name, the fixed text type and options (empty when absent). process
 * checks the field types, then validates the assembled specification, and only then creates the
 * index on the collection. The reply is either ok or an error. is and can follow the same
 * first-field and createIndex-privilege rules as createIndexes.
 */
package com.ibm.nosql.informix.command.administration;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseBuilder;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.request.RequestHandlerUtils;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.util.NamespaceUtils;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the text index of a collection: {createTextIndex: collection, name: index name,
 * key: {field: "text", ...} (optional), options: {parameter: value, ...} (optional)}. The options
 * are the parameters of the text search index; a collection has at most one text index.
 */
public class CreateTextIndexCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(CreateTextIndexCommand.class);

	private static final String name = "createTextIndex";

	private static final String TEXT_INDEX_TYPE = "$ifxtext";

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
				PrivilegeAction.createIndex, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		ResponseBuilder responseBuilder = request.getSession().getResponseBuilder();
		DBObject query = request.getQuery();
		if (!(query.get(name) instanceof String)) {
			String message = MessageFormat.format("wrong type for {0} field, expected string, found {1}", name, query.get(name));
			return RequestHandlerUtils.buildErrorResponse(request, message);
		}
		// key and options may be missing or null, but when present they must be DBObject values;
		// each field is checked in turn and the first wrong one is reported.
		for (String field : new String[] { "key", "options" }) {
			if (query.get(field) != null && !(query.get(field) instanceof DBObject)) {
				String message = MessageFormat.format("wrong type for {0} field, expected object, found {1}", field, query.get(field));
				return RequestHandlerUtils.buildErrorResponse(request, message);
			}
		}
		String namespace = NamespaceUtils.extractNamespace(request, name);
		BasicDBObject specification = new BasicDBObject();
		// A missing key becomes an empty document, so the specification always carries a key
		// document for createIndex below.
		specification.put("key", query.get("key") == null ? new BasicDBObject() : query.get("key"));
		specification.put("ns", namespace);
		// name is copied as given, with no type check in this method; without it the specification
		// has no name field.
		if (query.containsField("name")) {
			specification.put("name", query.get("name"));
		}
		// The type is always the text index type; unlike createIndexes, the client cannot choose
		// another one.
		specification.put("type", TEXT_INDEX_TYPE);
		specification.put("options", query.get("options") == null ? new BasicDBObject() : query.get("options"));
		try {
			// Validation runs before the collection is fetched, so a rejected specification never
			// reaches storage.
			OperationValidation.validateSystemIndexesDocument(specification);
		} catch (NosqlException e) {
			responseBuilder.addErrorMessage(e.getMessage(), null, e.getCode());
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		try {
			DBCollection collection = request.getSession().getCollection(namespace);
			// The key passed here is the same document object stored in the specification's key
			// field.
			collection.createIndex((DBObject) specification.get("key"), specification);
			responseBuilder.addObject(new BasicDBObject("ok", 1.0F));
		} catch (Exception e) {
			logger.error("Error creating text index", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "create the text index of a collection";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
