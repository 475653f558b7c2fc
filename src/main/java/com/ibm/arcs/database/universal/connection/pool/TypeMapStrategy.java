package com.ibm.arcs.database.universal.connection.pool;

public enum TypeMapStrategy {
	DISABLE,
	CLONE,
	COPY,
	SHARE;

	/**
	 * Returns the strategy whose name matches the given one, ignoring case.
	 * @param name name of the wanted strategy
	 * @return the strategy if found or <code>null</code>
	 */
	public static final TypeMapStrategy findByName(final String name) {
		// Matching ignores case. A null name matches nothing and gives null.
		for (TypeMapStrategy tms : values()) {
			if (tms.name().equalsIgnoreCase(name)) {
				return tms;
			}
		}

		return null;
	}
}
