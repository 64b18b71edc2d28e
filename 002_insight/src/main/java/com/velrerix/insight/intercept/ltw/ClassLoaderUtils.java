package com.velrerix.insight.intercept.ltw;

import java.lang.reflect.Method;
import java.net.URL;

public final class ClassLoaderUtils {
    private ClassLoaderUtils() {
        throw new UnsupportedOperationException("No instance");
    }

    /**
     * Calls the loader's {@code addURL(URL)} - the most derived declaration, which for
     * {@link java.net.URLClassLoader} itself is protected: on Java 9+ reaching that one
     * needs {@code --add-opens java.base/java.net=ALL-UNNAMED}.
     * @throws NoSuchMethodException if the loader has no such method
     */
    public static void addUrl(Object loader, URL url) throws ReflectiveOperationException {
        // Starting at the runtime class finds a subclass's own addURL, whatever its visibility,
        // before URLClassLoader's.
        for (Class<?> c = loader.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("addURL", URL.class);
                // On Java 9+ this throws the unchecked InaccessibleObjectException when the
                // declaring package is not opened.
                m.setAccessible(true);
                // An exception thrown by addURL itself comes back wrapped in an
                // InvocationTargetException.
                m.invoke(loader, url);
                return;
            } catch (NoSuchMethodException e) {
                // try the super class
            }
        }

        throw new NoSuchMethodException(loader.getClass().getName() + ".addURL(URL)");
    }

    /**
     * @return The given loader or its first ancestor that is an {@link InsightClassLoader}
     * - {@code null} if none
     */
    public static InsightClassLoader findInsightWeavingClassLoader(ClassLoader loader) {
        // Tests the given loader itself first, and stops once the parent is null.
        for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
            if (cl instanceof InsightClassLoader) {
                return (InsightClassLoader) cl;
            }
        }

        return null;
    }
}
