package unnamed;

/**
 * PCM bytes of one encoded frame; length counts the valid bytes of data.
 */
public class EncodedFrame {
	public byte[] data;
	public int length;
}
