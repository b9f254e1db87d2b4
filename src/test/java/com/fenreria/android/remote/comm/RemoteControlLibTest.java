package com.fenreria.android.remote.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;

import com.fenreria.android.remote.db.DBBean;
import com.fenreria.android.remote.db.DBOperator;
import com.fenreria.android.remote.db.DBParameter;
import com.fenreria.android.remote.db.StudyData;
import com.fenreria.android.remote.lib.LoggerUtils;
import com.fenreria.android.remote.lib.StringUtil;

import dongle.AudioJackDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's jobs, through its public calls, against the dongle stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlLibTest {
	private static final byte[] CODE = StringUtil.HexToBin("A1B2C3D4E5F60718");

	private Context context;
	private AudioManager audio;
	private AudioJackDongle dongle;
	private RemoteControlLib lib;
	private final List<Integer> states = new ArrayList<Integer>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Shadows.shadowOf(audio).setStreamMaxVolume(100);
		dongle = new AudioJackDongle("IR0042");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				states.add(intent.getIntExtra("state", -1));
			}
		}, new IntentFilter(RemoteControlLib.class.getName()), Context.RECEIVER_EXPORTED);
	}

	@After
	public void tearDown() {
		RemoteControlLib.GetInstance(context).close();
	}

	private List<Integer> broadcasts() {
		ShadowLooper.idleMainLooper();
		return states;
	}

	private StudyData row(int keyid) {
		Map<String, String> where = new HashMap<String, String>();
		where.put("viewid=", "1");
		where.put("keyid=", String.valueOf(keyid));
		List rows = DBOperator.GetInstance(context).queryBeanList(DBBean.TB_REMOTEDATA, where);
		return rows.isEmpty() ? null : (StudyData) rows.get(0);
	}

	@Test
	public void getInstanceSetsMusicVolumeAndSavesTheOldSettings() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		lib = RemoteControlLib.GetInstance(context);
		assertEquals(85, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals("0", context.getSharedPreferences("Config", 0).getString("AudioMode", null));
		assertEquals("3", context.getSharedPreferences("Config", 0).getString("AudioVolume", null));
	}

	@Test
	public void getInstanceTakesTheVolumeOfThePhoneRow() {
		DBParameter phone = new DBParameter("ROBOLECTRIC", "15", "1", "0", "8000", "8000", "300", "0", "0");
		phone.setStreamVolume("40");
		DBOperator.GetInstance(context).insert(DBBean.TB_PHONE_PARAMETER, phone);
		lib = RemoteControlLib.GetInstance(context);
		assertEquals(40, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void closeRestoresRingerModeAndVolume() {
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		lib = RemoteControlLib.GetInstance(context);
		assertEquals(0, lib.close());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void getKsnAndOpenReadTheDonglesSerial() {
		lib = RemoteControlLib.GetInstance(context);
		assertEquals(StringUtil.BinToHex("IR0042".getBytes(), 0, 6), lib.getKSN());
		assertEquals(0, lib.open());
	}

	@Test
	public void aSilentDongleTimesOutWithItsBroadcasts() {
		dongle.unplug();
		lib = RemoteControlLib.GetInstance(context);
		assertEquals("", lib.getKSN());
		assertEquals(-1, lib.open());
		assertNull(lib.startStudy(3));
		List<Integer> sent = broadcasts();
		assertEquals(Integer.valueOf(7), sent.get(0));
		assertEquals(Integer.valueOf(8), sent.get(sent.size() - 1));
	}

	@Test
	public void startStudyStoresTheLearnedCode() {
		lib = RemoteControlLib.GetInstance(context);
		dongle.pointAt(CODE);
		StudyData learned = lib.startStudy(7);
		assertEquals("A1B2C3D4E5F60718", learned.getData());
		StudyData row = row(7);
		assertEquals("A1B2C3D4E5F60718", row.data);
		assertEquals("0", row.tsave);
		assertTrue(broadcasts().containsAll(Arrays.asList(3, 4, 5)));
	}

	@Test
	public void startSendEmitsTheLearnedCodeByIdOrAsData() {
		lib = RemoteControlLib.GetInstance(context);
		dongle.pointAt(CODE);
		lib.startStudy(7);
		assertTrue(lib.startSend(1, 7));
		assertArrayEquals(CODE, dongle.lastEmitted());

		byte[] other = StringUtil.HexToBin("0102030405");
		dongle.keepCodes(false);
		dongle.pointAt(other);
		lib.startStudy(8);
		assertEquals("1", row(8).tsave);
		assertTrue(lib.startSend(1, 8));
		assertArrayEquals(other, dongle.lastEmitted());

		assertFalse(lib.startSend(1, 9));
	}

	@Test
	public void writeSendsOtherDataOut() {
		lib = RemoteControlLib.GetInstance(context);
		byte[] data = StringUtil.HexToBin("55AA55AA");
		assertEquals(0, lib.write(data, data.length));
		assertArrayEquals(data, dongle.lastEmitted());
	}

	@Test
	public void writeOfTheLearnCommandThenReadReturnsTheCode() throws Exception {
		lib = RemoteControlLib.GetInstance(context);
		dongle.pointAt(CODE);
		lib.write(new byte[] { 0x30, 0x10, 0x40 }, 3);
		byte[] buffer = new byte[64];
		assertEquals(CODE.length, lib.read(buffer, buffer.length));
		assertArrayEquals(CODE, Arrays.copyOf(buffer, CODE.length));
	}

	@Test
	public void headsetPlugFollowsIntoDevicestate() {
		lib = RemoteControlLib.GetInstance(context);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		ShadowLooper.idleMainLooper();
		assertTrue(lib.devicestate);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		ShadowLooper.idleMainLooper();
		assertFalse(lib.devicestate);
	}

	@Test
	public void debugLoggingCapturesBothDirectionsToWavFiles() throws Exception {
		ShadowLog.setLoggable(LoggerUtils.TAG, Log.DEBUG);
		lib = RemoteControlLib.GetInstance(context);
		lib.getKSN();
		File dir = new File(Environment.getExternalStorageDirectory(), "examplecorp");
		int found = 0;
		for (File f : dir.listFiles()) {
			RandomAccessFile wav = new RandomAccessFile(f, "r");
			wav.seek(40);
			int dataLength = Integer.reverseBytes(wav.readInt());
			assertTrue(f.getName(), dataLength > 0);
			assertEquals(f.getName(), wav.length() - 44, dataLength);
			wav.close();
			found += f.getName().startsWith("in_") ? 1 : f.getName().startsWith("out_") ? 10 : 100;
		}
		assertEquals(11, found);
	}
}
