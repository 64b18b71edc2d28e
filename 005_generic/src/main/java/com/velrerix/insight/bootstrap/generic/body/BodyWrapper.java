package com.velrerix.insight.bootstrap.generic.body;

/**
 * Records the body bytes or chars as they are read or written.
 */
public interface BodyWrapper {
    /**
     * Units past the wrapper's limit count only in getTotalBytes(): 26 bytes read with a limit of
     * 10 keep 10 and total 26.
     */
    void write(int b);

    void writeChar(int c);

    void write(byte[] b, int read);

    void write(char[] cb, int read);

    void write(String value);

    void write(byte[] b, int off, int len);

    void write(char[] cb, int off, int len);

    void write(String value, int off, int len);

    /**
     * @return the units seen so far, those that did not fit in the wrapper included
     */
    int getTotalBytes();

    /**
     * @return the units kept in the wrapper
     */
    int size();
}
