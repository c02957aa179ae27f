// Replacement (stubs/) for the Firebase Realtime Database's DataSnapshot: a copy of the value at a path when it was read.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                copy.put(e.getKey(), copy(e.getValue()));
            }
            return copy;
        }
        return value;
    }

    /** A value as the tree holds it: integers as Long, objects as maps of their getters' values. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Double) {
            return value;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), toTree(e.getValue()));
            }
            return map;
        }
        // A list or array also falls to this branch and becomes a map of getter values; Firebase
        // stores the items under index keys.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Method m : value.getClass().getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix > 0 && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class && name.length() > prefix) {
                try {
                    Object v = toTree(m.invoke(value));
                    if (v != null) {
                        map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), v);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException(e.toString());
                }
            }
        }
        return map;
    }

    public DataSnapshot child(String name) {
        // A name with slashes is one literal key here; Firebase follows it as a path.
        return new DataSnapshot(name, value instanceof Map ? ((Map<?, ?>) value).get(name) : null);
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /** The value as an object of the class, filled through its setters. */
    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        try {
            // String.class or Long.class still goes through a no-argument constructor, and int or
            // double setters are skipped, unlike Firebase, which returns plain values and converts
            // numbers.
            T object = type.getConstructor().newInstance();
            for (Method m : type.getMethods()) {
                if (m.getName().startsWith("set") && m.getParameterCount() == 1 && m.getName().length() > 3) {
                    String name = m.getName();
                    Object v = ((Map<?, ?>) value).get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                    Class<?> p = m.getParameterTypes()[0];
                    if (v instanceof Number && (p == long.class || p == Long.class)) {
                        m.invoke(object, ((Number) v).longValue());
                    } else if (v != null && !p.isPrimitive() || v instanceof Boolean) {
                        m.invoke(object, v);
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(e.toString());
        }
    }
}
