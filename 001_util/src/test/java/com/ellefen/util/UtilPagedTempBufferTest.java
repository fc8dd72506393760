/*
 * Checks the paged buffer: random-access writes and reads by offset, paging blocks between memory
 * and the temp file, the no-overflow mode, the int and long helpers, the stream views, truncation,
 * copying to and from data providers and consumers, and the errors for offsets past the end.
 */
package com.ellefen.util;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import org.junit.Test;

public class UtilPagedTempBufferTest {

    @Test
    public void writesAndReadsAtOffsets() throws Exception {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer();
        assertEquals(5, buffer.write(0, new byte[] {1, 2, 3, 4, 5}));
        // Writes 2 bytes from index 1 of the source at offset 3, overwriting 4 and 5 with 9 and 9.
        // Writing at offset 5 then appends, giving 1 2 3 9 9 6.
        assertEquals(2, buffer.write(3, new byte[] {9, 9, 9, 9}, 1, 2));
        assertEquals(1, buffer.write(5, (byte) 6));
        assertEquals(6, buffer.getSize());
        assertArrayEquals(new byte[] {2, 3, 9, 9, 6}, buffer.read(1, 5));
        assertEquals(9, buffer.read(4));
        // a read past the end returns what there is
        assertArrayEquals(new byte[] {9, 6}, buffer.read(4, 10));
    }

    @Test
    public void growsPastMaxBlocksIntoTheTempFile() throws Exception {
        // two blocks of 1 KB in memory, five blocks of data
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(2, 1);
        byte[] data = ArrayData.pattern(5 * 1024 + 100);
        // 5 × 1024 + 100 = 5220 bytes fill five 1 KB blocks and 100 bytes of a sixth, so with two
        // blocks in memory most of them must live in the temp file.
        assertEquals(data.length, buffer.write(0, data));
        byte[] back = new byte[data.length];
        assertEquals(data.length, buffer.read(0, back, 0, back.length));
        assertArrayEquals(data, back);
        // rewrite across a block boundary of a paged-out block
        buffer.write(1020, new byte[] {-1, -2, -3, -4, -5, -6, -7, -8});
        assertArrayEquals(new byte[] {data[1019], -1, -2, -3, -4, -5, -6, -7, -8, data[1028]},
                buffer.read(1019, 10));
        buffer.truncate(true);
    }

    @Test
    public void appendingToAPagedOutLastBlockKeepsItsBytes() throws Exception {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(1, 1);
        byte[] data = ArrayData.pattern(1124);
        // 1124 bytes fill block 0 and put 100 bytes in block 1, with memory for only one block.
        buffer.write(0, data);
        buffer.read(0); // block 0 takes the slot back from the last block
        buffer.write(1124, new byte[] {1, 2});
        // Bytes 1024 to 1123 must come back unchanged after the append at 1124 went into the
        // paged-out last block.
        assertArrayEquals(ArrayData.range(data, 1024, 1124), buffer.read(1024, 100));
        buffer.truncate(true);
    }

    @Test
    public void withoutOverflowAWritePastMemoryReturnsANegativeCount() throws Exception {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(1, 1);
        buffer.setOverflowToDisk(false);
        // The write stops once the single 1 KB block is full and reports the 1024 bytes it wrote
        // as a negative count.
        assertEquals(-1024, buffer.write(0, new byte[3000]));
        assertEquals(1024, buffer.getSize());
    }

    @Test
    public void writesAndReadsIntsAndLongs() throws Exception {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer();
        // writeInt and writeLong append at the end and return their byte counts, so the long lands
        // at offset 4.
        assertEquals(4, buffer.writeInt(0xCAFEBABE));
        assertEquals(8, buffer.writeLong(0x0123456789ABCDEFL));
        assertEquals(0xCAFEBABE, buffer.readInt(0));
        assertEquals(0x0123456789ABCDEFL, buffer.readLong(4));
        // From offset 10 only 2 of 4 bytes exist in the 12-byte buffer, and from offset 6 only 6
        // of 8, so both reads return -1.
        assertEquals(-1, buffer.readInt(10));
        assertEquals(-1, buffer.readLong(6));
    }

