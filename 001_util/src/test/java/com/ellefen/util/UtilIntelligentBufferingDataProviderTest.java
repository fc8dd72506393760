/*
 * Checks that bytes pushed back onto the buffering provider are read before the source, that
 * bufferAllData drains the source into the provider's own buffer without losing order, and that
 * empty discards both kinds of bytes.
 */
package com.ellefen.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilIntelligentBufferingDataProviderTest {

    @Test
    public void pushedBytesComeFirstAndAreCounted() throws Exception {
        UtilIntelligentBufferingDataProvider provider =
                new UtilIntelligentBufferingDataProvider(new ArrayData.Provider(new byte[] {1, 2, 3}), 16);
        assertEquals(1, provider.getByte());
        provider.pushByte((byte) 1);
        byte[] b = new byte[3];
        assertEquals(1, provider.getArrayOfBytes(b, 0, 1));
        assertEquals(1, b[0]);
        provider.pushByte((byte) 8);
        provider.pushByte((byte) 9);
        // Pushed 8 then 9, the bytes come back as 9 then 8, and the same call goes on into the
        // source for 2 and 3. Offset 1 leaves b[0] untouched at 0.
        assertEquals(4, provider.getArrayOfBytes(b = new byte[5], 1, 4));
        assertArrayEquals(new byte[] {0, 9, 8, 2, 3}, b);
    }

    @Test
    public void pushedBytesAreReturnedWhenTheProviderIsSpent() throws Exception {
        UtilIntelligentBufferingDataProvider provider =
                new UtilIntelligentBufferingDataProvider(new ArrayData.Provider(), 16);
        provider.pushByte((byte) 5);
        byte[] b = new byte[4];
        // The spent source does not stop the pushed byte from being returned: 1 byte for a request
        // of 4, and only the next call throws.
        assertEquals(1, provider.getArrayOfBytes(b, 0, 4));
        assertEquals(5, b[0]);
        try {
            provider.getArrayOfBytes(b, 0, 4);
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.NO_MORE_DATA_TO_READ, e.getReason());
        }
    }

    @Test
    public void bufferAllDataReadsTheProviderToItsEnd() throws Exception {
        byte[] data = ArrayData.pattern(40000);
        ArrayData.Provider source = new ArrayData.Provider(data);
        // 16 KB in memory, the rest in the temp file
        UtilIntelligentBufferingDataProvider provider = new UtilIntelligentBufferingDataProvider(source, 16);
        assertEquals(data[0], provider.getByte());
        // The first byte was already taken, so the provider buffers the remaining 39999. The
        // source's position shows it was read to its end.
        assertTrue(provider.bufferAllData());
        assertEquals(data.length, source.pos);

        // Pushing the first byte back makes the provider yield the full original sequence.
        provider.pushByte(data[0]);
        byte[] back = new byte[data.length];
        // getArrayOfBytes may return fewer bytes than asked, so the loop reads until one byte is
        // left for getByte to fetch.
        int n = 0;
        while (n < back.length - 1) n += provider.getArrayOfBytes(back, n, back.length - 1 - n);
        back[n] = provider.getByte();
        assertArrayEquals(data, back);
        try {
            provider.getByte();
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.NO_MORE_DATA_TO_READ, e.getReason());
        }
    }

    @Test
    public void emptyDropsPushedAndBufferedBytes() throws Exception {
        ArrayData.Provider source = new ArrayData.Provider(new byte[] {1, 2, 3, 4});
        UtilIntelligentBufferingDataProvider provider = new UtilIntelligentBufferingDataProvider(source, 16);
        provider.getByte();
        provider.bufferAllData();
        provider.pushByte((byte) 1);
        // empty drops the buffered 2, 3 and 4 and the pushed 1 together.
        provider.empty();
        try {
            provider.getByte();
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.NO_MORE_DATA_TO_READ, e.getReason());
        }
    }
}
