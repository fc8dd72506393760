/*
 * Converts between chars and two-byte UCS-2 units, big-endian unless setToLittleEndian is called.
 * The isBigEndian flag picks the byte order in every encode and decode loop and in each read of
 * the UCS-2 stream. Array methods go through the inherited bytesCache and charsCache, which
 * setCacheSize sizes at two bytes per char. A method that returns the cache hands back a buffer
 * the next call overwrites. Byte-stream encoding widens each byte to one unit, Reader input and
 * decoding use two bytes per char, and decoding drops an odd trailing byte.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * This implements UCS2 without surrogate support.
 */
public class UtilTransliteratorForUCS2 extends UtilTransliterator{
    private static String footprint = "$Revision:   3.6.1.0  $";
    
    /**
     * True puts the high byte first. Every conversion reads this field, so switching it changes
     * later calls on this instance, including reads on UCS-2 streams it has already returned.
     */
    boolean isBigEndian;

    public UtilTransliteratorForUCS2() {
        super();
        setDefaultCacheSize();
        isBigEndian = true;
    }
    
    public boolean isFixedBytesPerChar() {
        return true; 
    }
    
    public int getMaxBytesPerChar() {
        return 2;
    } 
    
    public int getMaxCharsPerByte() {
        return 1;
    }

    public void setToBigEndian() {
    	isBigEndian = true; 
    }

    public void setToLittleEndian() {
    	isBigEndian = false; 
    }
    
    public byte[] encode(String chars) throws UtilException {
        if(lengthHolder == null)
            lengthHolder = new int[1];
        return UtilByteArray.duplicate(encode(chars, lengthHolder), chars.length() * 2);
    }
    
    public byte[] encode(String chars, int[] nBytes) throws UtilException {
        int length = chars.length();
        setCacheSize(length);
        chars.getChars(0, length, charsCache, 0);
        if(isBigEndian) {
	        for (int i = 0; i < length; i++) {
	            char c = charsCache[i];
	            // For 'A' (0x0041) this branch writes 00 41; the little-endian branch below writes
	            // 41 00.
	            bytesCache[2*i] = (byte)(c >>> 8);
	            bytesCache[2*i+1] = (byte)c;
	        }
        } else {
	        for (int i = 0; i < length; i++) {
	            char c = charsCache[i];
	            bytesCache[2*i] = (byte)c;
	            bytesCache[2*i+1] = (byte)(c >>> 8);
	        }
        }
        // Two bytes per char; the returned cache is shared and can be longer than this count.
        nBytes[0] = length * 2;
        return bytesCache;
    }
    
    public byte[] encode(char[] chars, int offset, int length)
        throws UtilException {
        setCacheSize(length);
        if(isBigEndian) {
	        for (int i = 0; i < length; i++) {
	            // Advancing the parameter walks the source, while i indexes the output pairs.
	            char c = chars[offset++];
	            bytesCache[2*i] = (byte)(c >>> 8);
	            bytesCache[2*i+1] = (byte)c;
	        }
        } else {
	        for (int i = 0; i < length; i++) {
	            char c = chars[offset++];
	            bytesCache[2*i] = (byte)c;
	            bytesCache[2*i+1] = (byte)(c >>> 8);
	        }
        }
        return UtilByteArray.duplicate(bytesCache, length * 2);
    }

