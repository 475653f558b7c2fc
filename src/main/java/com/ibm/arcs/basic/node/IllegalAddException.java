/*
 * Exception for a node that cannot be added to a hierarchy; it extends NodeException and is itself
 * the parent of CycleException, so catching it also covers the cycle case.
 */
package com.ibm.arcs.basic.node;

/**
 * An exception where a node cannot be added to a hierarchy.
 *
 *
 */
public class IllegalAddException extends NodeException {
	private static final long serialVersionUID = 26313159693714L;

	/**
	 * Creates a new instance.
	 *
	 * @param message The exception message.
	 */
	public IllegalAddException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param message The exception message.
	 * @param cause   Exception that cause this exception.
	 */
	public IllegalAddException(String message, Throwable cause) {
		super(message, cause);
	}
}
