/*
 * Wraps an InterruptedException in a NosqlException, passing it to the parent constructor with
 * either a fixed message or a caller-given one.
 */
package com.ibm.nosql.client;

public class NosqlClientInterruptedException extends NosqlException {

	private static final long serialVersionUID = -4110417867718417860L;

	public NosqlClientInterruptedException(InterruptedException ex) {
		super("A driver operation has been interrupted", ex);
	}

	public NosqlClientInterruptedException(String message,
			InterruptedException ex) {
		super(message, ex);
	}
}
