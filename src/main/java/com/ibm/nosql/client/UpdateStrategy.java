package com.ibm.nosql.client;

import java.text.MessageFormat;

/**
 * An enumeration of the strategies available to implement the 'update' command. The enumeration
 * contains a string representation for the option name, and a method to look up the enum value
 * for a string.
 */
public enum UpdateStrategy {

	/**
	 * These strings are the option values, matched exactly and case-sensitively by
	 * parseUpdateStrategy. Changing one invalidates settings that use the old value.
	 */
	DELETE_INSERT("deleteInsert"), UPDATABLE_CURSROR("updatableCursor");

	private final String stringRepresentation;

	private UpdateStrategy(String stringRepresentation) {
		this.stringRepresentation = stringRepresentation;
	}

	/**
	 * Unknown or null input throws IllegalArgumentException, since equals never matches null.
	 */
	public static UpdateStrategy parseUpdateStrategy(String stringRepresentation) {
		for (UpdateStrategy strategy : UpdateStrategy.values()) {
			if (strategy.stringRepresentation.equals(stringRepresentation)) {
				return strategy;
			}
		}
		throw new IllegalArgumentException(
		        MessageFormat
		                .format("Unable to find a update strategy with the string representation {0}",
		                        stringRepresentation));
	}

}
