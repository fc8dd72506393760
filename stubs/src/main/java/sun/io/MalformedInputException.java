/*
 * Stand-in for the JDK's sun.io converters, removed from Java 8 on (not product code).
 * Only the members that com.ellefen.util.UtilTransliteratorUsingSunIO calls;
 * the conversion itself is done by java.nio.charset.
 */
package sun.io;

import java.io.CharConversionException;

/** Thrown for malformed input. */
public class MalformedInputException extends CharConversionException {
    public MalformedInputException(String message) {
        super(message);
    }
}
