/*
 * Forwards each audio buffer in order to a packet queue, the owner's wave file stream and, if one
 * is set, the owner's stream callback.
 */
package unnamed;

public class AudioDataForwarder implements AudioCallback {
    private PacketQueue sink;
	private AudioPipeline owner;

    public AudioDataForwarder(AudioPipeline owner, PacketQueue sink) {
        this.owner = owner;
        this.sink = sink;
    }

    @Override
    public final void onAudioData(byte[] data) {
        // One try covers all three targets, so a failure in an earlier one skips the later ones
        // and is only printed.
        try {
            sink.write(data);
            owner.waveStream.write(data, data.length);
            if (owner.getStreamCallback() == null) {
                return;
            }
           owner.getStreamCallback().onAudioData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
