/*
 * Tracks headset plug broadcasts for a RemoteControlLib, setting its devicestate to false on
 * unplug and true on plug.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenreria.android.remote.comm.RemoteControlLib;

public final class HeadsetReceiver extends BroadcastReceiver {
	private RemoteControlLib lib;

	private HeadsetReceiver(RemoteControlLib lib) {
		this.lib = lib;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Other actions are ignored; the extras must carry the int fields state and microphone.
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			int headsetPlugged = intent.getExtras().getInt("state");
			int hasMicrophone = intent.getExtras().getInt("microphone");
			lib.logger.debug("----state:" + headsetPlugged + "microphone"
					+ hasMicrophone);
			// The extra plug and microphone line is logged only while lib.state is 2.
			if (lib.state == 2)
				lib.logger.debug("received ACTION_HEADSET_PLUG: "
					+ ((headsetPlugged == 0) ? "Unplugged" : "Plugged") + " "
					+ ((hasMicrophone == 1) ? "Present" : "NotPresent"));
			// A state other than 0 or 1 leaves devicestate as it was.
			if (headsetPlugged == 0) {
				lib.logger.debug("耳机拔出");
				lib.devicestate = false;
			} else if (headsetPlugged == 1) {
				lib.devicestate = true;
				if (hasMicrophone == 1) {
					lib.logger.debug("带麦克风的耳机插入");
				} else {
					lib.logger.debug("无麦克风的耳机插入");
				}
			}

		}
	}

	// The byte parameter only distinguishes this constructor from the private one.
	public HeadsetReceiver(RemoteControlLib lib, byte flag) {
		this(lib);
	}

}
