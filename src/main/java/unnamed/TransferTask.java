/*
 * Decodes received audio: run polls a PacketQueue, feeds each chunk to an FskDecoder, and writes
 * decoded payloads or error markers into an InputBuffer until stop clears running.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;

public class TransferTask implements TransferControl {
	private ToneParams config = null;
	private PacketQueue queue = null;
	private InputBuffer inputBuffer = null;
	/**
	 * Static, so every instance shares the decoder built by the most recent constructor.
	 */
	private static FskDecoder processor;
	private Boolean enabled;
	private volatile boolean running = true;

	public TransferTask(ToneParams config, PacketQueue queue,
			InputBuffer inputBuffer, Boolean enabled, DeviceInfo device) {
		LoggerUtils.getInstance(TransferTask.class);
		this.config = config;
		this.queue = queue;
		this.inputBuffer = inputBuffer;
		this.inputBuffer.setBlocking(false);
		this.enabled = enabled;
		processor = new FskDecoder(device);
		processor.configure(this.config);
	}

	@Override
	public final void run() {
		inputBuffer.length = 0;
		byte[] buf = null;
		while (running) {
			// Any exception is swallowed, so the loop keeps running until stop.
			try {
				// An empty queue is checked again after a 10 ms sleep.
				if (queue.available() <= 0) {
					Thread.sleep(10);
				} else {
					int len;
					// The first chunk's array is kept and later chunks are read into it, so its
					// length caps each later read.
					if (buf == null) {
						buf = queue.read();
						len = (buf == null) ? -1 : buf.length;
					} else {
						len = queue.readInto(buf);
					}
					processor.loadSamples(buf, len);
					processor.decodeSamples();
					DecodeResult result = processor.pollResult();
					if (result != null) {
						// type 2 carries decoded data without its first and last byte, type 3 reports an error
						if (result.type == 2) {
							byte[] data = result.data;
							byte[] send = new byte[(data.length - 2)];
							System.arraycopy(data, 1, send, 0, send.length);
							inputBuffer.write(send, 0, send.length);
							inputBuffer.length = 1;
						} else if (result.type == 3) {
							// length 2 marks an error and is followed by two zero bytes; length 1
							// marks data.
							inputBuffer.length = 2;
							byte[] error = new byte[2];
							inputBuffer.write(error, 0, error.length);
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public final void stop() {
		running = false;
	}

	@Override
	public final void setConfig(ToneParams config) {
		this.config = config;
		processor.configure(config);
	}

}
