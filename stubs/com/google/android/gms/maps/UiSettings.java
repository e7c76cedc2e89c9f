// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps;

/** Records the map controls the app turns on or off. */
public class UiSettings
{
	private boolean zoomControlsEnabled;
	/**
	 * Starts false here, though the real compass is on by default.
	 */
	private boolean compassEnabled;

	UiSettings() { }

	public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

	public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }

	public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }

	public boolean isCompassEnabled() { return compassEnabled; }
}
