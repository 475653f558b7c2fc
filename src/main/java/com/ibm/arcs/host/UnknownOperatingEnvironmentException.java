package com.ibm.arcs.host;

/**
 * A kernel/hardware platform combination which has not been inventoried.
 * This exception indicates that an attempt to manage such a platform
 * has been made.
 */
public class UnknownOperatingEnvironmentException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * The environment whose platform could not be mapped, kept so handlers can inspect its kernel
	 * and processors. It is stored as given, so it may be null.
	 */
	private final OperatingEnvironment operatingEnvironment;

	/**
	 * Each constructor matches one Exception constructor and also records the environment.
	 */
	public UnknownOperatingEnvironmentException(
			OperatingEnvironment operatingEnvironment) {
		super();
		this.operatingEnvironment = operatingEnvironment;
	}

	public UnknownOperatingEnvironmentException(
			OperatingEnvironment operatingEnvironment, final String message) {
		super(message);
		this.operatingEnvironment = operatingEnvironment;
	}

	public UnknownOperatingEnvironmentException(
			OperatingEnvironment operatingEnvironment, final Throwable cause) {
		super(cause);
		this.operatingEnvironment = operatingEnvironment;
	}

	public UnknownOperatingEnvironmentException(
			OperatingEnvironment operatingEnvironment, final String message,
			final Throwable cause) {
		super(message, cause);
		this.operatingEnvironment = operatingEnvironment;
	}

	public final OperatingEnvironment getOperatingEnvironment() {
		return operatingEnvironment;
	}
}
