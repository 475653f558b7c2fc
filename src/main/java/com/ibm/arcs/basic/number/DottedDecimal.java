/*
 * Turns a dot-separated string into an array of Integer blocks that callers read back by position;
 * parseByDot builds the array from splitBlock's list.
 */
package com.ibm.arcs.basic.number;

import java.util.Vector;

/**
 * A number made of integer blocks separated by dots, such as "1.2.3".
 * 
 */
public class DottedDecimal {

	private Integer[] blocks;

	public DottedDecimal(Integer blocks[]) {
		this.blocks = blocks;
	}

	public static DottedDecimal parseByDot(String unparsed) {
		Vector<Integer> blocks = splitBlock(unparsed);
		DottedDecimal dd = new DottedDecimal(blocks.toArray(new Integer[blocks.size()]));
		return dd;
	}

	private static Vector<Integer> splitBlock(String unparsed) {
		Vector<Integer> result = new Vector<Integer>();
		String delimiter = ".";

		while (unparsed.length() != 0) {
			// Peels off the text before each dot, so "1.2.3" gives [1, 2, 3] and "1." gives [1]; a
			// leading dot fails this test and parseInt throws.
			if (unparsed.indexOf(delimiter) > 0) {
				String parsed = unparsed.substring(0, unparsed.indexOf(delimiter));
				unparsed = unparsed.substring(unparsed.indexOf(delimiter) + 1);
				result.add(Integer.parseInt(parsed));
				continue;
			}

			result.add(Integer.parseInt(unparsed));
			unparsed = "";
		}
		return result;
	}

	public Integer getBlock(int index) {
		// An index outside the array throws ArrayIndexOutOfBoundsException.
		return blocks[index];
	}

}
