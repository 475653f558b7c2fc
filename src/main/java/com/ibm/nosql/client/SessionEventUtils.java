/*
 * Predicates that classify a SessionEvent by its type and target. The first three require target
 * SESSION and the matching type, while the drop check requires type DROP and target DB. The first
 * three call equals on getType, so a null type throws; the last compares with ==.
 */
package com.ibm.nosql.client;

/**
 * Class to hold reusable helper functions to support {@link SessionEvent SessionEvent} processing.
 */
public class SessionEventUtils {
	public static boolean isSessionCreateEvent(SessionEvent event) {
		return (event.getType().equals(SessionEvent.Type.CREATE)) &&
		        (event.getTarget().equals(SessionEvent.Resource.SESSION));
	}

	public static boolean isSessionOpenEvent(SessionEvent event) {
		return (event.getType().equals(SessionEvent.Type.OPEN)) &&
		        (event.getTarget().equals(SessionEvent.Resource.SESSION));
	}

	public static boolean isSessionCloseEvent(SessionEvent event) {
		return (event.getType().equals(SessionEvent.Type.CLOSE)) &&
		        (event.getTarget().equals(SessionEvent.Resource.SESSION));
	}

	public static boolean isDropDatabaseEvent(SessionEvent event) {
		return ((event.getType() == SessionEvent.Type.DROP))
		        && (event.getTarget() == SessionEvent.Resource.DB);
	}
}
