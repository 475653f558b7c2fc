/*
 * Base for flag arguments: the constructor stores a name and a Type, the getters and toString
 * return them, and each subclass decides through isValid whether a value is acceptable for that
 * flag.
 */
package com.ibm.arcs.basic.flag;

/**
 * Base class of the flag arguments: holds the name and the type, and leaves
 * the validation to the subclasses.
 *
 */
public abstract class AbstractFlagArgument implements FlagArgument {
	/**
	 * The kinds of flag arguments.
	 */
	public enum Type {
		/** Any text, optionally matching a pattern. */
		TEXT,
		/** An integer, optionally within bounds. */
		INTEGER,
		/** An existing file; a "file" is NOT a directory. */
		FILE,
		/** An existing directory. */
		DIRECTORY,
		/** One of a list of predefined options. */
		ENUMERATION
	}

	private final String name;
	private final Type type;

	protected AbstractFlagArgument(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Type getType() {
		return type;
	}

	/**
	 * Takes an Object so that one signature serves every Type.
	 */
	@Override
	public abstract boolean isValid(Object obj);

	@Override
	public String toString() {
		return name;
	}
}
