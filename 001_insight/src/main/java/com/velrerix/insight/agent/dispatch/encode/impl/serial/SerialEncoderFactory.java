/*
 * Java serialization encoder and decoder, with one instance acting as its own factory. Once
 * setEncoderURI has stored an identity, createEncoder and createDecoder both return this same
 * object. encodeObject writes one object, and prepareStreamHeaders marks the content type.
 * decodeObject reads one object through a class filter. Both methods wrap the caller's stream so
 * that closing the object stream leaves it open unless okToClose is true.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.serial;

import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderIdentity;
import com.velrerix.insight.agent.dispatch.encode.StreamDecoder;
import com.velrerix.insight.agent.dispatch.encode.StreamEncoder;
import com.velrerix.insight.agent.dispatch.encode.impl.AbstractEncoderFactory;
import com.velrerix.insight.util.io.NonClosingInputStream;
import com.velrerix.insight.util.io.NonClosingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.util.logging.Level;

/**
 * Use Java serialization as the data encoder/decoder. <b>Note(s):</b>
 * <ul>
 * 		<li>This encoder uses the {@value #SERIAL_DATA_CONTENT_TYPE} content type</li>
 * </ul>
 */
public class SerialEncoderFactory extends AbstractEncoderFactory
											implements StreamEncoder, StreamDecoder {
	/**
	 * The content type value used to indicate serialized data
	 */
	public static final String	SERIAL_DATA_CONTENT_TYPE="application/java-class";
	/**
	 * The classes that messages are made of - a stream holding any other class is refused
	 */
	public static final String	SERIAL_DATA_CLASSES="com.velrerix.insight.**;java.lang.*;java.util.**;!*";
	/**
	 * Patterns are tried left to right and the first match wins. The ".**" entries admit a package
	 * and its subpackages, "java.lang.*" admits only that package, and the trailing "!*" rejects
	 * every other class.
	 */
	private static final ObjectInputFilter	SERIAL_DATA_FILTER=ObjectInputFilter.Config.createFilter(SERIAL_DATA_CLASSES);

	/**
	 * This stays null until setEncoderURI runs and can be set only once. createEncoder and
	 * createDecoder throw while it is null.
	 */
	private EncoderIdentity	encoderIdentity;

	public SerialEncoderFactory () {
		super();
	}

	public SerialEncoderFactory (URI uri) {
		// The URI goes through setEncoderURI, so a null URI makes this constructor throw.
		SerialEncoderFactory	nef=encoderURI(uri);
		if (nef != this) {
			throw new IllegalStateException("Mismatched initialized instance");
		}
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#isStreamFactory()
	 */
	@Override
	public final boolean isStreamFactory () {
		return true;
	}

	SerialEncoderFactory encoderURI (URI uri) {
		setEncoderURI(uri);
		return this;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.impl.AbstractEncoderFactory#setEncoderURI(java.net.URI)
	 */
	@Override
	public void setEncoderURI (URI uri) {
		// The base class gets the URI before the checks below, so it has already received it when
		// a repeated or null value throws here.
		super.setEncoderURI(uri);
		if (encoderIdentity != null) {
			throw new IllegalStateException("setEncoderURI(" + uri + ") already set: " + encoderIdentity);
		}
		if (uri == null) {
			throw new IllegalStateException("setEncoderURI() null value");
		}

		// The identity is built from the URI's full string form.
		encoderIdentity = EncoderIdentity.valueOf(uri.toString());
		logger.info("setEncoderURI(" + encoderIdentity + ")");
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#getIdentity()
	 */
	@Override
	public EncoderIdentity getIdentity () {
		return encoderIdentity;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#createEncoder()
	 */
	@Override
	public Encoder createEncoder () {
		if (encoderIdentity == null) {
			throw new IllegalStateException("createEncoder() no URI provided");
		}

		// The instance is handed out as the encoder itself. Its only instance field is set once,
		// so every caller gets the same object.
		return this;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.StreamEncoder#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider, java.io.Serializable)
	 */
	@Override
	public void prepareStreamHeaders (EncodeHeadersProvider hdrs, Serializable data) {
		if ((hdrs == null) || (data == null)) {
			throw new IllegalArgumentException("No headers/data");
		}

		// The header is the same constant for every object; data is only checked for null.
		hdrs.setHeader("Content-Type", SERIAL_DATA_CONTENT_TYPE);
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.StreamEncoder#encodeObject(java.io.OutputStream, java.io.Serializable, boolean)
	 */
	@Override
	public void encodeObject (OutputStream out, Serializable data, boolean okToClose) throws IOException {
		if ((out == null) || (data == null)) {
			throw new IllegalArgumentException("Incomplete parameters");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("encodeObject(" + data + ")");
		}

		/*
		 * Serializable output stream likes to close-the-underlying-stream
		 * so use the non-closing wrapper unless told that this is OK
		 */
		OutputStream	effectiveOutput=okToClose ? out : new NonClosingOutputStream(out);
		// The ObjectOutputStream constructor writes the serialization stream header to the target
		// at once.
		ObjectOutputStream	objStream=new ObjectOutputStream(effectiveOutput);
		try {
			objStream.writeObject(data);
		} finally {
			// Closing flushes buffered object data, and the wrapper chosen above decides whether
			// the caller's stream is closed too.
			objStream.close();
		}
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#createDecoder()
	 */
	@Override
	public Decoder createDecoder () {
		if (encoderIdentity == null) {
			throw new IllegalStateException("createDecoder() no URI provided");
		}

		return this;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.StreamDecoder#decodeObject(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.InputStream, boolean)
	 */
	@Override
	public Serializable decodeObject (EncodeHeadersAccessor hdrs, InputStream in, boolean okToClose) throws IOException {
		if ((hdrs == null) || (in == null)) {
			throw new IllegalArgumentException("Incomplete parameters");
		}

		/*
		 * Serializable input stream likes to close-the-underlying-stream
		 * so use the non-closing wrapper unless told that this is OK
		 */
		InputStream	effectiveInput=okToClose ? in : new NonClosingInputStream(in);
		// The constructor reads the stream header at once, so a truncated or non-serial stream
		// fails here with an IOException.
		ObjectInputStream	objStream=new ObjectInputStream(effectiveInput);
		// The filter must be set before any object is read, and it covers every class that
		// readObject resolves.
		objStream.setObjectInputFilter(SERIAL_DATA_FILTER);
		try {
			Serializable	data;
			try {
				// A class the filter rejects makes readObject throw an InvalidClassException,
				// which callers see as an IOException.
				data = (Serializable) objStream.readObject();
			} catch(ClassNotFoundException e) {
				// ClassNotFoundException becomes an IOException subtype so callers handle a single
				// exception family. Only the type name and message are kept; the original
				// exception is not attached as the cause.
				throw new StreamCorruptedException(e.getClass().getSimpleName() + ": " + e.getMessage());
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("decodeObject(" + data + ")");
			}

			return data;
		} finally {
			// The stream is closed on success and on every failure after construction.
			objStream.close();
		}
	}
}
