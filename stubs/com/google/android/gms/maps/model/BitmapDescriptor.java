// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps.model;

/** An opaque marker icon; this stand-in only remembers the drawable resource it came from. */
public class BitmapDescriptor
{
	final int resourceId;

	BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
