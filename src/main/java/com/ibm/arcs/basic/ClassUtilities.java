package com.ibm.arcs.basic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*******************************************************************
 * A collection of class-based utility methods.
 */
public final class ClassUtilities {

	/*******************************************************************
	 * Disabled constructor
	 */
	private ClassUtilities() {
		// disabled for utility class
	}

	/*******************************************************************
	 * Gets the super interfaces of this class and of all of the
	 * superclasses of this class.
	 * 
	 * @param iClass  The class for which to obtain interfaces.
	 * @return The super interfaces of this class and of its
	 *         superclasses.
	 */
	public static final Set<Class<?>> getAllSuperInterfaces(final Class<?> iClass) {
		// A set is used because the per-class lists can repeat an interface; each interface
		// appears once in the result.
		final Set<Class<?>> interfazes = new HashSet<>();

		// direct interfaces of this class
		interfazes.addAll(getSuperInterfacesIterative(iClass));

		// interfaces of superclasses
		final List<Class<?>> superclazzes = getSuperclasses(iClass);
		// Superclasses are listed nearest first. Each one's interfaces are expanded with their own
		// super-interfaces, so inherited interfaces are covered.
		for(Class<?> superclazz : superclazzes) {
			interfazes.addAll(getSuperInterfaces(superclazz));
		}

		return interfazes;
	}

	/*******************************************************************
	 * Gets all of the super-interfaces of this class and all of its
	 * super-interfaces. Superclasses are not examined.
	 * 
	 * @param iClass  The class for which to obtain super interfaces.
	 * @return The interfaces of this class and their super interfaces.
	 */
	public static final List<Class<?>> getSuperInterfaces(final Class<?> iClass) {
		// Returns the iterative list, so an interface reached by two paths appears more than once.
		return getSuperInterfacesIterative(iClass);
	}

	/*******************************************************************
	 * Recursive implementation which gets all of the super-interfaces
	 * of this class and all of its super-interfaces.
	 * Superclasses are not examined.
	 * 
	 * @param iClass  The class for which to obtain super interfaces.
	 * @return The interfaces of this class and their super interfaces.
	 */
	public static final Set<Class<?>> getSuperInterfacesRecursive(final Class<?> iClass) {
		//
		// Collect the direct interfaces of the provided class
		//
		final Set<Class<?>> interfazes = new HashSet<>();
		// Empty for a class or interface that declares no interfaces. Recursion then stops, so the
		// depth equals the depth of the interface hierarchy.
		final Class<?>[] classArray = iClass.getInterfaces();
		for(Class<?> c : classArray) {
			interfazes.add(c);
			Set<Class<?>> o = getSuperInterfacesRecursive(c);
			// A set is used here, so the diamond case is merged rather than repeated.
			interfazes.addAll(o);
		}

		return interfazes;
	}

	/*******************************************************************
	 * Iterative version of method to recursively get the super 
	 * interfaces of a class and all of its super interfaces.
	 * Superclasses are not examined; the list may contain duplicates.
	 * 
	 * @param iClass  The class for which to obtain interfaces.
	 * @return The interfaces of this class and their super interfaces.
	 */
	public static final List<Class<?>> getSuperInterfacesIterative(final Class<?> iClass) {
		//
		// Collect interfaces
		//
		final List<Class<?>> interfazes = new ArrayList<>();
		// Seeds the list with the directly declared interfaces, in declaration order.
		for(Class<?> c : iClass.getInterfaces()) {
			interfazes.add(c);
		}

		//
		// Collect the interfaces of this class's interfaces
		//
		int i = 0;
		// An index loop over a growing list, not a for-each, so appending while walking raises no
		// ConcurrentModificationException. The size is re-read each pass, so appended interfaces
		// are expanded too, breadth first.
		while(i < interfazes.size()) {
			for(Class<?> c : interfazes.get(i).getInterfaces()) {
				interfazes.add(c);
			}
			i++;
		}

		return interfazes;
	}

	/*******************************************************************
	 * Gets all of the superclasses of this class.
	 * 
	 * @param iClass
	 * @return  List of super-classes of the provided class; empty if no super-classes.
	 */
	public static final List<Class<?>> getSuperclasses(final Class<?> iClass) {
		// Empty when getSuperclass returns null at once, as for Object, an interface or a
		// primitive.
		final List<Class<?>> superclazzes = new ArrayList<>();
		Class<?> c = iClass;
		Class<?> superclass = null;
		// Walks up until Object, whose superclass is null; for an ordinary class the last entry is
		// Object.
		while((superclass = c.getSuperclass()) != null) {
			superclazzes.add(superclass);
			c = superclass;
		}
		return superclazzes;
	}

}
