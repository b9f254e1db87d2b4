/*
 * Shared node-count counter and lock for PacketQueue, always starting at 8.
 */
package unnamed;

public class CapacityHolder {

	public CapacityHolder(PacketQueue owner, int requestedSize) {
		this.size = 8;
	}

	int size = 0;
}
