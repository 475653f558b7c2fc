/*
 * Renders reflected method signatures as text and calls no-argument public methods by name.
 * listMethods and listGenericMethods pass each public method to getSignature or
 * getGenericSignature. These join modifiers, return type, name, parameters and a throws clause
 * from the per-part helpers. The plain helpers print erased classes with Class.getName, while the
 * generic ones pass each Type through toString so type arguments survive. Every member is static
 * and no state is shared.
 */
package com.ibm.arcs.basic.reflect;

import com.ibm.arcs.basic.util.PropertiesUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class ReflectionUtils {

    /**
     * List all public methods of a class or interface including 
     * those inherited from the parent class or interface.
     *
     * @param clazz to list
     * @return a list of method signatures
     * @throws NullPointerException if clazz is null
     */
    public static final List<String> listMethods(final Class<?> clazz) {
        // The explicit check gives the NullPointerException a message naming the argument.
        if (clazz == null) {
            throw new NullPointerException("class must not be null");
        }

        // getMethods includes inherited public members, and its order is unspecified, so the list
        // order is not stable between runs.
        final Method[] methods = clazz.getMethods();
        final List<String> listing = new ArrayList<String>(methods.length);
        for (final Method method : methods) {
            listing.add(getSignature(method));
        }
        return listing;
    }

    /**
     * Same walk as listMethods but each entry comes from getGenericSignature.
     */
    public static final List<String> listGenericMethods(final Class<?> clazz) {
        if (clazz == null) {
            throw new NullPointerException("class must not be null");
        }

        final Method[] methods = clazz.getMethods();
        final List<String> listing = new ArrayList<String>(methods.length);
        for (final Method method : methods) {
            listing.add(getGenericSignature(method));
        }
        return listing;
    }

    /**
     * For a public method int size() with no declared exceptions this yields "public int size()".
     * Array parameters appear in JVM form, such as "[Ljava.lang.String;".
     */
    public static final String getSignature(final Method method) {
        final StringBuilder sb = new StringBuilder();
        sb.append(getModifier(method));
        sb.append(" ");
        sb.append(getReturnType(method));
        sb.append(" ");
        sb.append(method.getName());
        sb.append("(");
        sb.append(getParameterTypes(method));
        sb.append(")");

        // The throws clause is added only when at least one exception is declared, so no empty "
        // throws " is left.
        final String exceptionTypes = getExceptionTypes(method);
        if (exceptionTypes.length() > 0) {
            sb.append(" throws ");
            sb.append(exceptionTypes);
        }

        return sb.toString();
    }

    /**
     * A method returning List<String> prints its return type as "java.util.List<java.lang.String>"
     * here, but as "java.util.List" in getSignature.
     */
    public static final String getGenericSignature(final Method method) {
        final StringBuilder sb = new StringBuilder();
        sb.append(getModifier(method));
        sb.append(" ");
        sb.append(getGenericReturnType(method));
        sb.append(" ");
        sb.append(method.getName());
        sb.append("(");
        sb.append(getGenericParameterTypes(method));
        sb.append(")");

        final String exceptionTypes = getGenericExceptionTypes(method);
        if (exceptionTypes.length() > 0) {
            sb.append(" throws ");
            sb.append(exceptionTypes);
        }

        return sb.toString();
    }

    public static final String getModifier(final Method method) {
        // The mask keeps only bits that can appear on a method declaration before any test runs.
        final int mod = method.getModifiers() & Modifier.methodModifiers();

        final StringBuilder sb = new StringBuilder();

        // Access levels are exclusive, hence the else-if chain; package-private access appends
        // nothing.
        if (Modifier.isPublic(mod)) {
            sb.append("public ");
        } else if (Modifier.isProtected(mod)) {
            sb.append("protected ");
        } else if (Modifier.isPrivate(mod)) {
            sb.append("private ");
        }

        if (Modifier.isAbstract(mod)) {
            sb.append("abstract ");
        }
        if (Modifier.isFinal(mod)) {
            sb.append("final ");
        }
        if (Modifier.isInterface(mod)) {
            sb.append("interface ");
        }

        if (Modifier.isNative(mod)) {
            sb.append("native ");
        }
        if (Modifier.isStrict(mod)) {
            sb.append("strictfp ");
        }
        if (Modifier.isSynchronized(mod)) {
            sb.append("synchronized ");
        }

        if (Modifier.isTransient(mod)) {
            sb.append("transient ");
        }
        if (Modifier.isVolatile(mod)) {
            sb.append("volatile ");
        }

        // Each appended word ends with a space, so the last one is trimmed. With no modifiers the
        // builder is empty and the guard avoids charAt(-1), leaving the signature to start with a
        // space, as in " void run()".
        final int lastCharIndex = sb.length() - 1;
        if (lastCharIndex >= 0 && sb.charAt(lastCharIndex) == ' ') {
            sb.deleteCharAt(lastCharIndex);
        }

        return sb.toString();
    }

    public static final String getReturnType(final Method method) {
        // Erased class: void prints "void" and a generic return type prints only its raw class.
        final Class<?> clazz = method.getReturnType();
        return clazz.getName();
    }

    public static final String getGenericReturnType(final Method method) {
        final Type type = method.getGenericReturnType();
        return toString(type);
    }

    public static final String toString(final Type type) {
        // Classes use getName so plain types print as in the non-generic helpers. Other Types use
        // their own toString, so a type variable T prints as "T".
        if (type instanceof Class<?>) {
            return ((Class<?>) type).getName();
        } else {
            return type.toString();
        }
    }

    public static final String getParameterTypes(final Method method) {
        final StringBuilder sb = new StringBuilder();

        // The flag puts ", " between entries only. A method without parameters yields an empty
        // string.
        boolean afterFirst = false;
        for (final Class<?> parameterType : method.getParameterTypes()) {
            if (afterFirst) {
                sb.append(", ");
            }
            sb.append(parameterType.getName());
            afterFirst = true;
        }

        return sb.toString();
    }

    public static final String getGenericParameterTypes(final Method method) {
        final StringBuilder sb = new StringBuilder();

        boolean afterFirst = false;
        for (final Type parameterType : method.getGenericParameterTypes()) {
            if (afterFirst) {
                sb.append(", ");
            }
            sb.append(toString(parameterType));
            afterFirst = true;
        }

        return sb.toString();
    }

    public static final String getExceptionTypes(final Method method) {
        final StringBuilder sb = new StringBuilder();

        boolean afterFirst = false;
        for (final Class<?> exceptionType : method.getExceptionTypes()) {
            if (afterFirst) {
                sb.append(", ");
            }
            sb.append(exceptionType.getName());
            afterFirst = true;
        }

        return sb.toString();
    }

    public static final String getGenericExceptionTypes(final Method method) {
        final StringBuilder sb = new StringBuilder();

        boolean afterFirst = false;
        for (final Type exceptionType : method.getGenericExceptionTypes()) {
            if (afterFirst) {
                sb.append(", ");
            }
            sb.append(toString(exceptionType));
            afterFirst = true;
        }

        return sb.toString();
    }

    public static final String invoke(final Object instance,final String methodName)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null instance fails here with a NullPointerException. getMethod finds only public
        // methods, inherited ones included, that take no parameters.
        final Class<?> clazz = instance.getClass();
        final Method method = clazz.getMethod(methodName);
        final boolean wasAccessible = method.isAccessible();
        // Without this, a public method declared in a non-public class would raise
        // IllegalAccessException when invoked.
        method.setAccessible(true);
        Object result = method.invoke(instance);
        if (!wasAccessible) {
            method.setAccessible(false);
        }
        // void methods and null results both give null. invoke("abc", "length") returns "3".
        return result == null ? null : result.toString();
    }

    /**
     * List the method signatures of a class
     * @param args command line arguments, none used
     */
    public static void main(final String[] args) {
        // Prints one generic signature of PropertiesUtils per line.
        final java.util.List<String> methods = ReflectionUtils.listGenericMethods(PropertiesUtils.class);
        for (final String method : methods) {
            System.out.println(method);
        }
    }
}
