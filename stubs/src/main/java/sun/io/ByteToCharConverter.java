/*
 * Stand-in for the JDK's sun.io converters, removed from Java 8 on (not product code).
 * Only the members that com.ellefen.util.UtilTransliteratorUsingSunIO calls;
 * the conversion itself is done by java.nio.charset.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/** Converts the bytes of an encoding to chars. */
public class ByteToCharConverter {
    private final CharsetDecoder decoder;

    private ByteToCharConverter(CharsetDecoder decoder) {
        this.decoder = decoder;
    }

    public static ByteToCharConverter getConverter(String encoding) throws UnsupportedEncodingException {
        return new ByteToCharConverter(CharToByteConverter.charset(encoding).newDecoder());
    }

    public int getMaxCharsPerByte() {
        return (int) Math.ceil(decoder.maxCharsPerByte());
    }

    public void reset() {
        decoder.reset();
    }

    /** On, unmappable bytes become the substitute char; off, they throw UnknownCharacterException. */
    public void setSubstitutionMode(boolean on) {
        decoder.onUnmappableCharacter(on ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT);
    }

    /** Converts input[inStart..inEnd) into output[outStart..outEnd); returns the number of chars written. */
    public int convert(byte[] input, int inStart, int inEnd, char[] output, int outStart, int outEnd)
            throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
        CharBuffer out = CharBuffer.wrap(output, outStart, outEnd - outStart);
        CoderResult result = decoder.decode(ByteBuffer.wrap(input, inStart, inEnd - inStart), out, true);
        CharToByteConverter.check(result);
        return out.position() - outStart;
    }

    /** Writes what the encoding holds back to the end of the input; returns the number of chars written. */
    public int flush(char[] output, int outStart, int outEnd)
            throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
        CharBuffer out = CharBuffer.wrap(output, outStart, outEnd - outStart);
        CharToByteConverter.check(decoder.flush(out));
        return out.position() - outStart;
    }
}
