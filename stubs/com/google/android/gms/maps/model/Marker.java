// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps.model;

/** A marker on the map, as given by its MarkerOptions when it was added. */
public class Marker
{
	/**
	 * Fixed at creation; the real Marker has setters to change them.
	 */
	private final LatLng position;
	private final String title;
	private final String snippet;

	/** Made by GoogleMap.addMarker; apps do not create markers themselves. */
	public Marker(MarkerOptions options)
	{
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() { return position; }

	public String getTitle() { return title; }

	public String getSnippet() { return snippet; }
}
