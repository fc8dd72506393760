package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The Reader that UtilTransliteratorForUCS2.decodeAsReader returns: it reads
 * two bytes a character from the transliterator's stream, in its byte order.
 */
class UtilTransliteratorForUCS2Closure extends Reader
{
    private UtilTransliteratorForUCS2 transliterator;
    private InputStream in;
    private int length;
    private byte[] cache;

    UtilTransliteratorForUCS2Closure(UtilTransliteratorForUCS2 transliterator)
    {
        this.transliterator = transliterator;
        in = transliterator._in;
    }

    public int read() throws IOException {
        int lo, hi; // byte values in the range 0 - 255
        hi = in.read();
        lo = in.read();
        if((hi == -1) || (lo == -1))
            return -1;
        if(transliterator.isBigEndian)
            return (char)(((hi & 0xff) << 8) | (lo & 0xff));
        else
            return (char)(((lo & 0xff) << 8) | (hi & 0xff));
    }
    public int read(char cbuf[], int off, int len) throws IOException {
        int bytesIn = len * 2; // Taking UCS-2, there are two bytes per character
        if ((cache == null) || (cache.length<bytesIn)) {
            cache = new byte[bytesIn];
        }
        int bytesRead = in.read(cache, 0,bytesIn);
        if (bytesRead <=0) {
            return bytesRead;
        }
        // Complete a character whose second byte the stream has not handed over yet.
        if ((bytesRead & 1) != 0) {
            int b = in.read();
            if (b != -1)
                cache[bytesRead++] = (byte) b;
        }
        int charsRead = bytesRead / 2;
        transliterator._decode(cache, 0, cbuf, off, charsRead);
        return charsRead;
    }
    public void close()
        throws IOException {
            in.close();
    }
}
