// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps.model;

/** Builder for a circle; each setter returns this. */
public class CircleOptions
{
	private LatLng center;
	private double radius;
	/**
	 * Stored but with no getters, unlike the real CircleOptions, so nothing reads them.
	 */
	private float strokeWidth;
	private int strokeColor;
	private int fillColor;

	public CircleOptions center(LatLng center) { this.center = center; return this; }

	/** In metres. */
	public CircleOptions radius(double radius) { this.radius = radius; return this; }

	public CircleOptions strokeWidth(float width) { strokeWidth = width; return this; }

	public CircleOptions strokeColor(int color) { strokeColor = color; return this; }

	public CircleOptions fillColor(int color) { fillColor = color; return this; }

	public LatLng getCenter() { return center; }

	public double getRadius() { return radius; }
}
