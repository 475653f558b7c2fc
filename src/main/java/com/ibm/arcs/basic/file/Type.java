package com.ibm.arcs.basic.file;

import com.ibm.arcs.basic.Messages;

import java.text.MessageFormat;

/**
 * File kinds keyed by the first character of a long listing line.
 */
public enum Type {

	Block('b'),
	Character('c'),
	Directory('d'),
	Pipe('p'),
	Regular('-'),
	Socket('s'),
	Symlink('l');
	
	private final char symbol;

	/*******************************************************************
	 * Creates a new Type object.
	 * 
	 * @param aSymbol The symbol for the type.
	 */
	private Type(final char aSymbol) {
		this.symbol = aSymbol;
	}

	/*******************************************************************
	 * Gets the type for a symbol.
	 * The symbol must correspond to a supported type.
	 * A '-' indicates a regular file.
	 * 
	 * @param aType The type symbol.
	 * 
	 * @return The type value, from this class, corresponding to
	 *         the provided type symbol.
	 *         
	 * @throws IllegalArgumentException Thrown if type is not supported.
	 */
	public static Type getType(final char aType) {
		// A linear scan over seven values. Symbols are distinct, so at most one matches.
		for(final Type t : Type.values()) {
			if(t.symbol == aType) {
				return t;
			}
		}

		// Any other character, including a space, is refused rather than mapped to a default.
		throw new IllegalArgumentException(MessageFormat.format(Messages.Error_InvalidFileType, String.valueOf(aType)));
	}

	/*******************************************************************
	 * Gets the type as a char.
	 * 
	 * @return The type symbol for the value.
	 */
	public char getSymbol() {
		return this.symbol;
	}

}
