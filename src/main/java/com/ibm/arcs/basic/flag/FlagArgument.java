package com.ibm.arcs.basic.flag;

/**
 * Represents an argument for a command line flag as described by the
 * {@link FlagDescriptor}.
 *
 */
public interface FlagArgument {
	/**
	 * Gets the flag argument type.
	 *
	 * @return The flag argument type.
	 */
	public AbstractFlagArgument.Type getType();

	/**
	 * Gets the name.
	 *
	 * @return The name.
	 */
	public String getName();

	/**
	 * Validates an object to determine if it is valid for this FlagArgument.
	 *
	 * @param obj Object to validate.
	 *
	 * @return True when the object is valid for this FlagArgument and false when
	 *         it is not.
	 */
	public boolean isValid(Object obj);
}
