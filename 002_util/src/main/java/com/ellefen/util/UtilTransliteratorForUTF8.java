package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

// UTF-8 specification:x00 - x7F 0 - 127 1 byte (used for U+0000 through U+007F), its binary representation is 0xxxxxxx
//                     x80 - x7FF 128 - 2047 2 bytes (used for U+0080 through U+07FF), binary representation is 110xxxxx 10xxxxxx
//                    x800 - xFFFF 2048 - 55295, 57344 - 65535 3 bytes (used for U+0800 through U+D7FF, U+E000 through U+FFFF), binary representation is 1110xxxx 10xxxxxx 10xxxxxx

public class UtilTransliteratorForUTF8 extends UtilTransliterator {

    // Identification for source control and others.
    private static String footprint = "$Revision:   3.6.1.0  $";

    private String encoding = "UTF8";
    private int[] lengthHolder;


    public UtilTransliteratorForUTF8() throws UtilException {
        setDefaultCacheSize();
    }

    public boolean isFixedBytesPerChar()
    {
        return false;
    }

    public int getMaxBytesPerChar()
    {
        return 3;
    }

    public int getMaxCharsPerByte()
    {
        return 1;
    }

    public byte[] encode(String inChars) throws UtilException
    {
        if(lengthHolder == null)
            lengthHolder = new int[1];
        int len;
        byte[] arr = encode(inChars,lengthHolder);
        len = lengthHolder[0];
        byte[] outArr = new byte[len];
        System.arraycopy(arr,0,outArr,0,len);
        return outArr;
    }

    /*
    Bmp range                Byte 1   Byte 2   Byte 3
    0x0000 to 0x007F         0xxxyyyy
    0x0080 to 0x07FF         110xxyyy 10yyyyyy
    0x0800 to 0xFFFF         1110xxxx 10xxxxyy 10yyyyyy
    */
    
    public byte[] encode(String inChars, int[] length) throws UtilException
    {
        int len = inChars.length();
        setCacheSize(len);
        inChars.getChars(0, len, charsCache, 0);
        int offset = 0;
        for (int offset2=0; offset2<len; ++offset2)
        {
            char ch = charsCache[offset2];
            if (ch >= 0 && ch <= 0x007f)
            {
                bytesCache[offset++] = (byte) ch;
            }
            else if (ch > 0x07ff) {
                bytesCache[offset++] = (byte) (0xe0 | ((ch >> 12) & 0x0f));
                bytesCache[offset++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
                bytesCache[offset++] = (byte) (0x80 | ((ch >> 0) & 0x3f));
            }
            else
            {
                bytesCache[offset++] = (byte) (0xc0 | ((ch >> 6) & 0x1f));
                bytesCache[offset++] = (byte) (0x80 | ((ch >> 0) & 0x3f));
            }
        }
        length[0] = offset;
        return bytesCache;
    }        

    // Although this method takes a length, since it is represented as an integer, only a little more than 2GB of data is legal
    public void encode(InputStream inBytes, int length, OutputStream outBytes) throws UtilException
    {
        setCacheSize(streamChunkSize);
        try {
            OutputStreamWriter osw = new OutputStreamWriter(outBytes, encoding);
            int pos, len, count;

            for (pos=0; pos<length; pos += len)
            {
                count = Math.min((length-pos),streamChunkSize);
                len = inBytes.read(bytesCache,0,count);
                if (len == -1)
                    throw new UtilException(1002);

                for (int i=0; i<len; ++i)
                    charsCache[i] = (char)(bytesCache[i] & 0xff);
                osw.write(charsCache,0,len);
            }
            osw.flush();
        }
        catch(IOException e)
        {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    public void encode(Reader inUnicodeChars, int length, OutputStream outBytes) throws UtilException
    {
        setCacheSize(streamChunkSize);
        try {
            OutputStreamWriter osw = new OutputStreamWriter(outBytes, encoding);
            int pos, len, count;

            for (pos=0; pos<length; pos += len)
            {
                count = Math.min((length-pos),streamChunkSize);
                len = inUnicodeChars.read(charsCache,0,count);
                if (len == -1)
                    throw new UtilException(1002);

                osw.write(charsCache,0,len);
            }
            osw.flush();
        } catch (IOException e) {
            throw UtilException.createTransliterationFailedException(e.getMessage());
        }
    }

    private int _decode(byte[] inBytes, int inOffset, int length, char[] outUnicodeChars) throws UtilException
    {
        byte ch2, ch3;
        int ch;
        int charCount = 0, i=0;
        while(i<length&&charCount<outUnicodeChars.length)
        {
            ch = inBytes[i+inOffset] & 0xff;
            switch (ch >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    i++;
                    outUnicodeChars[charCount++] = (char) ch;
                    break;                    
                case 12:
                case 13:
                    // 110xxxxx 10xxxxxx
                    i += 2;
                    if (i > length) 
                        throw UtilException.createTransliterationFailedException("invalid UTF8 data");                                            
                    ch2 = inBytes[inOffset+i-1];
                    if ((ch2 & 0xc0) != 0x80) throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                    outUnicodeChars[charCount++] = (char) (((ch & 0x1f) << 6) |(ch2 & 0x3f));
                    break;
                case 14:
                    // 1110xxxx 10xxxxxx 10xxxxxx
                    i += 3;
                    if (i > length) throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                    ch2 = inBytes[inOffset+i-2];
                    ch3 = inBytes[inOffset+i-1];
                    if (((ch2 & 0xc0) != 0x80) || ((ch3 & 0xc0) != 0x80)) throw UtilException.createTransliterationFailedException("invalid UTF8 data");
                    outUnicodeChars[charCount++] = (char) (((ch & 0x0f) << 12)|((ch2 & 0x3f) << 6)|((ch3 & 0x3f) << 0));
                    break;
                default:                    
                    throw UtilException.createTransliterationFailedException("invalid UTF8 data");
            }
        }
        return charCount;
    }

    public String decode(byte[] inBytes, int offset, int length) throws UtilException
    {
        if(length == 0) return EMPTY_STRING;
        setCacheSize(length);
        int outCount = _decode(inBytes,offset,length,charsCache);
        return new String(charsCache,0,outCount);
    }

    public int decode(byte[] inBytes, int offset, int length, char[] outUnicodeChars) throws UtilException
    {
        if (length == 0) return 0;
        return _decode(inBytes,offset,length,outUnicodeChars);
    }

    public String decode(byte[] inBytes, int offset, int length, int charCount)  throws UtilException
    {
        setCacheSize(Math.max(length,charCount));
        int destLength = _decode(inBytes,offset,length,charsCache);
        // fill the end of string with spaces to make it charCount long
        for (int offset2=destLength; offset2<charCount; offset2++)
            charsCache[offset2] = ' ';
        return new String(charsCache, 0, charCount);
    }

    public Reader decodeAsReader(InputStream inBytes) throws UtilException
    {
        try
        {
            return(new InputStreamReader(inBytes, encoding));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new UtilException(1007,encoding);
        }
    }
}
