/*
 * Stand-in for Chaquopy's PyObject: a module (a stand-in class) or a value returned by one of its
 * functions.
 */
package com.chaquo.python;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PyObject {
    private final Object value;

    PyObject(Object value) {
        this.value = value;
    }

    /** Calls the attribute NAME with the arguments; None comes back as null. */
    public PyObject callAttr(String name, Object... args) {
        boolean module = value instanceof Class;
        Class<?> type = module ? (Class<?>) value : value.getClass();
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                Object r = m.invoke(module ? null : value, args);
                return r == null ? null : new PyObject(r);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("AttributeError: no attribute '" + name + "'");
    }

    public int toInt() {
        return ((Number) value).intValue();
    }
}
