package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class PacketQueueTest {

	private static byte[] packet(int first, int length) {
		byte[] p = new byte[length];
		for (int i = 0; i < length; i++) {
			p[i] = (byte) (first + i);
		}
		return p;
	}

	@Test
	public void readsCrossPacketBoundariesAndKeepOrderPastEightSlots() {
		PacketQueue queue = new PacketQueue();
		for (int i = 0; i < 8; i++) {
			queue.write(packet(3 * i, 3));
		}
		byte[] five = new byte[5];
		assertEquals(5, queue.readInto(five));
		assertArrayEquals(packet(0, 5), five);
		assertArrayEquals(packet(5, 1), queue.read());
		assertArrayEquals(packet(6, 3), queue.read());
		// slots 0 to 2 are free again, then the ring grows
		for (int i = 8; i < 14; i++) {
			queue.write(packet(3 * i, 3));
		}
		assertEquals(11, queue.available());
		byte[] rest = new byte[40];
		assertEquals(33, queue.readInto(rest));
		assertArrayEquals(packet(9, 33), Arrays.copyOf(rest, 33));
	}

	@Test
	public void anEmptyQueueGivesNullAndMinusOne() {
		PacketQueue queue = new PacketQueue();
		queue.write(packet(0, 2));
		queue.read();
		assertNull(queue.read());
		assertEquals(-1, queue.readInto(new byte[4]));
		assertEquals(0, queue.available());
	}
}
