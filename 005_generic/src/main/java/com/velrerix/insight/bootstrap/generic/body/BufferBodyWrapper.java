/*
 * Buffers body data up to a limit in either a ByteBuffer or a CharBuffer, chosen by the first
 * write. Byte writes lock the wrapper to bytes, char and String writes lock it to chars, and
 * mixing the two throws IllegalStateException. Each write asks ensureSizeAndUpdateMiss how much
 * fits, growing the buffer toward the limit, and counts the rest as missed. getStringContent then
 * decodes the bytes with the given charset, or returns the chars as written.
 */
package com.velrerix.insight.bootstrap.generic.body;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/** Wrapper that works by extending a byte/char buffer. In case there's not enough
 * room to write down as much as needed it expands the buffer if possible and then updates
 * the miss counter if still not enough.
 */
public class BufferBodyWrapper extends AbstractBoundedInsightBodyWrapper {
    /**
     * {@link ByteBuffer} used to write the data
     */
    private ByteBuffer byteBuffer;
    /**
     * {@link CharBuffer} used to write the data
     */
    private CharBuffer charBuffer;
    /**
     * {@link Buffer} that is used
     */
    private Buffer bufferInUse;
    /**
     * Number of bytes that weren't able to fit into the buffer
     */
    private int miss;

    public BufferBodyWrapper(int lmt) {
        super(lmt);
    }

    @Override
    public int getTotalBytes() {
        // Reports everything offered to the wrapper, kept plus dropped, whereas size() counts only
        // what was kept.
        return miss + (bufferInUse != null ? bufferInUse.position() : 0);
    }

    @Override
    public void write(int b) {
        validateByteBuffer();
        if (ensureSizeAndUpdateMiss(1) > 0) {
            byteBuffer.put((byte) b);
        }
    }

    @Override
    public void writeChar(int b) {
        validateCharBuffer();
        if (ensureSizeAndUpdateMiss(1) > 0) {
            charBuffer.put((char) b);
        }
    }

    @Override
    public void write(byte[] b, int read) {
        write(b, 0, read);
    }

    @Override
    public void write(char[] b, int read) {
        write(b, 0, read);
    }

    @Override
    public void write(String value) {
        if (value == null) {
            return;
        }

        write(value, 0, value.length());
    }

    @Override
    public void write(byte[] b, int off, int len) {
        validateByteBuffer();
        int to = ensureSizeAndUpdateMiss(len);
        if (to > 0) {
            byteBuffer.put(b, off, to);
        }
    }

    @Override
    public void write(char[] b, int off, int len) {
        validateCharBuffer();
        int to = ensureSizeAndUpdateMiss(len);
        if (to > 0) {
            charBuffer.put(b, off, to);
        }
    }

    @Override
    public void write(String value, int off, int len) {
        // The whole string is converted, then only chars off to off+len-1 are written.
        if (value == null || len <= 0) {
            return;
        }

        char[] chValue = value.toCharArray();
        write(chValue, off, len);
    }

    /**
     * The first byte write allocates the minimum-size buffer and makes it current; later calls
     * only check that chars were never used.
     */
    void validateByteBuffer() {
        if (charBuffer != null) {
            throw new IllegalStateException("Can't use Byte buffer, already using Char buffer");
        }

        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.allocate(getMinimunSize());
            bufferInUse = byteBuffer;
        }
    }

    void validateCharBuffer() {
        if (byteBuffer != null) {
            throw new IllegalStateException("Can't use Char buffer, already using Byte buffer");
        }

        if (charBuffer == null) {
            charBuffer = CharBuffer.allocate(getMinimunSize());
            bufferInUse = charBuffer;
        }
    }

    /**
     * Returns how many of the requested units can be stored and adds the shortfall to miss;
     * nothing is counted before a buffer exists or for non-positive lengths.
     */
    int ensureSizeAndUpdateMiss(int to) {
        if (to <= 0 || bufferInUse == null) {
            return 0;
        }

        int canWrite = ensureSize(to);
        miss += (to - canWrite);
        return canWrite;
    }

    /**
     * Growth at least doubles capacity, capped at the limit. Example with limit 1000, capacity 64,
     * position 60 and a request of 10: 4 remain, so capacity becomes min(1000, max(128, 70)) = 128
     * and all 10 fit. Once capacity has reached the limit, only the remaining space is granted:
     * with limit 100 and position 95, a request of 10 stores 5 and adds 5 to miss.
     */
    private int ensureSize(int to) {
        int remaining = bufferInUse.remaining();
        if (remaining >= to) {
            return to;
        }

        int bufferCapcity = bufferInUse.capacity();
        if (bufferCapcity >= limit) {
            return remaining;
        }

        int currentSize = bufferInUse.position();
        int neededCapcity = Math.max(bufferCapcity << 1, currentSize + to);
        int actualNewCapcity = Math.min(limit, neededCapcity);
        bufferInUse = reallocate(bufferInUse, actualNewCapcity);

        return Math.min(bufferInUse.remaining(), to);
    }

    /**
     * Copies the written prefix into the new buffer, so the position carries over. It also
     * replaces the matching typed field, so that field and bufferInUse stay the same object.
     */
    private Buffer reallocate(Buffer b, int newSize) {
        if (b == byteBuffer) {
            ByteBuffer newBuffer = ByteBuffer.allocate(newSize).put(byteBuffer.array(), 0, byteBuffer.position());
            byteBuffer = newBuffer;
            return newBuffer;
        } else if (b == charBuffer) {
            CharBuffer newBuffer = CharBuffer.allocate(newSize).put(charBuffer.array(), 0, charBuffer.position());
            charBuffer = newBuffer;
            return newBuffer;
        } else {
            throw new IllegalStateException("reallocate() - unknown buffer");
        }
    }

    @Override
    protected String getStringContent(String charset) throws UnsupportedEncodingException {
        // nothing has been written yet
        if (bufferInUse == null) {
            return null;
        }

        // Chars need no decoding, so the charset matters only in byte mode.
        if (bufferInUse == byteBuffer) {
            return new String(byteBuffer.array(), 0, byteBuffer.position(), charset);
        } else if (bufferInUse == charBuffer){
            return new String(charBuffer.array(), 0, charBuffer.position());
        } else {
            return null;
        }
    }

    @Override
    public final int size() {
        return bufferInUse != null ? bufferInUse.position() : 0;
    }

    public final int allocatedSize() {
        return bufferInUse != null ? bufferInUse.capacity() : 0;
    }

    public final int getMiss() {
        return miss;
    }
}
