package com.ibm.nosql.client;

/**
 * A DB whose session is swapped in with setSession and cleared with unsetSession instead of being
 * fixed when it is created.
 */
public interface SharedDB extends DB {

	/**
	 * Sets the session used by the shared database instance.
	 * 
	 * @param session
	 *            the session to use
	 */
	public void setSession(Session session);

	/**
	 * Unsets the session used by the shared database instance.
	 */
	public void unsetSession();
}
