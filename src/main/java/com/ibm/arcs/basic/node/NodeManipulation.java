package com.ibm.arcs.basic.node;

/**
 * Provides basic node manipulation api and definition.
 *
 *
 *
 * @param <T>
 */
public interface NodeManipulation<T extends Node<?>> {
	/**
	 * Sets a parent.
	 *
	 * @param parent This nodes parent.
	 */
	public void setParent(T parent);

	/**
	 * Unsets a parent.
	 */
	public void unsetParent();

	/**
	 * Adds a child.
	 *
	 * @param child The child to add.
	 */
	public void addChild(T child);

	/**
	 * Removes a child.
	 *
	 * @param child The child to remove.
	 */
	public void removeChild(T child);
}
