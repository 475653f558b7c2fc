package com.ibm.arcs.basic.node;

/**
 * Exception thrown where no matching children could be found given the specified
 * node matcher of a NodeHandler instance.
 *
 *
 */
public class NoMatchingChildException extends NodeException {
	private static final long serialVersionUID = -4410484719784545296L;

	/**
	 * Creates a new instance.
	 *
	 * @param message This exception's message.
	 */
	public NoMatchingChildException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param message This exception's message.
	 * @param cause   Exception that caused this one.
	 */
	public NoMatchingChildException(String message, Throwable cause) {
		// The cause goes through NodeException's final initCause, so any later initCause call on
		// this instance throws IllegalStateException.
		super(message);
		initCause(cause);
	}
}
