package com.ibm.arcs.basic.number;

import com.ibm.arcs.basic.Messages;

import java.text.MessageFormat;

/**
 * A validated hexadecimal number in its string form.
 * 
 */
public class Hexadecimal {
	
	private String hexNumber = null;

	/**
	 * Construct a new instance with the hexadecimal String passed as parameter. The hexadecimal must
	 * have the following format:
	 *     0x<sequence of [0-9][a-f][A-F]>
	 * Otherwise, an exception will be thrown.
	 * 
	 * @param hex The string representation of an hexadecimal number like (0x0123456789aBcDeF)
	 * @throws Exception If the hexidecimal representation is not valid.
	 */
	public Hexadecimal(String hex) throws Exception {
		// The whole string must match. Only a lowercase "0x" prefix is accepted, and "0x" with no
		// digits passes. A null argument throws NullPointerException.
		if( hex.matches("[0][x]([0-9a-fA-F]*)") ) {
			this.hexNumber = hex;
		} else {
			String message = MessageFormat.format(Messages.Number_ValueIsNotAHexadecimalNumber, hex);
			throw new Exception(message);
		}
	}
	
	/**
	 * Return the hexadecimal as a string.
	 * @return the hexadecimal string
	 */
	public String getHexadecimal() {
		// Returns the string exactly as given, prefix and letter case unchanged.
		return hexNumber;
	}
	
}
