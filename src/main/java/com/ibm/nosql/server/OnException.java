/*
 * Reads the listener.onException setting into an ordered set of actions and writes it back out.
 * parse splits the text on commas, trims each piece and resolves it with Action.lookup, failing on
 * the first piece it cannot resolve. The constructor copies the actions into an unmodifiable
 * LinkedHashSet, which keeps the first-seen order and drops repeats. toString writes the ids in
 * that same order, so parsing its output gives an equal object.
 */
package com.ibm.nosql.server;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a listener does when a request fails unexpectedly, as set by listener.onException: a comma
 * separated list of actions, carried out in the order given, for example "reply,closeSession".
 */
public class OnException {

	public enum Action {
		/** Send the error to the client as the reply. */
		REPLY("reply"),
		/** Close the client's session. */
		CLOSE_SESSION("closeSession"),
		/** Shut the listener down. */
		SHUTDOWN_LISTENER("shutdownListener");

		private final String id;

		private Action(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}

		/**
		 * The action with the given id or enum name, in any case.
		 */
		public static Action lookup(String id) {
			for (Action action : values()) {
				// Matching the enum name as well means both "closeSession" and "CLOSE_SESSION"
				// resolve.
				if (action.id.equalsIgnoreCase(id) || action.name().equalsIgnoreCase(id)) {
					return action;
				}
			}
			// An unknown id gives null rather than an exception, so parse can report the offending
			// text.
			return null;
		}
	}

	private final Set<Action> actions;

	public OnException(Collection<Action> actions) {
		// The copy drops repeats while keeping order, so [REPLY, REPLY, CLOSE_SESSION] becomes
		// [REPLY, CLOSE_SESSION]. Because the set is unmodifiable, getActions can hand it out
		// directly.
		this.actions = Collections.unmodifiableSet(new LinkedHashSet<Action>(actions));
	}

	/**
	 * Reads a comma separated list of action ids.
	 *
	 * @throws IllegalArgumentException if the list is empty or names an unknown action
	 */
	public static OnException parse(String value) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException("no action given for onException");
		}
		Set<Action> actions = new LinkedHashSet<Action>();
		// split drops trailing empty pieces, so "reply," reads as reply alone. A leading or inner
		// empty piece, as in "reply,,closeSession", looks up "" and is rejected.
		for (String id : value.split(",")) {
			Action action = Action.lookup(id.trim());
			if (action == null) {
				throw new IllegalArgumentException(MessageFormat.format("unknown onException action ''{0}''", id.trim()));
			}
			actions.add(action);
		}
		return new OnException(actions);
	}

	public Collection<Action> getActions() {
		return actions;
	}

	@Override
	public int hashCode() {
		// Set equality ignores order, so "reply,closeSession" and "closeSession,reply" are equal
		// and hash alike even though toString differs.
		return actions.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof OnException) && ((OnException) obj).actions.equals(actions);
	}

	/**
	 * The list as parse reads it.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (Action action : actions) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(action.id());
		}
		return builder.toString();
	}
}
