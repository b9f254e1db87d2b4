package unnamed;

/**
 * One decoded burst: type 2 with the checked frame in data, type 3 for a checksum error.
 */
final class DecodeResult {
	int type;
	byte[] data;

	DecodeResult(FskDecoder owner) {
	}
}
