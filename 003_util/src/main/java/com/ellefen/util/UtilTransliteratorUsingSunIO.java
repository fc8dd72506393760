/*
 * Converts between Java chars and bytes in one named encoding, using a pair of sun.io converters
 * built once in the constructor and reused by every call. The array and String methods reset a
 * converter, run it into either the caller's array or the inherited char and byte caches, and wrap
 * each converter failure in a UtilException. The stream methods use an OutputStreamWriter or
 * InputStreamReader for the same encoding instead. decodeAsUCS2ByteStream returns a stream that
 * decodes its whole source on the first read and then hands out each char as two big-endian bytes.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import sun.io.ByteToCharConverter;
import sun.io.CharToByteConverter;
import sun.io.ConversionBufferFullException;
import sun.io.MalformedInputException;
import sun.io.UnknownCharacterException;

public class UtilTransliteratorUsingSunIO extends UtilTransliterator {

    private static String footprint = "$Revision:   3.10.1.0  $";
    private String encoding;
    private CharToByteConverter c2b;
    private ByteToCharConverter b2c;
    /**
     * Read from the converter once at construction, so callers do not query c2b on every sizing
     * step.
     */
    private int maxBytesPerChar;
    int maxCharsPerByte;
    /**
     * Lets decodeAsUCS2ByteStream pass its arguments to the anonymous stream, which copies them
     * into its own fields when it is built.
     */
    InputStream _in;
    int _streamLen;
    
    /**
     * Both converters are looked up by the same encoding name, and an unknown name becomes a
     * UtilException carrying that name.
     */
    public UtilTransliteratorUsingSunIO(String encoding) throws UtilException {

        try {
            this.encoding = encoding;
            c2b = CharToByteConverter.getConverter(encoding);
            b2c = ByteToCharConverter.getConverter(encoding);
            maxBytesPerChar = c2b.getMaxBytesPerChar();
            maxCharsPerByte = b2c.getMaxCharsPerByte();
            setDefaultCacheSize();
            
        } catch (java.io.UnsupportedEncodingException e) {
            throw new UtilException(UtilLocalMessages.UNSUPPORTED_VM_ENCODING, encoding);
        }
    }   

    public boolean isFixedBytesPerChar() {
        // True only when the encoder never emits more than one byte for a char.
        return(c2b.getMaxBytesPerChar() == 1);
    }

    public int getMaxBytesPerChar()  {
        return(maxBytesPerChar);
    }

    public int getMaxCharsPerByte()  {
        return(maxCharsPerByte);
    }

    public byte[] encode(String aString) throws UtilException {

        byte[] ret = null;
        int length = aString.length();
        char[] cArray = new char[length];
        
        // convertAll takes a char array, so the String is first copied into one of exactly its
        // length.
        aString.getChars(0, length, cArray, 0);
        
        try {
            ret = c2b.convertAll(cArray);
            
        } catch (MalformedInputException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
        return(ret);
    }

    public byte[] encode(char[] cArray, int offsetToArray, int numChars) throws UtilException {

        byte[] ret = null;
        char[] newCharArray;
        
        // When the range covers the whole array it is passed as is; otherwise the slice is copied,
        // so offset 2 with numChars 3 converts cArray[2], cArray[3] and cArray[4].
        if (offsetToArray == 0 && numChars == cArray.length) {
            newCharArray = cArray;
        }
        else {
            newCharArray = new char[numChars];

            for (int i = 0; i < numChars; i++) {
                newCharArray[i] = cArray[offsetToArray + i];
            }
        }

        try {
            ret = c2b.convertAll(newCharArray);
            
        } catch (MalformedInputException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
        return(ret);
    }

    /**
     * The result is the shared byte cache rather than a trimmed array, so only the first
     * charsUsed[0] bytes belong to this call; despite its name, that slot receives the byte count.
     */
    public byte[] encode(String aString, int[] charsUsed)throws UtilException {

        int bytesUsed = 0;
        int bytePtr;
        
        int length = aString.length();
        // Upper bound on output, for example 10 chars with a maximum of 3 bytes per char gives 30.
        int bytesMax = length * maxBytesPerChar;
        setCacheSize(length);

        try {

            // The converters are fields shared by every method, so reset clears any state left
            // over from an earlier conversion.
            c2b.reset();

            c2b.setSubstitutionMode(true);
            
            aString.getChars(0, length, charsCache, 0);
            bytePtr = c2b.convert(charsCache, 0, length, bytesCache, 0, bytesMax);
            // flush writes any bytes the converter still holds, starting where convert stopped,
            // and its count is added to the total.
            bytesUsed = bytePtr + c2b.flush(bytesCache, c2b.nextByteIndex(), bytesMax);
            charsUsed[0] = bytesUsed;

        } catch (ConversionBufferFullException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
            
        } catch (UnknownCharacterException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
            
        } catch (MalformedInputException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
        return(bytesCache);
    }

    /**
     * Each input byte is widened to the char with the same value from 0 to 255, so byte 0xE9
     * becomes U+00E9, and the writer then encodes that char in this encoding; streamLen counts
     * bytes.
     */
    public void encode(InputStream streamIn, int streamLen, OutputStream streamOut) throws UtilException {

        int bytesInCache;
        int bytesToWrite;
        int bytesPtr;
        int charsPtr;
        OutputStreamWriter outStreamWriter;

        setCacheSize(streamChunkSize);
        
        try {
            outStreamWriter = new OutputStreamWriter(streamOut, encoding);
            
            while (streamLen > 0) {

                bytesToWrite = Math.min(streamLen, streamChunkSize); 
                bytesInCache = streamIn.read(bytesCache, 0, bytesToWrite);
                // Running out of input before streamLen bytes have arrived is reported as
                // END_OF_STREAM rather than treated as a normal end.
                if (bytesInCache == -1) throw new UtilException(UtilLocalMessages.END_OF_STREAM);

                charsPtr = 0;
                bytesPtr = 0;
                while (bytesPtr < bytesInCache) {
                    charsCache[charsPtr++] = (char)(bytesCache[bytesPtr++] & 0xff);
                }
                outStreamWriter.write(charsCache, 0, charsPtr);
                
                streamLen -= bytesInCache;
            }
            // Without the flush, chars buffered in the writer might never reach streamOut.
            outStreamWriter.flush();
            
        } catch (IOException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    /**
     * Reads at most streamChunkSize chars per pass, here streamLen counts chars, and a reader that
     * ends early raises END_OF_STREAM.
     */
    public void encode(Reader readerIn, int streamLen, OutputStream streamOut) throws UtilException {

        int charsRead;
        OutputStreamWriter outStreamWriter;
        int bytesToWrite;

        setCacheSize(streamChunkSize);
        
        try {
            outStreamWriter = new OutputStreamWriter(streamOut, encoding);
            
            while (streamLen > 0) {
                
                bytesToWrite = Math.min(streamLen, streamChunkSize); 
                charsRead = readerIn.read(charsCache, 0, bytesToWrite);
                if (charsRead == -1) throw new UtilException(UtilLocalMessages.END_OF_STREAM);
                
                outStreamWriter.write(charsCache, 0, charsRead);
                streamLen -= charsRead;
            }
            outStreamWriter.flush();
            
        } catch (IOException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    public String decode(byte[] bArray, int offsetToArray, int numBytes) throws UtilException{

        String ret;
        // Zero bytes return the shared empty string before any converter or cache work.
        if (numBytes == 0) return(EMPTY_STRING);

        // Worst-case output size; the cache is sized to it so that convert and flush share one
        // limit.
        int maxChars = numBytes * maxCharsPerByte;
        setCacheSize(maxChars);

        try {

            b2c.reset();

            b2c.setSubstitutionMode(true);

            int charCount = b2c.convert(bArray, offsetToArray, offsetToArray + numBytes,
                                        charsCache, 0, maxChars);
            charCount += b2c.flush(charsCache, charCount, maxChars);
            ret = new String(charsCache, 0, charCount);

        } catch (ConversionBufferFullException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
            
        } catch (UnknownCharacterException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
            
        } catch (MalformedInputException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
        return(ret);
    }

    /**
     * Decodes straight into the caller's array, bounded by its full length, and returns the number
     * of chars written from cOffsetToArray; an array too small ends in
     * ConversionBufferFullException, reported as a UtilException.
     */
    public int decode(byte[] bArray, int bOffsetToArray, int numBytes, 
    		                char[] cArray, int cOffsetToArray) throws UtilException{

        int cPtr;
        if (numBytes == 0) return(0);

        try {

            b2c.reset();

            b2c.setSubstitutionMode(true);

            cPtr = b2c.convert(bArray, bOffsetToArray, bOffsetToArray + numBytes,
                               cArray, cOffsetToArray, cArray.length);
            // flush continues right after the chars convert wrote, so its offset adds cPtr to the
            // starting offset.
            cPtr += b2c.flush(cArray, cOffsetToArray + cPtr, cArray.length);

        } catch (ConversionBufferFullException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
            
        } catch (UnknownCharacterException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
            
        } catch (MalformedInputException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
        return(cPtr);
    }

    /**
     * The result always has exactly padToNumChars chars: 3 bytes decoding to ABC with a pad of 5
     * give ABC and two spaces, while a pad of 2 gives AB.
     */
    public String decode(byte[] bArray, int offsetToArray, int numBytes, int padToNumChars)
                         throws UtilException {

        int maxChars = numBytes * maxCharsPerByte;
        // The cache must hold both the decoded chars and the padding, so it is sized to the larger
        // of the two.
        setCacheSize(Math.max(maxChars, padToNumChars));

        try {

            b2c.reset();

            b2c.setSubstitutionMode(true);

            int charCount = b2c.convert(bArray, offsetToArray, offsetToArray + numBytes, charsCache, 0,maxChars);
            charCount += b2c.flush(charsCache, charCount, maxChars);
            int padPtr = charCount;
            while (padPtr < padToNumChars) {
                charsCache[padPtr++] = ' ';
            }
            return(new String(charsCache, 0, padToNumChars));
            
        } catch (ConversionBufferFullException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
            
        } catch (UnknownCharacterException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
            
        } catch (MalformedInputException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    /**
     * The encoding is checked again here because InputStreamReader throws its own
     * UnsupportedEncodingException.
     */
    public Reader decodeAsReader(InputStream streamIn) throws UtilException {

        Reader reader = null;

        try {
            reader = new InputStreamReader(streamIn, encoding);
            
        } catch (UnsupportedEncodingException e) {
            throw new UtilException(UtilLocalMessages.UNSUPPORTED_VM_ENCODING, encoding);
        }
        return(reader);
    }

    /**
     * Synchronized so that a second call cannot overwrite _in and _streamLen before the new stream
     * has copied them.
     */
    public synchronized InputStream decodeAsUCS2ByteStream(InputStream in, int streamLen) throws UtilException {

    	_in = in;
    	_streamLen = streamLen;
    	// Reads the whole source stream on first use and serves the decoded chars as big-endian UCS-2 bytes
    	InputStream retIS = new InputStream() {
 
            private InputStream in = _in;
            char[] convertedChars = null;
            int convertedCharsPos = 0;
            int numConvertedChars = 0;
            int numBytesInStream = _streamLen;
            
            private void generateConvertedChars() throws IOException {
            	// streamLen only sets the first capacity; the extra 8192 bytes leave room for the
            	// first read.
            	byte[] bytesRead = new byte[numBytesInStream + 8192];
            	int rlen = 0;
            	int count = in.read(bytesRead, rlen, bytesRead.length);
            	while (count != -1) {
            		rlen += count;
            		// The source may hold more than streamLen bytes.
            		if (rlen + 8192 > bytesRead.length)
            			bytesRead = java.util.Arrays.copyOf(bytesRead, rlen + 8192);
            		count = in.read(bytesRead, rlen, 8192);
            	}
            	// Sized for the worst case; an empty source gives a zero-length array, decode then
            	// returns 0 at once and every read returns -1.
            	convertedChars = new char[rlen * maxCharsPerByte];
                try {
					numConvertedChars = decode(bytesRead, 0, rlen, convertedChars, 0);
				} catch (UtilException e) {
					// read may only throw IOException, so the UtilException is rethrown as one.
					throw new IOException();
				}
            }
            
            @Override
            public int read() throws IOException
            {
                // Each char spans two bytes, and a single-byte read could not return half of one.
                throw new IOException("Single byte reads are not supported by this InputStream derivative");
            }
            
            public int read(byte[] b, int off, int len) throws IOException {
                int sentBytes = 0;
                // Clearing the low bit keeps len even so that no char is split across calls, so 5
                // becomes 4 and 1 becomes 0.
                len = len & 0xFFFFFFFE;
                if (len == 0) {
                    return 0;
                }
                if (convertedChars == null) {
                	generateConvertedChars();
                }
                if ( (numConvertedChars > 0) && (convertedCharsPos < numConvertedChars) ) {
                    int charsToSend;
                    // Sends whichever is smaller, the chars the buffer can hold or the chars still
                    // unsent.
                    if (len/2 < numConvertedChars - convertedCharsPos) charsToSend = len/2;
                    else charsToSend = numConvertedChars - convertedCharsPos;
                    for (int i=0; i<charsToSend; i++) {
                        // High byte first, then low byte, so the char A, which is 0x0041, goes out
                        // as 0x00 then 0x41.
                        b[off + (sentBytes++)] = (byte)(convertedChars[convertedCharsPos] >> 8);
                        b[off + (sentBytes++)] = (byte)(convertedChars[convertedCharsPos++]);
                    }
                    return sentBytes;
                }
                // -1 marks the end of the stream once every decoded char has been sent.
                return -1;
            }
            public void close() throws IOException {
            	// Closing the returned stream also closes the source stream it was built from.
            	in.close();
            }
        };
        return retIS;
    }
}
