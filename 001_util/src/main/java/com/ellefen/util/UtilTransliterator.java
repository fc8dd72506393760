package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Properties;

/**
 * Transliterates between Java's ucs-2 Strings and generic platform-dependent bytes.
 *
 * This is similar to ObjectInput/OutputStream.writeUTF and readUTF, but more
 * general.
 */
public abstract class UtilTransliterator {
	//------------------------------------------
	private static String footprint = "$Revision:   3.1.1.0  $";
	//------------------------------------------
	
	Reader _r;
	protected byte[] bytesCache;
	protected char[] charsCache;

	/**
	 * Whether the Transliterator uses the same # of bytes for each character.
	 */
	public abstract boolean isFixedBytesPerChar();

	/**
	 * The maximum number of bytes required to encode a single character.
	 * Zero if unbounded (e.g. UTF-8)
	 */
	public abstract int getMaxBytesPerChar();

	/**
	 * The maximum number of characters that can be produced from a single
	 * byte.
	 * Zero if unbounded.
	 */
	public abstract int getMaxCharsPerByte();

	/**
	 * Encodes the given Java String to the normal encoding of the platform,
	 * then returns the bytes.
	 * The returned byte[] must not be modified.
	 */
	public abstract byte[] encode(String str) throws UtilException;

	/**
	 * Equivalent/similar to encode(String) but optimized to minimize
	 * large memory copies.
	 *
	 * @param  maxBytes The maximum amount of space allocated for an encoded
	 *         representation of the string.
	 */
	public abstract byte[] encode(String str, int[] maxBytes) throws UtilException;

	/**
	 * Encodes data read from the given stream and writes the
	 * result to the OutputStream.
	 *
	 * @param count The length in bytes to be read from the stream.
	 */
	public abstract void encode(InputStream inputBytes, int count, OutputStream cvtBytes)
		throws UtilException;

	/**
	 * Encodes characters read from the given reader, and writes the
	 * result to the OutputStream.
	 */
	public abstract void encode(Reader inputChars, int numChars, OutputStream cvtBytes) throws UtilException;

	/**
	 * Decodes the given byte array for the platform encoding.
	 */
	public abstract String decode(byte[] cvtBytes, int bufOffset, int numBytes) throws UtilException;

	/**
	 * Decodes the given byte array for the platform encoding.
	 */
	public abstract String decode(byte[] cvtBytes, int bufOffset, int numBytes, int remained) throws UtilException;

	/**
	 * Decodes a stream of platform bytes and returns an equivalent
	 * InputStream of bytes. Each character is truncated to its low byte.
	 * <p>
	 * Implemented via decodeAsReader, so subclasses don't need to implement
	 * it separately.
	 */
	synchronized public InputStream decodeAsAsciiStream(InputStream inputBytes) throws UtilException {
		_r = decodeAsReader(inputBytes);
		return new InputStream() {
			private Reader r = _r;
			private char[] chars;

			public int read() throws IOException {
				int x = r.read();
				if (x == -1)
					return -1;
				return x & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (chars == null || chars.length < len)
					chars = new char[len];
				int z = r.read(chars, 0, len);
				if (z == -1 || z == 0)
					return z;
				for (int x = 0; x < z; x++)
					b[x + off] = (byte) chars[x];
				return z;
			}

			public void close() throws IOException {
				r.close();
			}
		};
	}

	/**
	 * Decodes a stream of bytes, e.g. as obtained via InputStream, for
	 * the platform encoding and returns an equivalent Reader of 16-bit
	 * Java Strings.
	 */
	public abstract Reader decodeAsReader(InputStream inputBytes) throws UtilException;

	/**
	 * Order is important: setCacheSize uses getMaxBytesPerChar &
	 * getMaxCharsPerByte.
	 */
	public void setCacheSize(int cacheSize) {
		int numBytes = getMaxBytesPerChar();
		if (numBytes == 0) // variable => a safe ceiling
			numBytes = 1;
		bytesCache = new byte[cacheSize * numBytes];

		int numChars = getMaxCharsPerByte();
		if (numChars == 0) // variable => a safe ceiling
			numChars = 1;
		charsCache = new char[cacheSize * numChars];
	}

