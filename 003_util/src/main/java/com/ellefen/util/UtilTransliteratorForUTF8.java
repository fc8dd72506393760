package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Encodes each char on its own into one, two or three UTF-8 bytes, and decodes those same forms
 * back. Chars above 0x07FF, surrogates included, always take three bytes, so a surrogate pair
 * becomes two three-byte groups.
 */
public class UtilTransliteratorForUTF8 extends UtilTransliterator
{
    private static String footprint = "$Revision:   3.7.1.0  $";

    private String encoding = "UTF8";
    private int encodedLength[];

    /**
     * Construct a UtilTransliterator for "UTF8"
     * @exception UtilException
     */
    public UtilTransliteratorForUTF8()
	throws UtilException
    {
	setDefaultCacheSize();
    }


    public boolean isFixedBytesPerChar()
    {
	return false;
    }

    public int getMaxBytesPerChar()
    {
	// A single 16-bit char never needs more than three bytes in this encoding.
	return 3;
    }

    public int getMaxCharsPerByte()
    {
	return 1;
    }


  /**
    * just like encode(String str), with
    * the throws... 
    * @param str is the String that will be encoded.
    * @param encodedLength is set to the true encoded length of str
    * @exception UtilException has encoding error message and error code
    * @return array of bytes into which the encoded string was placed.
    *         The returned byte[] may have some extra bytes that should be ignored.
    */
    public byte[] encode( String str, int encodedLength[] )
	throws UtilException
    {
	int len = str.length();
	// The loop below writes up to three bytes per char into bytesCache, so it has to hold 3 * len
	// bytes.
	setCacheSize( len );
	
	str.getChars( 0, len, charsCache, 0 );
	int outpos = 0;
	for ( int i = 0 ; i < len ; i++ ) {
	    char ch = charsCache[i];
	    // Example: 'é' (0x00E9) gives 0xC3 0xA9, and '€' (0x20AC) gives 0xE2 0x82 0xAC.
	    if ( ch >= 0x0000 && ch <= 0x007F ) {
		bytesCache[outpos++] = (byte) ch;
	    } else if ( ch > 0x07FF ) {
		bytesCache[outpos++] = (byte)( 0xE0 | ( ( ch >> 12 ) & 0x0F ) );
		bytesCache[outpos++] = (byte)( 0x80 | ( ( ch >>  6 ) & 0x3F ) );
		bytesCache[outpos++] = (byte)( 0x80 | ( ( ch >>  0 ) & 0x3F ) );
	    } else {
		bytesCache[outpos++] = (byte)( 0xC0 | ( ( ch >>  6 ) & 0x1F ) );
		bytesCache[outpos++] = (byte)( 0x80 | ( ( ch >>  0 ) & 0x3F ) );
	    }
	}
	encodedLength[0] = outpos;
	// This is the instance's shared cache, which the next call reuses. Only the first
	// encodedLength[0] bytes are meaningful.
	return bytesCache;
    }
    
    
  /**
    * returns the encoded value for the given Unicode  
    * @param source char[] defining the string to be encoded.
    * @param start offset into the given char array
    * @param length number of chars to encode
    * @exception UtilException has encoding error message and error code
    * @return array of bytes into which the encoded characters were placed.
    */
    public byte[] encode( char[] source, int start, int length)
	throws UtilException	
    {
	setCacheSize( length );
	
	int outpos = 0;

	for ( int i = 0 ; i < length ; i++ ) {
	    char ch = source[ start + i ];
	    if ( ch >= 0x0000 && ch <= 0x007F ) {
		bytesCache[outpos++] = (byte) ch;
	    } else if ( ch > 0x07FF ) {
		bytesCache[outpos++] = (byte)( 0xE0 | ( ( ch >> 12 ) & 0x0F ) );
		bytesCache[outpos++] = (byte)( 0x80 | ( ( ch >>  6 ) & 0x3F ) );
		bytesCache[outpos++] = (byte)( 0x80 | ( ( ch >>  0 ) & 0x3F ) );
	    } else {
		bytesCache[outpos++] = (byte)( 0xC0 | ( ( ch >>  6 ) & 0x1F ) );
		bytesCache[outpos++] = (byte)( 0x80 | ( ( ch >>  0 ) & 0x3F ) );
	    }
	}

	// Only the first outpos bytes are passed on, not bytesCache itself.
	byte buf[] = UtilByteArray.duplicate( bytesCache, outpos );
	return buf;
    }
    
    
  /**
    * returns the encoded value for the given Unicode,
    * in an array of exactly the encoded length.
    * @param str that will be encoded.
    * @exception UtilException has encoding error message and error code
    * @return array of bytes into which the encoded string was placed.
    */
    public byte[] encode( String str )
	throws UtilException	
    {
	// The one-element holder is kept in a field and reused by every call on this instance.
	if (encodedLength == null)
	    encodedLength = new int[1];
	byte buf[] = encode( str, encodedLength );
	
	int actualLength = encodedLength[0];
	byte[] retBuf = new byte[actualLength];
	// Trimmed so the caller gets exactly the encoded bytes and none of the cache's tail.
	System.arraycopy( buf, 0, retBuf, 0, actualLength );
	return retBuf;
    }
    
	
  /** 
    * Reads length bytes from in, treats each byte as a Latin-1 char,
    * and writes them to out encoded as UTF8.
    * @param in is Data to encode.
    * @param length is number of bytes to encode.
    * @param out is OutputStream to write to
    */
    public void encode( InputStream in, int length, OutputStream out )
	throws UtilException
    {
	setCacheSize( streamChunkSize );
	
	try
	{
	    OutputStreamWriter writer = new OutputStreamWriter( out, encoding );

	    while ( length > 0 )
	    {
		int	limit = Math.min( length, streamChunkSize );
		// A read may return fewer bytes than asked for, so the loop runs until length bytes are
		// consumed.
		int	readInCount = in.read( bytesCache, 0, limit );
		// A stream that ends before length bytes is an error, not a short result.
		if ( readInCount == -1 ) { throw new UtilException( UtilLocalMessages.END_OF_STREAM ); }

		for ( int i = 0; i < readInCount; i++ )
		{
		    // Masking keeps bytes 0x80..0xFF as chars 128..255 instead of sign-extended values.
		    charsCache[ i ] = (char) ( bytesCache[ i ] & 0xFF );
		}
		writer.write( charsCache, 0, readInCount );
		length -= readInCount;
	    }

	    // The writer buffers its output. Flushing pushes the bytes to out without closing it.
	    writer.flush();
	}
	catch (IOException e)
	{
	    // Only the IOException's message is kept.
	    throw UtilException.createTransliterationFailedException( e.getMessage() );
	}
    }
    
    
  /**
    * Reads charCount chars from in and writes them to out encoded as UTF8.
    * @param in is Data to encode.
    * @param charCount is number of Chars to encode.
    * @param out is OutputStream to write to
    */
    public void encode( Reader in, int charCount, OutputStream out )
	throws UtilException
    {
	setCacheSize( streamChunkSize );
	
	try
	{
	    OutputStreamWriter	writer = new OutputStreamWriter( out, encoding );

	    while ( charCount > 0 )
	    {
		int	limit = Math.min( charCount, streamChunkSize );
		int	actualCount = in.read( charsCache, 0, limit );
		if ( actualCount == -1 ) { throw new UtilException( UtilLocalMessages.END_OF_STREAM ); }
		writer.write( charsCache, 0, actualCount );
		charCount -= actualCount;
	    }

	    writer.flush();
	}
	catch (IOException e)
	{
	    throw UtilException.createTransliterationFailedException( e.getMessage() );
	}
    }


