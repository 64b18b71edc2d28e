package com.velrerix.insight.agent.dispatch.transform.impl.hex;

import com.velrerix.insight.util.StringFormatterUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

/**
 * Each decoded byte consumes two hex symbols from the wrapped stream, plus any skipped blank or
 * non-printable characters.
 */
public class HexDecodeInputStream extends FilterInputStream {
    /**
     * Wraps an {@link InputStream} that presumably contains HEX-encoded values,
     * generating the corresponding non-encoded value. White space and non-printable
     * characters are simply ignored - faster and avoids the need for switches to
     * turn checking on/off for CRLF/TABS, etc. White space appears in the data
     * most often when encoding <code>String</code>s for printing purposes
     *
     * @param ins The wrapped raw {@link InputStream}
     */
    public HexDecodeInputStream(InputStream ins) {
        super(ins);
    }

    /*
     * @see java.io.FilterInputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Decodes byte by byte. On end of stream it returns the count so far, and -1 only when
        // nothing was decoded. A zero len returns 0.
        int maxPos=off + len;
        for (int pos=off; pos < maxPos; pos++) {
            int value=read();
            if (value == (-1)) {
                // nothing read at all means end of stream
                return (pos == off) ? (-1) : (pos - off);
            }

            b[pos] = (byte) value;
        }

        return len;
    }

    /*
     * @see java.io.FilterInputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException {
        // n counts decoded bytes, not raw characters: skipping 3 consumes at least 6 hex symbols.
        for (long numSkipped=0L; numSkipped < n; numSkipped++) {
            int value=read();
            if (value == (-1)) {
                return numSkipped;
            }
        }

        return n;
    }

    /*
     * @see java.io.FilterInputStream#read()
     */
    @Override
    public int read() throws IOException {
        int hi=readNextNibble();
        if (hi == (-1)) {
            return (-1);
        }

        // A lone high nibble at end of stream is an odd symbol count and is treated as corruption,
        // not as end of stream.
        int lo=readNextNibble();
        if (lo == (-1)) {
            throw new StreamCorruptedException("Incomplete HEX value: 0x" + Integer.toHexString(lo));
        }

        try {
            // -1 ^ 0xFFFFFF00 is 0x000000FF, so the result is 0..255 and never collides with the
            // -1 end marker.
            return (StringFormatterUtils.decodeHexBytes((byte) hi, (byte) lo) & (-1 ^ 0xFFFFFF00));
        } catch(NumberFormatException e) {
            throw new StreamCorruptedException(e.getMessage());
        }
    }

    /**
     * Reads underlying stream until finds a non-white space - and non-
     * non-printable - character which is considered a <U>valid</U> HEX
     * symbol representing a nibble
     *
     * @return The next valid HEX nibble - (-1) if EOF
     * @throws IOException If underlying stream read failed
     */
    protected int readNextNibble() throws IOException {
        // Any printable symbol is returned, even one that is not a hex digit. decodeHexBytes then
        // rejects it, which read() turns into a StreamCorruptedException.
        for (int value=in.read(); value != (-1); value=in.read()) {
            // values up to ' ' are simply ignored (see class JavaDoc)
            // Mainly fastest check to ignore non-printable characters
            // so that commas, equals, CR/LF, etc. don't need separate
            // control
            if ((value <= ' ') || (value > '~')) {
                continue;
            }

            return value;
        }

        return (-1);
    }
}
