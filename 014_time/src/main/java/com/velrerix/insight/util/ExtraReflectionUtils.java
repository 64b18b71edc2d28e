package com.velrerix.insight.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ExtraReflectionUtils {
	private ExtraReflectionUtils () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * Searches the class and its superclasses for a declared field.
	 * @return The field, made accessible - {@code null} if not found or cannot be made accessible
	 */
	public static Field getAccessibleField (Class<?> clazz, String name) {
		for (Class<?> c=clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f=c.getDeclaredField(name);
				// The nearest class that declares the name decides. If its field cannot be made
				// accessible, the result is null, without checking same-named fields further up.
				return f.trySetAccessible() ? f : null;
			} catch(NoSuchFieldException e) {
				// try the superclass
			}
		}
		return null;
	}

	/**
	 * Searches the class and its superclasses for a declared method.
	 * @return The method, made accessible - {@code null} if not found or cannot be made accessible
	 */
	public static Method getAccessibleMethod (Class<?> clazz, String name, Class<?> ... paramTypes) {
		for (Class<?> c=clazz; c != null; c = c.getSuperclass()) {
			try {
				// Parameter types must match exactly. Only superclasses are searched, not
				// interfaces.
				Method m=c.getDeclaredMethod(name, paramTypes);
				return m.trySetAccessible() ? m : null;
			} catch(NoSuchMethodException e) {
				// try the superclass
			}
		}
		return null;
	}

	public static <T> T getFieldValue (Field field, Object target, Class<T> type) {
		try {
			// A null value passes the cast. A value not of the type throws ClassCastException,
			// which is not caught here.
			return type.cast(field.get(target));
		} catch(IllegalAccessException e) {
			throw new IllegalStateException("Cannot read " + field + ": " + e.getMessage(), e);
		}
	}
}
