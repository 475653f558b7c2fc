/*
 * A document backed by a subclass's bean properties. The getX/setX pairs of each class are found
 * once by reflection and cached in a shared JavaWrapper, and get, put, keySet and toMap all
 * delegate to it. Only names with both a getter and a setter become fields, and get_id/set_id give
 * every subclass an "_id" field. Removal is not supported, and putAll goes through put, so an
 * unknown key throws IllegalArgumentException. getInternalClass maps a dotted path to the type of
 * a nested property.
 */
package com.ibm.nosql.client;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BSONObject;

/**
 * A document whose fields are the bean properties (getX/setX pairs) of a subclass.
 */
public abstract class ReflectionDBObject implements DBObject {

    /**
     * The cache is keyed by class and shared by all instances and threads.
     */
    private static final Map<Class<?>, JavaWrapper> wrappers = new ConcurrentHashMap<Class<?>, JavaWrapper>();

    private Object _id;
    private boolean partialObject = false;

    public Object get_id() {
        return _id;
    }

    public void set_id(final Object id) {
        _id = id;
    }

    public static JavaWrapper getWrapper(final Class<?> c) {
        // On a miss, the class's public methods are scanned and the wrapper is stored, so later
        // calls for that class reuse it.
        JavaWrapper wrapper = wrappers.get(c);
        if (wrapper == null) {
            wrapper = new JavaWrapper(c);
            wrappers.put(c, wrapper);
        }
        return wrapper;
    }

    JavaWrapper getWrapper() {
        return getWrapper(getClass());
    }

    @Override
    public Object get(final String key) {
        return getWrapper().get(this, key);
    }

    @Override
    public Object put(final String key, final Object v) {
        return getWrapper().set(this, key, v);
    }

    @Override
    public void putAll(final BSONObject o) {
        for (String key : o.keySet()) {
            put(key, o.get(key));
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void putAll(final Map m) {
        for (Object entry : m.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            // Map keys are turned into field names with toString.
            put(e.getKey().toString(), e.getValue());
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map toMap() {
        // The TreeMap returns the fields in sorted name order.
        Map<String, Object> m = new TreeMap<String, Object>();
        for (String key : keySet()) {
            m.put(key, get(key));
        }
        return m;
    }

    @Override
    public Object removeField(final String key) {
        throw new UnsupportedOperationException("can't remove from a ReflectionDBObject");
    }

    @Override
    @Deprecated
    public boolean containsKey(final String key) {
        return containsField(key);
    }

    @Override
    public boolean containsField(final String key) {
        return getWrapper().containsKey(key);
    }

    @Override
    public Set<String> keySet() {
        return getWrapper().keySet();
    }

    @Override
    public void markAsPartialObject() {
        partialObject = true;
    }

    @Override
    public boolean isPartialObject() {
        return partialObject;
    }

    /**
     * The bean properties of one class, by field name.
     */
    public static class JavaWrapper {

        private final Class<?> clazz;
        private final Map<String, Method> getters = new TreeMap<String, Method>();
        private final Map<String, Method> setters = new TreeMap<String, Method>();

        JavaWrapper(final Class<?> c) {
            clazz = c;
            for (Method m : c.getMethods()) {
                String name = m.getName();
                // A getter takes no parameters, is not declared by Object (which excludes
                // getClass) and is not getWrapper. A bare "get" is skipped. The field name is the
                // suffix as written, so getName gives "Name" and get_id gives "_id".
                if (name.startsWith("get") && name.length() > 3 && m.getParameterTypes().length == 0
                        && m.getDeclaringClass() != Object.class && !name.equals("getWrapper")) {
                    getters.put(name.substring(3), m);
                } else if (name.startsWith("set") && name.length() > 3 && m.getParameterTypes().length == 1) {
                    setters.put(name.substring(3), m);
                }
            }
            // Names without both halves are dropped, so a getter-only getFoo never becomes a
            // field.
            getters.keySet().retainAll(setters.keySet());
            // Trims the setters the same way, so both maps end up with identical key sets.
            setters.keySet().retainAll(getters.keySet());
        }

        public Set<String> keySet() {
            return Collections.unmodifiableSet(getters.keySet());
        }

        public boolean containsKey(final String field) {
            return getters.containsKey(field);
        }

        public Object get(final ReflectionDBObject document, final String field) {
            Method getter = getters.get(field);
            // An unknown field reads as null, while set() on an unknown field throws.
            if (getter == null) {
                return null;
            }
            try {
                // Any failure, including an exception thrown by the getter itself, is rethrown as
                // NosqlInternalException.
                return getter.invoke(document);
            } catch (Exception e) {
                throw new NosqlInternalException("could not invoke getter for [" + field + "] on " + clazz, e);
            }
        }

        public Object set(final ReflectionDBObject document, final String field, final Object value) {
            Method setter = setters.get(field);
            if (setter == null) {
                throw new IllegalArgumentException("no field [" + field + "] on " + clazz);
            }
            try {
                // Method.invoke returns null for a void setter, so put usually returns null.
                return setter.invoke(document, value);
            } catch (Exception e) {
                throw new NosqlInternalException("could not invoke setter for [" + field + "] on " + clazz, e);
            }
        }

        /**
         * The class of the field at a dotted path, or null when the path names no document field.
         */
        public Class<?> getInternalClass(final String path) {
            String cur = path;
            String next = null;
            // The path splits at the first dot, so "Address.Geo" looks up "Address" and recurses
            // with "Geo". The recursion continues only through properties whose type is a
            // ReflectionDBObject; any other type gives null.
            int idx = path.indexOf('.');
            if (idx >= 0) {
                cur = path.substring(0, idx);
                next = path.substring(idx + 1);
            }
            Method getter = getters.get(cur);
            if (getter == null) {
                return null;
            }
            Class<?> c = getter.getReturnType();
            if (next == null) {
                return c;
            }
            if (ReflectionDBObject.class.isAssignableFrom(c)) {
                return getWrapper(c).getInternalClass(next);
            }
            return null;
        }
    }
}
