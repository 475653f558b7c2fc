package com.ibm.nosql.request;

import com.ibm.nosql.client.DB;
import com.ibm.nosql.client.OpCode;
import com.ibm.nosql.client.Session;

/**
 * AbstractNamespaceRequest is the base abstract class of requests which contains a namespace.
 */
public abstract class AbstractNamespaceRequest extends AbstractRequest implements NamespaceRequest, Request {
	
	protected AbstractNamespaceRequest(Session session, OpCode opCode) {
		super(session, opCode);
	}

	protected AbstractNamespaceRequest(Session session, MessageHeader messageHeader) {
		super(session, messageHeader);
	}
	
	/**
	 * The DB always comes from the request's namespace, so the two cannot differ.
	 */
	@Override
	public DB getDB() {
		return getDBNamespace().getDB();
	}
}
