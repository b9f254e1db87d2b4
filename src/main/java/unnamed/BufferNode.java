/*
 * Doubly linked node that keeps its own copy of a byte range, reusing its array when it is large
 * enough and zeroing the unused tail bytes.
 */
package unnamed;

import java.util.Arrays;

public class BufferNode {

	BufferNode prev = null;
	BufferNode next = null;
	byte[] data = null;
	int length = 0;

	public BufferNode() {
	}

	public BufferNode(int i) {
	}

	public BufferNode(BufferNode prevNode, BufferNode nextNode) {
		prev = prevNode;
		next = nextNode;
	}

	/**
	 * Returns false and leaves the node unchanged when src is null or fewer than len bytes follow
	 * offset.
	 */
	public final boolean setData(byte[] src, int offset, int len) {
		if ((src == null) || (len > src.length - offset)) {
			return false;
		}
		length = len;
		if ((data == null) || (data.length < length)) {
			data = new byte[length];
		}
		System.arraycopy(src, offset, data, 0, length);
		Arrays.fill(data, length, data.length, (byte) 0);
		return true;
	}
}
