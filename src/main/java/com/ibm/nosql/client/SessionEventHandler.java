package com.ibm.nosql.client;

/**
 * SessionManager broadcasts to every session through handleSessionEventAsync while it holds its
 * sessions lock.
 */
public interface SessionEventHandler {

	/**
	 * Handles a session event.
	 * 
	 * @param sessionEvent
	 *            the event that should be acted on
	 */
	void handleSessionEvent(SessionEvent sessionEvent);

	/**
	 * Handles a session event asynchronously.
	 * 
	 * @param sessionEvent
	 *            the event that should be acted on
	 */
	void handleSessionEventAsync(SessionEvent sessionEvent);
}
