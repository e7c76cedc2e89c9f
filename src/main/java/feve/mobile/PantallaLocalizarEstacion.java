/*
 * Lets the user pick a station near their current position and returns its id to the caller as the
 * activity result under "IDEstacion". Once fine location permission is granted, initScreen builds
 * the loading and info dialogs, reads the search radius and, if GPS is on, starts a background
 * thread running loadTask. That task waits for the LocationTracker to get a fix, keeps the
 * stations from StationDatabase.loadStations() that lie within NetworkConfig.searchRadius, and
 * posts showResultTask to the UI thread. showResultTask lists those stations by distance or shows
 * a message. The volatile cancelled flag is shared between the worker and the dialog handlers, so
 * closing the screen stops the polling loops and keeps the result from being shown.
 */
package feve.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import feve.mobile.data.LocationTracker;
import feve.mobile.data.StationDatabase;
import feve.mobile.ui.NetworkConfig;
import feve.mobile.ui.Station;
import feve.mobile.ui.StationAdapter;
import feve.mobile.ui.UiUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class PantallaLocalizarEstacion extends AppCompatActivity
{
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Filled on the worker thread and read on the UI thread by showStations. The same object is
	 * published as StationDatabase.nearbyStations, which the map button checks.
	 */
	private Vector<Station> nearbyStations;
	private Station[] allStations;
	/**
	 * Ordered by ascending distance, and row N of the list shows element N, so onStationSelected
	 * can map a clicked row straight to a station.
	 */
	private Station[] sortedStations;
	boolean locationFound;
	Location userLocation;
	Location currentLocation;
	/**
	 * Start at -1, are replaced by StationDatabase.currentPosition when that is set, and are
	 * overwritten by the GPS fix once one is found.
	 */
	Double latitude;
	Double longitude;
	Dialog loadingDialog = null;
	Dialog infoDialog = null;
	final Dialog emptyDialog = null;
	private LocationTracker locationTracker = null;
	Thread loadThread = null;
	private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
	private Runnable loadTask;
	private Runnable showResultTask;
	/**
	 * Volatile because cancelAndFinish and closeInfoDialog write it on the UI thread while the
	 * worker loops read it.
	 */
	private volatile boolean cancelled;
	private Context context;

	private boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) ==
				PackageManager.PERMISSION_GRANTED;
	}
	/**
	 * Runs only once location permission is held, either from onCreate or from
	 * onRequestPermissionsResult. It must finish before loading starts, because loadTask and both
	 * dialogs are created here.
	 */
	private void initScreen() {
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		StyledDialog.Builder loadingMessageBuilder = new StyledDialog.Builder(this);
		loadingMessageBuilder.setView(layoutInflater.inflate(R.layout.mensaje_carga, null, false))
				.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cancelAndFinish();
					}
				});
		// Must run before any worker starts, since loadTask compares distances against
		// NetworkConfig.searchRadius.
		loadSearchRadius();
		loadingDialog = loadingMessageBuilder.create();
		loadingDialog.setCancelable(false);
		currentLocation = null;
		// Drops the shared list from an earlier search so the map button cannot act on stale
		// results.
		if (StationDatabase.nearbyStations != null)
			StationDatabase.nearbyStations.clear();
		StationDatabase.nearbyStations = null;
		((TextView) loadingDialog.findViewById(R.id.mensajeCarga)).setText("Inicializando GPS ...");
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {

			}
		});
		// Set before ensureGpsEnabled runs at the end of this method, because its AlertDialog and
		// the map intent both use this context.
		this.context = this;
		loadingDialog.setOnKeyListener(loadingKeyListener);
		View infoMessageLayout =  layoutInflater.inflate(R.layout.mensaje_info,null,false);
		StyledDialog.Builder builder = new StyledDialog.Builder(this);
		builder.setView(infoMessageLayout)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cancelAndFinish();
					}
				});
		infoDialog = builder.create();
		infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Dismissing the info dialog in any way ends the activity.
				closeInfoDialog();
			}
		});
		infoDialog.setOnKeyListener(infoKeyListener);
		Bundle bundle = getIntent().getExtras();
		latitude = (double)-1;
		longitude = (double)-1;
		if (StationDatabase.currentPosition != null){
			latitude = StationDatabase.currentPosition.latitude;
			longitude = StationDatabase.currentPosition.longitude;
		}
		nearbyStations = null;
		locationTracker = new LocationTracker(this);
		// Waits for a GPS fix, then collects the stations within the search radius
		loadTask = new Runnable() {
			public void run() {
				// Reset at the start of each run, because refresh and swipe reuse this same
				// Runnable.
				locationFound=false;
				cancelled = false;
				try {
					// After a 1.5 s pause, polls once a second until the tracker stops searching
					// or the screen is cancelled.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				while(!cancelled && locationTracker.isSearching()) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Views may only be changed on the main looper, so the worker posts the text
				// update there.
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					public void run() {
						((TextView) loadingDialog.findViewById(R.id.mensajeCarga)).setText("Localizando estaciones cercanas ...");
					}
				});
				// Asks for the last location once a second. The loop has no time limit of its own,
				// so it ends only on a fix or on cancellation.
				while(!cancelled && !locationFound) {
					try {
						Thread.sleep(1000);
						currentLocation = locationTracker.getLastLocation();
						if (currentLocation != null)
							locationFound = true;
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				if (locationFound) {
					if (currentLocation != null) {
						latitude = currentLocation.getLatitude();
						longitude = currentLocation.getLongitude();
					}
					allStations = StationDatabase.loadStations();
					userLocation = new Location("");
					userLocation.setLatitude(latitude);
					userLocation.setLongitude(longitude);
					nearbyStations = new Vector<Station>();
					// One Location object is reused for every station, reset with each station's
					// parsed coordinates.
					Location aux = new Location("");
					for (int i = 0; allStations != null && i < allStations.length; i++) {
						try {
							// The coordinates are text. Stations missing either are skipped, and a
							// parse failure drops only that station through the empty catch.
							if (allStations[i].latitude != null && allStations[i].latitude.length() > 0 && allStations[i].longitude != null && allStations[i].longitude.length() > 0) {
								aux.setLatitude(Double.parseDouble(allStations[i].latitude));
								aux.setLongitude(Double.parseDouble(allStations[i].longitude));
								// distanceTo gives metres. For example, a station 3.2 km away
								// yields 3200, which passes the default 5000 m radius.
								float dist = aux.distanceTo(userLocation);
								// NetworkConfig.searchRadius is filled by loadSearchRadius. A
								// station exactly on the radius still counts.
								if (dist <= NetworkConfig.searchRadius) {
									allStations[i].distanceMeters = dist;
									nearbyStations.add(allStations[i]);
								}
							}
							// Assigned inside the loop, so the shared reference is the same Vector
							// that is still being filled.
							StationDatabase.nearbyStations = nearbyStations;
						} catch(Exception e) {

						}
					}
				}
				// When cancelled, the activity is already finishing, so the UI is left untouched.
				if (!cancelled)
					runOnUiThread(showResultTask);
			}
		};
		// Runs on the UI thread. It closes the loading dialog, then shows the list or, when no fix
		// was obtained, an alert.
		showResultTask = new Runnable() {
			public void run() {
				if (loadingDialog != null)
					loadingDialog.dismiss();
				if (locationFound)
					showStations();
				else
					UiUtils.showAlert(PantallaLocalizarEstacion.this, "Localizar estaciones", "No se ha podido obtener la posición actual." +
							"Verifique la configuración de los servicios de ubicación del dispositivo.");
				cancelled = false;
			}
		};
		// When GPS is off, a prompt appears instead, and loading resumes from onActivityResult
		// with request code 1.
		if (ensureGpsEnabled())
			startLoading();
	}
	/**
	 * Back cancels the search and closes the screen. Returning true consumes every key, so nothing
	 * else reaches the dialog's default handling.
	 */
	private DialogInterface.OnKeyListener loadingKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if( event.getKeyCode() ==  KeyEvent.KEYCODE_BACK){
				cancelAndFinish();
			}
			return  true;
		}
	};
	/**
	 * Same as the loading listener, but Back goes through closeInfoDialog.
	 */
	private DialogInterface.OnKeyListener infoKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if( event.getKeyCode() ==  KeyEvent.KEYCODE_BACK){
				closeInfoDialog();
			}
			return  true;
		}
	};

	private boolean hasLocationPermission() {
		return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}


	/**
	 * The worker is started before the dialog is shown, and the worker later dismisses the dialog
	 * through showResultTask.
	 */
	private void startLoading() {
		loadThread = new Thread(null, loadTask, "cargarDatos");
		loadThread.start();
		loadingDialog.show();
	}


	private boolean isGpsEnabled() {
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Returns true when the GPS provider is enabled. Otherwise it asks the user and returns false:
	 * "Si" opens location settings with request code 1, and "No" ends the activity.
	 */
	private boolean ensureGpsEnabled() {
		if (!isGpsEnabled()) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(myIntent, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							cancelAndFinish();
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("El GPS no esta activo ¿Desea acceder al menú de configuración para activarlo?").setPositiveButton("Si", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
			return false;
		}
		return true;
	}
	// The preference holds the radius in kilometres; it is stored in metres
	private void loadSearchRadius() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// For example, a stored "2.5" parses to 2.5, is truncated to 2 and becomes 2000 m. The
			// default "5" gives 5000. Any value that fails to parse also gives 5000.
			NetworkConfig.searchRadius = ((int) Double.parseDouble(sp.getString("prefRadioCercanas", "5")))*1000;
		} catch(Exception e) {
			NetworkConfig.searchRadius = 5000;
		}
	}
	/**
	 * Setting cancelled first stops a running worker and keeps it from posting results before the
	 * activity closes.
	 */
	private void closeInfoDialog() {
		try {
			cancelled = true;
			if (infoDialog != null)
				infoDialog.dismiss();
			finish();
		} catch (Exception e) {
			Log.e("ResultadoHorariosFEVE", "Error: " + e.getMessage());;
		}
	}
	/**
	 * Same shutdown as closeInfoDialog, but dismisses the loading dialog instead.
	 */
	private void cancelAndFinish() {
		cancelled = true;
		try {
			if (loadingDialog != null)
				loadingDialog.dismiss();
			finish();
		} catch (Exception e) {
			Log.e("ResultadoHorariosFEVE", "Error: " + e.getMessage());;
		}
	}
	/**
	 * Returns the id of the station at selectedRow in sortedStations with RESULT_OK and closes the
	 * screen.
	 */
	protected void onStationSelected(View v, int selectedRow, long id) {
		if(sortedStations != null) {
			try {
				int stationID = sortedStations[selectedRow].id;
				Intent result = new Intent();
				result.putExtra("IDEstacion", stationID);
				setResult(RESULT_OK, result);
				finish();
			} catch(Exception e) {

			}
		}
	}
	/**
	 * Copies the Vector into an array, sorts it by ascending distanceMeters (800 comes before
	 * 3200), and binds it to the list. A null or empty result instead shows the info dialog, whose
	 * dismissal finishes the activity.
	 */
	public void showStations() {
		try {
			if (nearbyStations != null && nearbyStations.size() > 0) {
				sortedStations = new Station[nearbyStations.size()];
				for (int i = 0; i < nearbyStations.size(); i++)
					sortedStations[i] = nearbyStations.get(i);
				// The raw Comparator receives Objects, so each one is cast to Station before the
				// float distances are compared.
				Arrays.sort(sortedStations, new Comparator() {
					public int compareDistance(Station stationA, Station stationB) {
						return Float.compare(stationA.distanceMeters, stationB.distanceMeters);
					}

					@Override
					public int compare(Object o1, Object o2) {
						return compareDistance((Station) o1, (Station) o2);
					}
				});
				ListView listview = (ListView) findViewById(R.id.myListView);
				listview.setFastScrollEnabled(true);
				listview.setCacheColorHint(Color.TRANSPARENT);
				StationAdapter adapter = new StationAdapter(this);
				adapter.setStations(sortedStations);
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int selectedRow, long id) {
						onStationSelected(view, selectedRow, id);
					}
				});
				// Called after each successful search, so the button and swipe listeners are set
				// again each time.
				bindButtons();
			} else {
				((TextView) infoDialog.findViewById(R.id.mensajePopUp)).setText("No se han encontrado estaciones cercanas");
				infoDialog.show();
			}
		} catch(Exception e) {
			Log.e("ResultadoHorariosFEVE", "Error: " + e.getMessage());
		}
	}
	/**
	 * Refresh and swipe both show the loading dialog and start a new worker on the same loadTask.
	 * The map button opens PantallaMapa with map type 3 and the user's position under request code
	 * 0, but only once a shared station list exists.
	 */
	public void bindButtons() {
		try {
			Button btnRefresh = (Button) findViewById(R.id.btnRefresh);
			btnRefresh.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (loadingDialog != null)
								loadingDialog.show();
							cancelled = false;
							loadThread = new Thread(null, loadTask, "cargarDatos");
							loadThread.start();
						}
					});
			Button btnMap = (Button) findViewById(R.id.btnMap);
			btnMap.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (StationDatabase.nearbyStations != null) {
								Intent i = new Intent(context, PantallaMapa.class);
								i.putExtra("TipoMapa", 3);
								// userLocation is set by the worker before it publishes
								// StationDatabase.nearbyStations, so it exists whenever this
								// branch runs.
								i.putExtra("Latitud", userLocation.getLatitude());
								i.putExtra("Longitud", userLocation.getLongitude());
								startActivityForResult(i, 0);
							}
						}
					});
			this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshControl);
			this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				public void onRefresh() {
					if (loadingDialog != null)
						loadingDialog.show();
					cancelled = false;
					loadThread = new Thread(null, loadTask, "cargarDatos");
					loadThread.start();
					// The swipe spinner stops at once, because the loading dialog shows progress
					// instead.
					refreshLayout.setRefreshing(false);
				}
			});
			TextView tv = (TextView) findViewById(R.id.txtEstaciones);
			tv.setText("Estaciones mas próximas");
		} catch (Exception e) {
			Log.e("ResultadoHorariosFEVE","Error: " + e.getMessage());
		}
	}
	/**
	 * Request code 0 means the map returned a chosen station, whose id is passed on as this
	 * activity's result. Request code 1 means the user came back from location settings, so GPS is
	 * checked again before loading or closing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && data != null) {
			try {
				Bundle retData = data.getExtras();
				int stationID = retData.getInt("IDEstacion");
				Intent result = new Intent();
				result.putExtra("IDEstacion", stationID);
				setResult(RESULT_OK, result);
				finish();
			} catch (Exception e) {

			}
		}
		if(requestCode == 1) {
			if (isGpsEnabled())
				startLoading();
			else
				finish();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// requestWindowFeature has to come before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.tabla_resultados_cercanas);
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			// Permission request code 1340 is the one matched in onRequestPermissionsResult.
			if (!hasLocationPermission()) {
				ActivityCompat.requestPermissions(this, locationPermissions, 1340
				);
			}
			else
				initScreen();
		} catch (Exception e) {
			Log.e("PantallaLocalizarEstacion", "Error: " + e.getMessage());
		}
	}
	/**
	 * Stops tracker updates while the screen is hidden, and onResume restarts them. The tracker
	 * stays null until initScreen runs.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (locationTracker != null)
			locationTracker.stopUpdates();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1340) {
			if(hasLocationPermission())
				initScreen();
			else
				finish();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (locationTracker != null)
			locationTracker.startUpdates();
	}
}
