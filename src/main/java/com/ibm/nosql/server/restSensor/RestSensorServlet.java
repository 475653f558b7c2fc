/*
 * Handles HTTP POSTs for one database. A request with no collection component creates a collection
 * from a JSON body holding "name" and an optional "options". A request naming a collection turns
 * the request parameters into one document, stamps it with a date under "t" and inserts it with an
 * fsynced write concern. The root servlet also calls the two static handlers, using a db name
 * taken from the URL. Each handler borrows a session from the listener, opens the db and writes a
 * JSON result or error body; in finally it always closes the db and returns the session.
 */
package com.ibm.nosql.server.restSensor;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.NosqlException;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.client.WriteConcern;
import com.ibm.nosql.request.InsertRequest;
import com.ibm.nosql.server.http.HttpUtilities;
import com.ibm.nosql.server.rest.AbstractRestListener;
import com.ibm.nosql.server.rest.AbstractRestServlet;
import com.informix.json.JSONSerializers;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements an in-process servlet which handles REST HTTP POST requests
 * for a database.
 */
public class RestSensorServlet extends AbstractRestServlet {
	private static final Logger logger = LoggerFactory.getLogger(RestSensorServlet.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Name of database for the servlet.
	 */
	private final String dbName;

	/**
	 * Constructor for in-process REST servlet.
	 * @param listener The listener which created this servlet.
	 * @param dbName Name of the database for the servlet.
	 */
	public RestSensorServlet(AbstractRestListener listener, String dbName) {
		super(listener);
		// The db name is fixed per servlet instance; the listener creates one instance for each
		// attached db.
		this.dbName = dbName;
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// The first component of the path info is taken as the collection name. When there is
		// none, the result is null and the request is treated as collection creation.
		String collection = HttpUtilities.getFirstComponent(req.getPathInfo());
		if (collection == null) {
			doDbPost(req, resp, listener, dbName);
		} else {
			doDbCollectionPost(req, resp, listener, dbName, collection);
		}
	}

	/**
	 * Processes /db POST requests.
	 */
	static void doDbPost(HttpServletRequest req, HttpServletResponse resp,
			AbstractRestListener listener, String dbName)
					throws ServletException, IOException {
		// These are declared outside the try so that finally can release them even if
		// getSessionForRequest or getDB throws; either may still be null there.
		Session session = null;
		DB db = null;
		try {
			session = listener.getSessionForRequest(req, resp);
			// Auth info is added to the session before getDB runs, so the db is obtained from a
			// session that already carries it.
			addAuthInfo(req, session, dbName);
			HttpUtilities.describeRequest(req, logger);
			db = session.getDB(dbName);
			// Any parsed value that is not a BSONObject goes to the 406 branch below.
			Object postObject = HttpUtilities.readPostDataAsJson(req);
			if (postObject instanceof BSONObject) {
				BSONObject postDoc = (BSONObject) postObject;
				Object nameObject = postDoc.get("name");
				Object optionsObject = postDoc.get("options");
				// For example, {"name":"abc"} creates abc with empty options. A missing name or
				// {"name":5} throws here, and the catch turns that into a 500 whose message
				// includes this text.
				if ((nameObject == null) || !(nameObject instanceof String)) {
					throw new IllegalArgumentException("the 'name' field " +
							"in the JSON document must be of type String");
				} else {
					String collectionName = (String)nameObject;
					DBObject options;
					// An absent "options" becomes an empty document, so createCollection never
					// receives null options.
					if (optionsObject == null) {
						options = new com.ibm.nosql.client.BasicDBObject();
					} else if (!(optionsObject instanceof DBObject)) {
						throw new IllegalArgumentException("the 'options' field " +
								"in the JSON document must be of type DBObject");
					} else {
						options = (DBObject) optionsObject;
					}
					DBCollection collection = db.createCollection(collectionName, options);
					writeSuccessToResponse(resp, MessageFormat.format("created " +
							"collection {0}", collection.getFullName()));
				}
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				String json = JSONSerializers.getStrict(true).serialize(
						new BasicDBObject("err", "the POST data must contain a valid JSON document").append("ok", Boolean.valueOf(false)));
				PrintWriter writer = resp.getWriter();
				writer.write(json);
			}
		} catch (Exception e) {
			// Every failure in this handler, including the argument checks above, ends as a 500
			// with an "err" field naming the db and the exception message.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			PrintWriter pw = resp.getWriter();
			String message = MessageFormat.format("unable to complete request on db {0} (reason: {1})",
					dbName, e.getMessage());
			pw.write(JSONSerializers.getStrict(true).serialize(
					new BasicDBObject("err", (String)message)));
		} finally {
			// The db is closed before the session is handed back to the listener.
			closeDbIfNotInTransaction(db);
			listener.returnSession(req, session);
		}
	}

	/**
	 * Builds a flat document with one String field for each request parameter. getParameter yields
	 * only the first value of a repeated name, so ?a=1&a=2&b=x gives {a:"1", b:"x"}.
	 */
	static BSONObject convertParametersToDocument(HttpServletRequest req) {
		BasicBSONObject doc = new BasicBSONObject();

		Enumeration<String> parameterNames = req.getParameterNames();

		while (parameterNames.hasMoreElements()) {
			String name = parameterNames.nextElement();
			doc.put(name, req.getParameter(name));
		}

		return doc;
	}

	/**
	 * Processes /db/collection post requests.
	 * @param req The HTTP servlet request.
	 * @param resp The HTTP servlet response.
	 * @param listener The listener which created this servlet.
	 * @param dbName Name of the database.
	 * @param collectionName Name of the collection.
	 */
	static void doDbCollectionPost(HttpServletRequest req, HttpServletResponse resp,
			AbstractRestListener listener, String dbName, String collectionName)
					throws ServletException, IOException {
		Session session = null;
		DB db = null;
		try {
			session = listener.getSessionForRequest(req, resp);
			addAuthInfo(req, session, dbName);
			db = session.getDB(dbName);
			HttpUtilities.describeRequest(req, logger);
			DBCollection collection = db.getCollection(collectionName);
			// The inserted document comes from request parameters, not from a parsed JSON body.
			BSONObject postedObject = convertParametersToDocument(req);

			// Stamp the document with the time it was received.
			postedObject.put("t", new Date());
			// The request is filled with documents first, and only then run by process() below.
			InsertRequest insertRequest = new InsertRequest(session, collection, WriteConcern.FSYNCED);
			boolean isBatch = false;
			if (postedObject instanceof List) {
				isBatch = true;
				insertRequest.setBypassQueue();
				@SuppressWarnings("unchecked")
				List<BSONObject> list = (List<BSONObject>)postedObject;
				for (BSONObject doc : list) {
					insertRequest.putObject(doc);
				}
			} else if (postedObject instanceof BSONObject) {
				BSONObject doc = (BSONObject) postedObject;
				insertRequest.putObject(doc);
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				String json = JSONSerializers.getStrict(true).serialize(
						new BasicDBObject("err", "the POST data must contain a valid JSON document"));
				PrintWriter writer = resp.getWriter();
				writer.write(json);
			}
			// process() reports failure through the wrapper. A code is taken only from a
			// NosqlException or an SQLException. Any other exception type leaves code at 0 and
			// skips the error branch.
			ResponseWrapper wrapper = insertRequest.process();
			Exception exception = wrapper.getException();
			int code = 0;
			if (exception == null) {
				code = 0;
			} else if (exception instanceof NosqlException) {
				code = ((NosqlException) exception).getCode();
			} else if (exception instanceof SQLException) {
				code = ((SQLException) exception).getErrorCode();
			}

			// A code of -239 gives 409 Conflict and any other nonzero code gives 400. The body
			// names the full collection name, the code and the response's error text. The method
			// then returns, so no success body follows.
			if (code != 0) {
				// this is an error of some kind
				if (code == -239) {
					resp.setStatus(HttpServletResponse.SC_CONFLICT);
				} else {
					resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				}
				PrintWriter pw = resp.getWriter();
				String message = MessageFormat.format("unable to insert to {0} (code: {1}, errmsg: {2})",
						collection.getFullName(), code, wrapper.getResponse().getError().getError());
				pw.write(JSONSerializers.getStrict(true).serialize(
						new BasicDBObject("err", (String)message)));
				return;
			}
			String responseJson;
			// A batch insert answers 202 Accepted with {n: rows affected, ok: true}.
			if (isBatch) {
				resp.setStatus(HttpServletResponse.SC_ACCEPTED);
				responseJson = JSONSerializers.getStrict(true).serialize(
						new BasicDBObject("n",
								Integer.valueOf(wrapper.rowsAffected())).append(
										"ok", Boolean.valueOf(true)));
			} else {
				if (wrapper.getException() == null) {
					// If the response carries objects, they are echoed back. Otherwise the body is
					// {n: rows affected, ok: true}. The else branch is reached only when an
					// exception without a code was recorded; it serializes the whole response.
					if (wrapper.getResponse().getObjects().size() > 0) {
						responseJson = JSONSerializers.getStrict(true).serialize(
								wrapper.getResponse().getObjects());
					} else {
						responseJson = JSONSerializers.getStrict(true).serialize(
								new BasicDBObject("n",
										Integer.valueOf(wrapper.rowsAffected())).append(
												"ok", Boolean.valueOf(true)));
					}
				} else {
					responseJson = JSONSerializers.getStrict(true).serialize(
							wrapper.getResponse());
				}
			}
			PrintWriter writer = resp.getWriter();
			writer.write(responseJson);
			
		} catch (Exception e) {
			// Exceptions thrown during session lookup, parameter conversion, insertion or
			// serialization become a 500 naming the collection, with the exception message as
			// detail.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			String error = MessageFormat.format("unable to insert to collection {0}",
					collectionName);
			writeErrorToResponse(resp, error, e.getMessage());
		} finally {
			// As in doDbPost, the db is closed first and then the session is returned, whichever
			// path was taken.
			closeDbIfNotInTransaction(db);
			listener.returnSession(req, session);
		}
	}
}
