import android.content.Context;
import android.media.AudioManager;

import com.fenreria.android.remote.comm.RemoteControlLib;
import com.fenreria.android.remote.db.DBBean;
import com.fenreria.android.remote.db.DBOperator;
import com.fenreria.android.remote.db.StudyData;
import com.fenreria.android.remote.lib.StringUtil;

import dongle.AudioJackDongle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an app does with the library, against the dongle stand-in of stubs/:
 * mvn -B test -Dtest=RemoteControlExample
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		AudioJackDongle dongle = new AudioJackDongle("IR0042");
		System.out.println("music volume before: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		RemoteControlLib lib = RemoteControlLib.GetInstance(context);
		System.out.println("music volume in use: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		System.out.println("getKSN(): " + lib.getKSN());
		System.out.println("open(): " + lib.open());

		byte[] tv = StringUtil.HexToBin("A1B2C3D4E5F60718");
		dongle.pointAt(tv);
		StudyData learned = lib.startStudy(7);
		System.out.println("startStudy(7): " + (learned == null ? null : learned.getData()));
		Map<String, String> where = new HashMap<String, String>();
		where.put("keyid=", "7");
		List rows = DBOperator.GetInstance(context).queryBeanList(DBBean.TB_REMOTEDATA, where);
		StudyData row = (StudyData) rows.get(0);
		System.out.println("TB_REMOTEDATA row: viewid=" + row.viewid + " keyid=" + row.keyid
				+ " data=" + row.data + " tsave=" + row.tsave);
		System.out.println("startSend(1, 7): " + lib.startSend(1, 7) + ", dongle emitted "
				+ hex(dongle.lastEmitted()) + " (kept code, sent by id)");

		dongle.keepCodes(false);
		dongle.pointAt(StringUtil.HexToBin("0102030405060708090A"));
		System.out.println("startStudy(8): " + lib.startStudy(8).getData());
		System.out.println("startSend(1, 8): " + lib.startSend(1, 8) + ", dongle emitted "
				+ hex(dongle.lastEmitted()) + " (unkept code, sent as data)");

		byte[] other = StringUtil.HexToBin("55AA55AA");
		System.out.println("write(55AA55AA, 4): " + lib.write(other, 4) + ", dongle emitted "
				+ hex(dongle.lastEmitted()));

		dongle.pointAt(StringUtil.HexToBin("CAFEBABE"));
		System.out.println("write(301040, 3): " + lib.write(new byte[] { 0x30, 0x10, 0x40 }, 3));
		byte[] buffer = new byte[64];
		int len = lib.read(buffer, buffer.length);
		System.out.println("read(buffer, 64): " + len + " bytes " + StringUtil.BinToHex(buffer, 0, len));

		System.out.println("close(): " + lib.close());
		System.out.println("music volume after: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private static String hex(byte[] b) {
		return b == null ? "nothing" : StringUtil.BinToHex(b, 0, b.length);
	}
}
