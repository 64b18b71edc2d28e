/*
 * Plugs single-entry ZIP compression into the streaming transform chain. Outgoing data is written
 * as the one entry of a new archive, and incoming data is read from the first entry found. The
 * factory returns itself as the transformer, keeps no fields and adds no encode headers.
 */
package com.velrerix.insight.agent.dispatch.transform.impl.zip;

import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.transform.EncodingTransformer;
import com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer;
import com.velrerix.insight.agent.dispatch.transform.impl.AbstractEncodingTransformerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipEncodingTransformerFactory extends AbstractEncodingTransformerFactory implements StreamEncodingTransformer {
    public ZipEncodingTransformerFactory() {
        super();
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#isStreamingTransformer()
     */
    public boolean isStreamingTransformer() {
        return true;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory#createEncodingTransformer()
     */
    public EncodingTransformer createEncodingTransformer() {
        // The same instance goes to all callers, since it has no state to keep apart.
        return this;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider)
     */
    public void prepareStreamHeaders(EncodeHeadersProvider outHeaders) {
        // Only validates the provider; no headers are needed because the archive carries its own
        // structure.
        if (outHeaders == null) {
            throw new IllegalArgumentException("No headers provider");
        }
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareOutputStream(java.io.OutputStream)
     */
    public OutputStream prepareOutputStream(OutputStream source) throws IOException {
        if (source == null) {
            throw new IOException("No initial stream");
        }
        
        ZipOutputStream zps=new ZipOutputStream(source);
        // The entry must be opened before returning, because ZipOutputStream rejects writes when
        // no entry is open. The entry is named after this class's simple name, and the reader
        // never checks that name. The caller must close or finish the stream so the entry and the
        // archive's central directory get written.
        zps.putNextEntry(new ZipEntry(getClass().getSimpleName()));
        return zps;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareInputStream(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.InputStream)
     */
    public InputStream prepareInputStream(EncodeHeadersAccessor inHeaders, InputStream source) throws IOException {
        if (inHeaders == null) {
            throw new IllegalArgumentException("No headers provider");
        }

        if (source == null) {
            throw new IOException("No initial stream");
        }
        
        ZipInputStream zps=new ZipInputStream(source);
        // Positions the stream at the first entry's data. Reads then return -1 at the end of that
        // entry, so any later entries are ignored.
        ZipEntry entry=zps.getNextEntry();
        if (entry == null) {
            // An empty or non-ZIP source yields no entry and is reported as a corrupted stream.
            throw new StreamCorruptedException("No ZIP entry");
        }
        
        return zps;
    }
}
