/*
 * Builds the serverStatus reply from either server-wide or per-session statistics. process() looks
 * for a Listener stored on the session under the "listener" property. When one is found, it
 * refreshes that listener's ServerStatus and turns it into a document; otherwise it uses the
 * session's own status document. In both cases ok: 1.0 is added and the document goes out through
 * the session's response builder. Running the command needs the serverStatus privilege on the
 * request namespace.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;
import com.ibm.nosql.security.mongo.PrivilegeAction;
import com.ibm.nosql.server.Listener;
import com.ibm.nosql.server.ServerStatus;

public class ServerStatusCommand implements Command {

	private static final String name = "serverStatus";

	@Override
	public String getName() {
		return ServerStatusCommand.name;
	}

	@Override
	public boolean is(QueryRequest request) {
		String firstKey = DocumentFieldHelper.getFirstField(request.getQuery());
		return ServerStatusCommand.name.equals(firstKey);
	}

	@Override
	public boolean can(QueryRequest request) {
		return request.getDB().getDBAuthorization()
				.can(request.getSession(), PrivilegeAction.serverStatus, request.getNamespace());
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		Session session = request.getSession();
		Object listenerObject = session.getProperty("listener");
		DBObject statusDocument = null;

		if (listenerObject != null && listenerObject instanceof Listener) {
			Listener listener = (Listener) listenerObject;
			ServerStatus serverStatus = listener.getServerStatus();
			// The status is refreshed before the document is created, so the reply reflects the
			// state at this call rather than at the last update.
			serverStatus.updateServerStatus();
			statusDocument = serverStatus.createStatusDocument();
		} else {
			statusDocument = request.getSession().getSessionStatus()
					.createStatusDocument();
		}

		// ok is put on the status document itself, so it appears alongside the statistics rather
		// than in a separate object.
		statusDocument.put("ok", 1.0f);

		session.getResponseBuilder().addObject(statusDocument);
		return new ResponseWrapper(session.getResponseBuilder().get());
	}

	@Override
	public String getHelp() {
		return "Generates detailed server statistics";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(ServerStatusCommand.name, info);
	}
}
