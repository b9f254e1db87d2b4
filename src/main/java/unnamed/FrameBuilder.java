/*
 * Builds byte frames by hand: two six-byte address frames that differ only in their first byte, a
 * data frame that wraps a payload behind a length-prefixed header, and a full frame that carries
 * two optional length-prefixed fields behind a nine-byte header.
 */
package unnamed;

import com.fenreria.android.remote.lib.TypeConversion;

public final class FrameBuilder  {
	
	public static byte[] HEX_PREFIX = TypeConversion.hexStringToByte("010000");
	
	/*
	 * 组地址帧：
	 * [06 00 03 a1 a2 a3]
	 * 终端地址帧：
	 * [09 00 03 a1 a2 a3]
	 * 实时数据包：
	 * [08 00 02+n 01 n ...]
	 */
	static {
		TypeConversion.hexStringToByte("");
		TypeConversion.hexStringToByte("11223344556677889900112233445566778899001122334455667788990011223344556677889900112233445566778899001122334455667788990011223344556677889900112233445566778899001122334455667788990011223344556677889900");
		TypeConversion.hexStringToByte("000907040000");
	}

	
	/**
	 * 
	 * @param seq ID-Number
	 * @param groupId Address
	 */
	public static byte[] buildAddressFrame(int seq, int groupId) {
		byte[] result = new byte[6];
		
		result[0] = 0x06;
		result[1] = 0x00;
		result[2] = 0x03;
		result[3] = (byte)seq;

		// The group id is split high byte first, so 300 gives 0x01 then 0x2C; values outside 0 to
		// 65535 do not fit.
		result[4] = (byte)(groupId / 256);
		result[5] = (byte)(groupId % 256);
		
		return result;
	}
	
	public static byte[] buildTypeFrame(int seq, int groupId) {
		byte[] result = new byte[6];
		
		result[0] = 0x09;
		result[1] = 0x00;
		result[2] = 0x03;
		result[3] = (byte)seq;

		result[4] = (byte)(groupId / 256);
		result[5] = (byte)(groupId % 256);
		
		return result;
	}
	
	public static byte[] buildDataFrame(byte[] payload) {
		byte[] result = new byte[5 + payload.length];
		
		result[0] = 0x08;	
		result[1] = 0x00;
		// Counts the two header bytes that follow plus the payload; this byte wraps once the
		// payload exceeds 253 bytes, and the next one once it exceeds 255.
		result[2] = (byte)(payload.length + 2);

		result[3] = 0x01;
		result[4] = (byte)(payload.length);
		System.arraycopy(payload, 0, result, 5, payload.length);
		
		return result;
	}
	
	public static byte[] buildFullFrame(int seq, byte[] result, byte[] granter, int groupId) {
		int frameLength = 9;
		
		if (result != null) {
			frameLength += result.length;
		}
		if (granter != null) {
			frameLength += granter.length;
		}
		
		byte[] buffer = new byte[frameLength];
		
		buffer[0] = 0x00;
		buffer[1] = 0x02; 
		buffer[2] = 0x03;
		
		// Unlike the other builders, only the low byte of groupId is kept here.
		buffer[3] = (byte)groupId;     // group address
		// For a 3-byte result and no granter the frame is 9+3 = 12 bytes, so bytes 4 and 5 hold 0
		// and 6.
		buffer[4] = (byte)((buffer.length-6)/256);   // length of buffer minus 6
		buffer[5] = (byte)((buffer.length-6)%256);
		
        buffer[6] = (byte)seq;   //number of frame
        
        // Each field is a length byte followed by its data, and a null field is written as length
        // 0; in the 12-byte example the result length sits at 7, its data at 8 to 10, and the
        // granter length 0 at 11.
        int index = 7;
        if (result != null) {
        	buffer[7] = (byte)result.length;
        	System.arraycopy(result, 0, buffer, 8, result.length);
        	index += result.length + 1;
        }		
        else
        	buffer[index++] = 0;
        
        if (granter != null) {
    		buffer[index] = (byte)granter.length;
        	System.arraycopy(granter, 0, buffer, index+1, granter.length);
        } else {
    		buffer[index] = 0;
        }
        
	    return buffer;
	}

	
}
