/*
 * Drives the device microphone and speaker for the audio engine. startRecording sizes a capture
 * buffer, builds an AudioRecord and hands it to a RecordingTask thread, which reads through this
 * object's package fields; startPlaying builds a streaming AudioTrack. playData plays one frame
 * and waits for it: it writes the frame padded with silence, sleeps for the frame's duration plus
 * a configured delay, then stops and releases the track, so the next call rebuilds it through
 * startPlaying. The shared runFlag links the two paths: when the device config's lastReading is
 * "1", capture is held off at start and only resumed after a frame has been played.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.BassBoost;

import com.fenreria.android.remote.lib.LoggerUtils;

import java.io.IOException;

/**
 * 该类中重写了音频 录制和播放 函数。
 * @用于 读取 当前基带采用编码 进行音频的 write 和 read
 * @调用 AudioTrack 和 AudioRecord 的JAVA 接口
 **/
public class AndroidAudio extends AudioEngine {
	
	static LoggerUtils logger = LoggerUtils.getInstance(AndroidAudio.class);
	
	/**
	 * Thread running the RecordingTask; stopRecording synchronizes on this object, so
	 * startRecording must have run before it.
	 */
	private Thread recordThread = null;

	/**
	 * Started, stopped, released and replaced by RecordingTask as well as here, hence package
	 * access.
	 */
	AudioRecord recorder = null;
	private AudioTrack player = null;
	
	private int playBufferSize = 0;
	
	private int channelCount = 1;
	private int bitsPerSample = 16;
	int recordBufferSize = 0;
	/**
	 * Filled by RecordingTask on each read and passed whole to the callback.
	 */
	byte[] recordBuffer;
	private int samplesPerChunk;
	
	private BassBoost bassBoost;
	private boolean bassBoostEnabled = false;
	/**
	 * Device settings; lastReading and playTime are read as strings on every start and play.
	 */
	DeviceInfo config = null;

	int audioSource = MediaRecorder.AudioSource.MIC;
	int sampleRate;
	private int playSampleRate;
	
	private int playChannelConfig = android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int recordChannelConfig = android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioFormat = android.media.AudioFormat.ENCODING_PCM_16BIT;

	private boolean recording;

	// silence padded after each played frame
	private static final byte[] SILENCE = new byte[49152];
	/**
	 * A 48-byte tail that playData writes after its wait, before the track is stopped.
	 */
	private final byte[] silence;

	public AndroidAudio(ToneParams inParams, ToneParams outParams, DeviceInfo device) {
		super(inParams, outParams);
		
		sampleRate = inputParams.sampleRate;
		playSampleRate = outputParams.sampleRate;
		silence = new byte[48];
		config = device;
	}

	@Override
	protected final void startRecording(Boolean isP2P) {
		recording = isP2P;
		
		// Chunk length scales with the rate: at 8000 Hz it is 4*8000*360/16000 = 720 samples, and
		// the next line turns that into 720*2*16*1/8 = 2880 bytes.
		samplesPerChunk = 4 * sampleRate * 360 / 16000;
	
		recordBufferSize = samplesPerChunk * 2 * bitsPerSample * channelCount / 8;
		
		// The platform minimum wins when it is larger, and samplesPerChunk is then recomputed from
		// the enlarged buffer.
		if (recordBufferSize < AudioRecord.getMinBufferSize(sampleRate,
				recordChannelConfig, audioFormat)) {
			recordBufferSize = AudioRecord.getMinBufferSize(sampleRate,
					recordChannelConfig, audioFormat);
			samplesPerChunk = recordBufferSize / (2 * sampleRate * channelCount / 8);
		}
		
		inputParams.extra = recordBufferSize * 2;
		recordBuffer = new byte[recordBufferSize];
		
		// -----------------------Recorder -----------------------------//
		try {
			// Any earlier recorder is stopped and released before a new one is created. A recorder
			// that fails to stop is still released and dropped.
			if (recorder != null) {
				logger.debug("创建之前audioRecorder不为空");
				recorder.stop();
				recorder.release();
				recorder.getState();
				recorder = null;
			}
		} catch (Exception e) {
			recorder.release();
			recorder = null;
		}

		if (recorder == null) 
			recorder = new AudioRecord(audioSource, sampleRate, recordChannelConfig, audioFormat, recordBufferSize);

		// Cleared here and set true again by RecordingTask once it has let go of the recorder.
		finished = false;
		runFlag.set = true;
		// With lastReading "1" the thread starts idle; playData sets runFlag after writing a
		// frame, so capture begins only once something has been played.
		if (config.lastReading.equals("1"))
			runFlag.set = false;

		RecordingTask reading = new RecordingTask(this, isP2P);
		
		recordThread = new Thread(reading);
		recordThread.setName("recording thread");		
		recordThread.start();
	}

