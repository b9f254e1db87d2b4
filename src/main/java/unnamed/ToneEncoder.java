/*
 * Turns bytes into 16-bit little-endian PCM of a two-tone square wave for sending over audio.
 * toBytes builds a lead-in of 1-tones and saves the carry and phase it ends on. encodeFrame
 * restarts from those saved values, so calling toBytes first keeps the waveform continuous into
 * the frame. Each byte becomes a 0 symbol, eight data bits least significant first, and a 1
 * symbol; an eight-byte trailer and a tail of 1-tones follow.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;

import java.util.ArrayList;

public class ToneEncoder {

	private LoggerUtils logger = LoggerUtils.getInstance(ToneEncoder.class);
	private ToneParams config = null;
	private boolean withChecksum = false;
	/**
	 * Static, so sampleRate, baudRate and both frequencies are shared by all instances and hold
	 * whatever the last constructor or reconfigure set.
	 */
	private static int sampleRate = 16000;
	private static int baudRate = 1000;
	private static int markFreq = 1000;
	private static int spaceFreq = 2000;
	/**
	 * Fraction of a sample carried between symbols, and the wave phase in radians, for the symbol
	 * being built.
	 */
	private double sampleCarry = 0.01;
	private double phase = 0.0;
	private int sampleCount = 0;
	/**
	 * Carry and phase where the lead-in ended, saved by toBytes for encodeFrame.
	 */
	private double savedCarry = 0.01;
	private double savedPhase = 0.0;
	private ArrayList tones = new ArrayList();
	private int headCount;
	private int tailCount;
	private int pad = 0;

	public ToneEncoder(ToneParams config, boolean withChecksum, int pad) {
		this.config = config;
		this.withChecksum = withChecksum;
		sampleRate = this.config.sampleRate;
		baudRate = this.config.baudRate;
		// Tone 1 plays config.lowFreq and tone 0 plays config.highFreq.
		markFreq = this.config.lowFreq;
		spaceFreq = this.config.highFreq;
		// Example: pad 100 with baudRate 2000 gives 200 lead-in symbols. tailCount is 2000*50/3000 =
		// 33, and each count adds three symbols, so 99.
		headCount = pad * baudRate / 1000;
		tailCount = baudRate * 50 / 3000;
		logger.error("head length is " + pad + "\t  count1=   " + headCount + "   countend= " + tailCount);

	}

	/**
	 * Changes tones, rates and head length but keeps withChecksum.
	 */
	public final void reconfigure(ToneParams config, int pad) {
		this.config = config;
		sampleRate = this.config.sampleRate;
		baudRate = this.config.baudRate;
		markFreq = this.config.lowFreq;
		spaceFreq = this.config.highFreq;
		headCount = pad * baudRate / 1000;
		tailCount = baudRate * 50 / 3000;

	}

	/**
	 * Layout: 'M', length high byte, length low byte, the payload, then the XOR of all earlier
	 * bytes. Example: 5 payload bytes give a 9-byte array with length bytes 0 and 5.
	 */
	private byte[] addChecksum(byte[] buffer, int pos, int len) {
		byte[] out = new byte[len + 3 + 1];
		System.arraycopy(buffer, pos, out, 3, len);
		out[0] = 'M';
		out[1] = (byte) ((out.length - 4) / 256);
		out[2] = (byte) ((out.length - 4) % 256);
		byte check = 0;
		for (int index = 0; index < out.length - 1; index++) {
			check = (byte) (check ^ out[index]);
		}
		out[out.length - 1] = check;
		return out;
	}

	/**
	 * Produces only the lead-in, headCount symbols of tone 1, or an empty array when headCount is
	 * 0.
	 */
	public final byte[] toBytes() {
		sampleCount = 0;
		sampleCarry = 0.01;
		phase = 0;
		tones.clear();
		if (headCount != 0) {
			for (int j = 0; j < headCount; j++) {
				tones.add(toneSamples(1));
			}
		}
		byte[] out = new byte[sampleCount * 2];
		int pos = 0;
		for (int m = 0; m < tones.size(); m++) {
			for (int n = 0; n < ((short[]) tones.get(m)).length; n++) {
				// Writes the low byte first, then the high byte, for each sample.
				out[(2 * pos)] = (byte) ((short[]) tones.get(m))[n];
				out[(2 * pos + 1)] = (byte) (((short[]) tones.get(m))[n] >> 8);
				pos++;
			}
		}
		savedCarry = sampleCarry;
		savedPhase = phase;
		return out;
	}

	public final EncodedFrame encodeFrame(byte[] buffer, int pos, int len) {
		logger.debug("HEAND COUNT=" + headCount);
		// Eight 127 bytes close every frame, ahead of the tail.
		byte[] trailer = { 127, 127, 127, 127, 127, 127, 127, 127 };
		byte[] encoded = null;
		if (withChecksum) {
			byte[] checked = addChecksum(buffer, pos, len);
			encoded = new byte[len + 4 + 8];
			System.arraycopy(checked, 0, encoded, 0, checked.length);
			System.arraycopy(trailer, 0, encoded, encoded.length - 8, 8);
		} else {
			encoded = new byte[len + 8];
			System.arraycopy(buffer, pos, encoded, 0, len);
			System.arraycopy(trailer, 0, encoded, encoded.length - 8, 8);
		}
		sampleCount = 0;
		sampleCarry = savedCarry;
		phase = savedPhase;
		tones.clear();
		if (encoded.length != 0) {
			for (int j = 0; j < encoded.length; j++) {
				tones.add(toneSamples(0));
				for (int k = 0; k < 8; k++) {
					// Example: byte 0x05 yields bits 1,0,1,0,0,0,0,0, so tones 1,0,1 and then five
					// 0 tones sit between the start and stop symbols.
					int v = encoded[j] >> k & 0x1;
					if (v == 1)
						tones.add(toneSamples(1));
					else {
						tones.add(toneSamples(0));
					}
				}
				tones.add(toneSamples(1));
			}
		}
		for (int i = 0; i < tailCount; i++) {
			tones.add(toneSamples(1));
			tones.add(toneSamples(1));
			tones.add(toneSamples(1));
		}
		byte[] buf = new byte[sampleCount * 2];
		int index = 0;
		for (int i = 0; i < tones.size(); i++) {
			for (int j = 0; j < ((short[]) tones.get(i)).length; j++) {
				buf[(2 * index)] = (byte) ((short[]) tones.get(i))[j];
				buf[(2 * index + 1)] = (byte) (((short[]) tones.get(i))[j] >> 8);
				index++;
			}
		}
		EncodedFrame frame = new EncodedFrame();
		frame.data = buf;
		frame.length = sampleCount * 2;

		return frame;
	}

	/**
	 * A symbol lasts sampleRate/baudRate samples, with the fraction carried forward. At 16000/1200,
	 * with carry starting at 0.01, lengths run 13, 13, 14.
	 */
	private short[] toneSamples(int tone) {
		double carry = sampleCarry;
		int len = (int) (sampleCarry + sampleRate * 1.0 / baudRate);
		sampleCarry = (sampleCarry + sampleRate * 1.0 / baudRate - len);
		short[] buf = new short[len];
		sampleCount += len;
		int freq = spaceFreq;
		if (tone == 1)
			freq = markFreq;
		for (int i = 0; i < len; i++) {
			// The first sample is shifted by the carried fraction so the phase lines up with the
			// symbol's fractional start.
			phase += 2.0 * Math.PI * freq * (1.0 - carry) / sampleRate;
			carry = 0.0;

			short signal = (short) (32760.0D * Math.sin(phase));

			// Clipping to plus or minus 32760 turns the sine into a square wave.
			if (signal > 0)
				signal = 32760;
			else {
				signal = -32760;
			}
			buf[i] = signal;
		}
		// Moves the phase across the fraction left over for the next symbol.
		phase += 2.0 * Math.PI * freq * sampleCarry / sampleRate;

		return buf;
	}
}
