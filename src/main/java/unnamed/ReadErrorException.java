package unnamed;

import java.io.IOException;

/**
 * A read waited past its timeout with no data.
 */
public class ReadErrorException extends IOException {
	public ReadErrorException(String message) {
		super(message);
	}
}
