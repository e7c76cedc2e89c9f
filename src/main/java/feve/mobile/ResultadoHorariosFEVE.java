/*
 * Searches the train schedules between two stations for a date passed in the launch intent and
 * lays them out as table rows, with a header that offers a reverse-direction search and a fare
 * lookup. onCreate builds a loading dialog and a message dialog, reads the ids and date, and
 * starts loadTripsTask on a background thread; that task posts showTripsTask back to the UI
 * thread, which calls showTrips and then showHeader. The fare button runs loadFareTask the same
 * way, ending in showFareTask. The ids, trips, fare and flags are shared between worker threads
 * and the UI thread, and cancelLoading and dismissInfo read the flags to decide whether to restore
 * the ids, keep the screen or finish it.
 */
package feve.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import feve.mobile.ui.DialogContent;
import feve.mobile.ui.Horario;
import feve.mobile.ui.RowBuilder;
import feve.mobile.ui.UiUtils;
import feve.mobile.data.ServiciosWeb;
import feve.mobile.data.StationDatabase;

import java.util.Date;

/**
 * Shows the trips between two stations on a date, and can repeat the search in the reverse
 * direction. Loading runs on a background thread, and the cancelled, swapped and loadingFare flags
 * decide whether results are shown and whether cancelling closes the screen.
 */
public class ResultadoHorariosFEVE extends AppCompatActivity {

	/**
	 * Set while a reverse-direction search is loading, with originId and destinationId already
	 * exchanged; cancelLoading swaps them back while it is set, and showTripsTask clears it once
	 * results are shown, which keeps the new direction.
	 */
	private boolean swapped;
	Dialog loadingDialog = null;
	Dialog infoDialog = null;

	/**
	 * Written by the loader thread and read by showTrips on the UI thread; null means no results
	 * or a failed fetch, and it keeps its previous value when the network check fails.
	 */
	private Horario[] trips;

	private Date date;
	private int originId;
	private int destinationId;
	/**
	 * Volatile because worker threads read it after the UI thread sets it in cancelLoading or
	 * dismissInfo; a true value stops a pending result from being posted or displayed.
	 */
	private volatile boolean cancelled;

	private Runnable showTripsTask;
	private Runnable loadTripsTask;
	private Runnable loadFareTask;
	private Runnable showFareTask;
	/**
	 * Result of the network check made by loadTripsTask; showTrips tests it first, so an offline
	 * search shows the no-connection message whatever trips holds.
	 */
	private boolean connected;
	private Context context;
	/**
	 * Filled by loadFareTask; a null value makes showFareTask skip the fare dialog.
	 */
	private DialogContent fare;

	final Dialog emptyDialog = null;
	Thread loaderThread = null;
	/**
	 * True from a fare button press until showFareTask runs or one cancel clears it.
	 */
	private boolean loadingFare;

