/*
 * Converts between single-byte server codes and Java chars using a 256-entry table, either read
 * from a resource or supplied by the caller. Each constructor either adopts arrays cached under
 * the table name or builds them. For resources, loadTable fills toClientArray first;
 * buildConversionTables then derives the reverse mapping, and cacheConversionTables stores the
 * arrays for later instances. Encoding sends chars up to 0xFF through the toServerArray lookup and
 * higher chars through a binary search of sorted parallel arrays, falling back to the
 * undefined-character byte. Decoding is a direct toClientArray lookup, one char per byte,
 * producing chars, strings or big-endian two-byte output.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UtilTransliteratorUsingTable extends UtilTransliterator {

	private static String footprint = "$Revision:   3.11.1.0  $";
	
	/**
	 * Snapshot of the six conversion fields, stored in the shared cache so a later instance can
	 * adopt them by reference without rereading the resource.
	 */
	private class ConversionTable {
        byte[] toServerArray;
        char[] toClientArray;
        byte[] unicodeBytes;
        char[] unicodeChars;
        int unicodeCount;
        /**
         * Byte emitted for any char that no table slot maps to.
         */
        byte encodedUndefinedCharacter;
	}
	
	/**
	 * Indexed by a char value 0..0xFF; holds its server byte, or encodedUndefinedCharacter where
	 * no slot decodes to that char.
	 */
	private byte[] toServerArray;
	/**
	 * Indexed by a server byte masked with 0xff; holds the char that byte decodes to, always 256
	 * entries.
	 */
	char[] toClientArray;
	/**
	 * unicodeBytes[k] is the server byte for unicodeChars[k]; both hold only the table chars above
	 * 0xFF.
	 */
	private byte[] unicodeBytes;
	/**
	 * Kept in ascending order so mapUnicodeChar can binary search it.
	 */
	private char[] unicodeChars;
	private int unicodeCount;
	private byte encodedUndefinedCharacter;
	
	/**
	 * One-element holder reused by encode(String) to receive the length from encode(String,
	 * int[]).
	 */
	private int[] lengthOut;

	/**
	 * Keyed by resource or table name; the stored arrays are shared by reference among all
	 * instances built for that name, so none may be modified after caching.
	 */
	private static Map CachedConversionTables = Collections.synchronizedMap(new HashMap());

	/**
	 * Set by decodeAsReader and decodeAsUCS2ByteStream just before they create the object they
	 * return; both are synchronized so concurrent calls cannot swap the stream in between.
	 */
	InputStream _in;
 
	/**
	 * A cache hit adopts the stored arrays; otherwise the resource is read, the reverse tables are
	 * built and the result is cached under resourceName.
	 */
	public UtilTransliteratorUsingTable(String resourceName) throws UtilException{
		
		//Check to see if the current table is cached on the client
		if(null == CachedConversionTables)	{
			CachedConversionTables = new HashMap();
		}
		ConversionTable conversionCache = (ConversionTable)CachedConversionTables.get(resourceName);

		if(null != conversionCache)	{
		    loadCachedConversionTable(conversionCache);
		}
		else {
		    InputStream in = null;
		    UtilResource res;
		
		    toClientArray = new char[256];
		
		    res = new UtilResource(new UtilResourceLocator().getClass(), resourceName);
		
		    // A failed privileged lookup and a null stream both surface as
		    // TRANSLITERATION_TABLE_NOT_FOUND.
		    try {
			    in = res.getAsStream();
		    }
		    catch(PrivilegedActionException pae) {
		        throw new UtilException (UtilLocalMessages.TRANSLITERATION_TABLE_NOT_FOUND,
		  		 resourceName); 
		    }

		    if (in == null)
			    throw new UtilException (UtilLocalMessages.TRANSLITERATION_TABLE_NOT_FOUND,
					 resourceName);
		    
		    loadTable(in, resourceName); 
		    
		    // Must follow loadTable, since the reverse mapping is derived from toClientArray and
		    // encodedUndefinedCharacter.
		    buildConversionTables();

		    cacheConversionTables(resourceName);
	        // Close errors are ignored; the tables are already built and cached by this point.
	        if (in != null){
	            try {
					in.close();
				} catch (Exception ex) {
				}
	        }
		}
		setDefaultCacheSize();
	}

	/**
	 * On a cache hit under tableName, ctoserver and encodedUndefinedCharacter are ignored and the
	 * cached arrays are used instead.
	 */
	public UtilTransliteratorUsingTable(String tableName, char[] ctoserver, byte encodedUndefinedCharacter) throws UtilException{
		//Check to see if the current table is cached on the client
		if(null == CachedConversionTables)	{
			CachedConversionTables = new HashMap();
		}
		ConversionTable conversionCache = (ConversionTable)CachedConversionTables.get(tableName);

		if(null != conversionCache)	{
		    loadCachedConversionTable(conversionCache);
		}
		else {
	        // Any length other than 256 is rejected as a corrupt table before anything is cached.
	        if (ctoserver.length != 256)
		        throw new UtilException (UtilLocalMessages.TRANSLITERATION_TABLE_CORRUPT,
						 "ctor 2"); 
	        // Kept by reference, so later changes to the caller's array would alter the cached
	        // table.
	        toClientArray = ctoserver;
	        this.encodedUndefinedCharacter = encodedUndefinedCharacter;
	        buildConversionTables();
	        cacheConversionTables(tableName);
		}
		setDefaultCacheSize();
	}

	/**
	 * Creates a UtilTransliteratorUsingTable only if the conversion tables for the
	 * given resource are already cached; otherwise returns null.
	 */
	public static UtilTransliteratorUsingTable GetIfLoaded(String resourceName) throws UtilException {
		if(null == CachedConversionTables) {
			return null;
		}
		
		ConversionTable conversionCache = (ConversionTable)CachedConversionTables.get(resourceName);
		if(null == conversionCache) {
			return null;
		}
		
		return new UtilTransliteratorUsingTable(resourceName);
	}

	/**
	 * Expects exactly 513 bytes: 256 big-endian 16-bit chars, one undefined-character byte, then
	 * end of stream. For example, bytes 0x20 0xAC in slot 0x80 give toClientArray[0x80] = 0x20AC.
	 */
	private void loadTable(InputStream in, String resourceName) throws UtilException {
	    try {
		int uchar;
		int chari;

		for (int i = 0; i < 256; ++i) {
		    uchar = in.read();
		    if (uchar == -1)
		        throw new IOException();
		    uchar *= 256;
		    chari = in.read();
		    if (chari == -1)
		        throw new IOException();
		    uchar += chari;
		    toClientArray[i] = (char)uchar;
		}
		chari = in.read();
		if (chari == -1) 
		    throw new IOException();
		encodedUndefinedCharacter = (byte)chari;
	
		chari = in.read();
		// A trailing byte also counts as corruption, so the resource length must be exact.
		if (chari != -1) 
		    throw new IOException();
	    } catch (IOException ioe) {
		throw new UtilException (UtilLocalMessages.TRANSLITERATION_TABLE_CORRUPT,
					 resourceName); 
	    }	
	    return;
	}

	private void buildConversionTables() {
        int i;
        unicodeCount = 0;
        // calculate how many unicode chars are in the table
        toServerArray = new byte[256];
        // First pass defaults every reverse entry to the undefined byte and counts the table chars
        // above 0xFF to size the parallel arrays.
        for (i = 0; i < 256; ++i) {
            toServerArray[i] = encodedUndefinedCharacter;
            if ((toClientArray[i] & 0xff00) != 0)
                ++unicodeCount;
        }       // for all chars in table
        unicodeBytes = new byte[unicodeCount];
        unicodeChars = new char[unicodeCount];
        unicodeCount = 0;
        for (i = 0; i < 256; ++i) {
            char tochar = toClientArray[i];
            // Chars up to 0xFF are stored directly; if two slots decode to the same such char, the
            // higher slot index is what encoding yields.
            if ((tochar & 0xff00) == 0)
                toServerArray[tochar] = (byte)i;
            else {
                unicodeChars[unicodeCount] = tochar;
                unicodeBytes[unicodeCount] = (byte)i;
                ++unicodeCount;
            }
        }       // for all chars in table

        // sort the two byte (unicode) mappings.
        // to allow use of binarySearch we must sort the list
        // the binarySearch returns the index of the key.
        // however we need to return the value not the index.
        // So we keep a copy of the unsorted pairs and use the
        // index of each char in the sorted list to place its byte
        char[] tmpUnicodeChars = new char[unicodeCount];
        for (i = 0; i < unicodeCount; ++i)
            tmpUnicodeChars[i] = unicodeChars[i];
        byte[] tmpUnicodeBytes = new byte[unicodeCount];
        for (i = 0; i < unicodeCount; ++i)
            tmpUnicodeBytes[i] = unicodeBytes[i];
        // Example: slots 0x80→0x20AC and 0x81→0x0152 give chars [0x20AC, 0x0152] and bytes [0x80,
        // 0x81]. Sorting makes the chars [0x0152, 0x20AC], and the search loop rewrites the bytes
        // to [0x81, 0x80] so the pairs stay matched.
        Arrays.sort(unicodeChars);
        for (i = 0; i < unicodeCount; ++i) {
            int index;
            index = Arrays.binarySearch(unicodeChars, tmpUnicodeChars[i]);
            // the sorted key has a new index as specified in the return
            // def.
            unicodeBytes[index] = tmpUnicodeBytes[i];
        }               // re map unicode code points
	}
	
	/**
	 * Stores references, not copies; a later put for the same name replaces the entry.
	 */
	private void cacheConversionTables(Object resourceName)	{
		ConversionTable conversionTableValues = new ConversionTable();
		
		conversionTableValues.toServerArray = toServerArray;
		conversionTableValues.toClientArray = toClientArray;
		conversionTableValues.unicodeBytes  = unicodeBytes;
		conversionTableValues.unicodeChars  = unicodeChars;
		conversionTableValues.unicodeCount  = unicodeCount;
		conversionTableValues.encodedUndefinedCharacter = encodedUndefinedCharacter;

		CachedConversionTables.put(resourceName, conversionTableValues);
	}

	private void loadCachedConversionTable(ConversionTable cachedConversionTable)	{
		toServerArray = cachedConversionTable.toServerArray;
		toClientArray = cachedConversionTable.toClientArray;
		unicodeBytes  = cachedConversionTable.unicodeBytes;
		unicodeChars  = cachedConversionTable.unicodeChars; 
		unicodeCount  = cachedConversionTable.unicodeCount;
		encodedUndefinedCharacter = cachedConversionTable.encodedUndefinedCharacter;
		return;
	}

    /**
     * Called only for chars above 0xFF; a char not found (negative binarySearch result) becomes
     * encodedUndefinedCharacter.
     */
    private byte mapUnicodeChar(char ch) {
    byte valbyte;
    int loc = Arrays.binarySearch(unicodeChars, ch);
    if (loc >= 0) 
        valbyte = unicodeBytes[loc];
    else     
		valbyte = encodedUndefinedCharacter;
	return valbyte;
	} 
	
	/**
	 * Every char encodes to exactly one byte and every byte decodes to one char.
	 */
	public boolean isFixedBytesPerChar()
	{
		return true;
	}	

    public int getMaxBytesPerChar() {
		return 1;
	}	 
	public int getMaxCharsPerByte() {
		return 1;
	}	
	
	/**
	 * Copies the first str.length() bytes of bytesCache, so callers never hold the reused buffer.
	 */
	public byte[] encode(String str)  throws UtilException {
		if (lengthOut == null) {
			lengthOut = new int[1];
		}
        return UtilByteArray.duplicate(encode(str, lengthOut),
									   str.length());
	}

	/**
	 * Reads inchars[start..start+length) and returns a fresh array; bytesCache is only scratch.
	 */
	public byte[] encode(char[] inchars, int start, int length) throws UtilException {
	    char chari;
	    setCacheSize(length);
	    for (int i = 0; i < length; ++i, ++start) {
			chari = inchars[start];
        	if ((chari & 0xff00) == 0)
		    	bytesCache[i] = toServerArray[chari];
        	else
        		bytesCache[i] = mapUnicodeChar(chari);
	    }
	    return UtilByteArray.duplicate(bytesCache, length);
	}
	
    private void _encode(char[] inchars, byte[] outbytes, int length) {
	    for (int i = 0; i < length; ++i) {
             char chari = inchars[i];
             if ((chari & 0xff00) == 0) 
			     outbytes[i] = toServerArray[chari];
             else
                 outbytes[i] = mapUnicodeChar(chari);
		}
	}	

    /**
     * Used for streams: each input byte is treated as a char 0..0xFF and replaced in place by its
     * server byte; the mask keeps negative bytes in range, e.g. -1 indexes 255.
     */
    private void _encode(byte[] outbytes, int length) {
	    for (int i = 0; i < length; ++i)
	        outbytes[i] =toServerArray[outbytes[i]& 0xff];
	}	

	/**
	 * Returns the shared bytesCache itself, meaningful only up to lengthOut[0] and only until this
	 * instance next writes into the cache.
	 */
	public byte[] encode(String str, int[] lengthOut) throws UtilException {

		int length = str.length();
		setCacheSize(length);
		str.getChars(0, length, charsCache, 0);
        _encode(charsCache, bytesCache, length);
		lengthOut[0] = length;
		return bytesCache;
	}
		
	public void encode(InputStream in, int length, OutputStream oStr) throws UtilException {
		int doread;
		try {
			setCacheSize(streamChunkSize);
			// Reads in chunks of at most streamChunkSize and advances by the count actually read;
			// ending before length bytes raises END_OF_STREAM.
			for (int donebytes = 0; donebytes < length; donebytes += doread) {
				doread = Math.min(length - donebytes, streamChunkSize);
				doread = in.read(bytesCache, 0, doread);		
				if (doread == -1)
					throw new UtilException(UtilLocalMessages.END_OF_STREAM);
				_encode(bytesCache, doread);
				oStr.write(bytesCache, 0, doread);
			}
		}
		catch (IOException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}
	
	/**
	 * Same chunked loop, but length counts chars from the reader, each written as one byte.
	 */
	public void encode(Reader in, int length, OutputStream oStr) throws UtilException	{
		int doread;
		try {
			setCacheSize(streamChunkSize);
			for (int donechars = 0; donechars < length; donechars += doread) {
				doread = Math.min(length - donechars, streamChunkSize);
				doread = in.read(charsCache, 0, doread);		
				if (doread == -1)
					throw new UtilException(UtilLocalMessages.END_OF_STREAM);
				_encode(charsCache, bytesCache, doread);
				oStr.write(bytesCache, 0, doread);
			}
		}
		catch (IOException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}

	/**
	 * Writes outchars from start while reading inbytes from 0; ten lookups are unrolled per round
	 * and the tail loop handles the rest. For example, length 23 runs two rounds and three tail
	 * steps.
	 */
	void _decode(byte[] inbytes, char[] outchars, int start, int length) {
		int donebytes=0;

		while (length - donebytes >= 10) {
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes + start] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
		}

		while (donebytes < length)
			outchars[donebytes + start] = toClientArray[inbytes[donebytes++] & 0xff];
	}
	
	
	/**
	 * Each decoded char becomes two big-endian bytes, so outbytes needs 2*length bytes after
	 * start.
	 */
	private void _decode(byte[] inbytes, byte[] outbytes, int start, int length) {

		char chari;

		for (int i = 0; i < length; i++) {
	      chari = toClientArray[inbytes[i] & 0xff];
	      outbytes[start++] = (byte)(chari >> 8);
	      outbytes[start++] = (byte)chari;
	    }
	} 
	
    /**
     * Mirror of the first char variant: reads inbytes from start and writes outchars from 0.
     */
    private void _decode(byte[] inbytes, int start, char[] outchars, int length) {
		int donebytes=0;

		while (length - donebytes >= 10) {
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes + start] & 0xff];
			donebytes++;
		}

		while (donebytes < length)
			outchars[donebytes] = toClientArray[inbytes[donebytes++ + start] & 0xff];

	}

	private void _decode(byte[] inbytes, char[] outchars, int length) {
		int donebytes=0;

		while (length - donebytes >= 10) {
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
			outchars[donebytes] = toClientArray[inbytes[donebytes] & 0xff];
			donebytes++;
		}

		while (donebytes < length)
			outchars[donebytes] = toClientArray[inbytes[donebytes++] & 0xff];
	}
	
	/**
	 * Zero length returns EMPTY_STRING without touching the cache; otherwise chars are decoded
	 * into charsCache and copied into a new String.
	 */
	public String decode(byte[] inbytes, int start, int length)  throws UtilException {
       if (length == 0)
			return EMPTY_STRING;
       setCacheSize(length);
       if(start == 0)
        	_decode(inbytes, charsCache, length);
       else
       		_decode(inbytes, start, charsCache, length);
	   return new String(charsCache, 0, length);
	}

	/**
	 * Returns the bytes written, two per input byte; e.g. length 3 writes 6 bytes from offset and
	 * returns 6.
	 */
	public int decode(byte[] inbytes, int start, int length, byte[] outbytes, int offset)  throws UtilException {
		if (length == 0)
			return 0;
		char chari;

	  	for (int i = length; i > 0; --i) {
	      chari = toClientArray[inbytes[start++] & 0xff];
	      outbytes[offset++] = (byte)(chari >> 8);
	      outbytes[offset++] = (byte)(chari & 0xff);
	    }
     return length * 2;
	}

	public int decode(byte[] inbytes, int start, int length, char[] outchars, int offset)  throws UtilException {
	    if (length == 0)
			return 0;

	    for (int i = length; i > 0; --i)
	      outchars[offset++] = toClientArray[inbytes[start++] & 0xff];

		return length;
	}
	
	/**
	 * Chars always land from outchars[0], whatever start is.
	 */
	public int decode(byte[] inbytes, int start, int length, char[] outchars)	 throws UtilException  {
		if (length == 0)
			return 0;
	   if(start == 0)
         	_decode(inbytes, outchars, length);
     	else
     		_decode(inbytes, start, outchars, length);
		return length;
	}
	
	/**
	 * Pads with spaces or cuts to truncateLength: length 3 with truncateLength 5 gives "abc" plus
	 * two spaces, and length 5 with truncateLength 3 keeps three chars.
	 */
	public String decode(byte[] inbytes, int start, int length, int truncateLength)	 throws UtilException {
	   setCacheSize(Math.max(length, truncateLength));
	   if(start == 0)
        	_decode(inbytes, charsCache, length);
       else
       		_decode(inbytes, start, charsCache, length);
       for(int i=length; i<truncateLength; i++)
       		charsCache[i] = '\u0020';
	   return new String(charsCache, 0, truncateLength);
	}

	synchronized public Reader decodeAsReader(InputStream in) throws UtilException
	{
		_in = in;
		return new UtilTransliteratorUsingTableClosure(this);
	}

	/**
	 * The returned stream copies _in into its own field when created, so a later call replacing
	 * _in does not affect it.
	 */
	synchronized public InputStream decodeAsUCS2ByteStream(InputStream in, final int length) throws UtilException {
		_in = in;
		
		return new InputStream(){
			private InputStream in = _in;
			private byte cache[];

			@Override
			public int read() throws IOException {
				throw new IOException("Single byte reads are not supported by this InputStream derivative");
			}
			@Override
			public int read(byte[] out, int start, int len) throws IOException {
				// len 7 becomes 6, which asks for up to 3 source bytes.
				int lengthToRead = len&~1; //Force length to be even.
				
				if(lengthToRead == 0)
					return 0;
				
				if(cache == null || cache.length < lengthToRead/2)
					cache = new byte[lengthToRead/2];
				int readLen = in.read(cache,0,lengthToRead/2);
				// End of stream (-1) or an empty read is passed straight through.
				if(readLen <= 0)
					return readLen;
				_decode(cache,out,start,readLen);
				return readLen*2;
			}
			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}
}
