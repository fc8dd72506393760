package com.ellefen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UtilTransliteratorUsingICUTable extends UtilTransliterator 
{
    private static String footprint = "$Revision:   3.2.1.1  $";

    private int [] unicodeToCharsetMapping;
    int [] primaryCharsetToUnicodeMapping;
    int [][] secondaryCharsetToUnicodeMapping;
    protected byte [] tempBytesCache;
    private int [] rl;

    private static final int CHUNK = 256;

    /**
     * This maps a table name to the parsed arrays, which are shared by every instance built for
     * that name. They must not be changed once cached. Two constructors racing on one name may
     * both parse the table, and the later put replaces the earlier entry.
     */
    private static Map CachedConversionTables = Collections.synchronizedMap(new HashMap());

    /**
     * This holds the three arrays parsed from one table file.
     */
    private class ConversionTable
    {
	int [] unicodeToCharsetMapping;
	int [] primaryCharsetToUnicodeMapping;
	int [][] secondaryCharsetToUnicodeMapping;
    }

    private String tableName;

    // source stream handed to the decoding Reader / InputStream
    InputStream _in;

    public UtilTransliteratorUsingICUTable(String translationTableName) throws UtilException
    {
        this.tableName = translationTableName;

	if (CachedConversionTables == null)
	{
	    CachedConversionTables = new HashMap();
	}

	ConversionTable ct = (ConversionTable)CachedConversionTables.get(translationTableName);

	if (ct != null)
	{
	    loadCachedConversionTable(ct);
	}
	else
	{
	    InputStream in = null;
	    BufferedReader reader;
        InputStreamReader ifs;

	    UtilResource resource = new UtilResource(new UtilResourceLocator().getClass(), translationTableName);

        try {
            in = resource.getAsStream();
        } catch(PrivilegedActionException pae) {
            throw new UtilException(UtilLocalMessages.TRANSLITERATION_TABLE_NOT_FOUND, translationTableName);
        }

	    if (in == null)
	    {
		throw new UtilException(UtilLocalMessages.TRANSLITERATION_TABLE_NOT_FOUND, translationTableName);
	    }

        ifs = new InputStreamReader(in);

        reader = new BufferedReader(ifs);
	    try {
	        constructConversionTables(reader);
	    } finally {
	        // Close failures are ignored, because the tables are already built or a parse
	        // exception is already propagating.
	        try { reader.close(); } catch (IOException e) { }
	    }

	    // This is reached only after a full parse, so a malformed table is never cached.
	    cacheConversionTables(translationTableName);
	}
        setCacheSize(CHUNK);
    }

    static public UtilTransliteratorUsingICUTable GetIfLoaded(String transliteratorKey) throws UtilException 
    {
      // This returns null unless the table was already parsed, in which case construction only
      // reuses the cached arrays.
      if (CachedConversionTables == null) return null;
      if (CachedConversionTables.get(transliteratorKey) == null) return null;
      return(new UtilTransliteratorUsingICUTable(transliteratorKey));
    }

    private void constructConversionTables(BufferedReader reader)
	throws UtilException
    {
	String line;
	int i;
	int primary;
	int secondary;

	try 
	{
	    /* build default mapping tables */
	    unicodeToCharsetMapping = new int[0x10000];
	    // Code points that are not listed encode to the single byte '?'.
	    for (i = 0; i < 0x10000; i++)
	    {
		unicodeToCharsetMapping[i] = (int)'?';
	    }

	    // Bytes that are not listed decode to '?'.
	    primaryCharsetToUnicodeMapping = new int[0x100];
	    for (i = 0; i < 0x100; i++)
		primaryCharsetToUnicodeMapping[i] = (int)'?';

	    secondaryCharsetToUnicodeMapping = new int[0x100][];

	    /* fill in mapping information */
	    line = reader.readLine();
	    while (line != null)
	    {
		while (line != null && line.length() == 0) // skip empty lines
		    line = reader.readLine();

		if (line == null)
		    break;

		// Each entry line has the form <Uxxxx> \xNN[\xNN] |p, with four hex digits at indexes 2 to
		// 5, so only 16-bit code points are accepted.
		if (line.charAt(0) != '<' || line.charAt(1) != 'U' || line.charAt(6) != '>')
		    throw new UtilException(1034, tableName);

		int codePoint = Integer.parseInt(line.substring(2, 6), 16); /* 16 bit unicode codepoint */

		int secondSlash = -1;
		int firstSlash = line.indexOf('\\', 6);
		if (firstSlash > 0)
		    secondSlash = line.indexOf('\\', firstSlash+4);
		
		if (firstSlash == -1 || line.charAt(firstSlash+1) != 'x')
		    throw new UtilException(1034, tableName);

		primary = Integer.parseInt(line.substring(firstSlash+2, firstSlash+4), 16);

		// The pipe is searched for after the last byte spec, so a '|' inside the byte part is not
		// matched.
		int toUsePt = secondSlash > 0 ? secondSlash + 4 : firstSlash + 4;
		int pipe = line.indexOf('|', toUsePt);

		/* the digit to the right of the pipe delimiter is the mapping's precision marker;
		   0 marks the mapping to prefer when decoding. */
		int precision = Integer.parseInt(line.substring(pipe+1, pipe+2));

		if (secondSlash == -1)
		{
		    unicodeToCharsetMapping[codePoint] = primary;
		    // Entries with any other precision affect encoding only.
		    if (precision == 0) // "choose me first" marker seen
			primaryCharsetToUnicodeMapping[primary] = codePoint;
		}
		else
		{
		    if (line.charAt(secondSlash+1) != 'x')
			throw new UtilException(1034, tableName);

		    secondary = Integer.parseInt(line.substring(secondSlash+2, secondSlash+4), 16);

		    /* store intermediate code point with first 8 bits representing primary and last 8 representing secondary. */
		    unicodeToCharsetMapping[codePoint] = (primary << 8) | secondary;
		    // Lead bytes of double-byte codes are marked -1 here. Decoding tests only whether the
		    // secondary table for a byte is non-null, so this marker is never read back as a
		    // character.
		    primaryCharsetToUnicodeMapping[primary] = -1;  /* -1 means "not a valid mapping - consult the secondary array for this one." */
		    
		    if (precision == 0)  // "choose me first" marker seen
		    {
			if (secondaryCharsetToUnicodeMapping[primary] == null) 
			{
			    secondaryCharsetToUnicodeMapping[primary] = new int[0x100];
			    for (i = 0; i < 0x100; i++)
				secondaryCharsetToUnicodeMapping[primary][i] = (int)'?';
			}
			secondaryCharsetToUnicodeMapping[primary][secondary] = codePoint;
		    }
		}

		// move on to the next non-blank line
		line = reader.readLine();
		while (line != null && line.length() == 0) 
		    line = reader.readLine();
	    }

	}
	catch (IOException e)
	{
	    throw new UtilException(UtilLocalMessages.TRANSLITERATION_TABLE_CORRUPT, tableName);
	}
    }

    private void cacheConversionTables(Object translationTableKey)
    {
	ConversionTable ct = new ConversionTable();
	
	ct.unicodeToCharsetMapping = unicodeToCharsetMapping;
	ct.primaryCharsetToUnicodeMapping = primaryCharsetToUnicodeMapping;
	ct.secondaryCharsetToUnicodeMapping = secondaryCharsetToUnicodeMapping;
	
	CachedConversionTables.put(translationTableKey, ct);
    }

    private void loadCachedConversionTable(ConversionTable ct)
    {
	unicodeToCharsetMapping = ct.unicodeToCharsetMapping;
	primaryCharsetToUnicodeMapping = ct.primaryCharsetToUnicodeMapping;
	secondaryCharsetToUnicodeMapping = ct.secondaryCharsetToUnicodeMapping;
    }

    /**
     * A character encodes to either one or two bytes.
     */
    public boolean isFixedBytesPerChar()
    {
	return(false);
    }

    public int getMaxBytesPerChar()
    {
	return(2);
    }

    public int getMaxCharsPerByte()
    {
	return(1);
    }

    /**
     * result must hold up to 2*clen bytes. The return value is the number of bytes written. Every
     * char value indexes the 0x10000-entry table, so no lookup is out of range.
     */
    private int _encode(char[] chars, int start, int clen, byte[] result) 
    throws UtilException
    {
	char ch;
	int i;
	int idx;
	int tmp;

	idx = 0;
	for (i = 0; i < clen; i++)
	{
	    ch = chars[start + i];
	    tmp = unicodeToCharsetMapping[ch];
	    if (tmp > 0xff)
	    {
		result[idx++] = (byte)((tmp >> 8) & 0xff);
		result[idx++] = (byte)(tmp & 0xff);
	    }
	    else
	    {
		result[idx++] = (byte)tmp;
	    }
	}
	return(idx);
    }

    /**
    * Encodes the given Unicode String.
    * <p>
    * The encoding is performed with the encoding
    * rules of the UtilTransliterator instance.
    *
    *@param s the String to encode
    *@return the encoded data
    *@exception UtilException if encoding fails, e.g. due to unsupported character.
    */
    public byte[] encode(String s)
    throws UtilException
    {
	if(rl == null)
	    rl = new int[1];

	// The result may be the shared bytesCache, which is longer than the encoded data, so it is
	// copied to the exact length.
	byte[] _r = encode(s, rl);
	byte[] r = new byte[rl[0]];
	System.arraycopy(_r, 0, r, 0, rl[0]);
	return(r);
    }

    /**
    * Encodes the given array of Unicode characters.
    * <p>
    * The encoding is performed with the encoding
    * rules of the UtilTransliterator instance.
    *
    *@param chars the array of characters to encode
    *@param start the offset within chars 
    *@param clen the number of characters to be encoded
    *@return the encoded data
    *@exception UtilException if encoding fails, e.g. due to unsupported character.
    */
    public byte[] encode(char[] chars, int start, int clen) 
	throws UtilException
    {
	int nbytes = clen * getMaxBytesPerChar();
	// The encoded bytes are copied out so the caller never holds the reused cache.
	byte[] result = bytesCache.length >= nbytes ? bytesCache : new byte[nbytes];
	clen = _encode(chars, start, clen, result);
	byte[] _result = new byte[clen];
	System.arraycopy(result, 0, _result, 0, clen);
	return(_result);
    }

    /**
    * Encodes the given Unicode String.
    * <p>
    * The encoding is performed with the encoding
    * rules of the UtilTransliterator instance.
    *
    *@param s the String to encode
    *@param rlen result parameter, rlen[0] will hold the number of bytes
    *            in the encoded result.
    *@return the encoded data
    *@exception UtilException if encoding fails, e.g. due to unsupported character.
    */
    public byte[] encode(String s,
			 int rlen[])
	throws UtilException
    {
	int clen = s.length();
	int nbytes = clen * getMaxBytesPerChar();

	// When large enough, bytesCache itself is returned. Callers must use only rlen[0] bytes and
	// read them before the next call.
	byte[] result = bytesCache.length >= nbytes ? bytesCache : new byte[nbytes];
	char[] chars = charsCache.length >= clen ? charsCache : new char[clen];

	s.getChars(0, clen, chars, 0);
	clen = _encode(chars, 0, clen, result);
	rlen[0] = clen;
	return(result);
    }

    /**
    * Encodes the given InputStream.
    *<p>
    * The encoding is performed with the encoding
    * rules of the UtilTransliterator instance. Every byte read
    * from the InputStream is encoded, and the resulting bytes
    * are written to the OutputStream.
    *
    *@param in the InputStream to read
    *@param clen the number of bytes to be read from the InputStream
    *@param out the OutputStream to write the encoded data to.
    */
    public void encode(InputStream in,
		       int    clen,
		       OutputStream out) 
    throws UtilException
    {

	// determine the number of characters to read
	// before writing a single encoded byte
	// determine by size of the cache of the input stream and the stream itself

	// if the caches are too small, allocate appropriately
	// large arrays
	if (bytesCache.length < CHUNK)
	    bytesCache = new byte[CHUNK];
	if (tempBytesCache == null || tempBytesCache.length < CHUNK) 
	    tempBytesCache = new byte[CHUNK * getMaxBytesPerChar()];

	try
	{
	    int nread;
	    int idx;
	    int ich;
	    int i;
	    while(clen > 0)
	    {
		int nwant = Math.min(clen, CHUNK);
		nread = in.read(bytesCache, 0, nwant);
		// A stream that ends before clen bytes have been read is an error.
		if(nread == -1)
		{
		    throw new UtilException(UtilLocalMessages.END_OF_STREAM);
		}

	    idx = 0;
	    for (i = 0; i < nread; i++)
	    {
		// The signed byte becomes 0..255 and is looked up as that code point.
		ich = ((int)(bytesCache[i])) & 0xff;
		ich = unicodeToCharsetMapping[ich];
		if (ich > 0xff)
		{
		    tempBytesCache[idx++] = (byte)((ich >> 8) & 0xff);
		    tempBytesCache[idx++] = (byte)(ich & 0xff);
		}
		else
		{
		    tempBytesCache[idx++] = (byte)ich;
		}
	    }

		out.write(tempBytesCache, 0, idx);
		clen -= nread;
	    }

	    out.flush();
	}
	catch (IOException e)
	{
	    throw UtilException.createTransliterationFailedException(e.getMessage());
	}
    }

    /**
    * Encodes the given Reader.
    *<p>
    * The encoding is performed with the encoding
    * rules of the UtilTransliterator instance. Every character read
    * from the Reader is encoded, and the resulting bytes
    * are written to the OutputStream.
    *
    *@param in the Reader to read
    *@param clen the number of characters to be read from the Reader
    *@param out the OutputStream to write the encoded data to.
    */
    public void encode(Reader in,
		       int clen,
		       OutputStream out) 
    throws UtilException
    {
	// determine the number of characters to read
	// before writing a single encoded byte
	// determine by size of the cache of the input stream and the stream itself

	// if the caches are too small, allocate appropriately
	// large arrays
	if (bytesCache.length < CHUNK * getMaxBytesPerChar())
	    bytesCache = new byte[CHUNK * getMaxBytesPerChar()];
	if (charsCache.length < CHUNK) 
	    charsCache = new char[CHUNK];

	try
	{
	    int nread;
	    while(clen > 0)
	    {
		int nwant = Math.min(clen, CHUNK);
		nread = in.read(charsCache, 0, nwant);
		if(nread == -1)
		{
		    throw new UtilException(UtilLocalMessages.END_OF_STREAM);
		}

		int nbytes = _encode(charsCache, 0, nread, bytesCache);
		out.write(bytesCache, 0, nbytes);
		clen -= nread;
	    }
	}
	catch (IOException e)
	{
	    throw UtilException.createTransliterationFailedException(e.getMessage());
	}
    }

    // shared with the Reader returned by decodeAsReader
    final int _decode(byte[] input,
		      int iidx,
		      int ilen,
		      char[] result,
		      int ridx) throws UtilException
    {
	int ich;
	int second;
	char ch;
	int i;
	int idx;
	idx = 0;
	i = 0;
	// A byte with a secondary table starts a pair that decodes to one char. result needs room for
	// up to ilen chars starting at ridx.
	while(i < ilen)
	{
	    ich = (input[iidx + i] & 0xff);
	    i++;

	    if (secondaryCharsetToUnicodeMapping[ich] != null)
	    {
		// A lead byte at the end of the input has no trail byte.
		if (i >= ilen)
		    throw UtilException.createTransliterationFailedException("invalid encoded data");
		
		second = (int)(input[i + iidx] & 0xff);
		ch = (char)secondaryCharsetToUnicodeMapping[ich][second];
		i++;
	    }
	    else
	    {
		ch = (char)primaryCharsetToUnicodeMapping[ich];
	    }
	    result[ridx + idx++] = ch;

	}

	return(idx);
    }

    /**
     * Decodes contents of the given byte array from index iidx
     * through iidx + ilen
     */
    public String decode(byte[] input, 
                         int iidx, 
                         int ilen)
    throws UtilException
    {
	int clen = ilen; // at most one char per byte
	char[] chars = charsCache.length >= clen ? charsCache : new char[clen];

	clen = _decode(input, iidx, ilen, chars, 0);
	return(new String(chars, 0, clen));
    }

    /**
     *Decodes contents of the given byte array from index iidx
     through iidx + ilen
     */
    public int decode(byte[] input, 
                      int iidx, 
                      int ilen,
                      char[] chars,
                      int cidx)
    throws UtilException
    {
	return _decode(input, iidx, ilen, chars, cidx);
    }

    /**
    * Decodes the given array of bytes and pads the result with blanks
    * up to olen characters.
    *@param input the input byte array
    *@param iidx the index at which decode is to start.
    *@param ilen the number of bytes to be decoded.
    *@param olen the output length.
    *@return the decoded String representation of the input bytes.
    *@exception UtilException if decoding fails.
    */
    public String decode(byte[] input, 
                         int iidx, 
                         int ilen,
                         int olen)
    throws UtilException
    {
	int clenneeded = ilen;
	char[] chars = clenneeded > charsCache.length ? new char[clenneeded] : charsCache;
	clenneeded = _decode(input, iidx, ilen, chars, 0);

	// Decoded chars are padded with blanks up to olen, or cut to olen if there are more. For
	// example, 3 bytes that decode to 2 chars with olen 5 give 2 chars and then 3 blanks.
	if(chars.length < olen)
	{
	    char newchars[] = new char[olen];
	    System.arraycopy(chars, 0, newchars, 0, clenneeded);
	    chars = newchars;
	}

	for (int i = clenneeded; i < olen; i++)
	    chars[i] = ' ';

	return(new String(chars, 0, olen));
    }

    /**
    * Decodes the given InputStream and returns a reader
    * which reads the unicode characters from it.
    *@param in the InputStream to decode from
    *@return a Reader which reads the decoded unicode characters from
    *        the InputStream
    *@exception UtilException if decoding fails.
    */
    public synchronized Reader decodeAsReader(InputStream in)
    throws UtilException
    {
	// The anonymous class copies _in into its own field when it is built. The method is
	// synchronized so that the copy sees the stream set just above.
	_in = in;
	return(new Reader()
	    {
		private InputStream is = _in;
		private int length;
		private byte[] cache;

		public int read() throws IOException
		{  
		    int ch = is.read();
		    if (ch == -1)
			return(-1);

		    ch &= 0xff;

		    if (secondaryCharsetToUnicodeMapping[ch] != null)
		    {
			int second = (int)is.read();
			if (second == -1)
			    throw new IOException();
			second &= 0xff;
			return(secondaryCharsetToUnicodeMapping[ch][second]);
		    }
		    else
		    {
			return(primaryCharsetToUnicodeMapping[ch]);
		    }
		}

		public int read(char[] c, int off, int len) 
		    throws IOException
		{
		    // The extra slot holds the trail byte read to complete a pair that the chunk split.
		    if (cache == null || cache.length < len + 1)
			cache = new byte[len + 1];

		    int l = is.read(cache, 0, len);
		    if (l <= 0)
			return(l);

		    // complete a double-byte character whose lead byte ends the chunk
		    int j = 0;
		    // This walks the chunk one character at a time, stepping two bytes over a lead byte.
		    // If the last byte is a lead, j ends at l+1. For example, with l=3 and a lead at index
		    // 2, j goes 0, 1, 2, 4.
		    while (j < l)
			j += secondaryCharsetToUnicodeMapping[cache[j] & 0xff] != null ? 2 : 1;
		    if (j > l)
		    {
			// Fetching the trail byte keeps the pair whole, and the result still stays within len
			// characters. If the stream ends here, the lone lead byte makes _decode fail, which is
			// rethrown as IOException.
			int second = is.read();
			if (second != -1)
			    cache[l++] = (byte)second;
		    }

		    // a decode failure is the reader's error
		    int e = 0;
		    try
		    {
			e = _decode(cache, 0, l, c, off);
		    }
		    catch (UtilException ue)
		    {
			throw new IOException(ue.getMessage());
		    }

		    return(e);
		}

		public void close() 
		    throws IOException
		{
		    is.close();
		}

	    });
    }

    /** 
     * Decodes an InputStream and returns an InputStream which delivers UCS2 (double-byte)
     * format data.
     */
    public synchronized InputStream decodeAsUCS2ByteStream(InputStream in, int clen) throws UtilException
    {
	_in = in;
	return(new InputStream()
	    {
		private InputStream is = _in;

		private int _decode (byte [] buff, int off, int numBytes) throws IOException     
		{   
		    int i;
		    int nextByte;
		    int second;
		    char c;

		    i = 0;
		    while (i < numBytes)
		    {
			nextByte = is.read();
			if (nextByte == -1)
			{
			    // End of stream before any byte gives -1. Otherwise the bytes already written are
			    // returned.
			    if (i == 0)
				return (-1);
			    else
				return (i); 
			}
			
			if (secondaryCharsetToUnicodeMapping[nextByte] != null)
			{
			    second = is.read();
			    if (second == -1)
				throw new IOException();

			    c = (char) secondaryCharsetToUnicodeMapping[nextByte][second];
			}
			else
			{
			    c = (char) primaryCharsetToUnicodeMapping[nextByte];
			}
			
			// store the char's bits into two bytes while putting the most significant bits in the first of the two bytes
			buff[off++] = (byte)(c >> 8);
			i++;
			buff[off++] = (byte)c;
			i++;
		    }

		    return(i);
		}

		public int read() throws IOException
		{  
		    throw new IOException("Single byte reads are not supported by this InputStream derivative");
		}

		public int read(byte[] buff, int off, int len)
		    throws IOException
		{
		    int l;

		    // Clearing the low bit keeps whole two-byte characters. For example, len 7 asks for 6
		    // bytes, which is 3 characters, and len 1 returns 0.
		    l = len & 0xFFFFFFFE; // we have to return an even number of bytes
		    if (l == 0)
			return(0);
		    
		    return(_decode(buff, off, l));
		}

		public void close() 
		    throws IOException
		{
		    is.close();
		}
		
	    });
    }
}
