/*
 * Checks the messages that UtilException builds from a reason code and optional parameters,
 * including the fallback text for a code that has no message.
 */
package com.ellefen.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilExceptionTest {

    @Test
    public void theMessageComesFromUtilLocalWithItsParameter() {
        UtilException e = new UtilException(UtilLocalMessages.UNSUPPORTED_VM_ENCODING, "Cp9999");
        assertEquals(1007, e.getReason());
        assertEquals("The encoding Cp9999 is not supported by the Java VM.", e.getMessage());
        assertEquals("There is no more data to read.", new UtilException(1001).getMessage());
        assertEquals("Unknown host: h", new UtilException(1021, new String[] {"h"}).getMessage());
    }

    @Test
    public void everyReasonThatTheCodeThrowsHasAMessage() {
        // Reasons 1000 to 1024, then 1034, 1035 and 1037: 28 codes in all, each given the
        // parameter p.
        int[] reasons = new int[28];
        for (int i = 0; i < 25; i++) reasons[i] = 1000 + i;
        reasons[25] = 1034;
        reasons[26] = 1035;
        reasons[27] = 1037;
        for (int reason : reasons)
            assertFalse(new UtilException(reason, "p").getMessage().startsWith("Utility Internal Error"));
    }

    @Test
    public void anUnknownReasonSaysSo() {
        // An unmatched code falls back to this internal-error text ending with the code, the same
        // prefix that the test above rules out.
        assertEquals("Utility Internal Error - Could not load localized message for key: 4999",
                new UtilException(4999).getMessage());
    }

    @Test
    public void aTransliterationFailureWithoutAMessageIsUnknown() throws Exception {
        // A null cause message is reported as unknown.
        assertEquals("Transliteration failed: unknown",
                UtilException.createTransliterationFailedException(null).getMessage());
    }
}