    @Test
    public void streamsWriteAndReadTheBuffer() throws Exception {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(2, 1);
        byte[] data = ArrayData.pattern(3000);
        OutputStream out = buffer.getOutputStream();
        // Stream writes append, here 3000 bytes spread over three 1 KB blocks with two of them in
        // memory.
        out.write(data, 0, 2000);
        out.write(data, 2000, 1000);
        assertEquals(3000, buffer.getSize());
        InputStream in = buffer.getInputStream();
        byte[] back = new byte[3000];
        // read() returns the byte as a value from 0 to 255, hence the & 0xff.
        assertEquals(data[0] & 0xff, in.read());
        assertEquals(2999, in.read(back, 1, 2999));
        back[0] = data[0];
        assertArrayEquals(data, back);
        // A return of -1 marks the end of the buffer, as InputStream requires.
        assertEquals(-1, in.read());
        // a new stream closes the one before
        buffer.getInputStream();
        try {
            in.read();
            fail();
        } catch (java.io.IOException e) {
            assertEquals("The object is closed.", e.getMessage());
        }
    }

    @Test
    public void truncateDropsTheBytesAtAndPastTheSize() throws Exception {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(1, 1);
        buffer.write(0, ArrayData.pattern(2500));
        // Bytes from 1500 on are dropped, and a read asking for 3000 returns the 1500 that are
        // left.
        buffer.truncate(1500);
        assertEquals(1500, buffer.getSize());
        assertEquals(1500, buffer.read(0, 3000).length);
        // a size inside a block keeps that block's bytes before it
        buffer = new UtilPagedTempBuffer(2, 1);
        byte[] data = ArrayData.pattern(3000);
        buffer.write(0, data);
        buffer.truncate(1500);
        // Size 1500 falls inside block 1, which keeps its first 476 bytes, offsets 1024 to 1499.
        assertArrayEquals(ArrayData.range(data, 1024, 1500), buffer.read(1024, 476));
        // With no argument the buffer is emptied and accepts writes at offset 0 again.
        buffer.truncate();
        assertEquals(0, buffer.getSize());
        assertEquals(2, buffer.write(0, new byte[] {7, 8}));
        assertArrayEquals(new byte[] {7, 8}, buffer.read(0, 2));
    }

    @Test
    public void copiesFromADataProviderAndToADataConsumer() throws Exception {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer(2, 1);
        byte[] data = ArrayData.pattern(4000);
        // Without an offset, the provider's 4000 bytes are written from the start and their count
        // is returned.
        assertEquals(4000, buffer.write(new ArrayData.Provider(data)));
        assertEquals(4000, buffer.getSize());
        // appended at the end, up to a count
        assertEquals(3, buffer.write(4000, new ArrayData.Provider(new byte[] {1, 2, 3, 4}), 3));
        ArrayData.Consumer consumer = new ArrayData.Consumer();
        // Copies bytes 1000 to 3999 to the consumer.
        assertEquals(3000, buffer.read(1000, consumer, 3000));
        // Only the 3 appended bytes lie past offset 4000, which is why the read below that asks
        // for 10 gets 3.
        assertArrayEquals(ArrayData.range(data, 1000, 4000), consumer.bytes());
        // fewer bytes past the end
        assertEquals(3, buffer.read(4000, new ArrayData.Consumer(), 10));
    }

    @Test
    public void anOffsetPastTheEndIsAUsageError() throws Exception {
        UtilPagedTempBuffer buffer = new UtilPagedTempBuffer();
        buffer.write(0, new byte[] {1, 2});
        try {
            // Offset 3 would leave a gap after the 2 bytes; only offsets up to the size, 2 here,
            // are accepted.
            buffer.write(3, new byte[] {3});
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.UTILPAGEDTEMPBUFFER_USAGE_ERR, e.getReason());
            assertEquals("Invalid use of UtilPagedTempBuffer: specified offset extends beyond current end of buffer.",
                    e.getMessage());
        }
        try {
            // A read starting past the end fails as well, with reason 1023.
            buffer.read(3, new byte[1], 0, 1);
            fail();
        } catch (UtilException e) {
            assertEquals(1023, e.getReason());
        }
    }
}
