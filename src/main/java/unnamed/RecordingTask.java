/*
 * Body of the capture thread, reading AndroidAudio's recorder, buffer and flags directly. In P2P
 * mode it starts the recorder once and reads while recordFlag holds, skipping reads while runFlag
 * is false. Otherwise it reads in bursts while runFlag holds, stopping the recorder between bursts
 * and creating or restarting it when the next burst begins. Either way it ends by dropping the
 * recorder and setting finished.
 */
package unnamed;

import android.media.AudioRecord;

final class RecordingTask implements Runnable {

	private AndroidAudio owner;
	
	private final Boolean record;

	RecordingTask(AndroidAudio audio, Boolean isP2P) {
		record = isP2P;
		owner = audio;
	}

	@Override
	public final void run() {
		if(record){
			int bytesRead;
			owner.recorder.startRecording();		
			while (owner.recordFlag.set) {
				if(!owner.runFlag.set) 
					continue;
				bytesRead = owner.recorder.read(owner.recordBuffer, 0, owner.recordBuffer.length);
				if(bytesRead > 0) {
					// The whole buffer is handed over on any positive read, whatever bytesRead is.
					owner.callback.onAudioData(owner.recordBuffer);
				}
			}
			try {
				owner.recorder.stop();
				owner.recorder.release();
				owner.recorder.getState();
				owner.recorder = null;
				owner.finished = true;
			} catch (Exception e) {
				owner.recorder.stop();
				owner.recorder.release();
				e.printStackTrace();
				owner.recorder = null;
				owner.finished = true;
			}
			return;
		}
		
		try {
			int bytesRead;

			while (owner.recordFlag.set) {

				while (owner.runFlag.set) {
					// Recreated here after a lastReading "1" pause has released it.
					if (owner.recorder == null) {
						owner.recorder = new AudioRecord(owner.audioSource, owner.sampleRate, owner.recordChannelConfig, owner.audioFormat, owner.recordBufferSize);
					}
					
					if (owner.recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
						owner.recorder.startRecording();
					}
					
					bytesRead = owner.recorder.read( owner.recordBuffer, 0, owner.recordBuffer.length);
					
					if (bytesRead > 0) {
						owner.callback.onAudioData(owner.recordBuffer);
					}
				}

				owner.recorder.stop();				
				if (owner.config.lastReading.equals("1")) {
					owner.recorder.release();
					AndroidAudio.logger.debug(" audioRecorder.release() ");
					owner.recorder = null;
					owner.finished = true;
				}
				
				// Spins until runFlag is set again, for example by playData, or recording is
				// stopped.
				while (!owner.runFlag.set && owner.recordFlag.set) {
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clears the flags so the loops cannot resume; the cleanup below still runs.
			owner.stopRecording();
		}

		try {
			if (owner.recorder != null) {
				owner.recorder.release();
				AndroidAudio.logger.debug("audioRecorder.getState()"+owner.recorder.getState());
				owner.recorder.getState();
			}
			owner.recorder = null;
			owner.finished = true;
		} catch (Exception e) {
			if(owner.recorder!=null){
				owner.recorder.stop();
				owner.recorder.release();
			}
			e.printStackTrace();
			owner.recorder = null;
			owner.finished = true;
		}
	}
}
