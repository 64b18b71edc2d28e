package com.velrerix.insight.trace;

import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.util.SimpleObjectSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Serializes {@link Trace} objects using core serialization
 */
public class TraceSerializer {
	private SimpleObjectSerializer<Trace> serializer;

	public TraceSerializer(ClassLoader loader) {
		serializer = new SimpleObjectSerializer<Trace>(loader);
	}

	/**
	 * @param trace A {@link Trace} to be serialized
	 * @return serialized trace
	 * @throws IOException
	 */
	public byte[] serialize(Trace trace) throws IOException {
		ByteArrayOutputStream bOs = new ByteArrayOutputStream();
		GZIPOutputStream gOs = new GZIPOutputStream(bOs);
		try {
			serializer.serialize(trace, gOs);
		} finally {
			// Closing the gzip stream writes the remaining compressed data and the trailer.
			// toByteArray must run after this, or the result is truncated.
			gOs.close();
		}
		return bOs.toByteArray();
	}
	
	/**
	 * @param bytes a serialized {@link Trace} object
	 * @return deserialized trace
	 * @throws IOException
	 */
	public Trace deserialize(byte[] bytes) throws IOException {
		ByteArrayInputStream bIs = new ByteArrayInputStream(bytes);
		// A missing or corrupt gzip header fails here and is thrown as IOException, not wrapped.
		GZIPInputStream gIs = new GZIPInputStream(bIs);
		try {
			return serializer.deserialize(gIs);
		} catch (Exception e) {
			// Any failure while reading the object is rethrown unchecked, including IOExceptions
			// from the stream.
			throw new RuntimeException("Unable to deserialize Trace", e);
		} finally {
			gIs.close();
		}
	}
}
