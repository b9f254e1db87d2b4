package unnamed;

/**
 * InputBuffer's lock. A read that waits for data sets state to WAITING and since to the time it
 * began; the watchdog sets EXPIRED once that wait has lasted the buffer's timeout.
 */
final class SyncLock {
	static final byte IDLE = 0;
	static final byte WAITING = 1;
	static final byte EXPIRED = 2;

	byte state;
	long since = 0;

	SyncLock(InputBuffer owner, byte state) {
		this.state = state;
	}
}
