package unnamed;

public class AudioDataForwarder implements AudioCallback {
    private PacketQueue sink;
	private AudioPipeline owner;

    public AudioDataForwarder(AudioPipeline owner, PacketQueue sink2) {
        this.owner = owner;
        sink = null;
        sink = sink2;
    }

    @Override
    public final void onAudioData(byte[] bytes_len) {
        try {
            StreamState state = owner.streamState;
            sink.write(bytes_len);
            owner.waveStream.write(bytes_len, bytes_len.length);
            if (owner.getStreamCallback() == null) {
                return;
            }
           owner.getStreamCallback().onAudioData(bytes_len);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
