/*
 * Checks UtilType2SecurityContext against a native library loaded from the folder named by the
 * type2.library.path system property: the tokens it returns for a target, and the reasons raised
 * when the library is missing or the native call fails.
 */
package com.ellefen.util;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** Runs on the stand-in DDJDBCAuth04.dll that the stubs module builds. */
public class UtilType2SecurityContextTest {
    /**
     * Read once when the class loads; each test builds its library folder from it.
     */
    static final String LIBRARY_PATH = System.getProperty("type2.library.path");

    @Test
    public void aContextMakesTokensForItsTarget() throws Exception {
        UtilType2SecurityContext context = new UtilType2SecurityContext("host/db.example",
                UtilType2SecurityContext.SECURITY_PACKAGE_KERBEROS, LIBRARY_PATH);
        // The six request flags combined, which the context is expected to pass with the first
        // token request.
        int flags = UtilType2SecurityContext.ISC_REQ_CONFIDENTIALITY | UtilType2SecurityContext.ISC_REQ_REPLAY_DETECT
                | UtilType2SecurityContext.ISC_REQ_SEQUENCE_DETECT | UtilType2SecurityContext.ISC_REQ_CONNECTION
                | UtilType2SecurityContext.ISC_REQ_MUTUAL_AUTH | UtilType2SecurityContext.ISC_REQ_DELEGATE;
        // The library used here answers with the target, the flags and the input token, joined by
        // |. A null input leaves the last part empty.
        assertEquals("host/db.example|" + flags + "|",
                new String(context.getSecurityToken(null), StandardCharsets.US_ASCII));
        // getSecurityToken2 passes its own flags value, 2, together with the server's token.
        assertEquals("host/db.example|2|server",
                new String(context.getSecurityToken2("server".getBytes(StandardCharsets.US_ASCII), 2),
                        StandardCharsets.US_ASCII));
        context.cleanup();
    }

    @Test
    public void aFolderWithoutTheLibraryIs1037() throws Exception {
        // Clearing the static loaded flag makes the constructor try the load again, so an earlier
        // test's successful load cannot hide the missing folder.
        UtilType2DLLInterface04.loaded = false;
        try {
            new UtilType2SecurityContext("host/db.example", 0, LIBRARY_PATH + "/missing");
            fail();
        } catch (UtilException e) {
            assertEquals(1037, e.getReason());
            assertEquals("The native security library DDJDBCAuth04.dll could not be loaded.", e.getMessage());
        }
    }

    @Test
    public void anEmptyTargetIsANativeFailure() throws Exception {
        try {
            // The native side rejects the empty target, and its reason text follows the 1035
            // message.
            new UtilType2SecurityContext("", 0, LIBRARY_PATH);
            fail();
        } catch (UtilException e) {
            assertEquals(1035, e.getReason());
            assertEquals("An integrated security call failed: the target name is empty", e.getMessage());
        }
    }
}
