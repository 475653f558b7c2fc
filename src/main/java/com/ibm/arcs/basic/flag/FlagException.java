package com.ibm.arcs.basic.flag;

/**
 * A command line exception class.
 *
 */
public class FlagException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Associated flag descriptor.
	 */
	private final FlagDescriptor flag;

	/**
	 * Creates a new instance.
	 *
	 * @param message Exception message.
	 * @param flag    Associated flag descriptor.
	 */
	public FlagException(String message, FlagDescriptor flag) {
		super(message);
		this.flag = flag;
	}

	/**
	 * Gets the associated flag descriptor.
	 *
	 * @return the associated flag descriptor.
	 */
	public FlagDescriptor getFlag() {
		return flag;
	}

	/**
	 * Gets the exception message.
	 *
	 * @return The exception message.
	 */
	@Override
	public String getMessage() {
		// With a descriptor the message gains a second line: the flag, each argument name after a
		// space, a tab, then the usage, e.g. "bad value\n-f path\tInput file".
		if (flag != null) {
			StringBuilder message = new StringBuilder(super.getMessage() + '\n' + flag.getFlag());
			for (FlagArgument arg : flag.getArgs()) {
				message.append(" " + arg.getName());
			}
			message.append('\t' + flag.getUsage());
			return message.toString();
		}
		return super.getMessage();
	}
}
