package unnamed;

import java.io.IOException;

public class FskException extends IOException {
	public FskException(String message) {
		super(message);
	}
}
