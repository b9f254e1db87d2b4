/*
 * A volatile boolean that threads share and also lock on.
 */
package unnamed;

public class Flag {

	public volatile boolean set = false;
	
	protected Flag() {

	}

}
