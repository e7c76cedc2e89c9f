// Stand-in for the Google Maps Android API (play-services-maps): only the members this app calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Map fragment that renders nothing: its view is an empty FrameLayout. It owns one GoogleMap,
 * which records what the app puts on it.
 */
public class SupportMapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new FrameLayout(inflater.getContext());
	}

	/** Hands this fragment's map to the callback, posted to the main thread. */
	public void getMapAsync(OnMapReadyCallback callback)
	{
		// The callback may run before onCreateView; the real fragment waits until its map is
		// ready.
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
