/*
 * Stand-in for the JDK's sun.io converters, removed from Java 8 on (not product code).
 * Only the members that com.ellefen.util.UtilTransliteratorUsingSunIO calls;
 * the conversion itself is done by java.nio.charset.
 */
package sun.io;

import java.io.CharConversionException;

/** Thrown for unmappable input, when substitution is off. */
public class UnknownCharacterException extends CharConversionException {
    public UnknownCharacterException(String message) {
        super(message);
    }
}
