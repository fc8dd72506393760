/*
 * Turns the transliterator's byte stream into a Reader that gives one char for each byte. Bulk
 * reads fill a reusable byte cache and pass it to the transliterator's _decode, which writes the
 * chars into the caller's array.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The Reader that UtilTransliteratorForASCII.decodeAsReader returns: one
 * character for each byte of the transliterator's stream.
 */
class UtilTransliteratorForASCIIClosure extends Reader {
    private UtilTransliteratorForASCII transliterator;
    private InputStream in;
    private byte[] cache;

    UtilTransliteratorForASCIIClosure(UtilTransliteratorForASCII transliterator) {
        this.transliterator = transliterator;
        in = transliterator._in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        // The cache grows to the largest len asked for and is kept between calls.
        if (cache == null || cache.length < len)
            cache = new byte[len];
        int n = in.read(cache, 0, len);
        // End of stream (-1) or zero bytes is returned as is, and nothing is decoded.
        if (n <= 0)
            return n;
        transliterator._decode(cache, 0, cbuf, off, n);
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
