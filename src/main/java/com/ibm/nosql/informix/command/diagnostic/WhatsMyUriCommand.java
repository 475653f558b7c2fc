/*
 * Reports the client's network address back to it as a "you" field of the form host:port, plus ok:
 * 1.0. Both "whatsMyUri" and the all-lowercase "whatsmyuri" are recognised as the first query
 * field, and no privilege is required. The address comes from the session, or from the local host
 * when the session has none.
 */
package com.ibm.nosql.informix.command.diagnostic;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.command.Command;
import com.ibm.nosql.informix.command.DocumentFieldHelper;
import com.ibm.nosql.request.QueryRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhatsMyUriCommand implements Command {
	private final static Logger logger = LoggerFactory
			.getLogger(WhatsMyUriCommand.class);

	private static final String name = "whatsMyUri";
	/**
	 * This alternate spelling is accepted only by is(); getName and getInfo report the mixed-case
	 * name.
	 */
	private static final String oldname = "whatsmyuri";

	@Override
	public String getName() {
		return WhatsMyUriCommand.name;
	}

	@Override
	public boolean is(QueryRequest request) {
		String firstKey = DocumentFieldHelper.getFirstField(request.getQuery());
		return WhatsMyUriCommand.name.equals(firstKey)
				|| WhatsMyUriCommand.oldname.equals(firstKey);
	}

	@Override
	public boolean can(QueryRequest request) {
		return true;
	}

	@Override
	public ResponseWrapper process(QueryRequest request) {
		Session session = request.getSession();
		BasicDBObject obj_out = new BasicDBObject();
		InetAddress address = null;

		// Falls back to the local host address when the remote address is unknown.
		if (session.getRemoteAddress() == null) {
			try {
				// If the local host name cannot be resolved, the exception is swallowed, address
				// stays null, and the reply becomes "unknown:0".
				address = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				// do nothing
			}
		} else {
			address = session.getRemoteAddress();
		}

		if (address != null) {
			obj_out.put("you",
					address.getHostAddress() + ":" + session.getRemotePort());
		} else {
			obj_out.put("you", "unknown:0");
		}

		obj_out.put("ok", 1.0);
		// The guard means the document is only turned into a string when debug logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug(obj_out.toString());
		}

		session.getResponseBuilder().addObject(obj_out);

		return new ResponseWrapper(session.getResponseBuilder().get());
	}

	@Override
	public String getHelp() {
		return "internal command that returns information on the current client";
	}

	@Override
	public DBObject getInfo() {
		BasicDBObject info = new BasicDBObject();
		info.put("help", getHelp());
		info.put("adminOnly", false);
		return new BasicDBObject(WhatsMyUriCommand.name, info);
	}
}
