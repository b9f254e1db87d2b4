package unnamed;

import java.io.IOException;

/**
 * A waiting read was cancelled: the input was closed under it.
 */
public class ReadTimeoutException extends IOException {
	public ReadTimeoutException(String message) {
		super(message);
	}
}
