/*
 * Turns bytes into 16-bit little-endian PCM of a continuous-phase FSK signal, where each bit is
 * one symbol of about sampleRate/baudRate samples, at markFreq for 1 and spaceFreq for 0.
 * buildPreamble emits alternating lead tones and a mark trail, then saves the sample remainder and
 * phase; modulate restores that saved state, so each frame starts exactly where the preamble
 * ended. The rate and frequency fields are static, so constructing or configuring any instance
 * changes them for every instance.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;
import com.fenreria.android.remote.lib.StringUtil;

import java.util.ArrayList;

public class FskModulator {

	private LoggerUtils logger = LoggerUtils.getInstance(FskModulator.class);

	private ToneParams config = null;

	private boolean withHeader = false;

	private static int sampleRate = 16000;
	private static int baudRate = 1200;
	private static int markFreq = 1200;
	private static int spaceFreq = 2200;
	private double sampleRemainder = 0.0;
	private double phase = 0.0;
	private int sampleCount = 0;
	private double savedRemainder = 0.0;
	private double savedPhase = 0.0;
	private ArrayList chunks = new ArrayList();
	private int minLeadSymbols = 80;

	private int leadSymbols;
	private int stopSymbols;
	private int trailSymbols = 80;

	public FskModulator(ToneParams toneParams, boolean useheader, int leadms) {
		config = toneParams;
		withHeader = useheader;
		sampleRate = config.sampleRate;
		baudRate = config.baudRate;
		markFreq = config.lowFreq;
		spaceFreq = config.highFreq;

		// Each stop loop adds three mark symbols; at 1200 baud this gives 20 loops, or 60 symbols.
		stopSymbols = (baudRate * 50) / 3000;
		// Each 0/1 pair lasts 2/baudRate seconds, so this pair count fills leadms milliseconds;
		// for example, 500 ms at 1200 baud gives 300 pairs, and any result below minLeadSymbols is
		// raised to it.
		if ((leadms * baudRate) / 2000 < minLeadSymbols) {
			leadSymbols = minLeadSymbols;
		} else {
			leadSymbols = (leadms * baudRate) / 2000;
		}
	}

	public final void configure(ToneParams tp, int leadms) {
		config = tp;
		sampleRate = config.sampleRate;
		baudRate = config.baudRate;
		markFreq = config.lowFreq;
		spaceFreq = config.highFreq;
		stopSymbols = (baudRate * 50) / 3000;
		if ((leadms * baudRate) / 2000 < minLeadSymbols) {
			leadSymbols = minLeadSymbols;
		} else {
			leadSymbols = (leadms * baudRate) / 2000; // 时间长度T = sampleCount /
														// sampleRate
		}
	}

	public final byte[] buildPreamble() {
		sampleCount = 0;
		chunks.clear();
		if (leadSymbols != 0) {
			for (int i = 0; i < leadSymbols; i++) {
				chunks.add(generateTone(0));
				chunks.add(generateTone(1));
			}
		}
		if (trailSymbols != 0) {
			for (int i = 0; i < trailSymbols; i++) {
				chunks.add(generateTone(1));
			}
		}
		// sampleCount has been summed by generateTone, so the buffer holds exactly two bytes per
		// sample, with the low byte first.
		byte[] data = new byte[sampleCount * 2];
		int idx = 0;
		for (int i = 0; i < chunks.size(); i++) {
			for (int j = 0; j < ((short[]) chunks.get(i)).length; j++) {
				data[2 * idx] = (byte) ((short[]) chunks.get(i))[j];
				data[2 * idx + 1] = (byte) (((short[]) chunks.get(i))[j] >> 8);
				idx++;
			}
		}
		// The state after the preamble is kept so that every later frame resumes from it rather
		// than from the previous frame's end.
		savedRemainder = sampleRemainder;
		savedPhase = phase;

		return data;
	}

	public final EncodedFrame modulate(byte[] frame, int start, int len) {
		byte[] sendData = null;
		byte checksum;
		if (withHeader) {
			// header 'M', 16-bit payload length, payload, XOR checksum
			sendData = new byte[3 + len + 1];
			System.arraycopy(frame, 0, sendData, 3, len);

			sendData[0] = 0x4D;
			// The length field is the payload length len, big-endian; for example, len 300 gives
			// 0x01 then 0x2C.
			sendData[1] = (byte) ((sendData.length - 4) / 256);
			sendData[2] = (byte) ((sendData.length - 4) % 256);

			checksum = 0;
			for (int i = 0; i < sendData.length - 1; i++) {
				checksum = (byte) (checksum ^ sendData[i]);
			}
			sendData[sendData.length - 1] = checksum;

			// Eight zero bytes are appended and modulated like data, each with its own start and
			// stop bits.
			byte[] nsendData = sendData;
			sendData = new byte[nsendData.length + 4 * 2];
			System.arraycopy(nsendData, 0, sendData, 0, nsendData.length);
		} else {
			sendData = new byte[len + 4 * 2];
			System.arraycopy(frame, 0, sendData, 0, len);
		}

		logger.debug("_______________________ send fsk:"
				+ StringUtil.BinToHex(sendData, 0, sendData.length));

		sampleCount = 0;
		chunks.clear();

		sampleRemainder = savedRemainder;
		phase = savedPhase;

		if (sendData.length != 0) {
			// Each byte becomes 10 symbols: a space start bit, 8 data bits with the least
			// significant first, and a mark stop bit.
			for (int i = 0; i < sendData.length; i++) {
				chunks.add(generateTone(0));
				for (int j = 0; j < 8; j++) {
					if (((sendData[i] >> j) & 0x01) == 1) {
						chunks.add(generateTone(1));
					} else {
						chunks.add(generateTone(0));
					}
				}
				chunks.add(generateTone(1));

			}
		}

		for (int i = 0; i < stopSymbols; i++) {
			chunks.add(generateTone(1));
			chunks.add(generateTone(1));
			chunks.add(generateTone(1));
		}
		byte[] data = new byte[sampleCount * 2];
		int idx = 0;
		for (int i = 0; i < chunks.size(); i++) {
			for (int j = 0; j < ((short[]) chunks.get(i)).length; j++) {
				data[2 * idx] = (byte) ((short[]) chunks.get(i))[j];
				data[2 * idx + 1] = (byte) (((short[]) chunks.get(i))[j] >> 8);
				idx++;
			}
		}
		EncodedFrame dFrame = new EncodedFrame();
		dFrame.data = data;
		dFrame.length = sampleCount * 2;
		return dFrame;
	}

	/**
	 * Returns one symbol's samples and advances sampleRemainder, phase and sampleCount, which
	 * later calls depend on.
	 */
	private short[] generateTone(int symbolType) {
		int i = 0;
		int nSamples = 0;
		double dSamples = sampleRate * 1.0 / baudRate;
		double nextRemainder = 0;
		double phaseIncrement = 0;

		double carry = sampleRemainder;

		// fractional samples carry over to keep symbol timing and phase continuous
		nSamples = (int) (sampleRemainder + dSamples);
		// At 16000/1200 = 13.333 samples, the first three symbols get 13, 13 and 14 samples as the
		// remainder goes 0.333, 0.667, 0.
		nextRemainder = this.sampleRemainder + sampleRate * 1.0 / baudRate
				- nSamples;
		sampleRemainder = nextRemainder;

		short[] tone = new short[nSamples];

		sampleCount += nSamples;

		int freq = spaceFreq;
		if (symbolType == 1) {
			freq = markFreq;
		}

		for (i = 0; i < nSamples; i++) {
			// Only the first sample's step is shortened by the carried fraction; together with the
			// step after the loop, this keeps the phase continuous across symbol boundaries and
			// frequency changes.
			phaseIncrement = 2.0 * Math.PI * freq * (1.0 - carry) / sampleRate;
			this.phase += phaseIncrement;
			carry = 0.0;
			// An amplitude of 32760 keeps the peaks just inside the short range.
			tone[i] = (short) (32760.0 * Math.sin(this.phase));
		}
		this.phase += 2.0 * Math.PI * freq * sampleRemainder / sampleRate;

		return tone;
	}

}
