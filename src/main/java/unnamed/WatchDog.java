package unnamed;

/**
 * Ends a read of its InputBuffer that has waited past the buffer's timeout: it marks the lock
 * EXPIRED and wakes the reader, which then throws ReadErrorException. It runs until the buffer is
 * closed, and then wakes a reader still waiting on it.
 */
final class WatchDog extends Thread {
	private final InputBuffer buffer;

	WatchDog(InputBuffer buffer) {
		this.buffer = buffer;
		setDaemon(true);
	}

	@Override
	public final void run() {
		SyncLock lock = buffer.lock;
		while (buffer.open) {
			synchronized (lock) {
				if (lock.state == SyncLock.WAITING
						&& System.currentTimeMillis() - lock.since >= buffer.timeoutMs) {
					lock.state = SyncLock.EXPIRED;
					lock.notifyAll();
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
