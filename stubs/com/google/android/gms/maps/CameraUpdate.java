// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move to a target at a zoom level; made by CameraUpdateFactory. */
public class CameraUpdate
{
	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}

	/**
	 * The real CameraUpdate is opaque; these getters exist only here.
	 */
	public LatLng getTarget() { return target; }

	public float getZoom() { return zoom; }
}
