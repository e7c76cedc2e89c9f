// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory() { }

	public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId); }
}
