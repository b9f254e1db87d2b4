/*
 * Base class that gates the opening and closing of the record and play sides with two Flag
 * objects, each checked and changed under its own lock, and leaves the device work to subclass
 * hooks. A third flag, runFlag, tells the recording thread whether to read, and finished is set by
 * that thread once it has let go of the recorder.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;

public abstract class AudioEngine {
	
	private static LoggerUtils logger = LoggerUtils.getInstance(AudioEngine.class);
	
	protected Flag recordFlag = new Flag();
	protected Flag playFlag = new Flag();
	protected Flag runFlag = new Flag();
	
	protected AudioCallback callback = null;
	
	protected ToneParams inputParams = null;
	protected ToneParams outputParams = null;
	protected volatile boolean finished=false;
	
	public AudioEngine(ToneParams input, ToneParams output) {
		inputParams = input;
		outputParams = output;
		
	}
	
	/**
	 * recordFlag is set before startRecording because the recording thread loops only while it is
	 * true; a second open returns false without touching the device.
	 */
	public final boolean openRecord(Boolean bass) {
		synchronized (recordFlag) {
			if (!recordFlag.set) {
				recordFlag.set = true;
				startRecording(bass);
			} else {
				return false;
			}
			return true;
		}
	}
	
	public final boolean isFinished() {
		return this.finished;
	}
	
	/**
	 * Unlike openRecord, the flag is set only after startPlaying has run.
	 */
	public final boolean openPlay(Boolean echo) {
		synchronized (playFlag) {
			if (!playFlag.set) {
				startPlaying(echo);
				playFlag.set = true;
			} else {
				return false;
			}
			return true;
		}
	}
	
	public final void stopRecord() {
		synchronized (recordFlag) {
			if (recordFlag.set) {
				recordFlag.set = false;
				stopRecording();
			}
		}
	}

	public final void stopPlay() {
		synchronized (playFlag) {
			if (playFlag.set) {
				playFlag.set = false;
				stopPlaying();
			}
		}
	}
	
	public final void setRunning(boolean action) {
		synchronized (runFlag) {
			runFlag.set = action;
		}
	}
	
	/**
	 * Clears the flag without taking the lock or calling stopRecording, so the next openRecord can
	 * start again.
	 */
	public final void markRecordingStopped(boolean freed) {
		recordFlag.set = false;
	}

	public final void markPlayingStopped(boolean freed) {
		playFlag.set = false;
	}

	protected abstract void startRecording(Boolean bass);

	protected abstract void startPlaying(Boolean echo);

	public final boolean isRecording() {
		return recordFlag.set;
	}
	
	public final boolean isPlaying() {
		return playFlag.set;
	}
		
	protected abstract void stopRecording();

	protected abstract void stopPlaying();

	public abstract void playData(byte[] drainedBuff, int outBuffLen);
	
	public final ToneParams getInputParams() {
		return inputParams;
	}
	
	public final ToneParams getOutputParams() {
		return outputParams;
	}
	
	public final void setCallback(AudioCallback cb) {
		this.callback = cb;
	}

}
