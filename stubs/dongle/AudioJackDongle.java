/*
 * Stand-in for the infrared dongle on the phone's audio jack. It is not the device and runs only
 * under Robolectric: it hears what the library plays (ShadowAudioTrack), demodulates the library's
 * 'M' frames with a small modem of its own, and answers through the microphone (ShadowAudioRecord)
 * with 'm' frames, paced at real time. Every answer is computed from what it decoded: its serial for
 * a search; for a learn command an acknowledge and then the code a caller pointed at it; for a send
 * by id or by data the code it would emit as infrared, kept for the caller to read.
 */
package dongle;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AudioJackDongle implements ShadowAudioTrack.OnAudioDataWrittenListener,
		ShadowAudioRecord.AudioRecordSource {
	// The line code at send speed 1: 1000 symbols a second, tone 1 at 1000 Hz, tone 0 at 2000 Hz.
	private static final int BAUD = 1000;
	private static final int TONE_ONE = 1000;
	private static final int TONE_ZERO = 2000;
	private static final int LEVEL = 16000;
	private static final byte BATTERY = 0x50;

	private final byte[] serial;
	private final Map<String, byte[]> kept = new HashMap<String, byte[]>();
	private boolean keepCodes = true;
	private byte[] pointed;
	private volatile byte[] emitted;
	private int rate = 8000;
	private byte[] reply = new byte[0];
	private int replyPos = 0;

	/** Plugs a dongle with this serial number into the audio jack. */
	public AudioJackDongle(String serial) {
		this.serial = serial.getBytes(StandardCharsets.US_ASCII);
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSource(this);
	}

	/** A remote control pointed at the dongle: the code it learns on the next learn command. */
	public synchronized void pointAt(byte[] code) {
		pointed = code;
	}

	/** Whether learned codes are kept in the dongle (status 00) or handed to the phone (F3). */
	public synchronized void keepCodes(boolean keep) {
		keepCodes = keep;
	}

	/** The last code sent out as infrared, or null. */
	public byte[] lastEmitted() {
		return emitted;
	}

	/** From now on the microphone hears only silence and nothing played is answered. */
	public synchronized void unplug() {
		reply = new byte[0];
		ShadowAudioTrack.removeAudioDataListener(this);
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		byte[] frame = demodulate(data, format.getSampleRate());
		if (frame != null) {
			synchronized (this) {
				rate = format.getSampleRate();
				answer(frame);
			}
		}
	}

	private void answer(byte[] cmd) {
		int type = cmd[0];
		if (type == 0x01) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(BATTERY);
			body.write(new byte[] { 0x01, 0x00, 0x00, (byte) serial.length }, 0, 4);
			body.write(serial, 0, serial.length);
			say(body.toByteArray());
		} else if (type == 0x06 && cmd.length >= 6) {
			say(new byte[] { BATTERY, 0x06, (byte) 0x80 });
			if (pointed != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] head = { BATTERY, 0x06, keepCodes ? 0x00 : (byte) 0xF3,
						(byte) (pointed.length >> 8), (byte) pointed.length, 0, 0, 0 };
				body.write(head, 0, head.length);
				body.write(pointed, 0, pointed.length);
				if (keepCodes) {
					kept.put(key(cmd), pointed);
				}
				pointed = null;
				say(body.toByteArray());
			}
		} else if (type == 0x09 && cmd.length >= 6) {
			if (kept.containsKey(key(cmd))) {
				emitted = kept.get(key(cmd));
			}
		} else if (type == 0x08 && cmd.length >= 5) {
			emitted = Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xFF));
		}
	}

	private static String key(byte[] cmd) {
		return (cmd[3] & 0xFF) + "/" + ((cmd[4] & 0xFF) * 256 + (cmd[5] & 0xFF));
	}

	/**
	 * Queues an 'm' frame for the microphone: a lead of tone 1, 'm', length, body, XOR checksum,
	 * eight 0x7F pad bytes, a short tail of tone 1, then silence that ends the burst.
	 */
	private void say(byte[] body) {
		byte[] frame = new byte[body.length + 4 + 8];
		frame[0] = 'm';
		frame[1] = (byte) (body.length >> 8);
		frame[2] = (byte) body.length;
		System.arraycopy(body, 0, frame, 3, body.length);
		for (int i = 0; i < body.length + 3; i++) {
			frame[body.length + 3] ^= frame[i];
		}
		Arrays.fill(frame, body.length + 4, frame.length, (byte) 0x7F);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		pcm.write(reply, replyPos, reply.length - replyPos);
		for (int i = 0; i < 100; i++) {
			symbol(pcm, 1);
		}
		for (byte b : frame) {
			symbol(pcm, 0);
			for (int bit = 0; bit < 8; bit++) {
				symbol(pcm, (b >> bit) & 1);
			}
			symbol(pcm, 1);
		}
		for (int i = 0; i < 10; i++) {
			symbol(pcm, 1);
		}
		pcm.write(new byte[rate / 5 * 2], 0, rate / 5 * 2);
		reply = pcm.toByteArray();
		replyPos = 0;
	}

	/** One symbol of a square wave that starts high, so that every boundary is a zero crossing. */
	private void symbol(ByteArrayOutputStream pcm, int bit) {
		int n = rate / BAUD;
		int halves = 2 * (bit == 1 ? TONE_ONE : TONE_ZERO) / BAUD;
		for (int i = 0; i < n; i++) {
			int v = (i * halves / n) % 2 == 0 ? LEVEL : -LEVEL;
			pcm.write(v);
			pcm.write(v >> 8);
		}
	}

	/**
	 * Reads the symbols of one played buffer by the energy at each tone, then the bytes (a 0 start
	 * bit, 8 bits least significant first, a stop bit), and returns the payload of a well-formed 'M'
	 * frame, or null.
	 */
	static byte[] demodulate(byte[] pcm, int sampleRate) {
		double perSymbol = (double) sampleRate / BAUD;
		int samples = pcm.length / 2;
		int symbols = (int) (samples / perSymbol);
		int[] bits = new int[symbols];
		int count = 0;
		for (int k = 0; k < symbols; k++) {
			int from = (int) Math.round(k * perSymbol);
			int to = (int) Math.round((k + 1) * perSymbol);
			double one = energy(pcm, from, to, TONE_ONE, sampleRate);
			double zero = energy(pcm, from, to, TONE_ZERO, sampleRate);
			if (Math.max(one, zero) < 1e3) {
				break;
			}
			bits[count++] = zero > one ? 0 : 1;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i + 9 < count; i++) {
			if (bits[i] == 0) {
				int b = 0;
				for (int bit = 0; bit < 8; bit++) {
					b |= bits[i + 1 + bit] << bit;
				}
				bytes.write(b);
				i += 9;
			}
		}
		byte[] f = bytes.toByteArray();
		if (f.length < 4 || f[0] != 'M') {
			return null;
		}
		int len = (f[1] & 0xFF) * 256 + (f[2] & 0xFF);
		if (f.length < len + 4) {
			return null;
		}
		byte check = 0;
		for (int i = 0; i < len + 3; i++) {
			check ^= f[i];
		}
		return check == f[len + 3] ? Arrays.copyOfRange(f, 3, 3 + len) : null;
	}

	private static double energy(byte[] pcm, int from, int to, int freq, int sampleRate) {
		double re = 0, im = 0;
		for (int i = from; i < to; i++) {
			short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			double w = 2 * Math.PI * freq * i / sampleRate;
			re += s * Math.cos(w);
			im += s * Math.sin(w);
		}
		return Math.hypot(re, im) / Math.max(1, to - from);
	}

	/** The microphone: what the dongle is saying, else silence, at real-time pace. */
	@Override
	public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
		int sampleRate;
		synchronized (this) {
			int n = Math.min(size, reply.length - replyPos);
			System.arraycopy(reply, replyPos, audioData, offset, n);
			Arrays.fill(audioData, offset + n, offset + size, (byte) 0);
			replyPos += n;
			sampleRate = rate;
		}
		try {
			Thread.sleep(size * 1000L / (2 * sampleRate));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}
}