	public byte[] getBytesCache() {
		return bytesCache;
	}

	public char[] getCharsCache() {
		return charsCache;
	}

	/**
	 * Creates a transliterator for the given encoding.
	 * @param encodingId The name of the encoding to use.
	 */
	public static UtilTransliterator GetNewTransliterator(String encodingId) throws UtilException {

		// Normalize and do special case lookup:
		encodingId = encodingId.toUpperCase();
		if (encodingId.equals("ASCII")) {
			return new UtilTransliteratorForASCII();
		}
		if (encodingId.equals("UCS2")) {
			return new UtilTransliteratorForUCS2();
		}
		if (encodingId.equals("UTF8")) {
			return new UtilTransliteratorForUTF8();
		}

		if (CachedProperties == null) {
			UtilResourceLocator  rl = new UtilResourceLocator();
			final String fileName = "transliteration.properties";
			UtilResource res = new UtilResource(rl.getClass(),  fileName);
			try {
				CachedProperties = res.getAsProperties();
			}
			catch (IOException ex) { throw new UtilException(1003); }
			catch (PrivilegedActionException ex) { throw new UtilException(1003); }
		}
		
		String name = CachedProperties.getProperty("translit.name."+encodingId);
		String type = CachedProperties.getProperty("translit.type."+encodingId);
		
		if (name == null)
		{
		    throw new UtilException(1011, encodingId);
		}

		if ("TABLE".equalsIgnoreCase(type)) {
			String tableName = name + ".t";
			return new UtilTransliteratorUsingTable(tableName);
		}

		if ("CLASS".equalsIgnoreCase(type)) {
			try {
				return (UtilTransliterator) Class.forName(name).newInstance();
			} catch (ClassNotFoundException e) {
				throw new UtilException(1006, name);
			} catch (Exception e) {
				throw new UtilException(1010, name);
			}
		}

		if ("VM".equalsIgnoreCase(type)) {
			if ("TRUE".equalsIgnoreCase(CachedProperties.getProperty("AllowVMasSUNIO")))
				return OptimizeNewTransliteratorUsingVM(name, CachedProperties);
			else
				return new UtilTransliteratorUsingVM(name);
		}

		if ("SUNIO".equalsIgnoreCase(type)) {
			if ("TRUE".equalsIgnoreCase(CachedProperties.getProperty("AllowSUNIOasTABLE")))
				return OptimizeNewTransliteratorUsingSunIO(name, CachedProperties);
			else
				return new UtilTransliteratorUsingSunIO(name);
		}
		
		if ("ASCII".equalsIgnoreCase(type)) {
			return new UtilTransliteratorForASCII();
		}

		if ("UCS2".equalsIgnoreCase(type)) {
			return new UtilTransliteratorForUCS2();
		}

		if ("UTF8".equalsIgnoreCase(type)) {
			return new UtilTransliteratorForUTF8();
		}

		throw new UtilException(1004);
	}
	
	private static UtilTransliterator OptimizeNewTransliteratorUsingVM(
		final String name,
		Properties CachedProperties)
		throws UtilException 
	{
		try {
			return OptimizeNewTransliteratorUsingSunIO(name, CachedProperties);
		} catch (Exception ex) {
			return new UtilTransliteratorUsingVM(name);
		}
	}


	private static UtilTransliterator OptimizeNewTransliteratorUsingSunIO(
		final String name,
		Properties CachedProperties)
		throws UtilException 
	{
		UtilTransliterator rc = new UtilTransliteratorUsingSunIO(name);
		if (!"TRUE".equalsIgnoreCase(CachedProperties.getProperty("AllowSUNIOasTABLE")))
			return rc;
		if (rc.getMaxBytesPerChar() != 1)
			return rc;
		// Single-byte encoding: build a lookup table from all 256 byte values
		byte[] byteConversions = new byte[256];
		for (int i = 0; i < byteConversions.length; i++)
			byteConversions[i] = (byte) i;
		char[] charConversions =
			rc.decode(byteConversions, 0, byteConversions.length).toCharArray();
		byte failedConversion = rc.encode("?")[0];
		return new UtilTransliteratorUsingTable(charConversions, failedConversion);
	}

	private static Properties CachedProperties = null;
}
