/*
 * Exercises the packet-splitting consumer and the packet-reading provider through subclasses that
 * log each start-of-packet and end-of-packet hook. The logs show where packet boundaries fall for
 * a given packet size, and how they line up with the target's send count and the bytes read.
 */
package com.ellefen.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class UtilPacketsTest {

    /** A packetizer that logs its hooks with the number of bytes written so far. */
    static class LoggingConsumer extends UtilPacketizingDataConsumer {
        final List<String> log = new ArrayList<>();
        final ArrayData.Consumer target;

        LoggingConsumer(ArrayData.Consumer target, int packetSize) {
            super(target, packetSize);
            this.target = target;
        }

        protected void signalStartOfPacket() {
            log.add("start@" + target.getPosition());
        }

        /**
         * The label follows the flag: true logs sent and false logs full. The tests below show
         * that send passes true and that a packet filled during a put passes false.
         */
        protected void signalEndOfPacket(boolean packetMightBeFull) {
            log.add((packetMightBeFull ? "sent@" : "full@") + target.getPosition());
        }
    }

    /** A depacketizer that logs its hooks with the number of bytes read from the packet. */
    static class LoggingProvider extends UtilDepacketizingDataProvider {
        final List<String> log = new ArrayList<>();

        LoggingProvider(UtilDataProvider source) {
            super(source);
        }

        protected void signalStartOfPacket() {
            log.add("start");
        }

        protected void signalEndOfPacket() throws UtilException {
            // Calls the base hook after logging so that its end-of-packet handling still runs.
            log.add("end@" + numBytesReadFromCurrentPacket);
            super.signalEndOfPacket();
        }
    }

    @Test
    public void theConsumerSignalsPacketsAtThePacketSize() throws Exception {
        ArrayData.Consumer target = new ArrayData.Consumer();
        LoggingConsumer packets = new LoggingConsumer(target, 4);
        byte[] data = ArrayData.pattern(10);
        // With packets of 4, the 10 bytes split at 4 and 8. Each filled packet is sent to the
        // target and a new one is started, and the last 2 bytes wait in a third packet.
        packets.putArrayOfBytes(data, 0, 9);
        packets.putByte(data[9]);
        assertEquals(List.of("start@0", "full@4", "start@4", "full@8", "start@8"), packets.log);
        assertEquals(2, target.sends);
        // send closes the partial third packet at position 10 and sends it, which is the third
        // send.
        packets.send();
        assertEquals("sent@10", packets.log.get(5));
        assertEquals(3, target.sends);
        assertArrayEquals(data, target.bytes());
        assertEquals(10, packets.getPosition());
    }

    @Test
    public void aFullPacketWaitsForSendWhenAsked() throws Exception {
        ArrayData.Consumer target = new ArrayData.Consumer();
        LoggingConsumer packets = new LoggingConsumer(target, 2);
        // With sending on full turned off, the 5 bytes cross two packet boundaries of 2, yet the
        // target sees no send until send is called, and then only one.
        packets.setSendPacketWhenFull(false);
        packets.putArrayOfBytes(new byte[5], 0, 5);
        assertEquals(0, target.sends);
        packets.send();
        assertEquals(1, target.sends);
    }

    @Test
    public void theProviderSignalsPacketsAtThePacketSize() throws Exception {
        LoggingProvider packets = new LoggingProvider(new ArrayData.Provider(ArrayData.pattern(10)));
        // Packets of 4 over 10 bytes, read only after receive.
        packets.setPacketSize(4);
        packets.receive();
        byte[] b = new byte[9];
        // The 9 bytes cross the boundaries at 4 and 8, so two packets end with 4 bytes each and a
        // third starts, of which 1 byte has been read.
        assertEquals(9, packets.getArrayOfBytes(b, 0, 9));
        assertArrayEquals(ArrayData.range(ArrayData.pattern(10), 0, 9), b);
        assertEquals(List.of("start", "end@4", "start", "end@4", "start"), packets.log);
        assertEquals(1, packets.getNumBytesReadFromCurrentPacket());
        assertEquals(ArrayData.pattern(10)[9], packets.getByte());
        // the end of the data ends the packet too
        try {
            packets.getByte();
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.NO_MORE_DATA_TO_READ, e.getReason());
        }
        // The tenth byte was the second of the third packet, so the end of the data closes that
        // packet with 2 bytes read.
        assertEquals("end@2", packets.log.get(packets.log.size() - 1));
    }

    @Test
    public void theProviderReadsNothingBeforeReceive() {
        LoggingProvider packets = new LoggingProvider(new ArrayData.Provider(new byte[] {1}));
        try {
            // Without receive nothing is read, although the source holds a byte, and no packet
            // hook runs.
            packets.getByte();
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.NO_MORE_DATA_TO_READ, e.getReason());
        }
        assertTrue(packets.log.isEmpty());
    }
}
