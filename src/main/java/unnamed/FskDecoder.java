/*
 * Decodes frequency-shift-keyed audio bursts from 16-bit PCM into byte frames with a checksum.
 * configure derives timing windows from the tone parameters and must run first, because it creates
 * the buffers. Callers then alternate loadSamples, which fills the shared buffer, and
 * decodeSamples, which runs a per-sample state machine: wait for sustained signal, calibrate
 * levels, then measure distances between zero crossings. Those widths are merged in decodedBits
 * and turned into bits by collectBit once a long preamble is seen. When the burst ends, the bits
 * are framed and checked, and pollResult returns the results oldest first.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;
import com.fenreria.android.remote.lib.StringUtil;
import com.fenreria.android.remote.lib.TypeConversion;

import java.util.ArrayList;

public class FskDecoder {
	private LoggerUtils logger = LoggerUtils.getInstance(FskDecoder.class);
	/**
	 * This field and the timing fields below are static, so all FskDecoder instances share them
	 * and each configure call overwrites them.
	 */
	private static int bufferSize;
	private static double noiseLevel = 500; // 噪声电平
	/**
	 * Set in state 3 to 2.5 times the measured level, before the 500 floor is applied to
	 * noiseLevel.
	 */
	private static double peakLevel = 0; // 噪声电平的峰值
	private static int boundRate = 1000; /* bounds per second. */
	private static int sampleRate = 8000; // 声音速率
	private static int criticalPoint = 3; // 断继电平
	private static int halfWavePoint = 2; // 高频半波采样点数
	private static int highThreshold = 50; // 高电平门限值
	private static int lowPoint = 0;
	private static int highPoint = 0;
	/**
	 * 0 waits for signal, 1 confirms energy, 3 calibrates levels and 2 measures crossings; 3
	 * always precedes 2.
	 */
	private static int state = 0; // 工作状态
	private static int markIndex = 0;
	/**
	 * 1 while a burst is being measured, 2 when it ends so the frame is flushed, then back to 0.
	 */
	private static int phase = 0;
	/**
	 * True when the config mode is "0"; this selects the edge test that uses squelch and
	 * weak-interval flags.
	 */
	private Boolean inverted = false;

	private ArrayList<DecodeResult> results = new ArrayList<DecodeResult>();

	public FskDecoder(DeviceInfo config) {
		inverted = config.decodeParam.equals("0");
	}

	/**
	 * Example: sampleRate 8000 and baudRate 1000 give lowPoint 6, highPoint 10, criticalPoint 3 and
	 * highThreshold 10.
	 */
	public final void configure(ToneParams params) {
		sampleRate = params.sampleRate;
		logger.debug("current decode frequency=" + sampleRate);
		logger.debug("fskCodeParams.getF0:" + params.highFreq);
		logger.debug("fskCodeParams.getF1:" + params.lowFreq);
		logger.debug("fskCodeParams.getBoundRate():" + params.baudRate);
		boundRate = params.baudRate;
		if (boundRate == 3000) {
			// With 8000 Hz this gives 2..3 samples per bit and, below, criticalPoint
			// (int)(0.889+0.5)=1.
			lowPoint = (int) (0.85 * sampleRate / boundRate);
			highPoint = (int) (1.15 * sampleRate / boundRate + 0.5);
		} else {
			lowPoint = (int) (0.8 * sampleRate / boundRate);
			highPoint = (int) (1.2 * sampleRate / boundRate + 0.5);
		}
		if (boundRate < 3000)
			criticalPoint = (int) (1.0 * sampleRate / (boundRate * 3)) + 1;
		else
			criticalPoint = (int) (1.0 * sampleRate / (boundRate * 3) + 0.5);
		logger.debug("point is " + lowPoint + "-" + highPoint
				+ " critical point is " + criticalPoint);
		// Ten samples at 8000 Hz and 1000 symbols a second, scaled by the rate and the speed.
		highThreshold = sampleRate * 10 * 1000
				/ (8000 * params.baudRate);
		// Example: 8000 / 2000 / 2 = 2 samples per high-tone half wave.
		halfWavePoint = sampleRate / params.highFreq / 2;
		logger.debug("high frequency point in half wave is " + halfWavePoint);
		logger.debug("critical point is " + criticalPoint);
		bufferSize = 100 + params.extra / 2;

		buffer = new SampleBuffer(this);
		buffer.samples = new short[bufferSize];

		// The first 80 slots hold the previous block's tail, so look-back windows of up to 20
		// samples stay inside the array.
		samples = new short[bufferSize + 80];

		sampleCount = 0;

		status = 0;
	}

	/**
	 * Crossing widths in samples; bit 7 (value 128) marks a weak interval that is still waiting to
	 * be merged or split.
	 */
	private ArrayList<Byte> decodedBits = new ArrayList<Byte>();
	private ArrayList<Byte> bitStream = new ArrayList<Byte>();
	private byte[] frameBuffer = new byte[1024];
	private int frameLength = 0; // 帧长度
	private byte lastBit = 0;
	private int sampleCount;
	private short[] samples;
	private int lastEdge = 0;
	private long energy = 0;
	private int scanIndex;
	private int runCount;
	private int quietCount = 0;
	/**
	 * sum, count and avgValue are shared by collectBit and the frame flush and are reset when a
	 * burst ends.
	 */
	private int sumValue = 0, sum = 0, avgValue = 0, count = 0, lastCount = 0;
	private int edgeIndex, startIndex, width;
	private Boolean headerFound = false;

	/**
	 * Entries are read with a lag of four, so the header test can look ahead to
	 * informationIndex+4.
	 */
	private void collectBit(ArrayList<Byte> codeArray, int informationIndex) {
		if (headerFound) { // 有帧头
			// An entry of at least highThreshold is a whole 1 by itself; otherwise widths
			// accumulate until they fill a bit window.
			if (codeArray.get(informationIndex) >= highThreshold) {
				bitStream.add((byte) 1);
				return;
			}

			sum += codeArray.get(informationIndex); // 累加
			count++;
			if (sum < lowPoint)
				return;
			// Example with window 6..10: widths 4,4 give sum 8 with count 2, so the bit is 1;
			// widths 2,2,2,2 reach count 4, so the bit is 0.
			if (sum <= highPoint) { // 在位窗内
				if (count == 2) {
					bitStream.add((byte) 1);
					sum = 0;
					count = 0;
				} else if (count >= 4) {
					bitStream.add((byte) 0);
					sum = 0;
					count = 0;
				}
			} else {
				if (count == 2) {
					bitStream.add((byte) 1);
					sum = 0;
					count = 0;
				} else if (count == 3) {
					bitStream.add((byte) 1);
					sum = 0;
					count = 0;
				} else if (count >= 4) {
					bitStream.add((byte) 0);
					sum = 0;
					count = 0;
				}
			}
		} else {
			// Before the header, short entries are tested for four that together fill one bit
			// window, while longer entries add to the preamble length kept in sum.
			if (codeArray.get(informationIndex) <= criticalPoint) {
				sumValue = codeArray.get(informationIndex)
						+ codeArray.get(informationIndex + 1)
						+ codeArray.get(informationIndex + 2)
						+ codeArray.get(informationIndex + 3);
				if ((lowPoint <= sumValue) && (sumValue <= highPoint)) { // 头标标志有在位窗内
					if (codeArray.get(informationIndex + 4) >= criticalPoint) { // 后一位无
						// The preamble is converted to bit periods: sum 168 at 1000/8000 rounds to
						// 21, which exceeds 20, so the header is accepted.
						avgValue = (int) (sum * 1.0 * boundRate / sampleRate + 0.5);
						if (avgValue > 20) {
							sum = codeArray.get(informationIndex);
							count = 1;
							headerFound = true;
							logger.debug("has catch data head , count=" + sum);
						}
					}
				} else {
					sumValue = codeArray.get(informationIndex)
							+ codeArray.get(informationIndex + 1);
					if ((lowPoint <= sumValue) && (sumValue <= highPoint)) {
						sum += codeArray.get(informationIndex);
					} else {
						sum = 0;
					}
				}
			} else
				sum += codeArray.get(informationIndex);
		}
	}

	/**
	 * size counts bytes, two per sample. Odd sizes, or more than bufferSize samples, return false
	 * and leave the buffer unchanged.
	 */
	public final boolean loadSamples(byte[] data, int size) {
		if (size % 2 != 0) {
			return false;
		}
		if (size <= bufferSize * 2) {
			for (int i = 0; i < size; i += 2) {
				buffer.samples[i / 2] = TypeConversion.bytesToShort(data, i);
			}
			buffer.count = size / 2;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes and returns the oldest queued result, or null when none is queued.
	 */
	public final DecodeResult pollResult() {
		if (results.size() > 0) {
			DecodeResult result = results.get(0);
			results.remove(0);
			return result;
		} else
			return null;
	}

	public final void decodeSamples() {
		int storeIndex = sampleCount;

		// The previous block occupied slots 80..80+sampleCount-1, so its last 80 samples start at
		// storeIndex.
		System.arraycopy(samples, storeIndex, samples, 0, 80);
		System.arraycopy(buffer.samples, 0, samples, 80, buffer.count);
		if (markIndex >= storeIndex) {
			// Index rebasing: with storeIndex 200, markIndex 250 becomes 50 and still points at
			// the same sample.
			markIndex = 80 - (storeIndex + 80 - markIndex);
		}
		if (lastEdge >= storeIndex) {
			lastEdge = 80 - (storeIndex + 80 - lastEdge);
		}
		int endIndex = 80 + buffer.count;

		sampleCount = buffer.count;
		for (int index = 80; index < endIndex; index++) {
			// 未检测到过零跳变时本点结果为0
			lastBit = 0;
			// Each state exits the labelled block with break, so at most one state runs per sample
			// before the phase handling below.
			states: {
				if (state == 0) {
					if ((Math.abs(samples[index - 2]) + Math.abs(samples[index - 1]) + Math
							.abs(samples[index])) / 3 < noiseLevel) {
						break states;
					}
					energy = 0;
					if (index - 20 < 0)
						break states;
					for (scanIndex = index - 20; scanIndex <= index; scanIndex++)
						energy += Math.abs(samples[scanIndex]);
					energy /= 21;
					if (energy < noiseLevel) {
						break states;
					}

					// Consecutive samples are both nonzero with the same sign exactly when the
					// difference test holds. A run of 30 or more keeps resetting quietCount, so
					// state 1 needs 100 loud samples with no such run since the last reset.
					if (quietCount < 100) {
						if (Math.abs(samples[index] - samples[index - 1]) < Math
								.abs(samples[index - 1]) + Math.abs(samples[index])) {
							runCount++;

							if (runCount >= 30) {
								quietCount = 0;
							}
						} else {
							runCount = 0;
						}
						quietCount++;
					} else {
						state = 1;
						markIndex = index;
					}
					break states;
				}
				if (state == 1) {
					if (index < markIndex + 10) {
						break states;
					}
					energy = 0;

					for (scanIndex = index - 9; scanIndex <= index; scanIndex++) {
						energy += Math.abs(samples[scanIndex]);
					}
					energy /= 10;
					if (energy < noiseLevel) {
						state = 0;
						quietCount = 0;
						runCount = 0;
						break states;
					}
					state = 3;
					markIndex = index;
					break states;
				}
				if (state == 3) {
					if (index < markIndex + 30) {
						break states;
					}
					// Example: samples from -10000 to 10000 give noiseLevel 400 (raised to 500)
					// and peakLevel 1000. Both extremes start at 0, so the range always includes
					// zero.
					if (index == markIndex + 30) {
						short maxMark = 0, minMark = 0;
						for (int signalIndex = markIndex + 2; signalIndex <= markIndex + 30; signalIndex++) {
							if (maxMark <= samples[signalIndex]) {
								maxMark = samples[signalIndex];
							}
							if (minMark > samples[signalIndex]) {
								minMark = samples[signalIndex];
							}
						}
						noiseLevel = Math.abs(maxMark - minMark) * 0.02;
						peakLevel = noiseLevel * 2.5;
						if (noiseLevel < 500)
							noiseLevel = 500;
					} else {
						energy = 0;
						for (scanIndex = index - 9; scanIndex <= index; scanIndex++) {
							energy += Math.abs(samples[scanIndex]);
						}
						energy /= 10;
						if (energy < noiseLevel) {
							state = 0;
							quietCount = 0;
							runCount = 0;
						} else {
							state = 2;
							phase = 1;
							lastCount = 0;
							markIndex = index;
							lastEdge = index;
						}
						break states;
					}
					break states;
				}
				if (state == 2) {
					// More than 60 samples without a crossing ends the burst; the gap becomes one
					// last width entry.
					if (index - lastEdge > 60) {
						state = 0;
						runCount = 0;
						quietCount = 0;
						lastBit = (byte) (index - lastEdge);
						phase = 2;
						noiseLevel = 500;
						break states;
					}
					energy = 0;
					if ((Math.abs(samples[index - 2]) + Math.abs(samples[index - 1]) + Math
							.abs(samples[index])) / 3 < noiseLevel) {
						for (scanIndex = index - 20; scanIndex <= index; scanIndex++)
							energy += Math.abs(samples[scanIndex]);
						energy /= 21;
						if (energy < noiseLevel) {
							state = 0;
							quietCount = 0;
							runCount = 0;
							phase = 2;
							noiseLevel = 500;
							break states;
						}
					}
					// Samples below noiseLevel are zeroed. An edge is then any change where the
					// two samples are unequal and their product is not positive, which includes
					// steps to or from zero.
					if (inverted) {

						if (Math.abs(samples[index]) < noiseLevel) {
							samples[index] = 0;
						}
						if ((Math.abs(samples[index] - samples[index - 1]) == 0)
								|| (Math.abs(samples[index] - samples[index - 1]) < Math
										.abs(samples[index] + samples[index - 1]))) {
							lastBit = 0;
							break states;
						}
						edgeIndex = index;
						width = edgeIndex - lastEdge;
						startIndex = lastEdge;
						lastEdge = edgeIndex;
						// A short interval whose mean level stays under twice peakLevel is flagged
						// with 128 for merging.
						if (width < halfWavePoint) {

							energy = 0;

							for (; startIndex < edgeIndex; startIndex++) {
								energy += Math.abs(samples[startIndex]);
							}
							if (energy / width < 2 * peakLevel) {
								lastBit = (byte) (128 + width);
							} else
								lastBit = (byte) width;
						} else {
							// A long interval counts as weak only when no sample in it reaches
							// peakLevel.
							while ((startIndex < edgeIndex)
									&& (Math.abs(samples[startIndex]) < peakLevel)) {
								startIndex++;
							}
							if (startIndex == edgeIndex) {
								lastBit = (byte) (128 + width);
							} else
								lastBit = (byte) width;
						}

					} else {
						// Here an edge is a sign change out of a nonzero sample, and the width is
						// kept unflagged.
						if ((Math.abs(samples[index] - samples[index - 1]) < Math
								.abs(samples[index] + samples[index - 1]))
								|| (samples[index - 1] == 0)) {
							lastBit = 0;
							break states;
						}
						edgeIndex = index;
						width = edgeIndex - lastEdge;
						startIndex = lastEdge;
						lastEdge = edgeIndex;
						lastBit = (byte) width;
					}
				}
			}

			// status 1 means a burst is being received.
			if (phase == 1) {
				status = 1;
				if (lastBit != 0) {
					int decodeLen = decodedBits.size();
					if (decodeLen < 2) {
						decodedBits.add((byte) (lastBit & 127));
					} else if ((lastBit & 128) == 128) {
						// Consecutive weak widths add up: flagged 2 and flagged 3 become one
						// flagged 5.
						if ((decodedBits.get(decodeLen - 1) & 128) == 128) {
							lastBit += decodedBits.get(decodeLen - 1) & 127;
							decodedBits.set(decodeLen - 1, lastBit);
						} else {
							try {
								decodedBits.add(lastBit);
							} catch (Exception e) {
								logger.debug("Decodebit.add(out)异常");
							}
						}
					} else if ((decodedBits.get(decodeLen - 1) & 128) == 128) {
						// A weak width between two normal widths is split between them in
						// proportion: entries 4, weak 2 and new 4 give append 1, and the stored
						// entries become 5 and 5.
						byte append = (byte) (0.5 + (byte) (decodedBits
								.get(decodeLen - 1) - 128) * 1.0
								* decodedBits.get(decodeLen - 2) / (decodedBits
								.get(decodeLen - 2) + lastBit));
						decodedBits.set(
								decodeLen - 2,
								(byte) (decodedBits.get(decodeLen - 2)
										+ append));
						decodedBits.set(
								decodeLen - 1,
								(byte) (lastBit + ((byte) (decodedBits
										.get(decodeLen - 1) - 128)) - append));
					} else {
						try {
							decodedBits.add(lastBit);
						} catch (Exception e) {
							logger.debug("Decodebit.add(out)异常");
						}
					}
					// The first two widths seed sum. After that, each new unflagged entry feeds
					// the entry four places back to collectBit, and lastCount stops an index from
					// being read twice.
					if (decodedBits.size() == 6) {
						sum = decodedBits.get(0) + decodedBits.get(1);
						lastCount = 5;
					} else if (decodedBits.size() > 6) {
						if ((decodedBits.get(decodedBits.size() - 1) & 128) != 128) {
							if (decodedBits.size() > lastCount) {
								collectBit(decodedBits, decodedBits.size() - 5);
								lastCount = decodedBits.size();
							}
						}
					}
				}
			}
			// Bursts of three widths or fewer are discarded without producing a result.
			if (phase == 2) {
				if (decodedBits.size() <= 3) {
					frameLength = 0;
					hexData = null;
					sum = sumValue = avgValue = 0;
					decodedBits.clear();
					phase = 0;
					status = 0;
					noiseLevel = 500;
					continue;
				}
				// These calls flush the widths that the four-entry lag left unread.
				if (headerFound) {
					collectBit(decodedBits, decodedBits.size() - 4);
					collectBit(decodedBits, decodedBits.size() - 3);
					collectBit(decodedBits, decodedBits.size() - 2);
					// A synthetic entry above highThreshold is appended and read as a trailing 1.
					if(decodedBits.get(decodedBits.size()-1)<=highThreshold){
						decodedBits.add((byte)(highThreshold+1));
						collectBit(decodedBits, decodedBits.size() - 2);
						collectBit(decodedBits, decodedBits.size() - 1);
					}

					byte bitBuffer[] = new byte[bitStream.size()];
					for (int bi = 0; bi < bitBuffer.length; bi++)
						bitBuffer[bi] = bitStream.get(bi);
					bitStream.clear();
					int onesRun = 0; // 连续为1的个数
					byte code = 0;
					int bitIndex = 0; // 当前位索引
					frameLength = 0;
					// 起始位0后跟8个数据位(低位在前)和1个结束位
					decode: while (bitIndex < bitBuffer.length) {
						if (bitBuffer[bitIndex] == 0) {
							// A run of 20 or more ones before a start bit discards the bytes
							// collected so far.
							if (onesRun >= 20) {
								frameLength = 0;
								code = 0;
							}
							onesRun = 0;
							bitIndex++;
							for (int i = 0; i < 8; i++) {
								if (bitIndex >= bitBuffer.length)
									break decode;
								// Example: data bits 1,0,0,0,0,0,0,0 give 0x80 after the first
								// shift and 0x01 after the eighth.
								code = (byte) ((code >> 1) & 0x7F);
								code = (byte) (code | (byte) (bitBuffer[bitIndex] << 7));
								if (bitBuffer[bitIndex] == 1)
									onesRun++;
								else
									onesRun = 0;
								bitIndex++;
							}
							// The stop bit is skipped; its value only updates the run of ones.
							if (bitIndex < bitBuffer.length) {
								if (bitBuffer[bitIndex] == 1) { // 检测结束位
									onesRun++;
								} else {
									onesRun = 0;
								}
							}
							bitIndex++;
							frameBuffer[frameLength] = code;
							frameLength++;
						} else {
							onesRun++;
							bitIndex++;
						}
					}

				}
				logger.debug("recv fskbuf="
						+ StringUtil.BinToHex(frameBuffer, 0, frameLength));
				sum = 0;
				headerFound = false;
				avgValue = 0;
				decodedBits.clear();
				phase = 0;
				// Only frames of at least 8 bytes that start with 109 produce a result; all others
				// are dropped.
				if (frameLength >= 8) {
					if (frameBuffer[0] == 109) { // 数据头;

						if (verifyFrame(frameBuffer)) { // 收到数据
							frameLength = 0;
							status = 2;
							logger.debug("recv data=" + hexData);
						} else {

							logger.error("校验和错误 ");
							// invalid frame
							frameLength = 0;
							hexData = null;
							status = 3;
						}
						// Status 2 carries the checked bytes parsed back from hexData, and status
						// 3 carries null data.
						DecodeResult result = new DecodeResult(this);
						result.type = status;
						if (status == 2) {
							result.data = StringUtil.HexToBin(hexData);
						} else
							result.data = null;
						try {
							results.add(result);
						} catch (Exception e) {
							logger.debug("DecodeArrayList.add(decodelist)异常");
						}
						status = 0;
						continue;
					}
				}

				frameLength = 0;
			}
		}
	}

	private SampleBuffer buffer;
	private String hexData = "";
	private int status = 0;

	/**
	 * Bytes 1 and 2 give the payload length as high*256+low. Example: length 5 needs 9 bytes,
	 * bytes 0-7 are XORed, byte 8 must equal the result, and hexData then covers all 9 bytes.
	 */
	private Boolean verifyFrame(byte[] buffer) {
		int dataLength = StringUtil.UnB(buffer[1]) * 256
				+ StringUtil.UnB(buffer[2]);

		if (frameLength < dataLength + 4) {
			return false;
		}

		byte checksum = 0;
		int i = 0;
		for (i = 0; i < dataLength + 3; i++) {
			checksum = (byte) (checksum ^ buffer[i]);
		}
		if (checksum == buffer[i]) {
			hexData = StringUtil.BinToHex(buffer, 0, i + 1);
			return true;
		} else {
			return false;
		}
	}

}
