package com.ibm.arcs.collections;

/**
 * Defines an interface to indicate that a collection is unmodifiable.
 * <P>
 * An implementation of this interface <i>should</i> prevent any modifications taking place.
 * Normally this means that any methods that would change the size (such as <code>put</code>,
 * <code>add</code> or <code>remove</code>) or attempt to modify an entry can not be used.
 *
 */
public interface Unmodifiable {
	// no methods
}
