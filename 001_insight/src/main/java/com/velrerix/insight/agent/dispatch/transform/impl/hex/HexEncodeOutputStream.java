package com.velrerix.insight.agent.dispatch.transform.impl.hex;

import com.velrerix.insight.util.StringFormatterUtils;
import com.velrerix.insight.util.StringUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes two hex characters per byte. The optional new-line goes before the next byte, so the
 * output never ends with one.
 */
public class HexEncodeOutputStream extends FilterOutputStream {
    private final int lineLength;
    private final boolean useUppercase;
    private final byte[] eolStyle;
    /**
     * Reused for every write, so an instance must not be written from several threads at once.
     */
    private final byte[] buf=new byte[2];
    /**
     * Counts bytes, not characters: a lineLength of 32 gives 64 hex characters per line.
     */
    private int linePos;
    /**
     * @param os Original {@link OutputStream}
     * @param upperCase Whether to use uppercase or lowercase characters
     * in the encoded HEX digits
     * @param optLineLength Max. line length after which a new-line is
     * generated - if &lt;= 0 then no automatic new-line is generated
     * @param newLine The new-line string to use - if empty and/or <code>null</code>
     * then ignored (no auto new-lines)
     */
    public HexEncodeOutputStream(OutputStream os, boolean upperCase, int optLineLength, String newLine) {
        super(os);
        useUppercase = upperCase;
        lineLength = optLineLength;
        // Uses the platform default charset. A null or empty newLine disables line breaks whatever
        // the line length.
        eolStyle = StringUtil.isEmpty(newLine) ? null : newLine.getBytes();
    }
    /**
     * Uses the default encoding options - i.e., uppercase HEX characters
     * and no automatic new-lines
     * @param os Original {@link OutputStream}
     * @see #HexEncodeOutputStream(OutputStream,boolean,int,String)
     */
    public HexEncodeOutputStream(OutputStream os) {
        this(os, true, (-1), "");
    }
    /*
     * @see java.io.FilterOutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException {
        if ((lineLength > 0) && (eolStyle != null) && (linePos >= lineLength)) {
            out.write(eolStyle);
            linePos = 0;
        }

        StringFormatterUtils.formatAsHexBytes(useUppercase, (byte) b, buf);
        out.write(buf);
        linePos++;
    }
}
