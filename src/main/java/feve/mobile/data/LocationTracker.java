/*
 * Tracks the device's GPS position and publishes each fix into the shared
 * StationDatabase.currentPosition. The constructor registers an inner listener with the
 * LocationManager at once. That listener forwards status and location callbacks to this object's
 * own handlers, which record the provider status and the last fix. stopUpdates and startUpdates
 * remove and re-register the same inner listener, so pausing and resuming needs no new tracker,
 * and isSearching and getLastLocation read the state those callbacks leave behind.
 */
package feve.mobile.data;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import feve.mobile.ui.Coordinates;

public final class LocationTracker implements LocationListener
{

	protected LocationManager locationManager;
	private final Context context;
	private String provider;
	private int status;
	public boolean tracking = false;
	Location lastLocation;
	boolean paused = false;
	boolean active = false;

	// Location listener
	LocationListener listener;

	public LocationTracker(Context context)
	{
		this.context = context;

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

		provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;
		provider = LocationManager.GPS_PROVIDER;

		// This listener, not the tracker itself, is what gets registered; it drops null fixes
		// before forwarding them and only logs provider enable and disable events.
		listener = new LocationListener()
		{
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				Log.i("onStatusChanged", provider);
				LocationTracker.this.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider)
			{
				Log.i("onProviderEnabled", provider);
			}

			@Override
			public void onProviderDisabled(String provider)
			{
				Log.i("onProviderDisabled", provider);
			}

			@Override
			public void onLocationChanged(Location location)
			{
				Log.i("onLocationChanged", "");

				if (location != null)
				{
					LocationTracker.this.onLocationChanged(location);
					Log.d("Posicion", location.toString());
				}
			}
		};

		// Asks for a fix at most every 5000 ms and only after at least 1 m of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, listener);
	}

	public boolean isSearching()
	{
		// The status field starts at 0, which is OUT_OF_SERVICE, so this stays false until the
		// provider reports TEMPORARILY_UNAVAILABLE.
		return this.status == LocationProvider.TEMPORARILY_UNAVAILABLE;
	}

	public Location getLastLocation()
	{
		return this.lastLocation;
	}

	public void startUpdates()
	{
		if (locationManager != null)
		{
			provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;
			provider = LocationManager.GPS_PROVIDER;
			// Registering the same listener again replaces its earlier request, so calling this
			// while updates are running adds no second subscription.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, listener);
		}
	}

	public void stopUpdates()
	{
		if (locationManager != null)
		{
			locationManager.removeUpdates(listener);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		this.lastLocation = location;

		if (lastLocation != null)
		{
			// Created lazily and then updated in place, so every holder of this Coordinates object
			// sees the new latitude and longitude.
			if (StationDatabase.currentPosition == null)
			{
				StationDatabase.currentPosition = new Coordinates();
			}

			StationDatabase.currentPosition.latitude = lastLocation.getLatitude();
			StationDatabase.currentPosition.longitude = lastLocation.getLongitude();
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		this.status = status;
	}

}
