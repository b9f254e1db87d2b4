/*
 * Records audio samples into a WAV file. open() writes a header built from the engine's input
 * parameters, setRunning(true) lets write() append samples and refresh the header, and
 * setRunning(false) closes the file. The running flag is set under the object's lock, but file
 * access is not.
 */
package unnamed;

import com.fenreria.android.remote.lib.LoggerUtils;
import com.fenreria.android.remote.lib.TypeConversion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveFileStream
{
	private static LoggerUtils logger = LoggerUtils.getInstance(WaveFileStream.class);
	private AudioEngine recorder = null;
	private Boolean running = false;

	private String directory = null;
	private String fileName = null;
	private WaveHeader waveFile = null;

	public WaveFileStream(AudioEngine recorder)
	{
		logger.debug("FskStreamImp is initing.....");
		this.recorder = recorder;
	}

	public final boolean setRunning(boolean running)
	{
		// Directory and file name are assigned only at the end of a successful open(), so this
		// returns false until a file has been opened.
		if (directory == null || fileName == null)
			return false;
		synchronized (this)
		{
			this.running = running;
		}
		// Only stopping touches the file; starting just sets the flag.
		if (!running)
			waveFile.close();
		return true;
	}

	public final boolean isRunning()
	{
		synchronized (this)
		{
			return running;
		}
	}

	public final void write(byte[] data, int size)
	{
		// Samples are dropped silently before open() or while stopped.
		if (waveFile == null || !running)
        {
            return;
        }
		if (waveFile.file != null)
		{
			try
			{
				// Append the samples at the end of the file, then refresh the header
				waveFile.file.seek(waveFile.file.length());
				// Only the first size bytes are written; any exception is printed and swallowed,
				// so the audio path keeps running.
				waveFile.file.write(data, 0, size);
				waveFile.updateHeader();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void open(String path, String file) throws IOException
	{
		try
		{
			// A file still open from an earlier open() is closed before its header is replaced
			if (waveFile != null && waveFile.file != null)
			{
				waveFile.close();
			}
			// The header's format fields come from the engine's input parameters.
			waveFile = new WaveHeader(recorder.getInputParams());
			File f = new File(path);
			boolean status = f.exists();
			// For a missing directory, each "/"-separated prefix of path, rooted at "/", is
			// created if absent; status ends as the result of the last mkdir.
			if (!status)
			{
				String[] dir = path.split("/");
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < dir.length; i++)
				{
					File cur = new File(sb.append("/").append(dir[i]).toString());
					if (!cur.exists())
					{
						status = cur.mkdir();
					}
				}
			}
			if (!status)
			{
				f = null;
			}
			String target = new StringBuilder(path).append(File.separator).append(file).toString();

			// Build the 44-byte header; the data size starts at 0
			byte[] header = new byte[44];
			// Each ID is copied at its own byte length; with four-byte IDs the thirteen fields end
			// exactly at byte 44 (4+4+4+4+4+2+2+4+4+2+2+4+4).
			byte[] bytes = waveFile.chunkId.getBytes();
			System.arraycopy(bytes, 0, header, 0, bytes.length);
			int offset = bytes.length;
			System.arraycopy(TypeConversion.intToBytes(waveFile.chunkSize), 0, header, offset, 4);
			offset += 4;
			bytes = waveFile.format.getBytes();
			System.arraycopy(bytes, 0, header, offset, bytes.length);
			offset += bytes.length;
			bytes = waveFile.subchunk1Id.getBytes();
			System.arraycopy(bytes, 0, header, offset, bytes.length);
			offset += bytes.length;
			System.arraycopy(TypeConversion.intToBytes(waveFile.subchunk1Size), 0, header, offset, 4);
			offset += 4;
			System.arraycopy(TypeConversion.shortToBytes(waveFile.audioFormat), 0, header, offset, 2);
			offset += 2;
			System.arraycopy(TypeConversion.shortToBytes(waveFile.numChannels), 0, header, offset, 2);
			offset += 2;
			System.arraycopy(TypeConversion.intToBytes(waveFile.sampleRate), 0, header, offset, 4);
			offset += 4;
			System.arraycopy(TypeConversion.intToBytes(waveFile.byteRate), 0, header, offset, 4);
			offset += 4;
			System.arraycopy(TypeConversion.shortToBytes(waveFile.blockAlign), 0, header, offset, 2);
			offset += 2;
			System.arraycopy(TypeConversion.shortToBytes(waveFile.bitsPerSample), 0, header, offset, 2);
			offset += 2;
			bytes = waveFile.subchunk2Id.getBytes();
			System.arraycopy(bytes, 0, header, offset, bytes.length);
			offset += bytes.length;
			System.arraycopy(TypeConversion.intToBytes(0), 0, header, offset, 4);

			// An existing file is never overwritten; the open aborts instead.
			if (new File(target).exists())
			{
				throw new Exception("file is exists");
			}
			if (waveFile.file != null)
			{
				waveFile.close();
			}
			waveFile.file = new RandomAccessFile(target, "rw");
			waveFile.file.write(header);
		}
		catch (Exception e)
		{
			// Every failure is rethrown as IOException carrying only the original message.
			throw new IOException(e.getMessage());
		}
		// Reached only without an exception, so setRunning keeps refusing until a file really was
		// opened.
		directory = path;
		fileName = file;
	}

}
