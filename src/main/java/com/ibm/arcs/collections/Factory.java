package com.ibm.arcs.collections;

/**
 * Defines a functor interface implemented by classes that create other objects.
 * <P>
 * A <code>Factory</code> is called to create an object. Using a factory allows for the creation of
 * objects without having to know the exact class of the object created. The factory itself could
 * be an instance of a class, and perhaps that class has fields which can be used to parameterize the
 * way in which the factory creates the object.
 */
public interface Factory {

	/**
	 * Create a new object.
	 * @return the newly created object.
	 */
	Object create();

}
