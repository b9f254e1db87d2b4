package unnamed;

/**
 * A decoder loop that can be stopped and reconfigured while it runs.
 */
public abstract interface TransferControl  {
	public abstract void run();

	public abstract void stop();

	public abstract void setConfig(ToneParams config);
}
