/*
 * Maps chars and single bytes one to one. Encoding keeps the low eight bits of each char, and
 * decoding widens each byte as an unsigned value. The array methods work in the bytesCache and
 * charsCache buffers inherited from the base class, and each grows them through setCacheSize
 * before use. Any result that returns a cache is valid only until the next call on the same
 * instance. Stream methods move data in streamChunkSize pieces, and the UCS-2 stream pairs each
 * byte with a zero high byte.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class UtilTransliteratorForASCII extends UtilTransliterator{
    private static String footprint = "$Revision:   3.6.1.0  $";
    
    public UtilTransliteratorForASCII() {
        setDefaultCacheSize();
    }
    
    public boolean isFixedBytesPerChar() {
        return true; 
    }
    
    public int getMaxBytesPerChar() {
        return 1;
    }
    
    public int getMaxCharsPerByte() {
        return 1;
    }
    
    public byte[] encode(String chars) throws UtilException {
        // Reuses one length holder per instance, then copies the shared cache returned by the
        // two-argument encode down to exactly one byte per char.
        if(lengthHolder == null)
            lengthHolder = new int[1];
        return UtilByteArray.duplicate(encode(chars, lengthHolder), chars.length());
    }
    
    public byte[] encode(char[] chars, int offset, int length)
        throws UtilException {
        setCacheSize(length);
        for (int i = 0; i < length; i++) {
            // The cast keeps only the low eight bits, so a char above 0xFF such as 0x20AC becomes
            // the byte 0xAC.
            bytesCache[i] = (byte)chars[offset + i];
        }
        return UtilByteArray.duplicate(bytesCache, length);
    }
    
    public byte[] encode(String chars, int[] nBytes) throws UtilException {
        int length = chars.length();
        setCacheSize(length);
        chars.getChars(0, length, charsCache, 0);
        for (int i = 0; i < length; i++) {
            bytesCache[i] = (byte)charsCache[i];
        }
        nBytes[0] = length;
        // Returns the shared cache, not a copy: it can be longer than the string and is
        // overwritten by the next call, so callers rely on nBytes[0] and copy if they keep it.
        return bytesCache;
    }

    public void encode(InputStream bytes, int len, OutputStream resultingChars) throws UtilException {
        setCacheSize(streamChunkSize);
        try {
            while (len > 0) {
                int lenToRead = Math.min(len, streamChunkSize);
                int n = bytes.read(bytesCache, 0, lenToRead);
                // A stream that ends before len bytes have arrived is an error, not a short
                // result.
                if (n == -1) throw new UtilException(UtilLocalMessages.END_OF_STREAM);
                resultingChars.write(bytesCache, 0, n);
                len -= n;
            }
        } catch (IOException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    public void encode(Reader chars, int len, OutputStream resultingBytes) throws UtilException {
        setCacheSize(streamChunkSize);
        try {
            while (len > 0) {
                int lenToRead = Math.min(len, streamChunkSize);
                int n = chars.read(charsCache, 0, lenToRead);
                if (n == -1) throw new UtilException(UtilLocalMessages.END_OF_STREAM);

                for (int i = 0; i < n; i++) {
                    bytesCache[i] = (byte)charsCache[i];
                }
                resultingBytes.write(bytesCache, 0, n);

                len -= n;
            }
        } catch (IOException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    // Widens each byte to a char: fast array access, no state machine.
    final void _decode(byte[] bytes, int offsetBytes, char[] chars, int offsetChars, int len) {
        for (int i = 0; i < len; i++) {
            // The mask makes the byte unsigned, so 0xE9 (held as -23) becomes U+00E9 instead of
            // U+FFE9.
            chars[i + offsetChars] = (char)(bytes[i + offsetBytes] & 0x0FF);
        }
    }

    public String decode(byte[] bytes, int bytesOffset, int len) throws UtilException {
        if (len == 0) return EMPTY_STRING;
        setCacheSize(len);
        _decode(bytes, bytesOffset, charsCache, 0, len);
        return new String(charsCache, 0, len);
    }

    public int decode(byte[] bytes, int offsetBytes, int len, char[] chars, int offsetChars) 
            throws UtilException {
        if (len == 0) return 0;
        // Output is clipped to the room left after offsetChars, and the returned count tells the
        // caller how many chars were written.
        if (len > chars.length - offsetChars) {
            len = chars.length - offsetChars;
        }
        _decode(bytes, offsetBytes, chars, offsetChars, len);
        return len;
    }
    
	// After decoding, the resulting characters are padded with
	// spaces if necessary (outLength > decoded characters).
    public String decode(byte[] bytes, int bytesOffset, int bytesLength, int outLength) throws UtilException {
        setCacheSize (Math.max (bytesLength, outLength));
        _decode (bytes, bytesOffset, charsCache, 0, bytesLength);
        // For bytesLength 3 and outLength 5 this gives the three decoded chars plus two spaces; an
        // outLength below bytesLength truncates.
        for(int i = bytesLength; i < outLength; i++) charsCache[i] = ' ';
        return new String(charsCache, 0, outLength);
    }

    /**
     * ASCII bytes need no conversion, so the stream is returned as is.
     */
    public InputStream decodeAsAsciiStream(InputStream bytes) throws UtilException {
        return bytes;
    }

    public synchronized Reader decodeAsReader(InputStream bytes) throws UtilException {
        // Synchronized so that the _in assignment and the closure construction belong to the same
        // caller.
        _in = bytes;
        return new UtilTransliteratorForASCIIClosure(this);
    }

    public synchronized InputStream decodeAsUCS2ByteStream(InputStream bytes, int bytesCount) throws UtilException {
        _in = bytes;
        return new InputStream(){
            // Copied when the stream is built, so a later call that reassigns _in does not
            // redirect this stream.
            private InputStream in = _in;
            
            public int read() throws java.io.IOException {
                throw new IOException("Single byte reads are not supported by this InputStream derivative");
            }
            
            public int read(byte b[], int off, int len) throws IOException {
                // Only half the buffer is filled by the read, so the doubled output fits; an odd
                // len drops its last slot, and a len of 1 returns 0.
                int m = len & ~1;
                if(m == 0) {
                    return 0;
                }
                
                int t = in.read(b, off, m / 2);
                if(t == -1) return -1;
                
                // Spread the bytes in place from the end, each followed by a zero high byte
                for(int i = t - 1, p = off + (t * 2) - 1, q = off + i; i >= 0; i--) {
                    // Working from the end means no byte is overwritten before it moves: three
                    // read bytes A B C become 0 A 0 B 0 C, the big-endian UCS-2 form.
                    b[p--] = b[q--];
                    b[p--] = 0;
                }
                return t * 2;
            }
            
            public void close() throws java.io.IOException {
                in.close();
            }
        };
    }
   
    /**
     * Source stream handed in by the latest decodeAsReader or decodeAsUCS2ByteStream call.
     */
    InputStream _in;
    /**
     * Receives the byte count that encode(String) does not need.
     */
    private int[] lengthHolder;
    
}
