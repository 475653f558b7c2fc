/*
 * Handles the createIndexes command in two passes. The first pass checks the collection field and
 * every element of indexes, and answers with an error before storage is touched. The second pass
 * opens the collection, creates each index in list order, and reports the index counts before and
 * after. is recognises the command by the query's first field, and can checks the createIndex
 * privilege on the request namespace. getHelp and getInfo describe the command for command
 * listings.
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates indexes on a collection: {createIndexes: collection, indexes: [{key, name, ...}, ...]}.
 * Every specification is checked before any index is created, and the collection is created
 * when it does not exist.
 */
public class CreateIndexesCommand implements Command {

	private static final Logger logger = LoggerFactory.getLogger(CreateIndexesCommand.class);

	private static final String name = "createIndexes";

	private static final String FIELD_INDEXES = "indexes";

	public String getName(){
		return name;
	}

	@Override
	public boolean is(QueryRequest request) {
		// The command is recognised only by its first field, so {indexes: [...], createIndexes:
		// "c"} does not select it.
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
		// An empty array is rejected with the same message as a wrong type, so a successful run
		// always makes at least one createIndex call.
		if (!(query.get(FIELD_INDEXES) instanceof List<?>) || ((List<?>) query.get(FIELD_INDEXES)).isEmpty()) {
			String message = MessageFormat.format("wrong type for {0} field, expected non-empty array, found {1}", FIELD_INDEXES, query.get(FIELD_INDEXES));
			return RequestHandlerUtils.buildErrorResponse(request, message);
		}
		String namespace = NamespaceUtils.extractNamespace(request, name);
		List<?> indexes = (List<?>) query.get(FIELD_INDEXES);
		for (int i = 0; i < indexes.size(); ++i) {
			Object index = indexes.get(i);
			if (!(index instanceof DBObject)) {
				String message = MessageFormat.format("wrong type in element {0} of the {1} field, expected object, found {2}", i, FIELD_INDEXES, index);
				return RequestHandlerUtils.buildErrorResponse(request, message);
			}
			DBObject specification = (DBObject) index;
			// A specification's own ns is kept as given; one without ns gets the command's
			// namespace. The put changes the element of the request's own document in place.
			if (!specification.containsField("ns")) {
				specification.put("ns", namespace);
			}
			// Validation of all elements finishes before the second loop starts, so a bad third
			// specification also leaves the first two uncreated.
			try {
				OperationValidation.validateSystemIndexesDocument(specification);
			} catch (NosqlException e) {
				responseBuilder.addErrorMessage(e.getMessage(), null, e.getCode());
				return new ResponseWrapper(responseBuilder.get(), e);
			}
		}
		try {
			DBCollection collection = request.getSession().getCollection(namespace);
			// Read before any createIndex call, because afterwards the collection exists. A
			// missing collection counts as having zero indexes before.
			boolean createdCollectionAutomatically = !collection.exists();
			int numIndexesBefore = createdCollectionAutomatically ? 0 : collection.getIndexInfo().size();
			for (Object index : indexes) {
				DBObject specification = (DBObject) index;
				// The key field is passed as the index key and the whole specification as its
				// options. If a later call throws, indexes created by earlier iterations stay, and
				// the catch below answers with the error.
				collection.createIndex((DBObject) specification.get("key"), specification);
			}
			BasicDBObject responseObject = new BasicDBObject("createdCollectionAutomatically", createdCollectionAutomatically);
			responseObject.put("numIndexesBefore", numIndexesBefore);
			// Counted again after every creation, so the pair of counts shows how many indexes the
			// collection actually gained; for example, 1 before and two new indexes give 3.
			responseObject.put("numIndexesAfter", collection.getIndexInfo().size());
			responseObject.put("ok", 1.0F);
			responseBuilder.addObject(responseObject);
		} catch (Exception e) {
			logger.error("Error creating indexes", e);
			responseBuilder.addError(e);
			return new ResponseWrapper(responseBuilder.get(), e);
		}
		return new ResponseWrapper(responseBuilder.get());
	}

	@Override
	public String getHelp() {
		return "create indexes for a collection";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(name, info);
	}

}
