package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;

import java.io.IOException;

/**
 * Sink for decoded data backed by a PacketQueue. TransferTask uses length as a data/error flag.
 */
public class InputBuffer {
	static {
		LoggerUtils.getInstance(InputBuffer.class);
	}
	boolean open = true;
	protected int length;
	protected byte[] data = null;
	protected PacketQueue queue = null;
	protected SyncLock lock = new SyncLock(this, (byte) 0);
	private WatchDog watchdog = null;

	public final int getLength() {
		return length;
	}

	public final void close(boolean flag) {
		open = false;
	}

	public InputBuffer(boolean timeoutEnable) {
		this(timeoutEnable, true);
	}

	private InputBuffer(boolean timeoutEnable, boolean blocking) {
		queue = new PacketQueue();
		// The watchdog thread is started only when timeoutEnable is true.
		if (timeoutEnable) {
			watchdog = new WatchDog(this);
			watchdog.setName("input read timeout");
			watchdog.start();
		}
	}

	public final void write(byte[] buffer, int offset, int len) {
		// A null buffer, or a slice past the end of the array, is dropped without notice.
		if ((buffer == null) || (buffer.length < offset + len)) {
			return;
		}
		synchronized (lock) {
			queue.write(buffer, offset, len);
			lock.notifyAll();
		}
	}

	/**
	 * Copies exactly len bytes into buffer at offset, waiting for them. A wait that the watchdog
	 * finds past timeoutMs throws ReadErrorException; a close during the wait throws
	 * ReadTimeoutException.
	 */
	public final int read(byte[] buffer, int offset, int len) throws IOException {
		int got = 0;
		synchronized (lock) {
			lock.state = SyncLock.WAITING;
			lock.since = System.currentTimeMillis();
			try {
				while (got < len) {
					byte[] part = new byte[len - got];
					int n = queue.readInto(part);
					if (n > 0) {
						System.arraycopy(part, 0, buffer, offset + got, n);
						got += n;
					} else if (!open) {
						throw new ReadTimeoutException("input is closed");
					} else if (lock.state == SyncLock.EXPIRED) {
						throw new ReadErrorException("no data in " + timeoutMs + " ms");
					} else {
						lock.wait(100);
					}
				}
			} catch (InterruptedException e) {
				throw new ReadTimeoutException("read interrupted");
			} finally {
				lock.state = SyncLock.IDLE;
			}
		}
		return got;
	}

	Integer timeoutMs = 1000;

	public final byte[] read() {
		synchronized (queue) {
			return queue.read();
		}
	}

	public final void setBlocking(boolean blocking) {
	}
}