	@Override
	protected final void startPlaying(Boolean bassBoost) {
		bassBoostEnabled = bassBoost;

		try {

			playBufferSize = AudioTrack.getMinBufferSize(playSampleRate,playChannelConfig, audioFormat);
			// The track buffer is raised to at least half the padded frame size and then doubled,
			// so it holds at least 24576*2 = 49152 bytes, one full padded frame.
			if (playBufferSize < SILENCE.length / 2) { // SILENCE.length/2
														// 输出buffer
														// 长度的一半 ,playbuff
														// 的设置是自己设置的
				playBufferSize = SILENCE.length / 2;
			}
			playBufferSize *= 2;

			try {
				if (player != null) {
					player.stop();
					player.release();
				}
			} catch (Exception e) {
			}
			player = new AudioTrack(AudioManager.STREAM_MUSIC, playSampleRate,
					playChannelConfig, audioFormat, playBufferSize,
					AudioTrack.MODE_STREAM);

			if (bassBoostEnabled) {
				try {
					if (this.bassBoost != null) this.bassBoost.release();
					// The effect is tied to the new track's audio session, with priority 0 and
					// strength 1000, the top of BassBoost's 0 to 1000 range; if any step fails,
					// playback goes on without it.
					this.bassBoost = new BassBoost(0, player.getAudioSessionId());
					this.bassBoost.setStrength((short) 1000);
					this.bassBoost.setEnabled(true);
				} catch (Exception e) {

				}
			}
			
			player.flush();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void stopRecording() {
		
		synchronized (recordThread) {
			recordFlag.set = false;
			// Clearing recordFlag ends the RecordingTask loops; runFlag is left true in P2P mode
			// and false otherwise.
			if (recording) {
			    runFlag.set = true;
			}
			else
				runFlag.set = false;
			recordThread.interrupt();			
		}		
	}

	@SuppressLint("NewApi")
	@Override
	protected final void stopPlaying() {
		
		// AudioEngine.stopPlay already holds this lock when it calls here; Java monitors are
		// reentrant, so the nested lock does not block.
		synchronized (playFlag) {
			playFlag.set = false;
			try {
				if (bassBoostEnabled && bassBoost != null) {
					bassBoost.release();
				}
				if (player != null) {
					player.stop();
					player.release();
					player = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void playData(byte[] buffer, int size) {
		if (!playFlag.set) {
			throw sneakyThrow(new IOException("play Audio is closed"));
		}

		try {
			// The track is released at the end of every call, so each frame normally rebuilds it
			// here with the last bass-boost choice.
			if (player == null) startPlaying(bassBoostEnabled);
			player.play();
			
			player.write(buffer, 0, size);
			// Padding tops the write up to the silence array's length: a 10000-byte frame gets
			// 39152 bytes of zeros, while a frame of 49152 bytes or more gets none.
			if (SILENCE.length - size > 0) {
				player.write(SILENCE, 0, SILENCE.length - size);
			}
			
			if (config.lastReading.equals("1")) {
				runFlag.set = true;
			}
			
			player.flush();

			// The wait in ms is 70, plus playTime when it parses as an integer, plus the frame
			// length: size counts bytes of 16-bit samples, so 16000 bytes at 8000 Hz add
			// 1000*16000/16000 = 1000 ms.
			int transportationTime = 70;
			try{
				transportationTime += Integer.valueOf(config.playTime);			
			}catch (Exception e) {
			}
			
			logger.error("ppmt."+"playtime"+config.playTime);
			
			transportationTime += (int) Math.ceil(1000 * size / (2 * playSampleRate));

			logger.debug("播放数据延时:" + transportationTime);
			// Blocking here makes playData, and so FskOutputStream.flush, return only after the
			// frame has had time to sound.
			Thread.sleep(transportationTime);		
			
			player.write(silence, 0, silence.length);
			player.flush();

			Thread.sleep(10);
			
			player.stop();
			player.release();
			player = null;
		} catch (Exception e) {
			// Any failure, an interrupted sleep included, reaches the caller as an unchecked
			// IOException carrying only the message.
			throw sneakyThrow(new IOException(e.getMessage()));
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
