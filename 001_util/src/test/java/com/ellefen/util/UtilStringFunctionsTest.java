package com.ellefen.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilStringFunctionsTest {

    @Test
    public void searchesCaseInsensitively() {
        assertEquals(6, UtilStringFunctions.searchStringCi("Hello World", "WORLD"));
        assertEquals(-1, UtilStringFunctions.searchStringCi("Hello World", "planet"));
        assertEquals(-1, UtilStringFunctions.searchStringCi("Hello World", ""));
    }

    @Test
    public void countsWhiteSpaces() {
        assertEquals(3, UtilStringFunctions.numWhiteSpaces("a \t b", 1));
        assertEquals(0, UtilStringFunctions.numWhiteSpaces("a \t b", 0));
        // from the right, control characters count too
        assertEquals(3, UtilStringFunctions.numWhiteSpaces("ab \u0001\n", 0, UtilStringFunctions.RIGHT_TRIM));
    }

    @Test
    public void getsTheNextToken() {
        assertEquals("ab", UtilStringFunctions.getNextToken("ab,,c", 0, ','));
        assertEquals(",", UtilStringFunctions.getNextToken("ab,,c", 3, ','));
        assertEquals("c", UtilStringFunctions.getNextToken("ab,,c", 4, ','));
        assertNull(UtilStringFunctions.getNextToken("ab,,c", 5, ','));
    }

    @Test
    public void replacesStringDelimiters() {
        String sql = "select a , b from table where c = ? and d = ?";
        StringBuffer quoted = new StringBuffer();
        UtilStringFunctions.replaceStringDelimiters(sql, new String[] {"?", "Helloooo", "13.4"}, quoted, true);
        assertEquals("select a , b from table where c = 'Helloooo' and d = '13.4'", quoted.toString());
        StringBuffer plain = new StringBuffer();
        UtilStringFunctions.replaceStringDelimiters("x=? y=? z", new String[] {"?", "1", "2"}, plain, false);
        assertEquals("x=1 y=2 z", plain.toString());
        StringBuffer none = new StringBuffer();
        UtilStringFunctions.replaceStringDelimiters("as is", null, none, false);
        assertEquals("as is", none.toString());
        StringBuffer apostrophe = new StringBuffer();
        UtilStringFunctions.replaceStringDelimiters("where n = ?", new String[] {"?", "O'Neil"}, apostrophe, true);
        assertEquals("where n = 'O''Neil'", apostrophe.toString());
        StringBuffer noValues = new StringBuffer();
        UtilStringFunctions.replaceStringDelimiters("a=? b=? c", new String[] {"?"}, noValues, false);
        assertEquals("a=? b=? c", noValues.toString());
    }

    @Test
    public void comparesStringsPuttingNonAlphanumericsFirst() {
        assertEquals(0, UtilStringFunctions.CompareStrings("abc", "ABC"));
        assertEquals(1, UtilStringFunctions.CompareStrings("abc", "#abc"));
        assertEquals(-1, UtilStringFunctions.CompareStrings("#abc", "abc"));
        assertEquals(-1, UtilStringFunctions.CompareStrings("abc", "abd"));
        assertEquals(-1, UtilStringFunctions.CompareStrings("ab", "abc"));
        assertEquals(1, UtilStringFunctions.CompareStrings("abc", "ab"));
    }

    @Test
    public void trimsEitherOrBothEnds() {
        String s = " \ta b \n\u0001";
        assertEquals("a b", UtilStringFunctions.trim(" \ta b \n", UtilStringFunctions.TRIM_BOTH));
        assertEquals("a b \n\u0001", UtilStringFunctions.trim(s, UtilStringFunctions.LEFT_TRIM));
        assertEquals(" \ta b", UtilStringFunctions.trim(s, UtilStringFunctions.RIGHT_TRIM));
        assertEquals("", UtilStringFunctions.trim(" \t ", UtilStringFunctions.RIGHT_TRIM));
        assertNull(UtilStringFunctions.trim(null, UtilStringFunctions.TRIM_BOTH));
    }
}
