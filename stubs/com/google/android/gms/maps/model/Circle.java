// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps.model;

/** A circle on the map, as given by its CircleOptions when it was added. */
public class Circle
{
	private final LatLng center;
	/**
	 * Stroke and fill are dropped, which the real Circle keeps.
	 */
	private final double radius;

	/** Made by GoogleMap.addCircle; apps do not create circles themselves. */
	public Circle(CircleOptions options)
	{
		center = options.getCenter();
		radius = options.getRadius();
	}

	public LatLng getCenter() { return center; }

	public double getRadius() { return radius; }
}
