/*
 * Runs one shared data link over the audio jack as a singleton reached through getInstance.
 * connect builds an FskSocket with the F2F or FSK tone settings, keeps its input pipeline and
 * output stream, and marks the link connected; applyParams can retune the F2F settings before or
 * after that. exchange writes a request and then reads one length-prefixed reply, receive only
 * reads, and send only writes, all serialized on the object's monitor. The read paths share
 * frameBuffer, readBuffer, frameFill and the closed flag, and their return and rethrow paths clear
 * inUse, so isBusy shows whether a call is under way.
 */
package unnamed;

import android.os.Environment;
import android.util.Log;

import com.fenreria.android.remote.lib.LoggerUtils;
import com.fenreria.android.remote.lib.TypeConversion;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AudioLink {
	/**
	 * Output stream from the session; connect sets its encoder and applyParams resets it.
	 */
	private FskOutputStream audioOut = null;
	/**
	 * Input pipeline from the session; exchange and receive read replies from it and set its
	 * timeout.
	 */
	public AudioPipeline channel = null;
	private LoggerUtils logger = LoggerUtils.getInstance(AudioLink.class);
	private FskSocket session = null;
	/**
	 * True while a connect, exchange, send or receive call runs; isBusy reads it without locking.
	 */
	private boolean inUse = false;

	/**
	 * F2F settings, used when connect is called with isOhd true; applyParams rewrites their rates,
	 * tones and baudRate in place.
	 */
	private ToneParams f2fInConfig = new ToneParams(4000, 2000, 8000, 2,
			2000, CodecType.F2FTYPE);
	private ToneParams f2fOutConfig = new ToneParams(4000, 2000, 16000, 2,
			2000, CodecType.F2FTYPE);

	/**
	 * FSK settings, used when isOhd is false; applyParams leaves these unchanged.
	 */
	private ToneParams fskInConfig = new ToneParams(2000, 1000, 8000, 2,
			1000, CodecType.F2FTYPE);
	private ToneParams fskOutConfig = new ToneParams(2200, 1200, 16000, 2,
			1200, CodecType.FSKTYPE);

	private int sendSpeed;
	private int inputRate;
	private int outputRate;
	/**
	 * Ends the frame read loop in exchange and receive; disconnect also sets it.
	 */
	private boolean closed = false;
	/**
	 * Gathers the received frame with its length prefix included, and is reassigned from
	 * TypeConversion.insertEnoughLengthBuffer on each chunk.
	 */
	private byte readBuffer[] = new byte[2048];
	/**
	 * Holds one chunk: two length bytes plus at most 1022 payload bytes, the bound that exchange
	 * and receive check.
	 */
	private byte frameBuffer[] = new byte[1024];
	/**
	 * Count of valid bytes in readBuffer for the current read; exchange and receive reset it to
	 * zero at the start.
	 */
	private int frameFill = 0;
	private static AudioLink instance = new AudioLink();
	private boolean connected = false;
	private byte tag = 5;

	public static AudioLink getInstance() {
		return instance;
	}

	private AudioLink() {
	}

	public final boolean isConnected() {
		return connected;
	}

	/*
	 * 参数就是同时支持读和写的。
	 */
	public final void applyParams(DeviceInfo device) {
		if (device == null) {
			sendSpeed = 1;
			inputRate = 44100;
			outputRate = 44100;
		} else {
			sendSpeed = Integer.valueOf(device.sendSpeed);
			inputRate = Integer.valueOf(device.inSampleFrequency);
			outputRate = Integer.valueOf(device.outSampleFrequency);
		}
		// The input config takes the input rate and the output config the output rate. Both scale
		// their tones and baudRate by sendSpeed: with sendSpeed 2, highFreq is 4000, lowFreq 2000 and
		// baudRate 2000.
		this.f2fInConfig.sampleRate = inputRate;
		this.f2fOutConfig.sampleRate = outputRate;
		this.f2fInConfig.highFreq = 2000 * sendSpeed;
		this.f2fInConfig.lowFreq = 1000 * sendSpeed;
		this.f2fInConfig.baudRate = 1000 * sendSpeed;
		this.f2fOutConfig.baudRate = 1000 * sendSpeed;
		this.f2fOutConfig.highFreq = 2000 * sendSpeed;
		this.f2fOutConfig.lowFreq = 1000 * sendSpeed;
		logger.debug("out frequency=" + this.f2fOutConfig.sampleRate
				+ " 0 =" + this.f2fOutConfig.highFreq + " 1 =" + this.f2fOutConfig.lowFreq
				+ "  in frequency =" + this.f2fInConfig.sampleRate + " 0 ="
				+ this.f2fInConfig.highFreq + " 1 ="
				+ this.f2fInConfig.lowFreq + " rate="
				+ this.f2fInConfig.baudRate);
		// Without a device there is no head length, so an open output stream keeps its encoder.
		if (this.audioOut != null && device != null) {
			this.audioOut.setupEncoder(this.f2fOutConfig,
					Integer.valueOf(device.headLength));
		}
		// The input side is retuned whenever a pipeline exists, with or without a device.
		if (this.channel != null)
			this.channel.setConfig(this.f2fInConfig);
	}

	/**
	 * When already connected, returns true without rebuilding the session. The device is
	 * dereferenced for pauseType, soundEffect and headLength, so one is required.
	 */
	public final synchronized boolean connect(int timeout, boolean isOhd,
			DeviceInfo device) throws IOException {
		inUse = true;
		try {
			if (!connected) {
				// isOhd picks the F2F pair, otherwise the FSK pair, for the socket and for the
				// encoder and decoder settings applied below.
				if (isOhd) {
					this.session = new FskSocket(true, this.f2fInConfig,
							this.f2fOutConfig, device);
				} else {
					this.session = new FskSocket(true, this.fskInConfig,
							this.fskOutConfig, device);
				}
				boolean pauseReceive = false;
				if (Integer.valueOf(device.pauseType) == 1) {
					pauseReceive = true;
				} else {
					pauseReceive = false;
				}
				// soundEffect 1 passes true when opening both directions; any other value passes
				// false.
				if (Integer.valueOf(device.soundEffect) == 1) {
					this.channel = this.session.openInputStream(true);
					this.audioOut = this.session.openOutputStream(true,
							Integer.valueOf(device.headLength));
				} else {
					logger.debug("not need audioeffect");
					this.channel = this.session.openInputStream(false);
					this.audioOut = this.session.openOutputStream(false,
							Integer.valueOf(device.headLength));
				}
				if (!isOhd) {
					this.audioOut.setupEncoder(this.fskOutConfig,
							Integer.valueOf(device.headLength));
					this.channel.setConfig(this.fskInConfig);
				} else {
					this.channel.setConfig(this.f2fInConfig);
					this.audioOut.setupEncoder(this.f2fOutConfig,
							Integer.valueOf(device.headLength));
				}
				// When the logger level is not INFO, both directions are recorded to wav files named
				// with the current time.
				if (logger.getLocalLevel() != Log.INFO) {
					this.channel.setRecordFile(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath()
									+ File.separator
									+ "examplecorp"
									+ File.separator, "in_"
									+ new Date().getTime() + ".wav");
					this.channel.startRecording(true);
					this.audioOut.setRecordFile(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ File.separator + "examplecorp" + File.separator,
							"out_" + new Date().getTime() + ".wav");
					this.audioOut.startRecording(true);
				}
				// Default read timeout; exchange and receive replace it with their own timeout
				// argument.
				this.channel.setTimeout(5000L);
				connected = true;
				closed = false;
				logger.debug("连接完成");
			}
		} catch (IOException ex) {
			// Resets the state and closes the session, then rethrows the IOException.
			inUse = false;
			connected = false;
			disconnect();
			throw ex;
		}
		inUse = false;
		return connected;
	}

	/**
	 * Not synchronized, so it can run while another thread is inside a synchronized call; a failed
	 * session close is only logged, and the flags end cleared either way.
	 */
	public final void disconnect() throws IOException {
		try {
			try {
				this.session.close();
			} catch (Exception ex) {
				logger.error("未能关闭连接");
			}
			this.session = null;
			inUse = false;
			connected = false;
			closed = true;
		} catch (Exception e) {
			connected = false;
			closed = true;
			inUse = false;
		}
		logger.debug("关闭连接");
	}

	/**
	 * Returns the whole reply, its two length bytes included. Returns null when not connected,
	 * when the pipeline reports status code 2, when fewer than two header bytes arrive, or when
	 * the length is out of range. Read exceptions are logged and rethrown.
	 */
	public final synchronized byte[] exchange(byte[] buffer, int timeout)
			throws IOException {
		int useLen = 0;
		inUse = true;
		frameFill = 0;
		closed = false;
		// The timeout is set before the connected check, so it stays in force even when the call
		// returns null.
		if (this.channel != null)
			this.channel.setTimeout(timeout);
		try {
			if (!connected) {
				inUse = false;
				return null;
			}
			logger.debug("发送到服务器数据:" + TypeConversion.byte2hex(buffer));
			// The request is sent only when both directions exist; otherwise the loop below reads
			// without sending.
			if ((this.channel != null) && (audioOut != null)) {
				this.audioOut.write(buffer);
				this.audioOut.flush();
			}
			while ((this.channel != null) && (!this.closed)) {
				// Each pass first reads a two-byte length header into the start of frameBuffer.
				useLen = this.channel.read(this.frameBuffer, 0, 2);
				logger.debug("接收到的数据长度：" + useLen);
				logger.debug("接收到的数据长度：" + TypeConversion.byte2hex(this.frameBuffer, 0, useLen));

				if (this.channel.getStatus().getCode() == 2) {
					logger.debug("接收到的数据错误");
					closed = true;
					inUse = false;
					return null;
				}
				if (useLen < 2) {
					inUse = false;
					return null;
				}
				short frameLen = TypeConversion.bytesToShortEx(this.frameBuffer, 0);
				// The payload must fit after the header: 0 to 1022 bytes in the 1024-byte
				// frameBuffer.
				if ((frameLen < 0) || (frameLen > this.frameBuffer.length - 2)) {
					logger.debug("接收到的数据错误");
					closed = true;
					inUse = false;
					return null;
				}
				useLen = 2;
				try {
					// Reads up to frameLen bytes after the header; useLen then counts the header
					// plus what arrived.
					useLen += this.channel.read(this.frameBuffer, useLen, frameLen);
				} catch (ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
				this.readBuffer = TypeConversion.insertEnoughLengthBuffer(this.readBuffer, frameFill,
						this.frameBuffer, 0, useLen, 512);
				frameFill += useLen;
				// Example: a header of 10 followed by 10 payload bytes gives frameFill 12, and 10
				// == 12 - 2 ends the loop; otherwise another header is read and appended.
				if (frameLen == frameFill - 2) {
					closed = true;
				}
			}
			if (this.channel != null) {
				this.channel.getStatus();
				if (frameFill <= 0) {
					logger.debug("接收到服务器下发数据为空");
				} else {
					// The copy makes the result exactly frameFill bytes long, without readBuffer's
					// spare room.
					byte[] out = new byte[frameFill];
					System.arraycopy(readBuffer, 0, out, 0, frameFill);
					inUse = false;
					return out;
				}
			}
		} catch (ReadTimeoutException rex) {
			logger.debug("接收数据到服务器异常：" + rex.getMessage());
			inUse = false;
			throw rex;
		} catch (ReadErrorException error) {
			logger.debug("接收数据到服务器异常：" + error.getMessage());
			inUse = false;
			throw error;
		} catch (IOException e) {
			logger.debug("接收数据到服务器异常：" + e.getMessage());
			inUse = false;
			throw e;
		}
		inUse = false;
		return null;
	}

	/**
	 * Does nothing when not connected; write or flush failures are printed, not thrown.
	 */
	public final synchronized void send(byte[] buffer) {
		inUse = true;
		try {
			if (connected) {
				logger.debug("发送到服务器数据:" + TypeConversion.byte2hex(buffer));
				try {
					audioOut.write(buffer);
					audioOut.flush();
					inUse = false;
				} catch (Exception ex) {
					inUse = false;
					ex.printStackTrace();
				}
			} else {
				inUse = false;
			}
		} catch (Exception e) {
			inUse = false;
			e.printStackTrace();
		}
	}

	/**
	 * Reads frames the same way exchange does but sends nothing first; the null and rethrow cases
	 * match exchange.
	 */
	public final synchronized byte[] receive(int timeout) throws IOException {
		inUse = true;
		int useLen = 0;
		if (!connected) {
			inUse = false;
			return null;
		}
		frameFill = 0;
		closed = false;
		this.channel.setTimeout(timeout);
		try {
			while ((channel != null) && (!closed)) {
				useLen = this.channel.read(frameBuffer, 0, 2);
				if (channel.getStatus().getCode() == 2) {
					logger.debug("接收到的数据错误");
					closed = true;
					inUse = false;
					return null;
				}
				if (useLen < 2) {
					inUse = false;
					return null;
				}
				short frameLen = TypeConversion.bytesToShortEx(frameBuffer, 0);
				if ((frameLen < 0) || (frameLen > frameBuffer.length - 2)) {
					logger.debug("接收到的数据错误");
					closed = true;
					inUse = false;
					return null;
				}
				useLen = 2;
				try {
					useLen += channel.read(frameBuffer, useLen, frameLen);
				} catch (ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
				readBuffer = TypeConversion.insertEnoughLengthBuffer(readBuffer, frameFill, frameBuffer, 0, useLen, 512);
				frameFill += useLen;
				if (frameLen == frameFill - 2) {
					closed = true;
				}
			}
			if (this.frameFill <= 0) {
				logger.debug("接收到服务器下发数据为空");
			} else {
				byte[] out = new byte[frameFill];
				System.arraycopy(readBuffer, 0, out, 0, frameFill);
				inUse = false;
				return out;
			}
		} catch (ReadTimeoutException rex) {
			logger.debug("接收数据到服务器异常：" + rex.getMessage());
			inUse = false;
			throw rex;
		} catch (ReadErrorException error) {
			logger.debug("接收数据到服务器异常：" + error.getMessage());
			inUse = false;
			throw error;
		} catch (IOException e) {
			logger.debug("接收数据到服务器异常：" + e.getMessage());
			inUse = false;
			throw e;
		}
		inUse = false;
		return null;
	}

	/**
	 * Unsynchronized, so it can be polled while a synchronized call holds the lock.
	 */
	public final boolean isBusy() {
		return inUse;
	}

}
