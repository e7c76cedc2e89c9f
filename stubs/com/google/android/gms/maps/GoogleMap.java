// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws nothing; keeps the markers, circles, camera and listeners the app sets so a run or test
 * can inspect them (getMarkers, getCircles, getCameraUpdate, getInfoWindowAdapter) and tap an info
 * window (clickInfoWindow).
 */
public class GoogleMap
{
	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	public static final int MAP_TYPE_NORMAL = 1;

	private final List<Marker> markers = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraUpdate cameraUpdate;
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap() { }

	public Marker addMarker(MarkerOptions options)
	{
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public Circle addCircle(CircleOptions options)
	{
		Circle c = new Circle(options);
		circles.add(c);
		return c;
	}

	/** Drops all markers and circles. */
	public void clear()
	{
		markers.clear();
		circles.clear();
	}

	public void moveCamera(CameraUpdate update) { cameraUpdate = update; }

	/**
	 * Takes effect at once, unlike the real map, which moves the camera gradually.
	 */
	public void animateCamera(CameraUpdate update) { cameraUpdate = update; }

	public UiSettings getUiSettings() { return uiSettings; }

	public void setMapType(int type) { mapType = type; }

	public int getMapType() { return mapType; }

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

	// Inspection members for runs and tests.

	/** Markers currently on the map, in the order they were added (a snapshot). */
	public List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }

	/** Circles currently on the map, in the order they were added (a snapshot). */
	public List<Circle> getCircles() { return Collections.unmodifiableList(new ArrayList<>(circles)); }

	/** The last update given to moveCamera or animateCamera, or null. */
	public CameraUpdate getCameraUpdate() { return cameraUpdate; }

	public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }

	/** Taps the marker's info window: calls the click listener, if one is set. */
	public void clickInfoWindow(Marker marker)
	{
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}
}
