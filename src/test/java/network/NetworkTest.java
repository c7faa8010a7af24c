/*
 * Checks how Network behaves with no peer connected, through a listener that queues the transfer
 * events in order.
 */
package network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkTest {

	/** Records "started" and the received bytes. */
	private static BlockingQueue<Object> listen(Network network) {
		// The queue has a fixed capacity of 10 and add throws once it is full, which is plenty for
		// one exchange.
		final BlockingQueue<Object> received = new ArrayBlockingQueue<Object>(10);
		network.setSerialTransferListener(new SerialTransferListener() {
			@Override
			public void transferStarted() {
				received.add("started");
			}

			@Override
			public void transferFinished(int serialData) {
				received.add(serialData);
			}
		});
		return received;
	}

	@Test
	void withoutPeerInternalClockEndsAtOnceWithFF() throws Exception {
		Network network = new Network();
		BlockingQueue<Object> received = listen(network);
		// Bit 0 of the control value is clear here, so the transfer waits for a clock and no event
		// is queued.
		network.startSerialTransfer(0x55, 0x7E | 0x80); // external clock: nothing happens
		assertEquals(null, received.poll());
		// With bit 0 set and no peer, the transfer starts and ends at once, and 0xFF is received.
		network.startSerialTransfer(0x55, 0x7E | 0x81);
		assertEquals("started", received.poll());
		assertEquals(0xFF, received.poll());
	}
}
