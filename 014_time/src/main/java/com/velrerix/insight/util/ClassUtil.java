package com.velrerix.insight.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

public final class ClassUtil {
	private ClassUtil () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * @return The thread context loader, or the anchor's own loader if there is none
	 */
	public static ClassLoader getDefaultClassLoader (Class<?> anchor) {
		ClassLoader cl=Thread.currentThread().getContextClassLoader();
		return (cl == null) ? anchor.getClassLoader() : cl;
	}

	public static Class<?> loadClassByName (ClassLoader cl, String name) throws ClassNotFoundException {
		// Passing true runs the class's static initializers on load.
		return Class.forName(name, true, cl);
	}

	public static Class<?> loadClassByName (String name) throws ClassNotFoundException {
		return loadClassByName(getDefaultClassLoader(ClassUtil.class), name);
	}

	/**
	 * Walks up from {@code clazz} while still within {@code upperBound} and returns the first
	 * class named {@code name} - {@code null} if none.
	 */
	public static Class<?> findDescendantOf (Class<?> clazz, String name, Class<?> upperBound) {
		// Stops at the first class not assignable to upperBound, or once above Object.
		for (Class<?> c=clazz; (c != null) && upperBound.isAssignableFrom(c); c = c.getSuperclass()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @return The singleton returned by the class's public static {@code getInstance()} method
	 */
	public static <T> T getInstance (Class<?> clazz, Class<T> type) throws Exception {
		// invoke(null) works only for a static method. Anything it throws comes wrapped in
		// InvocationTargetException.
		return type.cast(clazz.getMethod("getInstance").invoke(null));
	}

	/**
	 * @return The URL of the class's bytes, e.g. {@code jar:file:/a.jar!/p/C.class} - {@code null} if not found
	 */
	public static URL getClassBytesURL (Class<?> clazz) {
		// The leading slash makes the name absolute instead of relative to the class's package.
		return clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class");
	}

	/**
	 * Reads the {@code META-INF/MANIFEST.MF} at the root of the JAR or folder holding the class.
	 */
	public static Manifest loadContainerManifest (Class<?> anchor) throws IOException {
		URL url=getClassBytesURL(anchor);
		if (url == null) {
			throw new FileNotFoundException("No container for " + anchor.getName());
		}
		String classURL=url.toExternalForm(), classPath=anchor.getName().replace('.', '/') + ".class";
		// Cuts the class path off the URL to leave the container root, e.g.
		// jar:file:/a.jar!/p/C.class gives jar:file:/a.jar!/META-INF/MANIFEST.MF.
		URL manURL=new URL(classURL.substring(0, classURL.length() - classPath.length()) + "META-INF/MANIFEST.MF");
		try (InputStream in=manURL.openStream()) {
			return new Manifest(in);
		}
	}
}
