/*
 * Base for requests that keeps the client session and the message header together. The request id,
 * op code and responseTo values are read straight from the header, and whether a reply is needed
 * is decided by the header's op code. Equality and hashing use only the header and the session,
 * and the encoder and decoder come from the static Encoder by default.
 */
package com.ibm.nosql.request;

import com.ibm.nosql.client.DBDecoder;
import com.ibm.nosql.client.DBEncoder;
import com.ibm.nosql.client.Encoder;
import com.ibm.nosql.client.OpCode;
import com.ibm.nosql.client.Session;

/**
 * Base request holding the session and the message header.
 */
public abstract class AbstractRequest  implements Request  {

	protected final Session session;
	protected final MessageHeader messageHeader;
	
	protected AbstractRequest(Session session, OpCode opCode) {
		// Both constructors reject null inputs up front, so the getters and toString below can
		// dereference the fields without checks.
		if( session == null ) {
			throw new NullPointerException("session must not be null");
		}
		if( opCode == null ) {
			throw new NullPointerException("op code must not be null");
		}
		// The header is built from the session and op code here, so callers of this constructor
		// never supply ids themselves.
		this.messageHeader = new MessageHeader(session, opCode);
		this.session = session;
	}
	
	protected AbstractRequest(Session session, MessageHeader messageHeader) {
		if( session == null ) {
			throw new NullPointerException("session must not be null");
		}
		if( messageHeader == null ) {
			throw new NullPointerException("message header must not be null");
		}
		this.messageHeader = messageHeader;
		this.session = session;
	}
	
	@Override
	public Session getSession() {
		return this.session;
	}
	
	@Override
	public int getId() {
		return messageHeader.requestId;
	}
	
	@Override
	public OpCode getOpCode() {
		return messageHeader.opCode;
	}

	@Override
	public int getResponseTo() {
		return messageHeader.responseTo;
	}
	
	/**
	 * The default implementation simply returns the DBEncoder via {@code Encoder.getDBEncoder();}.
	 * @return the DBEncoder.
	 */
	@Override
	public DBEncoder getDBEncoder() {
		return Encoder.getDBEncoder();
	}

	/**
	 * The default implementation simply returns the DBDecoder via {@code Encoder.getDBDecoder();}.
	 * @return the DBDecoder.
	 */
	@Override
	public DBDecoder getDBDecoder() {
		return Encoder.getDBDecoder();
	}
	
	@Override
	public boolean isReplyNeeded() {
		// Each request type defers to its op code, so the reply rule lives in one place per op
		// code.
		return messageHeader.opCode.isReplyRequired();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With header hash h and session hash s the result is 31*(31+h)+s, e.g. h=2, s=5 gives
		// 31*33+5 = 1028.
		result = prime * result + ((messageHeader == null) ? 0 : messageHeader.hashCode());
		result = prime * result + ((session == null) ? 0 : session.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means two different request subclasses are never equal, even
		// with the same header and session.
		if (getClass() != obj.getClass())
			return false;
		AbstractRequest other = (AbstractRequest) obj;
		if (messageHeader == null) {
			if (other.messageHeader != null)
				return false;
		} else if (!messageHeader.equals(other.messageHeader))
			return false;
		if (session == null) {
			if (other.session != null)
				return false;
		} else if (!session.equals(other.session))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AbstractRequest [session=");
		builder.append(session.toString(false));
		builder.append(", messageHeader=");
		builder.append(messageHeader);
		builder.append("]");
		return builder.toString();
	}	
}
