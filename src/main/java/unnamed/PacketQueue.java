/*
 * Acts as a FIFO of byte chunks held in a circular ring of BufferNodes. Writes fill tail and reads
 * take head, and both step through prev, so they move the same way round the ring. When the ring
 * is full, meaning equal indexes with data still queued, a new node is spliced in and
 * capacity.size grows. Every access locks the shared CapacityHolder, and readOffset lets
 * readIntoRange leave a chunk partly consumed.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;

public class PacketQueue {

	private BufferNode head;
	private BufferNode tail;
	private int writeIndex = 0;
	private int readIndex = 0;
	private int count = 0;
	private int readOffset = 0;
	private int lastRead = 0;
	private CapacityHolder capacity = new CapacityHolder(this, 8);

	public PacketQueue() {
		LoggerUtils.getInstance(PacketQueue.class);
		tail = new BufferNode(0);
		head = tail;
		initNodes();
	}

	/**
	 * Builds a ring of capacity.size nodes; after the loop, tail steps back to head, so the first
	 * write and the first read use the same node.
	 */
	private void initNodes() {
		tail.prev = tail;
		tail.next = tail;
		for (int i = 1; i < capacity.size; i++) {
			BufferNode node = new BufferNode(i);
			node.prev = tail.prev;
			node.next = tail;
			node.prev.next = node;
			tail.prev = node;
			tail = node;
		}
		tail = tail.prev;
	}

	public final void write(byte[] data) {
		write(data, 0, data.length);
	}

	public final void write(byte[] data, int start, int num) {
		synchronized (capacity) {
			// list full,and read-index="write index"
			if ((readIndex == writeIndex) && (count > 0)) {
				capacity.size++;
				// The new node is linked right after the newest entry in read order, so it is read
				// after all queued chunks; tail and writeIndex stay unchanged.
				BufferNode node = new BufferNode(tail, tail.next);
				node.setData(data, start, num);
				node.next.prev = node;
				tail.next = node;
			} else {
				tail.setData(data, start, num);
				tail = tail.prev;
				writeIndex = (++writeIndex) % capacity.size;
			}
			count++;
		}
	}

	public final byte[] read() {
		synchronized (capacity) {

			if (count <= 0) {
				return null;
			}

			// Returns only what is left of head after a partial readIntoRange, then clears the
			// offset.
			byte retBuff[] = new byte[head.length - readOffset];

			System.arraycopy(head.data, readOffset, retBuff, 0, retBuff.length);

			head = head.prev;
			readIndex = (++readIndex) % capacity.size;
			count--;
			readOffset = 0;
			return retBuff;
		}
	}

	public final int readInto(byte[] target) {
		return target == null ? -1 : readIntoRange(target, 0, target.length);
	}

	/**
	 * Copies chunks in order until targetLen bytes or the queue run out; for example, chunks of 5
	 * and 5 with targetLen 7 return 7 and leave readOffset at 2. Returns -1 when nothing is
	 * copied.
	 */
	private int readIntoRange(byte[] target, int targetStart, int targetLen) {
		synchronized (capacity) {
			int ret = -1;
			if (target != null && targetLen <= target.length) {
				int nbytes = targetLen;
				this.lastRead = -1;

				while (this.count > 0 && nbytes > 0) {
					byte[] buffer = this.head.data;
					int len = this.head.length - readOffset < nbytes ? this.head.length
							- readOffset
							: nbytes;
					System.arraycopy(buffer, readOffset, target, targetStart,
							len);
					readOffset += len;
					if (readOffset == head.length) {
						readOffset = 0;
						count--;
						readIndex = (++readIndex) % capacity.size;
						head = head.prev;
					}
					this.lastRead = len + (this.lastRead < 0 ? 0 : this.lastRead);
					targetStart += len;
					nbytes = targetLen - this.lastRead;
				}
				ret = lastRead;
			}
			return ret;
		}
	}

	/**
	 * Counts queued chunks, not bytes.
	 */
	public final int available() {
		synchronized (capacity) {
			return this.count;
		}
	}
}
