/*
 * A pass-through encoder and decoder factory that returns every object unchanged. It stores an
 * identity built from its URI once, then hands out itself as both the encoder and the decoder. The
 * URI must be set through setEncoderURI or the URI constructor before createEncoder or
 * createDecoder is called; otherwise both throw. Setting the URI a second time also throws.
 * isStreamFactory returns false, so callers are given the object-based encode and decode methods.
 */
package com.velrerix.insight.agent.dispatch.encode.impl.noop;

import com.velrerix.insight.agent.dispatch.encode.Decoder;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.encode.Encoder;
import com.velrerix.insight.agent.dispatch.encode.EncoderIdentity;
import com.velrerix.insight.agent.dispatch.encode.ObjectDecoder;
import com.velrerix.insight.agent.dispatch.encode.ObjectEncoder;
import com.velrerix.insight.agent.dispatch.encode.impl.AbstractEncoderFactory;

import java.io.Serializable;
import java.net.URI;
import java.util.logging.Level;

/**
 * This {@link EncoderFactory} does its bit not to encode anything.
 *
 */
public class NoopEncoderFactory extends AbstractEncoderFactory
											implements ObjectEncoder, ObjectDecoder {
	/**
	 * Stays null until setEncoderURI succeeds, and acts as the set-once marker that setEncoderURI
	 * and the create methods check.
	 */
	private EncoderIdentity	encoderIdentity;

	public NoopEncoderFactory () {
		super();
	}

	public NoopEncoderFactory (URI uri) {
		// Sets the URI through encoderURI, so a null URI or a repeated call throws
		// IllegalStateException from setEncoderURI.
		NoopEncoderFactory	nef=encoderURI(uri);
		if (nef != this) {
			throw new IllegalStateException("Mismatched initialized instance");
		}
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.EncoderFactory#isStreamFactory()
	 */
	@Override
	public final boolean isStreamFactory () {
		return false;
	}

	NoopEncoderFactory encoderURI (URI uri) {
		setEncoderURI(uri);
		return this;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.impl.AbstractEncoderFactory#setEncoderURI(java.net.URI)
	 */
	@Override
	public void setEncoderURI (URI uri) {
		// The superclass receives the URI before the local checks run, so it has already been
		// given the URI even when this method then throws.
		super.setEncoderURI(uri);
		if (encoderIdentity != null) {
			throw new IllegalStateException("setEncoderURI(" + uri + ") already set: " + encoderIdentity);
		}
		if (uri == null) {
			throw new IllegalStateException("setEncoderURI() null value");
		}

		// The identity is derived from the URI's full string form.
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

		// The factory returns itself, so every encoder it creates is the same shared instance, and
		// the only state it holds is the identity.
		return this;
	}

	/*
	 * @see com.velrerix.insight.agent.dispatch.encode.ObjectEncoder#encodeObject(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider, java.io.Serializable)
	 */
	@Override
	public Serializable encodeObject (EncodeHeadersProvider hdrs, Serializable data) throws RuntimeException {
		if ((hdrs == null) || (data == null)) {
			throw new IllegalArgumentException("Incomplete parameters");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("encodeObject(" + data + ")");
		}
		// The same reference is returned, so any change the caller makes to it shows on both
		// sides.
		return data;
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
	 * @see com.velrerix.insight.agent.dispatch.encode.ObjectDecoder#decodeObject(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.Serializable)
	 */
	@Override
	public Serializable decodeObject (EncodeHeadersAccessor hdrs, Serializable data) throws RuntimeException {
		if ((hdrs == null) || (data == null)) {
			throw new IllegalArgumentException("Incomplete parameters");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("decodeObject(" + data + ")");
		}
		return data;
	}
}
