/*
 * Answers "getnonce" by asking the request's db authentication for a new nonce, storing it on the
 * session and replying with {nonce, ok: 1.0}. There is no privilege check, so an unauthenticated
 * session can fetch a nonce.
 */
package com.ibm.nosql.informix.command.authentication;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

public class GetNonceCommand implements Command {

	private static final String name = "getnonce";

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		return name.equals(firstField);
	}

	@Override
	public boolean can(QueryRequest queryRequest) {
		return true;
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
	    Session session = request.getSession();
	    BasicDBObject nonceReply = new BasicDBObject();
	    String nonce = request.getDB().getDBAuthentication().newNonce();
	    // The nonce is stored on the session before the reply is built, so the value sent back is
	    // the same one the session now holds.
	    session.setNonce(nonce);
	    nonceReply.append("nonce", nonce);
	    nonceReply.append("ok", 1.0);
	    session.getResponseBuilder().addObject(nonceReply);
	    // The reply goes through the session's shared response builder, to which the nonce
	    // document was added just above.
	    return new ResponseWrapper(session.getResponseBuilder().get());
	}

	@Override
	public String getHelp() {
		return "returns a nonce for use when authenticating";
	}
	
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(getName(), info);
	}
}
