/*
 * Handles findAndModify. It reads the target collection, filter, projection, sort and update
 * document, along with the remove, new and upsert switches, from the command. It hands them to one
 * of two InformixDMLUtils routines, chosen by whether the collection is a relational table. Those
 * routines receive the session. Once they return, an ok 1 object is added to the session's
 * response builder and the builder's content is answered. A command with neither an update
 * document nor remove set is refused with ok 0 before either routine runs.
 */
package com.ibm.nosql.informix.command.queryandwriteoperation;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBNamespace;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.InformixDMLUtils;
import com.ibm.nosql.informix.client.InformixDBCollection;
import com.ibm.nosql.informix.client.InformixDBRelationalTable;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.query.MongoValueUtils;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;

public class FindAndModifyCommand implements Command {

	private static final String name = "findAndModify";

	private static final String oldname = "findandmodify";

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean is(final QueryRequest request) {
		final String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField) || oldname.equals(firstField);
	}

	@Override
	public boolean can(final QueryRequest request) {
		return request.getDB().getDBAuthorization().can(request.getSession(), PrivilegeAction.update,
				request.getNamespace());
	}

	@Override
	public ResponseWrapper process(final QueryRequest request) {
		Session session = request.getSession();
		session.getResponseBuilder().setFlags(8);

		String collectionName;
		// The collection name is read from whichever spelling is present, and findAndModify wins
		// if both are.
		if (request.getQuery().containsField(name))
			collectionName = (String) request.getQuery().get(name);
		else
			collectionName = (String) request.getQuery().get(oldname);

		// The namespace is the database name, a dot, then the collection name, for example
		// "test.orders".
		DBNamespace dbNamespace = request.getDB().getNamespace(request.getDB().getName() + "." + collectionName);

		InformixDBCollection collection = InformixDBCollection.ensureInformixDBCollection(dbNamespace);

		DBObject famQuery = request.getQuery();

		DBObject query = (DBObject) famQuery.get("query");
		// A missing query becomes an empty document.
		if (query == null)
			query = new BasicDBObject();

		DBObject update = (DBObject) famQuery.get("update");

		DBObject fields = (DBObject) famQuery.get("fields");
		DBObject sort = (DBObject) famQuery.get("sort");

		boolean remove = MongoValueUtils.isMongoTrueValue(famQuery.get("remove"));
		boolean returnNew = MongoValueUtils.isMongoTrueValue(famQuery.get("new"));
		boolean upsert = MongoValueUtils.isMongoTrueValue(famQuery.get("upsert"));

		// Without an update document and with remove not set there is nothing to do, so this
		// answers ok 0 with errMsg and calls neither routine.
		if (update == null && remove == false) {
			BasicDBObject object = new BasicDBObject();

			object.append("ok", 0.0F);
			object.put("errMsg", "Need update or remove");

			session.getResponseBuilder().setFlags(8);
			session.getResponseBuilder().addObject(object);
			return new ResponseWrapper(session.getResponseBuilder().get());
		}

		// Relational tables and document collections take separate routines, and both are given
		// the same arguments.
		if (collection instanceof InformixDBRelationalTable) {
			InformixDMLUtils.processRelationalFindAndModify(session, collection, query, fields, sort, update, remove,
					upsert, returnNew);
		} else {
			InformixDMLUtils.processCollectionFindAndModify(session, collection, query, fields, sort, update, remove,
					upsert, returnNew);
		}

		BasicDBObject object = new BasicDBObject();

		// ok 1 is added regardless of what the routine did, with a null code.
		object.append("ok", 1.0F);
		object.append("code", null);

		session.getResponseBuilder().setFlags(8);
		session.getResponseBuilder().addObject(object);

		return new ResponseWrapper(session.getResponseBuilder().get());
	}

	@Override
	public String getHelp() {
		return "returns and modifies a single document";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject("findAndModify", info);
	}

}
