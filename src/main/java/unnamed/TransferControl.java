/*
 * Contract for a decoding task: run loops, stop ends it, setConfig retunes it.
 */
package unnamed;

public interface TransferControl  {
	void run();

	void stop();

	void setConfig(ToneParams config);
}
