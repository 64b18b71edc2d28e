package com.velrerix.insight.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

public final class ExceptionUtils {
	private ExceptionUtils () {
		throw new UnsupportedOperationException("No instance");
	}

	public static RuntimeException toRuntimeException (Throwable t) {
		return toRuntimeException(t, false);
	}

	/**
	 * @param peelThrowable Whether to first unwrap the cause of reflective invocation wrappers
	 * @return The throwable itself if it is a {@link RuntimeException}, otherwise one wrapping it
	 */
	public static RuntimeException toRuntimeException (Throwable t, boolean peelThrowable) {
		Throwable e=t;
		// Only reflective wrappers with a cause are peeled; e.g. an InvocationTargetException
		// around an IllegalStateException returns that IllegalStateException itself.
		while (peelThrowable && (e.getCause() != null)
				&& ((e instanceof InvocationTargetException) || (e instanceof UndeclaredThrowableException))) {
			e = e.getCause();
		}
		// Checked exceptions and errors are wrapped in a new RuntimeException.
		return (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
	}
}
