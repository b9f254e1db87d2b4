package com.fenreria.android.remote.lib;

import java.io.UnsupportedEncodingException;

/**
 * @ClassName: TypeConversion
 * @Description: 字节与数值、字符串之间的转换
 */
public class TypeConversion {

	/** 字节数组转十六进制字符串, null 时为空串 */
	public static String byte2hex(byte[] b) {
		return b == null ? "" : StringUtil.BinToHex(b, 0, b.length);
	}

	public static String byte2hex(byte[] b, int off, int len) {
		return StringUtil.BinToHex(b, off, len);
	}

	public static byte[] hexStringToByte(String hex) {
		return StringUtil.HexToBin(hex);
	}

	/** 大端 (帧长度) */
	public static short bytesToShortEx(byte[] b, int off) {
		return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	/** 小端 (PCM 采样) */
	public static short bytesToShort(byte[] b, int off) {
		return (short) ((b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8));
	}

	public static String asciiToString(byte[] b, int off, int len) throws UnsupportedEncodingException {
		return new String(b, off, len, "US-ASCII");
	}

	/**
	 * Copies len bytes of src from srcPos into dst at dstPos. When they do not fit, dst is first
	 * copied into an array grown by step bytes at a time. Returns dst or the grown copy.
	 */
	public static byte[] insertEnoughLengthBuffer(byte[] dst, int dstPos, byte[] src, int srcPos, int len, int step) {
		int size = dst.length;
		while (size < dstPos + len) {
			size += step;
		}
		if (size != dst.length) {
			byte[] grown = new byte[size];
			System.arraycopy(dst, 0, grown, 0, dst.length);
			dst = grown;
		}
		System.arraycopy(src, srcPos, dst, dstPos, len);
		return dst;
	}

	/** 小端 (wav 头) */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}
}
