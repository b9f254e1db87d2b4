/*
 * An OutputStream that turns written bytes into modulated audio. Bytes collect in a 1024-byte
 * buffer, and each flush encodes them with the tone or FSK encoder chosen by the output modem
 * type, puts the current preamble in front, and plays the result through AudioEngine.playData,
 * which blocks until it has sounded. Played frames are also copied to a wave file while that
 * capture is running. setupEncoder must run before any preamble is sent; until then frames go out
 * without one. Once closed, write, flush and close all throw.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.BitSet;

public class FskOutputStream extends OutputStream {

	private static LoggerUtils logger = LoggerUtils.getInstance(FskOutputStream.class);

	private AudioEngine audio = null;
	
	private ToneEncoder f2fEncoder = null;
	private FskModulator fskEncoder = null;
	
	private ByteBuffer buffer = null;
	private byte[] bufferBytes = null;
	
	private Byte lock = new Byte((byte)0);

	private WaveFileStream waveStream = null;
	
	private StateListener listener = null;

	private boolean opened = true;
	private static Byte staticLock = new Byte((byte)0);

	/**
	 * The static lock makes constructors run one at a time; an engine that is already playing is
	 * refused, otherwise the play flag is cleared and openPlay must succeed.
	 */
	public FskOutputStream(AudioEngine audio, boolean isAdaptive, boolean bass, int headLength) {

		synchronized (staticLock) {
			this.audio = audio;
			
			if (this.audio.isPlaying()) {
				throw sneakyThrow(new FskIOException(this, "Play Audio is opened"));
			}

			audio.markPlayingStopped(false);
			
			if (!audio.openPlay(bass)) {
				throw sneakyThrow(new FskIOException(this, "Play Audio device open failed"));
			}

			// codec define
			if (audio.getOutputParams().modemType == CodecType.F2FTYPE) {				
				f2fEncoder = new ToneEncoder(audio.getOutputParams(),isAdaptive, headLength);
			}
			else if (audio.getOutputParams().modemType == CodecType.FSKTYPE) {
				fskEncoder = new FskModulator(audio.getOutputParams(), isAdaptive, headLength);
			}
			
			// Writes flush automatically once these 1024 bytes are full.
			buffer = ByteBuffer.allocate(1024);
			bufferBytes = new byte[buffer.limit()];

			waveStream = new WaveFileStream(audio);
			logger.debug("FskOutputStream is inited.....");
		}
	}

	@Override
	public void write(int oneByte) {
		if (!opened) {
			throw sneakyThrow(new IOException("FskOutputStream is close"));
		}
		synchronized (lock) {
			buffer.put((byte)oneByte);

			if (buffer.position() == buffer.limit()) {
				flush();
			}
		}
	}
	
	/**
	 * Reconfigures whichever encoder the modem type selected and rebuilds the preamble from it;
	 * with no matching encoder the preamble stays as it was.
	 */
	public final void setupEncoder(ToneParams params, int headLength) {
		
		if (audio.getOutputParams().modemType == CodecType.F2FTYPE) {
		    if (f2fEncoder != null) {
		    	f2fEncoder.reconfigure(params, headLength);
		    }
		}
		else if (audio.getOutputParams().modemType == CodecType.FSKTYPE) {
			if (fskEncoder != null) {
				fskEncoder.configure(params, headLength);
			}
		}
		
		if(audio.getOutputParams().modemType==CodecType.F2FTYPE && f2fEncoder != null) {
			logger.debug("F2F前导码编码开始");
			preamble = f2fEncoder.toBytes();
			logger.debug("F2F前导码编码结束" + "  前导码长度:" + preamble.length);
		}
		else if(audio.getOutputParams().modemType==CodecType.FSKTYPE && fskEncoder != null) {
			preamble = fskEncoder.buildPreamble();
		}
		
	}
	
	private byte[] preamble = null;
	
	
	private BitSet sentBits = new BitSet(10240);//10K bit 缓存 
	
	private int count = 0;
	
	@Override
	public void flush() {
		if (!opened) {
			throw sneakyThrow(new IOException("FskOutputStream is close"));
		}
		synchronized (lock) {
			// buffer.get advances the position to rest, so the check below and the encoder calls
			// use rest as the length; 5 written bytes are encoded from bytes 0 to 4 of
			// bufferBytes.
			int rest = buffer.position();
			if (rest > 0) {
				
				buffer.position(0);
				buffer.get(bufferBytes,0,rest);

				if (buffer.position() > 0) {
					EncodedFrame encoded = null;

					if(audio.getOutputParams().modemType == CodecType.F2FTYPE)
						encoded = f2fEncoder.encodeFrame(bufferBytes, 0, buffer.position());
					else if(audio.getOutputParams().modemType == CodecType.FSKTYPE)
						encoded = fskEncoder.modulate(bufferBytes, 0, buffer.position());
					
					// The preamble goes out in the same playData call as the frame, ahead of it.
					if (preamble != null) {
						// 先提交前导码数据
						byte[] frame=new byte[preamble.length+encoded.length];
						System.arraycopy(preamble, 0, frame, 0, preamble.length);
						System.arraycopy(encoded.data, 0, frame, preamble.length,encoded.length);
						logger.debug("编码完成");
						sendFrame(frame, frame.length);//发送编码
					}
					else {
						sendFrame(encoded.data, encoded.length);//发送编码
					}
				}
				
				// Resetting the position discards the bytes just played, so the next write starts
				// at 0.
				buffer.position(0);
				
			}
		}
	}
	
	/**
	 * Playback or wave-file errors are printed and not passed on, so flush returns normally.
	 */
	private void sendFrame(byte[] buffer, int size) {
		try {
			audio.playData(buffer, size);
			if (waveStream.isRunning()) {
				waveStream.write(buffer, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays what is still buffered. A second close throws IOException. After close, write and
	 * flush also throw.
	 */
	@Override
	public void close() throws IOException {
		
		if (!opened) {
			throw new IOException("FskOutputStream is close");
		}
		// flush runs before opened is cleared, because flush itself throws on a closed stream.
		flush();
		opened = false;
		
		if (audio != null) audio.stopPlay();
		
		logger.debug("FskOutputStream is closeed.....");
	}

	/**
	 * Switches on wave-file capture of played frames and returns what WaveFileStream.setRunning
	 * reports.
	 */
	public final boolean startRecording(boolean isP2P) {
		return waveStream.setRunning(true);
	}
	
	public final void setRecordFile(String path, String fileName) throws IOException {
		waveStream.open(path,fileName);
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
