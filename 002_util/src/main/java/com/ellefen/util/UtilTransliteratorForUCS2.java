package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class UtilTransliteratorForUCS2 extends UtilTransliterator {

    // Identification for source control and others.
    private static String footprint = "$Revision:   3.5.2.0  $";

    boolean isBigEndian;

    private byte[] temp;
    private int[] lengthHolder;

    public UtilTransliteratorForUCS2() {
        setDefaultCacheSize();
        isBigEndian = true;
    }

    // one character is represented by exactly 2 bytes
    public boolean isFixedBytesPerChar()
    {
        return true;
    }

    public int getMaxBytesPerChar()
    {
        return 2;
    }

    public int getMaxCharsPerByte()
    {
        return 1;
    }

    public void setToBigEndian()
    {
        isBigEndian = true;
    }

    public void setToLittleEndian()
    {
        isBigEndian = false;
    }

    public byte[] encode(String inChars) throws UtilException
    {
        if(lengthHolder == null)
            lengthHolder = new int[1];
        return UtilByteArray.duplicate(encode(inChars, lengthHolder),inChars.length()*2);
    }

    public byte[] encode(String inChars, int[] length) throws UtilException
    {
        int i, len = inChars.length();
        char ch;
        setCacheSize(len);
        inChars.getChars(0, len, charsCache, 0);
        if (isBigEndian)
        {
            for (i=0; i<len; ++i)
            {
                ch = charsCache[i];
                bytesCache[i*2] = (byte)(ch >>> 8);
                bytesCache[i*2+1] = (byte)(ch >>> 0);
            }
        }
        else
        {
            for (i=0; i<len; ++i)
            {
                ch = charsCache[i];
                bytesCache[i*2] = (byte)(ch >>> 0);
                bytesCache[i*2+1] = (byte)(ch >>> 8);
            }
        }
        length[0] = len*2;
        return bytesCache;
    }        

    public void encode(InputStream inBytes, int length, OutputStream outBytes) throws UtilException
    {
        int len, pos, count;

        setCacheSize(streamChunkSize);
        try {
            if(temp == null)
                temp = new byte[streamChunkSize];

            for (pos=0; pos<length; pos += len)
            {
                count = Math.min((length-pos),streamChunkSize);
                len = inBytes.read(temp,0,count);
                if (len == -1)
                    throw new UtilException(1002);
                if(isBigEndian)
                {
                    for (int i=0; i<len; ++i)
                    {
                        bytesCache[i*2] = 0;
                        bytesCache[i*2+1] = temp[i];
                    } 
                }
                else
                {
                    for (int i=0; i<len; ++i)
                    {
                        bytesCache[i*2] = temp[i];
                        bytesCache[i*2+1] = 0;
                    } 
                }
                outBytes.write(bytesCache,0,len*2);
            }
        }
        catch(IOException ioe)
        {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }

    public void encode(Reader inUnicodeChars, int length, OutputStream outBytes) throws UtilException
    {
        int len, pos, count;
        char ch;

        setCacheSize(streamChunkSize);
        try {
            for (pos=0; pos<length; pos += len)
            {
                count = Math.min((length-pos),streamChunkSize);
                len = inUnicodeChars.read(charsCache,0,count);
                if (len == -1)
                    throw new UtilException(1002);
                if(isBigEndian)
                {
                    for (int i=0; i<len; ++i)
                    {
                        ch = charsCache[i];
                        bytesCache[i*2] = (byte)(ch >>> 8);
                        bytesCache[i*2+1] = (byte)(ch >>> 0);
                    }
                }
                else
                {
                    for (int i=0; i<len; ++i)
                    {
                        ch = charsCache[i];
                        bytesCache[i*2] = (byte)(ch >>> 0);
                        bytesCache[i*2+1] = (byte)(ch >>> 8);
                    }
                }
                outBytes.write(bytesCache,0,len*2);
            }
        }
        catch(IOException ioe)
        {
            throw UtilException.createTransliterationFailedException(ioe.getMessage());
        }
    }

    final void _decode(byte[] inBytes, int inOffset, char[] outChars, int outOffset, int charCount)
    {
        int srcOffset = 0, dstOffset = 0;
        if(isBigEndian)
        {
            while(dstOffset<charCount)
            {
                outChars[dstOffset+outOffset] = (char)(((inBytes[srcOffset+inOffset] & 0xff) << 8)|(inBytes[srcOffset+1+inOffset] & 0xff));
                srcOffset += 2;
                dstOffset++;
            }
        }
        else
        {
            while(dstOffset<charCount)
            {
                outChars[dstOffset+outOffset] = (char)(((inBytes[srcOffset+1+inOffset] & 0xff) << 8)|(inBytes[srcOffset+inOffset] & 0xff));
                srcOffset += 2;
                dstOffset++;
            }
        }
    }

    public String decode(byte[] inBytes, int offset, int length) throws UtilException
    {
        if(length == 0) return EMPTY_STRING;
        int charCount = length/2;
        setCacheSize(charCount);
        _decode(inBytes, offset, charsCache, 0, charCount);
        return new String(charsCache,0,charCount);
    }

    public int decode(byte[] inBytes, int offset, int length, char[] outUnicodeChars) throws UtilException
    {
        if (length == 0) return 0;
        int charCount = length/2;
        if (charCount > outUnicodeChars.length) 
            charCount = outUnicodeChars.length;
        _decode(inBytes, offset, outUnicodeChars, 0, charCount);
        return charCount;
    }

    public String decode(byte[] inBytes, int offset, int length, int charCount)  throws UtilException
    {
        int destLength = length/2;
        setCacheSize(Math.max(destLength,charCount));
        _decode(inBytes, offset, charsCache, 0, destLength);
        // fill the end of string with spaces to make it charCount long
        for (int offset2=destLength; offset2<charCount; offset2++)
            charsCache[offset2] = ' ';
        return new String(charsCache, 0, charCount);
    }

    synchronized public Reader decodeAsReader(InputStream inBytes) throws UtilException
    {
        _in = inBytes;
        return new Reader() {
            private InputStream in = _in;
            private int length;
            private byte[] cache;

            public int read() throws IOException {
                int lo, hi; // byte values in the range 0 - 255
                hi = in.read();
                lo = in.read();
                if((hi == -1) || (lo == -1))
                    return -1;
                if(isBigEndian)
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
                int charsRead = bytesRead / 2;
                _decode(cache, 0, cbuf, off, charsRead);
                return charsRead;
            }
            public void close()
                throws IOException {
                    in.close();
            }
        };
    }

    InputStream _in; // for access to outer class
}
