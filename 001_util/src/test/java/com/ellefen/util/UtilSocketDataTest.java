/*
 * Runs the socket consumer and provider against each other over a loopback connection, and checks
 * how UtilSocketCreator reports a refused port and an unresolvable host. The timeouts on the tests
 * keep a blocked socket call from hanging the run.
 */
package com.ellefen.util;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class UtilSocketDataTest {

    @Test(timeout = 10000)
    public void consumerWritesAndProviderReadsOverLoopback() throws Exception {
        // Port 0 lets the system pick a free port, and the resources are closed in reverse order
        // when the test ends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = UtilSocketCreator.getSocket("127.0.0.1", server.getLocalPort());
             Socket accepted = server.accept()) {
            UtilSocketDataConsumer consumer = new UtilSocketDataConsumer(client);
            consumer.putByte((byte) 1);
            // Offset 1 and count 3 send 2, 3 and 4, skipping the zero padding.
            consumer.putArrayOfBytes(new byte[] {0, 2, 3, 4, 0}, 1, 3);
            consumer.send();

            UtilSocketDataProvider provider = new UtilSocketDataProvider(accepted);
            // The short timeout turns a read with nothing pending into NO_MORE_DATA_TO_READ
            // instead of a block.
            provider.setTimeoutValue(200);
            assertEquals(1, provider.getByte());
            byte[] b = new byte[3];
            // getArrayOfBytes may return fewer bytes than asked, so the loop reads until all three
            // bytes have arrived.
            int n = 0;
            while (n < 3) n += provider.getArrayOfBytes(b, n, 3 - n);
            assertArrayEquals(new byte[] {2, 3, 4}, b);

            // nothing more is sent: a read times out as NO_MORE_DATA_TO_READ, and empty stops there
            try {
                provider.getByte();
                fail();
            } catch (UtilException e) {
                assertEquals(UtilLocalMessages.NO_MORE_DATA_TO_READ, e.getReason());
            }
            consumer.putArrayOfBytes(new byte[100], 0, 100);
            consumer.send();
            // The 100 bytes are discarded here, and empty returns instead of waiting for more.
            provider.empty();

            // the other end closes: the end of the stream
            client.close();
            try {
                // Once the peer has closed, a read reports END_OF_STREAM rather than
                // NO_MORE_DATA_TO_READ, so a closed connection can be told apart from a quiet one.
                provider.getByte();
                fail();
            } catch (UtilException e) {
                assertEquals(UtilLocalMessages.END_OF_STREAM, e.getReason());
            }
        }
    }

    @Test(timeout = 10000)
    public void aRefusedPortFailsAfterItsRetries() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The port is taken from a server socket that is then closed, so a connect to it is
            // expected to be refused.
            port = closed.getLocalPort();
        }
        try {
            UtilSocketCreator.getSocket("127.0.0.1", port, 3, 1);
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.CANNOT_ESTABLISH_SOCKET, e.getReason());
            // The message is passed as the assertion text so that a failure shows it.
            assertTrue(e.getMessage(), e.getMessage().startsWith("A socket could not be established: "));
        }
    }

    @Test(timeout = 20000)
    public void anUnknownHostIsNotRetried() {
        try {
            // The .invalid top-level domain is reserved and never resolves. The longer timeout
            // leaves room for the lookup.
            UtilSocketCreator.getSocket("no-such-host.invalid", 1);
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.UNKNOWN_HOST, e.getReason());
            assertEquals("Unknown host: no-such-host.invalid", e.getMessage());
        }
    }

    @Test
    public void theSocketConsumerHasNoPosition() {
        try {
            // getPosition is refused with UNSUPPORTED_METHOD, here on a socket that was never
            // connected.
            new UtilSocketDataConsumer(new Socket()).getPosition();
            fail();
        } catch (UtilException e) {
            assertEquals(UtilLocalMessages.UNSUPPORTED_METHOD, e.getReason());
        }
    }
}
