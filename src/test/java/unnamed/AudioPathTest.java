package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fenreria.android.remote.lib.StringUtil;

import dongle.AudioJackDongle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine, output stream and link under the library, at the default settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPathTest {

	private static DeviceInfo device() {
		DeviceInfo device = new DeviceInfo();
		device.sendSpeed = "1";
		device.inSampleFrequency = "8000";
		device.outSampleFrequency = "8000";
		device.headLength = "300";
		device.soundEffect = "0";
		device.pauseType = "0";
		device.lastReading = "0";
		device.decodeParam = "1";
		device.playTime = "0";
		return device;
	}

	private static ToneParams params() {
		return new ToneParams(2000, 1000, 8000, 2, 1000, CodecType.F2FTYPE);
	}

	@Test
	public void closingTheOutputStreamPlaysWhatWasNotFlushed() throws Exception {
		AudioJackDongle dongle = new AudioJackDongle("IR0042");
		AndroidAudio audio = new AndroidAudio(params(), params(), device());
		FskOutputStream out = new FskOutputStream(audio, true, false, 300);
		out.setupEncoder(params(), 300);
		byte[] code = StringUtil.HexToBin("55AA55AA");
		out.write(FrameBuilder.buildDataFrame(code));
		out.close();
		assertArrayEquals(code, dongle.lastEmitted());
	}

	@Test
	public void aRecorderThatFailsToStopIsReplaced() {
		AndroidAudio audio = new AndroidAudio(params(), params(), device());
		AudioRecord stale = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4000);
		stale.release();
		audio.recorder = stale;
		audio.openRecord(false);
		assertNotSame(stale, audio.recorder);
		audio.stopRecord();
		while (!audio.isFinished()) {
			Thread.yield();
		}
	}

	@Test
	public void theLinkTakesNoDeviceAfterConnecting() throws Exception {
		AudioLink link = AudioLink.getInstance();
		link.applyParams(device());
		link.connect(5000, true, device());
		try {
			link.applyParams(null);
		} finally {
			link.disconnect();
		}
	}
}
