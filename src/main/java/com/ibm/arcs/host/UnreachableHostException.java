/*
 * Checked exception that records which Host could not be reached; each of the four constructors
 * pairs that host with an optional message and cause, and getHost returns it.
 */
package com.ibm.arcs.host;

public class UnreachableHostException extends Exception {

	private static final long serialVersionUID = 1L;
	private final Host host;
	
	public UnreachableHostException(Host host) {
		super();
		this.host = host;
	}

	public UnreachableHostException(Host host, final String message) {
		super(message);
		this.host = host;
	}

	public UnreachableHostException(Host host, final Throwable cause) {
		super(cause);
		this.host = host;
	}

	public UnreachableHostException(Host host, final String message, final Throwable cause) {
		super(message, cause);
		this.host = host;
	}

	public final Host getHost() {
		return host;
	}
}
