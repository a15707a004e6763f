/*
 * Stand-in for the Chaquopy runtime (com.chaquo.python.Python): the served runtime needs
 * Android-native Python, which can't run on the JVM. Here a Python module NAME is the Java class
 * NAME.Module of the stand-ins, whose public static methods are the module's functions.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

public class Python {
    private static Python instance;

    private Python() {
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /** Starts the runtime; like the real one it may run only once per process. */
    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** Imports a module; a name with no module behind it fails as Python's import would. */
    public PyObject getModule(String name) {
        try {
            return new PyObject(Class.forName(name + ".Module"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'", e);
        }
    }
}