    public void encode(InputStream bytes, int len, OutputStream resultingChars) throws UtilException {
        setCacheSize(streamChunkSize);
        try {
            if (temp == null) {
                // Allocated once at the chunk size; bytesCache holds twice that, enough for n
                // widened bytes.
                temp = new byte[streamChunkSize];
            }
            while (len > 0) {
                int lenToRead = Math.min(len, streamChunkSize);
                int n = bytes.read(temp, 0, lenToRead);
                if (n == -1) throw new UtilException(UtilLocalMessages.END_OF_STREAM);
                if(isBigEndian) {
	                for (int i = 0; i < n; i++) {
	                	// Each input byte becomes a unit with a zero high byte: 0x41 turns into 00
	                	// 41 here and 41 00 in the little-endian branch.
	                	bytesCache[2*i] = 0;
	                	bytesCache[2*i+1] = temp[i];
	                }
                } else {
	                for (int i = 0; i < n; i++) {
	                	bytesCache[2*i] = temp[i];
	                	bytesCache[2*i+1] = 0;
	                }
                }
                resultingChars.write(bytesCache, 0, n * 2);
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

                if(isBigEndian) {
                    for (int i = 0; i < n; i++) {
                        char c = charsCache[i];
                        bytesCache[2*i] = (byte)(c >>> 8);
                        bytesCache[2*i+1] = (byte)c;
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        char c = charsCache[i];
                        bytesCache[2*i] = (byte)c;
                        bytesCache[2*i+1] = (byte)(c >>> 8);
                    }
                }
                resultingBytes.write(bytesCache, 0, n * 2);

                len -= n;
            }
        } catch (IOException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    // Combines each byte pair into a char in the configured byte order.
    final void _decode(byte[] bytes, int offsetBytes, char[] chars, 
    		int offsetChars, int len) {
    	int base = 0;
        if(isBigEndian) {
	        for (int i = 0; i < len; i++) {
	            // Masking both bytes stops sign extension, so 0x00 0xE9 yields U+00E9; base moves
	            // two bytes per char.
	            chars[i + offsetChars] =
	                (char)((((bytes[base+offsetBytes] & 0x0FF) << 8) |
	                    (bytes[base+1+offsetBytes] & 0xFF)));
	            base += 2;
	        }
        } else {
	        for (int i = 0; i < len; i++) {
	            chars[i + offsetChars] =
	                (char)((((bytes[base+1+offsetBytes] & 0x0FF) << 8) |
	                    (bytes[base+offsetBytes] & 0xFF)));
	            base += 2;
	        }
        }
    }

    public String decode(byte[] bytes, int bytesOffset, int len) throws UtilException {
        if (len == 0) return EMPTY_STRING;
        // An odd trailing byte is ignored: a len of 5 decodes two chars.
        int nchars = len / 2;
        setCacheSize(nchars);
        _decode(bytes, bytesOffset, charsCache, 0, nchars);
        return new String(charsCache, 0, nchars);
    }

    public int decode(byte[] bytes, int offsetBytes, int len, char[] chars, int offsetChars) 
        throws UtilException {
        if (len == 0) return 0;
        int nchars = len / 2;
        // Clipped to the room after offsetChars; the return value is the count written.
        if (nchars > chars.length - offsetChars) nchars = chars.length - offsetChars;
        _decode(bytes, offsetBytes, chars, offsetChars, nchars);
        return nchars;
    }
    
    public int decode(byte[] inBytes, int offset, int length, char[] outUnicodeChars) throws UtilException {
        if (length == 0) return 0;
        int charCount = length/2;
        // Writes from index 0 of the output array and clips to its length.
        if (charCount > outUnicodeChars.length) 
            charCount = outUnicodeChars.length;
        _decode(inBytes, offset, outUnicodeChars, 0, charCount);
        return charCount;
    }

	// After decoding, the resulting characters are padded with
	// spaces if necessary (outLength > decoded characters).
    public String decode(byte[] bytes, int bytesOffset, int bytesLength, int outLength) throws UtilException {
    	int nChars = bytesLength/2;
        setCacheSize (Math.max (nChars, outLength));
        _decode (bytes, bytesOffset, charsCache, 0, nChars);
        // With bytesLength 6 and outLength 5, three chars plus two spaces result; an odd
        // bytesLength loses its last byte first.
        for(int i = nChars; i < outLength; i++) charsCache[i] = ' ';
        return new String(charsCache, 0, outLength);
    }

    public synchronized Reader decodeAsReader(InputStream bytes) throws UtilException {
        _in = bytes;
        return new UtilTransliteratorForUCS2Closure(this);
    }


    public synchronized InputStream decodeAsUCS2ByteStream(InputStream bytes, int bytesCount) throws UtilException {
        _in = bytes;
        return new InputStream(){
            // Bound when the stream is built, unlike isBigEndian, which is read from the instance
            // on each call.
            private InputStream in = _in;
            
            public int read() throws java.io.IOException {
                throw new IOException("Single byte reads are not supported by this InputStream derivative");
            }
            
            public int read(byte b[], int off, int len) throws IOException {
                int size = len & ~1;  // safe if len = MAX_INT
                if(size == 0)
                    return 0;
                // Reads straight into the caller's buffer, because UCS-2 bytes pass through and
                // only their order may change.
                int t = in.read(b, off, size);
                // Complete a character whose second byte the stream has not handed over yet.
                if (t > 0 && (t & 1) != 0) {
                    // One extra single-byte read; if the stream has ended, the count stays odd.
                    int x = in.read();
                    if (x != -1) b[off + t++] = (byte) x;
                }
                // Big-endian data already matches the output order.
                if (isBigEndian) return t;
                for (int i = 0; i < t; i+=2) {
                    // Swaps each pair, so little-endian 41 00 leaves as 00 41.
                    byte c = b[off];
                    b[off] = b[off+1];
                    b[off+1] = c;
                    off += 2;
                }
                return t;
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
    private int[] lengthHolder;
    /**
     * Raw chunk buffer for byte-stream encoding, kept apart from bytesCache, which receives the
     * widened pairs.
     */
    private byte[] temp;
}
