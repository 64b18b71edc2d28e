package com.velrerix.insight.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

public final class ReflectionUtils {
	private ReflectionUtils () {
		throw new UnsupportedOperationException("No instance");
	}

	/**
	 * Looks in the class, its super-classes and its interfaces, whatever the method's visibility.
	 * @return The method with exactly these parameter types - {@code null} if none
	 */
	public static Method findMethod (Class<?> clazz, String name, Class<?> ... paramTypes) {
		// getDeclaredMethods lists only the class's own methods, private ones included, so
		// inherited ones need this walk up.
		for (Class<?> c=clazz; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Parameter types must be equal; a method declared with a super-type of a given
				// type is not found.
				if (name.equals(m.getName()) && Arrays.equals(paramTypes, m.getParameterTypes())) {
					return m;
				}
			}
			// A class's interfaces are searched after its own methods and before its super-class;
			// an interface has no super-class, so the recursion stops at its super-interfaces.
			for (Class<?> i : c.getInterfaces()) {
				Method	m=findMethod(i, name, paramTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Looks in the class and its super-classes, whatever the field's visibility.
	 * @return The named field whose type is the given one - {@code null} if none
	 */
	public static Field findField (Class<?> clazz, String name, Class<?> type) {
		// Only classes are walked; fields declared in interfaces are not found.
		for (Class<?> c=clazz; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// The type must be equal, not merely assignable.
				if (name.equals(f.getName()) && type.equals(f.getType())) {
					return f;
				}
			}
		}
		return null;
	}

	public static void makeAccessible (Field field) {
		field.setAccessible(true);
	}

	public static Object getField (Field field, Object target) {
		try {
			return field.get(target);
		} catch(IllegalAccessException e) {
			// Non-public fields need makeAccessible first.
			throw new IllegalStateException("Cannot access " + field, e);
		}
	}

	/**
	 * Unchecked exceptions thrown by the method are re-thrown as-is, checked ones wrapped in an
	 * {@link UndeclaredThrowableException}.
	 */
	public static Object invokeMethod (Method method, Object target, Object ... args) {
		try {
			return method.invoke(target, args);
		} catch(IllegalAccessException e) {
			throw new IllegalStateException("Cannot access " + method, e);
		} catch(InvocationTargetException e) {
			// Unwraps the method's own exception so callers see it rather than the reflection
			// wrapper.
			Throwable	t=e.getTargetException();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new UndeclaredThrowableException(t);
		}
	}
}
