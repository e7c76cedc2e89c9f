package feve.mobile.ui;

public class NetworkConfig {
	/**
	 * Static and mutable, so a change applies to every later reader; milliseconds.
	 */
	public static int timeoutMs = 5000;
	public static int retryCount = 5;
}
