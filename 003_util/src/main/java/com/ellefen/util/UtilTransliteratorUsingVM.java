/*
 * Transliterates through a Java named charset. The constructor rejects a name the platform cannot
 * encode with, and every encode or decode then delegates to String, InputStreamReader or
 * OutputStreamWriter using that name. Because output length varies per char, counts come from the
 * converted result rather than from the input length. Byte-stream input to encode is widened byte
 * by byte to chars 0..255 before being written in the charset.
 */
package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class UtilTransliteratorUsingVM extends UtilTransliterator {
	
	private static String footprint = "$Revision:   3.6.1.0  $";

	String encoding;

	InputStream _in;

	/**
	 * Encoding a one-space probe raises UnsupportedEncodingException for an unknown name, reported
	 * as UNSUPPORTED_VM_ENCODING.
	 */
	public UtilTransliteratorUsingVM(String tableName) throws UtilException{

		try {
		    String probe = " ";
		    probe.getBytes(tableName);
		    
		    encoding = tableName;
		}
		catch (java.io.UnsupportedEncodingException e) {
		    throw new UtilException(UtilLocalMessages.UNSUPPORTED_VM_ENCODING, tableName);
		}
		setDefaultCacheSize();
	}

	/**
	 * Byte width depends on the charset, so no fixed width is reported and getMaxBytesPerChar
	 * returns 0.
	 */
	public boolean isFixedBytesPerChar()
	{
		return false;
	}	
	
	public int getMaxBytesPerChar() {
		return 0;
	}	
	public int getMaxCharsPerByte() {
		return 1;
	}
	
	public byte[] encode(String str) throws UtilException {
		try {
			return str.getBytes(encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}

	public byte[] encode(char[] inchars, int start, int length) throws UtilException {
		try {
			return new String(inchars, start, length).getBytes(encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}

	/**
	 * lengthOut[0] is the length of the returned fresh array, not the char count of str.
	 */
	public byte[] encode(String str, int[] lengthOut) throws UtilException	{
		byte[] encodedBytes = encode(str);
		lengthOut[0] = encodedBytes.length;
		return encodedBytes;		
	}
	
	public void encode(InputStream in, int length, OutputStream stream) throws UtilException {
		int doread;
		try {
			setCacheSize(streamChunkSize);
			// The writer buffers, so the flush after the loop is needed for the last chunk to
			// reach stream.
			OutputStreamWriter oStr = new OutputStreamWriter(stream, encoding);
			for (int donebytes = 0; donebytes < length; donebytes += doread) {
				doread = Math.min(length - donebytes, streamChunkSize);
				doread = in.read(bytesCache, 0, doread);	
				if (doread == -1)
						throw new UtilException(UtilLocalMessages.END_OF_STREAM);

				// Each byte becomes the char with the same unsigned value (e.g. -1 becomes
				// U+00FF), which the writer then encodes.
				for(int i=0;i<doread;i++)
					charsCache[i] = (char)(bytesCache[i] & 0xff);
				oStr.write(charsCache,0,doread);
			}
			oStr.flush();
		} catch (java.io.IOException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}

	public void encode(Reader in, int length, OutputStream oStr) throws UtilException {
		int doread;
		try {
			setCacheSize(streamChunkSize);
			OutputStreamWriter osw = new OutputStreamWriter(oStr, encoding); 
			for (int donechars = 0; donechars < length; donechars += doread) {
				doread = Math.min(length - donechars, streamChunkSize);
				doread = in.read(charsCache, 0, doread);		
				if (doread == -1)
					throw new UtilException(UtilLocalMessages.END_OF_STREAM);
				osw.write(charsCache,0,doread);
			}
			osw.flush();
		}
		catch (IOException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}
	
	public String decode(byte[] inbytes, int start, int length)
		throws UtilException  {
		if (length == 0)
			return EMPTY_STRING;
		try {
			return new String(inbytes, start, length, encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage() );
		}
	}

	/**
	 * Returns the chars written; decoded text longer than the room after offset is cut, e.g. 10
	 * chars with 4 slots left writes 4 and returns 4.
	 */
	public int decode(byte[] inbytes, int start, int length,
			  char[] outchars, int offset)
	throws UtilException {
    int bytesDecoded;

	if (length == 0)
	    return 0;

	   try {
	        String resultString = new String(inbytes, start, length, encoding);
			bytesDecoded = resultString.length();
			if (bytesDecoded > (outchars.length - offset)) {
				// truncate
				bytesDecoded = outchars.length - offset;
			}
	       resultString.getChars(0,bytesDecoded,outchars,offset);
	       return bytesDecoded;
	   } catch (UnsupportedEncodingException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
	} 
	}

	/**
	 * Like the previous variant, but it always writes from str[0] and is capped at str.length.
	 */
	public int decode(byte fpByte [], final int off, final int length, char str [])
	throws UtilException {
		if (length == 0)
			return 0;

		try {
			//TODO: make this not use new String()
			String s = new String(fpByte, off, length, encoding);

			int n = s.length();
			if (n > str.length)
				n = str.length;

			s.getChars(0, n, str, 0);
			return n;
		} catch (UnsupportedEncodingException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}

	/**
	 * Pads or cuts by the decoded String's length, which may differ from the byte count, up to
	 * truncateLength.
	 */
	public String decode(byte[] inbytes, int start, int length, int truncateLength) throws UtilException {
       try {
       		String decodedStr = new String(inbytes, start, length, encoding);
       		int strLen = decodedStr.length();
       		setCacheSize(Math.max(strLen, truncateLength));
			decodedStr.getChars(0, strLen, charsCache, 0);
			for(int i=strLen; i<truncateLength; i++)
				charsCache[i] = '\u0020';
			return new String(charsCache, 0, truncateLength);
		} catch (UnsupportedEncodingException e) {
			throw UtilException.createTransliterationFailedException(e.getMessage());
		}
	}
	
	public Reader decodeAsReader(InputStream in) throws UtilException
	{
		try {
			return (new InputStreamReader(in, encoding));
		} catch (UnsupportedEncodingException e) {
			throw new UtilException (UtilLocalMessages.UNSUPPORTED_VM_ENCODING,encoding);
		}
	}

	/**
	 * Decodes chars in blocks of up to 8192 into convertedChars and serves them as big-endian byte
	 * pairs. convertedCharsPos and numConvertedChars track what is left of the current block
	 * across read calls.
	 */
	synchronized public InputStream decodeAsUCS2ByteStream(InputStream in, final int length) throws UtilException {
		_in = in;
				return new InputStream(){
					private InputStream in = _in;
					
					char convertedChars[] = new char[8*1024];
					int convertedCharsPos = 0;
					int numConvertedChars = 0;
					Reader convertedCharReader = null;
					
					{
						try {
							convertedCharReader = 
								new InputStreamReader(in,encoding);
						}
						catch(Exception e)	{
							//This should never happen since we make a similar call in constructor.
							throw new UtilException(UtilLocalMessages.UNSUPPORTED_VM_ENCODING, encoding);
						}
					}


					@Override
					public int read() throws IOException {
						throw new IOException ("Single byte reads are not supported by this InputStream derivative");
					}
					@Override
					public int read(byte[] buf, int off, int len) throws IOException {
						int totalBytesRead = 0;
						// For example, len 5 becomes 4, which copies at most 2 chars.
						int lengthToRead = len&~1; //Do not allow odd length reads.
						if(0 == lengthToRead)
							return 0;
						
						while(totalBytesRead < lengthToRead) {
							// Refills only when the block is used up; at end of stream it returns
							// -1 if this call copied nothing, else the bytes copied so far.
							if(numConvertedChars <= 0 || convertedCharsPos == numConvertedChars) {
								numConvertedChars = convertedCharReader.read(convertedChars,0,convertedChars.length);

								if(numConvertedChars == -1) {
									if(0 == totalBytesRead)
										return -1;
									else
										return totalBytesRead;
								}
								convertedCharsPos=0;
							}

							int bytesToCopy;
							// Takes the lesser of the chars that still fit and the chars left in
							// the block; bytesToCopy counts chars, each emitting two bytes.
							if((lengthToRead-totalBytesRead)/2 < numConvertedChars-convertedCharsPos)
								bytesToCopy = (lengthToRead-totalBytesRead)/2;
							else
								bytesToCopy = numConvertedChars-convertedCharsPos;

							int convertedCharsLayoutPos=0;

							for(int i=0;i<bytesToCopy;i++)	{
								buf[off+totalBytesRead++] = (byte)(convertedChars[convertedCharsPos+convertedCharsLayoutPos] >> 8);
								buf[off+totalBytesRead++] = (byte)(convertedChars[convertedCharsPos+convertedCharsLayoutPos]);
								convertedCharsLayoutPos++;
							}
							
							convertedCharsPos+=convertedCharsLayoutPos;
						}

						return totalBytesRead;
					}
					@Override
					public void close() throws IOException {
						in.close();
					}
				};
	}

}
