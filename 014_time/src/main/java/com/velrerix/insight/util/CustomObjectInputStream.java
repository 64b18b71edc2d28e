package com.velrerix.insight.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Resolves classes through the given loaders in order, falling back to the default resolution.
 */
public class CustomObjectInputStream extends ObjectInputStream {
	private final ClassLoader[] loaders;

	public CustomObjectInputStream (InputStream in, ClassLoader ... classLoaders) throws IOException {
		super(in);
		loaders = classLoaders;
	}

	@Override
	protected Class<?> resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// Null loaders are skipped. The first loader that finds the class wins.
		for (ClassLoader cl : loaders) {
			if (cl == null) {
				continue;
			}
			try {
				// Passing false means resolving a class while deserializing does not run its
				// static initializers.
				return Class.forName(desc.getName(), false, cl);
			} catch(ClassNotFoundException e) {
				// try the next loader
			}
		}
		// Reached only when no loader found the class.
		return super.resolveClass(desc);
	}
}
