/*
 * Recognises the "copyDbGetNonce" command under two spellings and answers every request with the
 * shared unsupported-command response, with no privilege check. Its info entry reports the command
 * as unsupported and not admin-only.
 */
package com.ibm.nosql.informix.command.authentication;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;

public class CopyDbGetNonceCommand implements Command {

	private static final String name = "copyDbGetNonce";
	private static final String oldname = "copydbgetnonce";

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean is(QueryRequest request) {
		String firstField = DocumentFieldHelper.getFirstField(request.getQuery());
		// The match is exact and case-sensitive, so only "copyDbGetNonce" and "copydbgetnonce" are
		// accepted; "CopyDbGetNonce" is not.
		return name.equals(firstField) || oldname.equals(firstField);
	}

	@Override
	public boolean can(QueryRequest queryRequest) {
		return true;
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		return OperationValidation.createUnsupportedCommandResponse(request);
	}

	@Override
	public String getHelp() {
		return "unsupported";
	}
	
	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(getName(), info);
	}
}
