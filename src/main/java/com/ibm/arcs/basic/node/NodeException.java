package com.ibm.arcs.basic.node;

import com.ibm.arcs.basic.Messages;

/**
 * Generic class for NodeHandler and subclasses's exceptions.
 *
 *
 */
public class NodeException extends RuntimeException {
	private static final long serialVersionUID = 254634939091357960L;
	/**
	 * getCause and initCause below use only this field.
	 */
	private Throwable cause;
	private boolean causeSet = false;

	/**
	 * Creates a new NodeException instance from a custom message and another cause
	 * exception.
	 *
	 * @param message The custom message.
	 * @param cause   The cause exception.
	 */
	public NodeException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}

	/**
	 * Creates a new NodeException instance from a custom message.
	 *
	 * @param message The custom message.
	 */
	public NodeException(String message) {
		super(message);
	}

	/**
	 * Gets the cause, if there is one. The cause is null when
	 * <code>initCause</code> was not successfully called.
	 *
	 * @return The cause or null.
	 */
	@Override
	public Throwable getCause() {
		// Null when no cause has been set, or when null itself was passed to initCause.
		return cause;
	}

	/**
	 * Initializes the cause overide method in the Throwable class.
	 *
	 * @param cause The cause exception (or this).
	 *
	 * @return This.
	 */
	@Override
	public final Throwable initCause(Throwable cause) {
		// A cause can be set only once, even if it is null; a second call throws, including one
		// after the two-argument constructor.
		if (causeSet) {
			throw new IllegalStateException(Messages.NodeException_CannotOverwriteCaust);
		}
		// A node cannot be its own cause, because a chain through it would never end.
		if (cause == this) {
			throw new IllegalArgumentException(Messages.NodeException_SelfCausationNotPermitted);
		}

		this.cause = cause;
		causeSet = true;
		return this;
	}
}