	/**
	 * Cancels on the back key and returns true for every key, so the dialog never runs its own key
	 * handling, including its default back-key dismissal.
	 */
	private DialogInterface.OnKeyListener loadingKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent evt) {
			if (evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				cancelLoading();
			}
			return true;
		}
	};

	/**
	 * Same key handling for the message dialog, routed to dismissInfo instead of cancelLoading.
	 */
	private DialogInterface.OnKeyListener infoKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent evt) {
			if (evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				dismissInfo();
			}
			return true;
		}
	};
	private AlertDialog.Builder dialogBuilder = null;

	/**
	 * Marks the current load cancelled, closes the message and finishes the activity unless a
	 * reverse search is in progress; unlike cancelLoading it leaves the ids and the swapped flag
	 * as they are.
	 */
	private void dismissInfo() {
		try {
			cancelled = true;
			if (infoDialog != null)
				infoDialog.dismiss();
			if (!swapped) {
				finish();
			}
		}
		catch(Exception ex) {
			Log.e("ResultadoHorariosFEVE","Error: " + ex.getMessage());
		}
}

	/**
	 * Shared by the loading dialog's Cancelar button, its back key and the message dialog's
	 * Aceptar button. Setting cancelled first lets the background task drop its result.
	 */
	private void cancelLoading() {
		cancelled = true;

		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// Undoes the exchange made by the return button, so a cancelled reverse search leaves
			// the previous direction in place and the screen open. Example: origin 3 and
			// destination 7 swapped to 7 and 3 are restored to 3 and 7.
			if (swapped) {
				int aux = originId;
				originId = destinationId;
				destinationId = aux;
				swapped = false;
			} else {
				// When loadingFare is set, one cancel clears the flag instead of closing the
				// screen. Otherwise a cancel outside a return-trip search closes the activity.
				if (loadingFare)
					loadingFare = false;
				else
					finish();
			}
		} catch(Exception ex) {
			Log.e("ResultadoHorariosFEVE","Error: " + ex.getMessage());
		}
	}

	/**
	 * Stops at the first trip with a non-empty train1Id, the field that separates transfer trips
	 * from single-train trips; an empty array gives false. trips must not be null, which showTrips
	 * ensures before calling it.
	 */
	private boolean hasTransfers() {
		boolean result = false;
		for (int i = 0; i < trips.length; i++) {
			if (!trips[i].train1Id.equals("")) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Runs on the UI thread from showTripsTask. Each failure case reuses infoDialog by changing
	 * its message text; the table is filled only for a non-null trips array, and showHeader runs
	 * once at least one row has been added.
	 */
	public void showTrips()
	{
		try {
			if (!connected) {
				TextView text = (TextView) infoDialog
						.findViewById(R.id.mensajePopUp);
				text.setText("Sin conexión");
				infoDialog.show();
			} else {
				// A null result counts as a service failure when ServiciosWeb.isError() says so,
				// and as an empty search otherwise.
				if (trips == null && ServiciosWeb.isError()) {
					UiUtils.showMessage(ResultadoHorariosFEVE.this,"No se pudo conectar al servicio web");
					TextView text = (TextView) infoDialog
							.findViewById(R.id.mensajePopUp);
					text.setText("No se pudo conectar al servicio web");
					infoDialog.show();
				} else {
					if (trips == null) {
						TextView text = (TextView) infoDialog
								.findViewById(R.id.mensajePopUp);
						text.setText("No se han encontrado resultados para su búsqueda");
						infoDialog.show();
					} else {
						TableRow newRow = RowBuilder.createResultRow(this);
						View headerTable = findViewById(R.id.tablaCabeceraBusquedas);
						TableLayout resultTable = (TableLayout) findViewById(R.id.tablaResultadoBusquedas);
						// Clears rows from an earlier search, since a reverse search refills the
						// same table.
						resultTable.removeAllViews();
						boolean transfers = hasTransfers();
						// With any transfer trip, the departure header's left margin and the
						// arrival header's right margin shrink to 5 px to make room for the
						// transfer column; without transfers both are 40 px.
						int dx = (transfers) ? 5 : 40;
						TextView text = (TextView) findViewById(R.id.textCabSalida);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)text.getLayoutParams();
						layoutParams.setMargins(dx,0,0,0);
						text.setLayoutParams(layoutParams);
						text = (TextView) findViewById(R.id.textCabTransbordo);
						text.setText((transfers) ? "Transbordo" : "");
						text = (TextView)findViewById(R.id.textCabLlegada);
						layoutParams = (RelativeLayout.LayoutParams)text.getLayoutParams();
						layoutParams.setMargins(0, 0, dx, 0);
						text.setLayoutParams(layoutParams);
						newRow.setBackgroundResource(R.drawable.fondo_cabecera_tabla);
						int trenActual = 0;
						for (int i = 0; i < trips.length; i++) {
							if (trips[i].train1Id.equals("")) {
								// Trips without a transfer get a single-train row; an empty
								// service id is sent as "0", and the table-wide transfers flag is
								// passed along.
								TableRow newTrenRow = RowBuilder.createSimpleTrainRow(this, trips[i].departureTime, trips[i].arrivalTimeDestino,
										trips[i].trainId, trips[i].idServicioOrigen.length() > 0 ? trips[i].idServicioOrigen : "0",
										this.date, trips[i].tripLength, trips[i].tipoCancelacionOrigen, trips[i].motivoCancelacionOrigen, transfers);
								resultTable.addView(newTrenRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							} else {
								// Trips with a transfer also pass the second train, its service id
								// ("0" when empty), the arrivalTime1 and departureTime1 times, the
								// transfer station name, and a cancellation type and reason for
								// each leg.
								TableRow newTrenRow = RowBuilder.createTrainServiceRow(this, trips[i].departureTime, trips[i].arrivalTimeDestino,
										trips[i].trainId, trips[i].idServicioOrigen.length() > 0 ? trips[i].idServicioOrigen : "0", trips[i].train1Id,
										trips[i].idServicioTransbordo.length() > 0 ? trips[i].idServicioTransbordo : "0", trips[i].arrivalTime1, trips[i].departureTime1, this.date,
										trips[i].stationTransfer1Name, trips[i].tripLength, trips[i].tipoCancelacionOrigen, trips[i].motivoCancelacionOrigen, trips[i].tipoCancelacionTransbordo, trips[i].motivoCancelacionTransbordo);
								resultTable.addView(newTrenRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							}
							// A 4 px empty row separates consecutive trips.
							TableRow transparentRow = new TableRow(this);
							transparentRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
							transparentRow.setMinimumHeight(4);
							resultTable.addView(transparentRow);
							trenActual = 1;
						}
						// trenActual stays 0 only when trips is an empty array, which gets its own
						// message instead of the header.
						if (trenActual == 0) {
							TextView text2 = (TextView) infoDialog
									.findViewById(R.id.mensajePopUp);
							text2.setText("No se han encontrado resultados para la hora actual");
							infoDialog.show();
						}
						else showHeader();
					}
				}
			}
		}catch(Exception ex) {
			Log.e("ResultadoHorariosFEVE","Error: " + ex.getMessage());
		}
	}

	/**
	 * Makes the header visible and wires its two buttons; it runs after each successful table
	 * fill, so the listeners are set again with each search and the station line shows the
	 * direction the ids now hold.
	 */
	public void showHeader()
	{
		try{
			Button vueltaBtn = (Button) findViewById(R.id.edVuelta);
			Button tarifasBtn = (Button) findViewById(R.id.btnTarifas);
			RelativeLayout cabecera = (RelativeLayout) findViewById(R.id.relativeCabecera);
			cabecera.setVisibility(View.VISIBLE);
			vueltaBtn.setVisibility(View.VISIBLE);
			vueltaBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Exchanges the ids before starting the loader so loadTripsTask searches the
					// reverse direction, and swapped tells cancelLoading to undo that on cancel.
					// cancelled must be cleared here or the new result would be dropped.
					TextView mensaje = (TextView) loadingDialog.findViewById(R.id.mensajeCarga);
					mensaje.setText("Buscando horarios ...");
					loadingDialog.show();
					int aux = originId;
					originId = destinationId;
					destinationId = aux;
					cancelled = false;
					swapped = true;
					loaderThread = new Thread(null, loadTripsTask, "cargarDatos");
					loaderThread.start();
				}
			});
			tarifasBtn.setVisibility(View.VISIBLE);
			tarifasBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((TextView) loadingDialog.findViewById(R.id.mensajeCarga)).setText("Buscando tarifas ...");
					loadingDialog.show();
					// A cancel while the fare loads keeps the results on screen; see cancelLoading.
					loadingFare = true;
					new Thread(null, loadFareTask, "cargarDatos").start();
				}
			});

			// Built from the ids as they stand, so after a completed reverse search the line reads
			// the reversed direction, destination > origin followed by the dd/MM/yyyy date.
			String sOrigen = StationDatabase.getStationName(originId);
			String sDestino = StationDatabase.getStationName(destinationId);
			String sFecha = DateFormat.format("dd/MM/yyyy", this.date).toString();
			String sEstaciones = sOrigen + " > " + sDestino + " " + sFecha;
			TextView estaciones = (TextView) findViewById(R.id.txtEstaciones);
			estaciones.setText(sEstaciones);
		}catch(Exception ex) {
			Log.e("ResultadoHorariosFEVE","Error: " + ex.getMessage());
		}
	}

	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView, as Android requires.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.tabla_resultados);

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			LayoutInflater factory = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both dialogs are built once here and reused; showTrips and the header buttons only
			// change their message text before showing them.
			StyledDialog.Builder mensajeBuilder = new StyledDialog.Builder(this);
			View mensajeCarga = factory.inflate(R.layout.mensaje_carga, null, false);
			mensajeBuilder
					.setView(mensajeCarga)
					.setPositiveButton("Cancelar",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									cancelLoading();
								}
							});
			loadingDialog = mensajeBuilder.create();
			TextView mensaje = (TextView) loadingDialog
					.findViewById(R.id.mensajeCarga);
			mensaje.setText("Buscando horarios ...");
			loadingDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
			// Stored so loadTripsTask can hand the activity to the network check from its own
			// thread.
			context = this;
			loadingDialog.setOnKeyListener(loadingKeyListener);

			View infoDialogView = factory.inflate(R.layout.mensaje_info, null, false);
			StyledDialog.Builder infoDialogBuilder = new StyledDialog.Builder(this);
			infoDialogBuilder
					.setView(infoDialogView)
					.setPositiveButton("Aceptar",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Accepting a message closes the activity unless a return-trip
									// search or a fare load is pending; see
									// cancelLoading.
									cancelLoading();
								}
							});
			infoDialog = infoDialogBuilder.create();
			infoDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
			infoDialog.setOnKeyListener(infoKeyListener);

			// The launching screen passes the station ids under IDEstacionOrigen and
			// IDEstacionDestino and the date as a Date under Fecha.
			Bundle extras = getIntent().getExtras();
			originId = extras.getInt("IDEstacionOrigen");
			destinationId = extras.getInt("IDEstacionDestino");
			this.date = (Date) extras.get("Fecha");

		}
		catch(Exception ex) {
			Log.e("ResultadoHorariosFEVE","Error: " + ex.getMessage());
		}

		// Runs off the UI thread. The fetch is skipped without a network, and the result is posted
		// to the UI thread only if no cancel has happened yet.
		loadTripsTask = new Runnable() {
			public void run() {
				connected = StationDatabase.isNetworkConnected(context);
				if (connected) {
					trips = StationDatabase.fetchSchedules(originId, destinationId,
							date);
				}
				if (!cancelled) {
					runOnUiThread(showTripsTask);
				}
			}
		};
		showTripsTask = new Runnable() {
			public void run() {
				// A cancel that came after the post has already swapped the ids back.
				if (cancelled)
					return;
				showTrips();
				// Clearing swapped here makes a completed reverse search the new current
				// direction, so a later cancel or accepted message closes the screen instead of
				// swapping the ids back.
				cancelled = false;
				swapped = false;
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		};
		loadFareTask = new Runnable() {
			public void run() {
				// cancelled is cleared at the start, so only a cancel that arrives during the
				// fetch stops the fare from being shown.
				cancelled = false;
				// Uses the ids as they stand, so after a completed reverse search the fare is for
				// the reversed direction.
				fare = StationDatabase.fetchTariff(originId,
						destinationId);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (!cancelled) {
					runOnUiThread(showFareTask);
				}
			}
		};
		showFareTask = new Runnable() {
			public void run() {
				// A null fare shows nothing, but the loading dialog is still dismissed.
				if (fare != null) {
					// The fare dialog shown is built from the view createFareView returns; its
					// Aceptar button only closes it.
					StyledDialog.Builder builder = new StyledDialog.Builder(ResultadoHorariosFEVE.this);
					View view = RowBuilder.createFareView(ResultadoHorariosFEVE.this, fare);
					builder.setView(view)
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					new BaseDialog.Builder(ResultadoHorariosFEVE.this)
							.setContent(fare)
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
				// Cleared so the next cancel or accepted message closes the activity again.
				loadingFare = false;
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		};

		// Initial load: the flags are reset and loadTripsTask starts on a thread named
		// cargarDatos, the same name the button threads use.
		try {
			loadingFare = false;
			if (loadingDialog != null)
				loadingDialog.show();
			cancelled = false;
			swapped = false;
			loaderThread = new Thread(null, loadTripsTask, "cargarDatos");
			loaderThread.start();
		}
		catch(Exception ex) {
			Log.e("ResultadoHorariosFEVE","Error: " + ex.getMessage());
		}
    }
}
