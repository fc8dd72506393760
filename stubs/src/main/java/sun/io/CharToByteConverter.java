/*
 * Stand-in for the JDK's sun.io converters, removed from Java 8 on (not product code).
 * Only the members that com.ellefen.util.UtilTransliteratorUsingSunIO calls;
 * the conversion itself is done by java.nio.charset.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/** Converts chars to the bytes of an encoding. */
public class CharToByteConverter {
    private final CharsetEncoder encoder;
    private int nextByteIndex;

    private CharToByteConverter(CharsetEncoder encoder) {
        this.encoder = encoder;
    }

    public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException {
        return new CharToByteConverter(charset(encoding).newEncoder());
    }

    static Charset charset(String encoding) throws UnsupportedEncodingException {
        try {
            return Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /** Throws the exception that stands for a failed conversion step. */
    static void check(CoderResult result)
            throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
        if (result.isMalformed()) {
            throw new MalformedInputException("malformed input of length " + result.length());
        }
        if (result.isUnmappable()) {
            throw new UnknownCharacterException("unmappable input of length " + result.length());
        }
        if (result.isOverflow()) {
            throw new ConversionBufferFullException("the output buffer is full");
        }
    }

    public int getMaxBytesPerChar() {
        return (int) Math.ceil(encoder.maxBytesPerChar());
    }

    /** Converts all the chars, substituting the unmappable ones. */
    public byte[] convertAll(char[] input) throws MalformedInputException {
        setSubstitutionMode(true);
        try {
            ByteBuffer out = encoder.encode(CharBuffer.wrap(input));
            return Arrays.copyOf(out.array(), out.limit());
        } catch (CharacterCodingException e) {
            throw new MalformedInputException(e.getMessage());
        }
    }

    public void reset() {
        encoder.reset();
        nextByteIndex = 0;
    }

    /** On, unmappable chars become the encoding's substitute; off, they throw UnknownCharacterException. */
    public void setSubstitutionMode(boolean on) {
        encoder.onUnmappableCharacter(on ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT);
    }

    /** Converts input[inStart..inEnd) into output[outStart..outEnd); returns the number of bytes written. */
    public int convert(char[] input, int inStart, int inEnd, byte[] output, int outStart, int outEnd)
            throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        CoderResult result = encoder.encode(CharBuffer.wrap(input, inStart, inEnd - inStart), out, true);
        nextByteIndex = out.position();
        check(result);
        return nextByteIndex - outStart;
    }

    /** Writes what the encoding holds back to the end of the input; returns the number of bytes written. */
    public int flush(byte[] output, int outStart, int outEnd)
            throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        CoderResult result = encoder.flush(out);
        nextByteIndex = out.position();
        check(result);
        return nextByteIndex - outStart;
    }

    /** The index in the output array after the last byte written. */
    public int nextByteIndex() {
        return nextByteIndex;
    }
}