  /**
    * Decode the given UTF8 bytes into outString and return the number of chars written
    */
    private int _decode( byte[] inString, int inOffset, int inByteCount, char[] outString, int outOffset )
        throws UtilException
    {
        int     outCount;
	int	inCount;
	
        // Stops when the input is used up or outString is full. With a small output array, part of
        // the input is left undecoded and the return value is the only sign of it.
        for ( outCount = 0, inCount = 0; ( inCount < inByteCount ) && ( outOffset + outCount < outString.length ); )
	{
	    // Masking gives 0..255, so the high nibble tested below is 0..15.
	    int ch1 = (int) inString[ inOffset + inCount ] & 0xFF;
	    // High nibble 0-7 is a one-byte char, 12-13 a two-byte lead and 14 a three-byte lead.
	    // Nibbles 8-11 (a continuation byte in lead position) and 15 fall to default and throw.
	    switch( ch1 >> 4 )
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
		inCount++;
		outString[ outOffset + outCount++ ] = (char) ch1;
		break;

	    case 12:
	    case 13:
		// 110x xxxx   10xx xxxx
		inCount += 2;
		// The count is advanced first, so a sequence cut off at the end of the input is caught
		// before reading past it.
		if ( inCount > inByteCount ) { throw UtilException.createTransliterationFailedException( "invalid UTF8 data" ); }
		// Left sign-extended. Only the low bits are tested and used, so the sign does not matter.
		int	ch2 = (int) inString[ inOffset + inCount - 1 ];
		if ( ( ch2 & 0xC0 ) != 0x80 )
		{
		    throw UtilException.createTransliterationFailedException( "invalid UTF8 data" );
		}
		// Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
		outString[ outOffset + outCount++ ] = (char) ( ( ( ch1 & 0x1F ) << 6 ) | ( (ch2 & 0x3F) ) );
		break;

	    case 14:
		// 1110 xxxx   10xx xxxx   10xx xxxx
		inCount += 3;
		if ( inCount > inByteCount ) { throw UtilException.createTransliterationFailedException( "invalid UTF8 data" ); }
		ch2 = (int) inString[ inOffset + inCount - 2 ];
		int ch3 = (int) inString[ inOffset + inCount - 1 ];
		if ( ( ( ch2 & 0xC0 )  != 0x80 ) || ( ( ch3 & 0xC0 ) != 0x80 ) )
		{
		    throw UtilException.createTransliterationFailedException( "invalid UTF8 data" );
		}
		outString[ outOffset + outCount++ ] = (char) ( ( ( ch1 & 0x0F ) << 12 ) |
							       ( ( ch2 & 0x3F ) << 6  ) |
							       ( ( ch3 & 0x3F ) << 0  ) );
		break;

	    default:
		throw UtilException.createTransliterationFailedException( "invalid UTF8 data" );
	    }
	}
	return outCount;
    }

    public String decode( byte[] inString, int offset, int length )
	throws UtilException
    {
	// special case to prevent creation of new empty String
	if ( length == 0 )  { return EMPTY_STRING; }

	// Each byte yields at most one char, so length chars of cache are enough.
	setCacheSize( length );

	int	realLength = _decode( inString, offset, length, charsCache, 0 );

	return new String( charsCache, 0, realLength );
    }

    public int decode( byte[] inString, int inOffset, int inLength, char[] outString, int outOffset )
	throws UtilException
    {
	// bypass setCacheSize() because _decode(byte[], ...) circumvents the cache
	
	if ( inLength == 0 )  { return 0; }

	// Chars go straight into the caller's array, and decoding stops at its end.
	return _decode( inString, inOffset, inLength, outString, outOffset );
    }
    
    
    public int decode( byte[] inBytes, int offset, int length, char[] outUnicodeChars )
	throws UtilException
    {
	if ( length == 0 )  { return 0; }

	return _decode( inBytes, offset, length, outUnicodeChars, 0 );
    }
    
    
    public String decode( byte[] inString, int offset, int realLength, int fullLength )
    throws UtilException
    {
	// The cache has to hold the padding as well as the decoded chars.
	setCacheSize( Math.max( realLength, fullLength ) );

	int	count = _decode( inString, offset, realLength, charsCache, 0 );

	// Pads with spaces up to fullLength. If more chars were decoded, the String is cut at
	// fullLength. Example: 0xC3 0xA9 0x61 with fullLength 5 gives "éa" followed by three spaces.
	for ( ; count < fullLength; count++ ) { charsCache[ count ] = ' '; }

	return new String( charsCache, 0, fullLength );
    }

  /**
    * Return a Reader that decodes the given UTF8 byte stream
    */
    public Reader decodeAsReader( InputStream inStream )
	throws UtilException
    {
	try
	{
	    return new InputStreamReader( inStream, encoding );
	}

	catch ( UnsupportedEncodingException uee )
	{
	    throw new UtilException( UtilLocalMessages.UNSUPPORTED_VM_ENCODING, encoding );
	}
    }

    /**
      * Decode the given byte stream into UCS-2 as a byte input stream
      */
    InputStream	_in;
    /**
     * Synchronized because the source reaches the anonymous stream through the _in field. The
     * initializer copies it, so a later call that replaces _in leaves streams already returned
     * untouched.
     */
    public synchronized InputStream decodeAsUCS2ByteStream( InputStream inStream, int expectedLength )
    throws UtilException
    {
	_in = inStream;

	// Emits each decoded char as two bytes, high byte first.
	InputStream result = new InputStream()
	{
	    private InputStream in;

	    {
		in = _in;
	    }

	    public	int	read()	throws IOException
	    {
		throw new IOException( "Single byte reads are not supported by this InputStream derivative" );
	    }

	    public	int	read( byte[] buffer, int offset, int length )	throws IOException
	    {
		// Rounded down to even so that no char's two bytes are split across calls. A length of 1
		// returns 0.
		length &= ~1;						// round to even number
		if ( length == 0 ) { return 0; }

		// This calls the inner three-argument _decode, not the outer class's method.
		return _decode( buffer, offset, length );
	    }

	    private int _decode( byte[] buffer, int offset, int length )	throws IOException
	    {
		int bytesWritten = 0;

		while( bytesWritten < length )
		{
		    int b1 = in.read();
		    if ( b1 == -1 )
		    {
			// End of input returns -1 only when nothing was written in this call; otherwise it
			// returns the partial count.
			if ( bytesWritten == 0 ) { return -1; }
			else { return bytesWritten; }
		    }

		    char ucs2Char;
		    switch ( b1 >> 4 )
		    {
		    case 0:	case 1:	case 2:	case 3:	case 4:	case 5:	case 6:	case 7:
			// handle 7-bit ASCII
			{
			    ucs2Char = (char) b1;

			    break;
			}

		    case 12:	case 13:
			// handle 8-bit characters
			{
			    int b2 = in.read();
			    // A truncated sequence or bad continuation byte fails the read with no message.
			    if ( b2 == -1 ) { throw new IOException(); }
			    if ( ( b2 & 0xC0 ) != 0x80 ) { throw new IOException(); }

			    ucs2Char = (char) ( ( ( b1 & 0x1F ) << 6 ) | ( (b2 & 0x3F) ) );

			    break;
			}

		    case 14:
			// handle 16-bit characters
			{
			    int b2 = in.read();
			    if ( b2 == -1 ) { throw new IOException(); }
			    int b3 = in.read();
			    if ( b3 == -1 ) { throw new IOException(); }

			    if ( ( b2 & 0xC0 ) != 0x80 ) { throw new IOException(); }
			    if ( ( b3 & 0xC0 ) != 0x80 ) { throw new IOException(); }

			    ucs2Char = (char) ( ( ( b1 & 0x0F ) << 12 ) | ( ( b2 & 0x3F ) << 6 ) | ( ( b3 & 0x3F ) << 0 ) );

			    break;
			}

		    default:
			{
			    throw new IOException();
			}
		    }

		    bytesWritten += 2;
		    // Example: 'é' (0x00E9) becomes 0x00 then 0xE9.
		    buffer[ offset++ ] = (byte) ( ucs2Char >> 8 );
		    buffer[ offset++ ] = (byte) ( ucs2Char );
		}

		return bytesWritten;
	    }	// end _decode()

	    public void close() throws IOException
	    {
		// Closing this stream also closes the source stream.
		in.close();
	    }
	};

	return result;
    }

}
