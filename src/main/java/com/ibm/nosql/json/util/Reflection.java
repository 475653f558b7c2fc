package com.ibm.nosql.json.util;

import com.ibm.nosql.json.internal.NoSQLProperties;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/** 
 * Reflection-related utilities
 */
public class Reflection {

    /**
     * Get a public method of a class
     * 
     * @param theClass the class that has the method that is being searched.
     * @param name the name of the method being searched for
     * @param parameterTypes an array of classes describing the parameters expected to be in the method
     */
	public static Method getMethodForClass(final Class theClass, final String name, final Class... parameterTypes)
	    throws PrivilegedActionException, SecurityException, NoSuchMethodException  {
	  // Under a security manager the lookup runs privileged; a NoSuchMethodException then arrives
	  // wrapped in PrivilegedActionException.
	  if (NoSQLProperties.runningUnderSecurityManager_) {
		return AccessController.doPrivileged( getMethodForClassPrivilegedAction(theClass,name,parameterTypes) );
	  } else {
	    return getMethodForClassNoSM(theClass, name, parameterTypes);
	  }
	}
	

	public static final PrivilegedExceptionAction<Method> getMethodForClassPrivilegedAction(
	    final Class theClass, final String name, final Class... parameterTypes) {
	  return new PrivilegedExceptionAction<Method>() {
		public Method run() throws NoSuchMethodException {
		  return getMethodForClassNoSM(theClass, name, parameterTypes);
		}
	  };
    }

	public static Method getMethodForClassNoSM(final Class theClass, final String name, final Class... parameterTypes) 
	    throws SecurityException, NoSuchMethodException {
	  // Finds only public methods, inherited ones included; a non-public method throws
	  // NoSuchMethodException.
	  return theClass.getMethod(name, parameterTypes);
	}

}
