/*
 * Exception for nodes that are not well-formed, carrying a message and optionally a cause.
 */
package com.ibm.arcs.basic.node;

public class WellformednessException extends NodeException {

	private static final long serialVersionUID = -164888258342220512L;

	public WellformednessException(String message) {
		super(message);
	}

	public WellformednessException(String message, Throwable cause) {
		super(message, cause);
	}

}
