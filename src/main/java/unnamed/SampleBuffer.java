package unnamed;

/**
 * One block of 16-bit samples handed to the decoder; count is the number in use.
 */
final class SampleBuffer {
	short[] samples;
	int count;

	SampleBuffer(FskDecoder owner) {
	}
}
