/*
 * Checks that the pool hands out one transliterator per code page and keeps it, and that a code
 * page the VM cannot encode raises 1007 without being pooled.
 */
package com.ellefen.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTransliteratorPoolTest {

    @Test
    public void oneTransliteratorPerCodePageIsReused() throws Exception {
        UtilTransliteratorPool pool = new UtilTransliteratorPool(2);
        UtilTransliterator ebcdic = pool.getTransliteratorForCodePage("Cp037");
        assertSame(ebcdic, pool.getTransliteratorForCodePage("Cp037"));
        UtilTransliterator utf8 = pool.getTransliteratorForCodePage("UTF8");
        assertNotSame(ebcdic, utf8);
        pool.reset();
        // After reset, the same UTF8 object is still returned.
        assertSame(utf8, pool.getTransliteratorForCodePage("UTF8"));
        // The Cp037 object fetched before the reset still encodes, one byte per character.
        assertArrayEquals(new byte[] {(byte) 0xc8, (byte) 0x89}, ebcdic.encode("Hi"));
    }

    @Test
    public void aFailedCodePageIsNotPooled() throws Exception {
        UtilTransliteratorPool pool = new UtilTransliteratorPool(1);
        // Asking twice shows the failure is not cached: each attempt raises 1007.
        for (int i = 0; i < 2; i++) {
            try {
                pool.getTransliteratorForCodePage("NoSuchCharset");
                fail();
            } catch (UtilException e) {
                assertEquals(1007, e.getReason());
            }
        }
        // The package-visible map stays empty after both failures.
        assertEquals(0, pool.transliterators.size());
    }
}
