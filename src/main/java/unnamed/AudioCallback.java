package unnamed;

/**
 * Receives each block the recording thread reads.
 */
public interface AudioCallback {
	void onAudioData(byte[] data);
}
