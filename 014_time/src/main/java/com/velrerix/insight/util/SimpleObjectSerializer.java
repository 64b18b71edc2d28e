/*
 * Writes and reads single objects with Java serialization. deserialize resolves each class first
 * through the loader given at construction.
 */
package com.velrerix.insight.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/**
 * Java serialization of single objects, resolving classes through the given loader. The streams
 * passed in are not closed.
 */
public class SimpleObjectSerializer<T> {
	private final ClassLoader loader;

	public SimpleObjectSerializer (ClassLoader cl) {
		loader = cl;
	}

	public void serialize (T object, OutputStream out) throws IOException {
		ObjectOutputStream	oos=new ObjectOutputStream(out);
		oos.writeObject(object);
		// Flushing pushes the buffered bytes to the caller's stream, which stays open.
		oos.flush();
	}

	@SuppressWarnings("unchecked")
	public T deserialize (InputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream	ois=new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch(ClassNotFoundException e) {
					// Class.forName cannot resolve primitive type names such as int, so the
					// default resolution handles them and any class the loader lacks.
					return super.resolveClass(desc);	// primitive types
				}
			}
		};
		return (T) ois.readObject();
	}
}
