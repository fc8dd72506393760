package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The InputStream that UtilTransliterator.decodeAsAsciiStream returns: it reads
 * the characters of the transliterator's Reader and truncates each to its low byte.
 */
class UtilTransliteratorClosure extends InputStream {
	private Reader r;
	private char[] chars;

	UtilTransliteratorClosure(UtilTransliterator transliterator) {
		r = transliterator._r;
	}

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
}
