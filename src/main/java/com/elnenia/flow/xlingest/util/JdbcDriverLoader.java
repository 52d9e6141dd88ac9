/*
 * load trims the configured name, resolves the class without initializing it, rejects anything
 * that is not a Driver, and only then initializes it; every failure reaches the caller as
 * ClassNotFoundException.
 */
package com.elnenia.flow.xlingest.util;

import java.sql.Driver;

/**
 * Loads a JDBC {@link java.sql.Driver} class into the current JVM so callers
 * can subsequently open connections through {@link java.sql.DriverManager}.
 *
 * <p>Driver-agnostic: it depends only on the generic {@code java.sql} API and a
 * configured class name. The class is checked to implement
 * {@link java.sql.Driver} and then initialized through this class's own
 * classloader, so any static registration block runs.
 */
public final class JdbcDriverLoader {

    private JdbcDriverLoader() { }

    /**
     * Forces the JDBC driver class into this JVM.
     *
     * @param className fully-qualified driver class
     * @throws ClassNotFoundException if no class name is given, the class is
     *         missing from the classpath, fails to link, or does not implement
     *         {@link java.sql.Driver}
     */
    public static void load(String className) throws ClassNotFoundException {
        // Null, empty and whitespace-only names all fail before any classloader lookup.
        if (className == null || className.trim().isEmpty()) {
            throw new ClassNotFoundException("(no driver class configured)");
        }
        String name = className.trim();
        try {
            ClassLoader cl = classLoader();
            // loadClass only resolves the class and does not run its static initializer, so the
            // Driver check happens before any driver code executes.
            Class<?> candidate = cl.loadClass(name);
            if (!Driver.class.isAssignableFrom(candidate)) {
                throw new ClassNotFoundException(name + " (not a java.sql.Driver)");
            }
            // initialize so any static block self-registers with DriverManager
            Class.forName(name, true, cl);
        } catch (LinkageError ex) {
            throw new ClassNotFoundException(name + " (" + ex + ")", ex);
        }
    }

    /**
     * The classloader that loaded this class. Falls back to the system loader
     * when it is {@code null} (bootstrap loader).
     */
    private static ClassLoader classLoader() {
        ClassLoader own = JdbcDriverLoader.class.getClassLoader();
        return (own != null) ? own : ClassLoader.getSystemClassLoader();
    }
}
