/*
 * Holds one outcome of an authentication attempt, taken from the fixed State values, in an
 * immutable object with a single getter.
 */
package com.ibm.nosql.security;

public class AuthenticationStatus {
	public enum State {
		ACCOUNT_EXPIRED, AUTHENTICATION_ERROR, NEW_AUTHENTICATION_TOKEN_REQUIRED, PERMISSION_DENIED, SUCCESS, USER_UNKNOWN
	};

	private final State state;

	public AuthenticationStatus(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}
}
