package com.ibm.arcs.basic.node;

/**
 * An exception where a node is attempted to be added to an already existing
 * hierachy.
 *
 *
 */
public class MultipleParentException extends IllegalAddException {
	/**
	 * A fixed serialVersionUID keeps serialized forms compatible while the fields stay unchanged.
	 */
	private static final long serialVersionUID = -3306841936042189901L;

	/**
	 * Creates a new instance.
	 *
	 * @param message The exception message.
	 */
	public MultipleParentException(String message) {
		super(message);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param message The exception message.
	 * @param cause   Exception that cause this exception.
	 */
	public MultipleParentException(String message, Throwable cause) {
		super(message, cause);
	}
}
