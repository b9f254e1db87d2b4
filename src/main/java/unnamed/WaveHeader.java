/*
 * Holds the field values of a PCM WAV header and patches the two size fields of an open file in
 * place as data is appended, following the standard 44-byte header layout.
 */
package unnamed;

import com.fenreria.android.remote.lib.TypeConversion;

import java.io.RandomAccessFile;

public class WaveHeader {

  public String   chunkId       = "RIFF";        // "RIFF"
  public int      chunkSize     = 0;             // 36+subchunk2Size?
  public String   format        = "WAVE";        // "WAVE"
  public String   subchunk1Id   = "fmt ";        // "fmt "
  public int      subchunk1Size = 16;            // 16 for PCM
  public short    audioFormat   = 1;             // 1 for PCM 2 for ADPCM
  public short    numChannels   = 1;             // 1 channel
  public int      sampleRate    = 0;             // sampling frequency
  public int      byteRate      = 0;
  public short    blockAlign    = 0;
  public short    bitsPerSample = 0;             // bits per sample
  public String   subchunk2Id   = "data";        // "data"
  
  private int      dataLength = 0;

  private byte[] headerBytes = null;           // bytes
                 
  RandomAccessFile file = null;
  
  public WaveHeader(ToneParams toneParam){
    chunkSize     = 36;
    sampleRate    = toneParam.sampleRate;
    // For 8000 Hz and channels 2 this gives 16 bits, blockAlign 2 and byteRate 16000.
    bitsPerSample = (short) (toneParam.channels * 8); // notice (toneParam.channels) 改数值对应的是bytes.
    blockAlign    = (short) ( bitsPerSample * numChannels / 8);
    byteRate      = sampleRate * blockAlign;
    dataLength    = 0;
  }

  /**
   * 此函数能够实时的更新wav文件的头部。
   * 通过记录文件的长度，更改 FileSize和data length。
   * */
  public final void updateHeader() {
	  try {
		  // 更新 Chunk Size
		  file.seek(4);
		  // For a 1044-byte file this writes 1036 at offset 4 and 1000 at offset 40; errors are
		  // printed, not thrown.
		  file.write(TypeConversion.intToBytes((int)file.length()-8));
		  
		  // 更新 dataLength
		  file.seek(40);
		  file.write(TypeConversion.intToBytes((int)file.length()-44));
	  }
	  catch(Exception e) {
		  e.printStackTrace();
	  }
  }
  
  /**
   * 关闭更新头，并记录文件总长。
   * */
  public final void close() {
	  
	  try {  
		  // Sizes are patched before the file closes; a second call finds file null and only
		  // prints stack traces.
		  updateHeader();
		  file.close();
		  file = null;
	  }
	  catch(Exception e) {
		  e.printStackTrace();
	  }
  } 
}
