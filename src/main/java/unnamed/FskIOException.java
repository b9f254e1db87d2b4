package unnamed;

import java.io.IOException;

/**
 * An output stream that could not open its playback.
 */
public class FskIOException extends IOException {
	public FskIOException(FskOutputStream stream, String message) {
		super(message);
	}
}
