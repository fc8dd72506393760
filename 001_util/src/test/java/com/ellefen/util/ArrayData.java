/*
 * Test doubles for the byte source and byte sink interfaces, plus data builders. Provider serves a
 * fixed array and throws NO_MORE_DATA_TO_READ once it is spent, as the interface says. Consumer
 * appends every write to a growing array and counts its send calls.
 */
package com.ellefen.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Test helpers: a data provider over an array and a data consumer that collects bytes. */
class ArrayData {
    static class Provider implements UtilDataProvider {
        final byte[] data;
        int pos;

        Provider(byte... data) {
            this.data = data;
        }

        public byte getByte() throws UtilException {
            if (pos == data.length) throw new UtilException(UtilLocalMessages.NO_MORE_DATA_TO_READ);
            return data[pos++];
        }

        /**
         * Returns fewer bytes than asked when the array runs short, and throws only when nothing
         * is left, so callers must loop. With 3 bytes left, a request for 5 copies 3 and returns
         * 3.
         */
        public int getArrayOfBytes(byte[] bytes, int offset, int numBytes) throws UtilException {
            if (pos == data.length) throw new UtilException(UtilLocalMessages.NO_MORE_DATA_TO_READ);
            int n = Math.min(numBytes, data.length - pos);
            System.arraycopy(data, pos, bytes, offset, n);
            pos += n;
            return n;
        }

        public void empty() {
            pos = data.length;
        }

        public void receive() {
        }
    }

    static class Consumer implements UtilDataConsumer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sends;

        public void putByte(byte b) {
            out.write(b);
        }

        public void putArrayOfBytes(byte[] bytes, int offset, int numBytes) {
            out.write(bytes, offset, numBytes);
        }

        public int getPosition() {
            return out.size();
        }

        /**
         * Positions are ignored here, and getPosition reports the number of bytes written so far.
         */
        public void setPosition(int position) {
        }

        /**
         * Counts sends without clearing the bytes, so bytes() returns everything written across
         * all packets.
         */
        public void send() {
            sends++;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    static byte[] pattern(int length) {
        byte[] b = new byte[length];
        // The i / 256 term shifts each 256-byte run by one, so the runs differ and a misplaced
        // block shows up. For example, i = 300 gives 2100 + 1 = 2101, stored as 53.
        for (int i = 0; i < length; i++) b[i] = (byte) (i * 7 + i / 256);
        return b;
    }

    static byte[] range(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }
}
