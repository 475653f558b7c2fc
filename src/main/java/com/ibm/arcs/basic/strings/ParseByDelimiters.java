/*
 * Splits a string by a list of delimiters, applied in turn, and holds the resulting pieces for
 * lookup by index. parseWithDelimiter splits on the first delimiter, then replaces each piece with
 * its split on each later delimiter, in order.
 */
package com.ibm.arcs.basic.strings;

import com.ibm.arcs.basic.Messages;

import java.util.Vector;

public class ParseByDelimiters {
	private String[] blocks;

	public ParseByDelimiters(String[] blocks) {
		this.blocks = blocks;
	}

	public static ParseByDelimiters parseWithDelimiter(String unparsed, String[] allDelimiters) {
		// "a,b;c" with delimiters "," and ";" first gives "a" and "b;c", then "a", "b" and "c". An
		// empty delimiter array throws ArrayIndexOutOfBoundsException here.
		Vector<String> blocks = ParseByDelimiters.splitBlock(unparsed, allDelimiters[0]);
			
		for (int i = 1; i < allDelimiters.length; i++) {
			for (int k = 0; k < blocks.size(); k++) {
				Vector<String> insertions = ParseByDelimiters.splitBlock(blocks.get(k), allDelimiters[i]);					
				// An empty piece splits into nothing and is kept unchanged.
				if (insertions.size() != 0) {
					blocks.remove(k);
					for (String insert : insertions)
						blocks.add(k++, insert);
					// step back so the outer loop continues with the block after the insertions
					k--;
				}
			}
		}
		
		return new ParseByDelimiters(		
			blocks.
				toArray(
					new String[blocks.size()]
				)				
		);
	}
	
	private static Vector<String> splitBlock(String unparsed, String delimiter) {
		Vector<String> result = new Vector<String>();
		// Consecutive delimiters yield an empty piece, while a trailing delimiter adds none:
		// "a,,b" gives "a", "" and "b", but "a," gives only "a".
		while (unparsed.length() != 0) {
			if (unparsed.indexOf(delimiter) >= 0) {
				String parsed = unparsed.substring(0, unparsed.indexOf(delimiter));				
				unparsed = unparsed.substring(unparsed.indexOf(delimiter) + 1);
				result.add(parsed);
			} else {
				result.add(unparsed);
				unparsed = "";
			}			
		}															
		return result;
	}

	public String getBlock(int blockIndex) {
		// A negative index passes this check and fails on the array access with
		// ArrayIndexOutOfBoundsException.
		if (blockIndex >= blocks.length)
			throw new IndexOutOfBoundsException(Messages.ParseByDelimiters_RequestedIndexDoesNotExist);
		return blocks[blockIndex];
	}
	
}
