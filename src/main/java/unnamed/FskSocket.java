/*
 * Pairs one AndroidAudio engine with at most one input pipeline and one output stream, opened on
 * demand and closed together. The open methods check the socket state and the parameter pair,
 * refuse a side the engine already uses without a stream of its own, create a stream only when
 * that side is idle, and otherwise return the one already made. close shuts the output first so
 * buffered data is played, then the input, and waits for the input side to finish.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;

public class FskSocket {
	private AudioPipeline inputStream = null;
	private FskOutputStream outputStream = null;
	private boolean started = false;
	private AudioEngine engine = null;
	private boolean open = true;
	
	private ToneParams inParams = null;
	private ToneParams outParams = null;
	private DeviceInfo config = null;
	
	static {
		LoggerUtils.getInstance(FskSocket.class);
		new ToneParams(2200, 1200, 8000, 2, 1200, CodecType.FSKTYPE);
		new ToneParams(2000, 1000, 8000, 2, 1000, CodecType.F2FTYPE);
	}

	public FskSocket(boolean isP2P, ToneParams inputParams, ToneParams outputParams, DeviceInfo config ) {
		// started is always true here and is passed on to the pipeline and output stream
		// constructors.
		started = true;
		
		inParams = inputParams;
		outParams = outputParams;
		this.config = config;
		this.engine = new AndroidAudio(inParams, outParams, config);
		
		// The engine was just created, so both of its flags start false.
		synchronized (this) {
			if (this.engine.isRecording() || this.engine.isPlaying()) {
				throw sneakyThrow(new FskException("audio is using...."));
			}
		}
	}
	
	public final AudioPipeline openInputStream(Boolean bass) {
		if (!open) {
			throw sneakyThrow(new FskException("FskSocket is close"));
		}
		if (inParams != null && outParams != null) {
			try {
				synchronized (this) {
					if (inputStream == null && engine.isRecording()) {
						throw sneakyThrow(new FskException("Audio is using by other"));
					}
					if (!engine.isRecording())
						inputStream = new AudioPipeline(engine, started, bass, config);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, the busy check just above included, surfaces as this one exception.
				throw sneakyThrow(new FskException("FskInputStream is null"));
			}
		} else
		{
			throw sneakyThrow(new FskException("FskCodeParams is null"));
		}
	    return inputStream;
	}
	
	public final FskOutputStream openOutputStream(Boolean bass, int headLength) {
		if (!open) {
			throw sneakyThrow(new FskException("FskSocket is close"));
		}
		if (inParams != null && outParams != null) {
			try {
				synchronized (this) {
					if (outputStream == null && engine.isPlaying()) {
						throw sneakyThrow(new FskException("Audio is using by other"));
					}
					if (!engine.isPlaying()) {					
						outputStream = new FskOutputStream(engine, started, bass, headLength);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Rewraps with the original message, including the busy message thrown above.
				throw sneakyThrow(new FskException(e.getMessage()));
			}
		} else
		{
			throw sneakyThrow(new FskException("FskCodeParams is null"));
		}
	    return outputStream;
	}
	
	public final void close() {
		if (!open) {
			return;
		}
		try {
			if (outputStream != null) {
			    outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (inputStream != null) {
			    inputStream.close();
			    // Busy-waits, with no sleep, until the input side reports finished.
			    while (!inputStream.isFinished()) {
			    	
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set only after both closes, so a second call returns at once.
		open = false;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
