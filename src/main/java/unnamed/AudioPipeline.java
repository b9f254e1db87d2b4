package unnamed;

import java.io.IOException;

/**
 * The receiving side of a session. It opens recording on the engine, passes what is recorded
 * through an AudioDataForwarder into a PacketQueue, and decodes that on its own thread
 * (TransferTask) into the InputBuffer that read takes from.
 */
public class AudioPipeline {
	private AudioEngine engine = null;
	private PacketQueue queue = new PacketQueue();
	private InputBuffer inputBuffer = null;
	private TransferTask transfer = null;
	/** Would get each recorded block after the queue and the wave file; the library sets none. */
	private AudioCallback streamCallback = null;
	private Status status = new Status();

	public WaveFileStream waveStream = null;

	/**
	 * What the last decoded frame left in the input buffer: 1 data, 2 an error.
	 */
	public final class Status {
		public final int getCode() {
			return inputBuffer.getLength();
		}
	}

	public AudioPipeline(AudioEngine engine, boolean started, Boolean bass, DeviceInfo config) {
		this.engine = engine;
		waveStream = new WaveFileStream(engine);
		inputBuffer = new InputBuffer(started);
		engine.setCallback(new AudioDataForwarder(this, queue));
		// Recording is opened before the decoder is built: it sets inputParams.extra, which sizes
		// the decoder's sample buffer.
		engine.openRecord(bass);
		transfer = new TransferTask(engine.getInputParams(), queue, inputBuffer, started, config);
		Thread thread = new Thread(transfer::run);
		thread.setName("transfer thread");
		thread.start();
	}

	/**
	 * Sets the engine's run flag: recording runs while flag is true.
	 */
	public final void setPaused(boolean flag) {
		engine.setRunning(flag);
	}

	public final void setConfig(ToneParams config) {
		transfer.setConfig(config);
	}

	public final void setRecordFile(String dir, String name) throws IOException {
		waveStream.open(dir, name);
	}

	public final boolean startRecording(boolean start) {
		return waveStream.setRunning(start);
	}

	public final void setTimeout(long timeout) {
		inputBuffer.timeoutMs = (int) timeout;
	}

	public final int read(byte[] buffer, int off, int len) throws IOException {
		return inputBuffer.read(buffer, off, len);
	}

	public final Status getStatus() {
		return status;
	}

	public final AudioCallback getStreamCallback() {
		return streamCallback;
	}

	public final void close() {
		engine.stopRecord();
		transfer.stop();
		inputBuffer.close(true);
		if (waveStream.isRunning()) {
			waveStream.setRunning(false);
		}
	}

	public final boolean isFinished() {
		return engine.isFinished();
	}
}
