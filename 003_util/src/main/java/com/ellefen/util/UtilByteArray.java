package com.ellefen.util;

public class UtilByteArray {

    /**
     * Returns a new array holding the first length bytes of source.
     */
    public static byte[] duplicate(byte[] source, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(source, 0, copy, 0, length);
        return copy;
    }
}
