package feve.mobile.ui;

public class NetworkConfig {
	/**
	 * Radius of the nearby-station search, in metres. Static and mutable, so a change applies to
	 * every later reader.
	 */
	public static int searchRadius = 5000;
	public static int retryCount = 5;
}
