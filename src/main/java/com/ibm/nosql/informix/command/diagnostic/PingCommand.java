/*
 * Answers a ping command with a single document holding ok: 1.0 and describes itself for help
 * listings.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

/**
 * Command for verifying server connectivity.
 */
public class PingCommand implements Command {

	private static final String name = "ping";
	@Override
	public String getName() {
		return PingCommand.name;
	}

	@Override
	public boolean is(QueryRequest request) {
		// Matches only when the query document's first field is exactly "ping", so {ping: 1}
		// qualifies but a ping key later in the document does not.
		String firstKey = DocumentFieldHelper.getFirstField(request.getQuery());
		return PingCommand.name.equals(firstKey);
	}

	@Override
	public boolean can(QueryRequest request) {
		// There is no privilege check, so any session may run this command.
		return true;
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		request.getSession().getResponseBuilder()
		.addObject(new BasicDBObject("ok", 1.0f));
		return new ResponseWrapper(request.getSession().getResponseBuilder().get());
	}

	@Override
	public String getHelp() {
		return "useful for determining if the server is running";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		// The info document is keyed by the command name and marks the command as open to
		// non-administrators.
		info.put("adminOnly", false);
		return new BasicDBObject(PingCommand.name, info);
	}
}
