package com.ibm.arcs.collections;

import java.util.Iterator;

/**
 * Defines an iterator interface which is resettable.
 * <P>
 * This interface allows an iterator implementation to be reset to return to the
 * start of the iterator. The standard iterator of the JDK does not offer this functionality.
 */
public interface ResettableIterator extends Iterator {

	/**
	 * Puts the iterator back at the start.
	 */
	void reset();

}
