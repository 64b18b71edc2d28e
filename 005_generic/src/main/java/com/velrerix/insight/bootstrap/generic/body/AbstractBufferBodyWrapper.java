package com.velrerix.insight.bootstrap.generic.body;

import com.velrerix.insight.util.StringUtil;

import java.nio.Buffer;

/** Wrapper that works by extending a byte/char buffer. In case there's not enough
 * room to write down as much as needed it expands the buffer if possible and then updates
 * the miss counter if still not enough.
 */
public abstract class AbstractBufferBodyWrapper<B extends Buffer> extends AbstractBoundedInsightBodyWrapper {
    /**
     * {@link Buffer} used to write the data
     */
    protected B buffer;
    /**
     * Number of bytes that weren't able to fit into the buffer
     */
    protected int miss;

    protected AbstractBufferBodyWrapper(int lmt) {
        super(lmt);
        // The initial capacity is a quarter of the limit but never less than 64, e.g. limit 1000
        // gives 250 and limit 100 gives 64.
        buffer = allocate(Math.max(64, (int) (lmt * 0.25f)));
    }

    protected abstract B allocate(int size);
    protected abstract B put(B oldBuffer);

    @Override
    public int getTotalBytes() {
        return buffer.position() + miss;
    }

    @Override
    public final void write(String value) {
        int to = StringUtil.getSafeLength(value);
        if (to > 0) {
            write(value.toCharArray(), to);
        }
    }

    protected final int ensureSizeAndUpdateMiss(int to) {
        if (to <= 0) {
            return 0;
        }

        int canWrite = ensureSize(to);
        // Whatever could not fit is added to miss, so getTotalBytes still reports the full size
        // attempted.
        miss += (to - canWrite);
        return canWrite;
    }

    protected final int ensureSize(int to) {
        int remaining = buffer.remaining();
        if (remaining >= to) {
            return to;
        }

        int bufferCapcity = buffer.capacity();
        // Once capacity has reached the limit, no room is granted and the whole write counts as
        // missed.
        if (bufferCapcity >= limit) {
            return 0;
        }

        // The growth target is capped at the limit on the next line, e.g. limit 1000, capacity
        // 250, to 10 gives min(1000, 2000) = 1000.
        int neededCapcity = Math.max(limit << 1, bufferCapcity + to);
        int actualNewCapcity = Math.min(limit, neededCapcity);
        B oldBuffer = buffer;
        B newBuffer = allocate(actualNewCapcity);
        buffer = newBuffer;
        // The buffer field is switched before put, so the subclass copies the old contents into
        // the new buffer.
        this.put(oldBuffer);

        return Math.min(buffer.remaining(), to);
    }
}
