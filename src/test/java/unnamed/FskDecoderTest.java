package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The decoder on line code made by the library's own ToneEncoder, at the default settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FskDecoderTest {
	private static final byte[] FRAME = { 'm', 0, 5, 0x50, 0x01, 0x00, 0x00, 0x00, 'm' ^ 5 ^ 0x50 ^ 0x01 };
	private static final int BYTE_PCM = 10 * 8 * 2;

	/** The line code at baud symbols a second: tone 1 at baud hertz, tone 0 at twice that. */
	private static ToneParams speed(int baud) {
		ToneParams params = new ToneParams(2 * baud, baud, 8000, 2, baud, CodecType.F2FTYPE);
		params.extra = 8000;
		return params;
	}

	private static byte[] lineCode(byte[] bytes) {
		return lineCode(1000, bytes, 0, bytes.length);
	}

	/** A lead of 100 symbols of tone 1, the bytes each followed by 0x7F pads, and a tail. */
	private static byte[] lineCode(int baud, byte[] bytes, int pos, int len) {
		ToneEncoder encoder = new ToneEncoder(speed(baud), false, 100 * 1000 / baud);
		byte[] lead = encoder.toBytes();
		EncodedFrame frame = encoder.encodeFrame(bytes, pos, len);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		pcm.write(lead, 0, lead.length);
		pcm.write(frame.data, 0, frame.length);
		return pcm.toByteArray();
	}

	private static List<DecodeResult> decode(byte[] pcm) {
		return decode(1000, pcm);
	}

	private static List<DecodeResult> decode(int baud, byte[] pcm) {
		DeviceInfo device = new DeviceInfo();
		device.decodeParam = "1";
		FskDecoder decoder = new FskDecoder(device);
		decoder.configure(speed(baud));
		byte[] all = new byte[800 + pcm.length + 1600];
		System.arraycopy(pcm, 0, all, 800, pcm.length);
		List<DecodeResult> results = new ArrayList<DecodeResult>();
		for (int off = 0; off < all.length; off += 4000) {
			byte[] chunk = Arrays.copyOfRange(all, off, Math.min(all.length, off + 4000));
			assertTrue(decoder.loadSamples(chunk, chunk.length));
			decoder.decodeSamples();
			for (DecodeResult r = decoder.pollResult(); r != null; r = decoder.pollResult()) {
				results.add(r);
			}
		}
		return results;
	}

	@Test
	public void aFrameBecomesItsCheckedBytes() {
		List<DecodeResult> results = decode(lineCode(FRAME));
		assertEquals(1, results.size());
		assertEquals(2, results.get(0).type);
		assertArrayEquals(FRAME, results.get(0).data);
	}

	@Test
	public void aBadChecksumGivesStatus3AndNoData() {
		byte[] bad = FRAME.clone();
		bad[bad.length - 1] ^= 0x10;
		List<DecodeResult> results = decode(lineCode(bad));
		assertEquals(1, results.size());
		assertEquals(3, results.get(0).type);
		assertNull(results.get(0).data);
	}

	@Test
	public void aBurstOfFewerThan8BytesGivesNothing() {
		byte[] pcm = lineCode(FRAME);
		int lead = 100 * 8 * 2;
		assertEquals(0, decode(Arrays.copyOf(pcm, lead + 7 * BYTE_PCM)).size());
		assertEquals(1, decode(Arrays.copyOf(pcm, lead + 9 * BYTE_PCM)).size());
	}

	@Test
	public void aFrameAtAnOffsetOrBelow1000SymbolsASecondIsDecoded() {
		byte[] padded = new byte[FRAME.length + 3];
		System.arraycopy(FRAME, 0, padded, 3, FRAME.length);
		List<DecodeResult> results = decode(lineCode(1000, padded, 3, FRAME.length));
		assertEquals(1, results.size());
		assertArrayEquals(FRAME, results.get(0).data);
		results = decode(500, lineCode(500, FRAME, 0, FRAME.length));
		assertEquals(1, results.size());
		assertArrayEquals(FRAME, results.get(0).data);
	}
}
