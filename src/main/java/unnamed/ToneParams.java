/*
 * Holds one direction's tone modem settings: two tone frequencies, sample rate, baud rate and
 * codec type.
 */
package unnamed;

public final class ToneParams {
	public int highFreq = 0;
	public int lowFreq = 0;
	public int sampleRate = 0;
	public int channels = 0;
	public int baudRate = 0;
	public int extra = 0;
	public CodecType modemType;

	public ToneParams(int highFreq, int lowFreq, int sampleRate, int channels,
			int baudRate, CodecType type) {
		this.highFreq = highFreq;
		this.lowFreq = lowFreq;
		this.sampleRate = sampleRate;
		// The channels argument is ignored and 2 is stored.
		this.channels = 2;
		this.baudRate = baudRate;
		this.modemType = type;
	}

	@Override
	public final boolean equals(Object obj) {
		// Equality compares the five numeric settings and ignores extra and modemType.
		if (!(obj instanceof ToneParams))
			return false;
		ToneParams other = (ToneParams) obj;
		return (other != null) && (this.highFreq == other.highFreq)
				&& (this.lowFreq == other.lowFreq)
				&& (this.sampleRate == other.sampleRate)
				&& (this.channels == other.channels)
				&& (this.baudRate == other.baudRate);
	}
}
