package com.ibm.arcs.basic.flag;

/**
 * Represents an entry on the command line.
 *
 */
public interface FlagDescriptor {
	// Get Accessor Methods
	public String getFlag();

	/**
	 * FlagException.getMessage iterates this array, so it must not be null.
	 */
	public FlagArgument[] getArgs();

	public String getFlagWithArgs();

	public String getFlagName();

	public int getMinimumArgs();

	public int getMaximumArgs();

	public String getUsage();
}
