/*
 * Exception thrown where adding a node would create a cycle; as a subclass of IllegalAddException
 * it is caught by any handler for that exception or for NodeException.
 */
package com.ibm.arcs.basic.node;

/**
 * An exception where adding a node would make a cycle in a hierarchy.
 *
 *
 */
public class CycleException extends IllegalAddException {
	private static final long serialVersionUID = 32770484301185L;

	/**
	 * Creates a new instance.
	 *
	 * @param message The exception message.
	 */
	public CycleException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param message The exception message.
	 * @param cause   Exception that cause this exception.
	 */
	public CycleException(String message, Throwable cause) {
		super(message, cause);
	}
}
