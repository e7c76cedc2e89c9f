/*
 * Runs the main search screen. The user picks an origin and a destination station on a separate
 * selection screen and a travel date in a date picker, then opens a timetable result screen and
 * stores the chosen pair in a search history. The origin and destination ids are shared state.
 * They are filled from the most recent stored search in onCreate, from selection results in
 * onActivityResult, from the history dialog, or from saved instance state, and each change is
 * followed by updateLabels to redraw the buttons. onCreate binds the buttons and builds the
 * loading and update dialogs that the later methods use. When the station store reports itself
 * outdated, the user is offered a station refresh that runs on a background thread.
 */
package feve.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import feve.mobile.data.LocationTracker;
import feve.mobile.data.StationDatabase;
import feve.mobile.ui.ServiceInfo;
import feve.mobile.ui.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Principal extends AppCompatActivity {

    // Last search variables
    public int originId = 0;
    /**
     * Zero means no station is chosen: updateLabels then shows a prompt on the button, and the
     * search listener refuses to open results while either id is 0.
     */
    public int destinationId = 0;
    /**
     * Ids of the row currently highlighted in the history dialog; they are copied into originId
     * and destinationId only when Aceptar is pressed, so browsing the list leaves the current
     * search untouched.
     */
    public int historyOriginId = 0;
    public int historyDestinationId = 0;

    /**
     * Started in onResume and stopped in onPause; both calls are guarded by a null check, so while
     * the field is null neither runs.
     */
    private LocationTracker monitor = null;

    Dialog timeoutDialog = null;
    Dialog updateDialog = null;
    /**
     * Built once in onCreate; updateStations shows it before starting its worker thread, and the
     * worker dismisses it on success and on exception.
     */
    Dialog loadingDialog = null;
    final Dialog unusedDialog = null;
    boolean updateOk = false;
    /**
     * Owned by this activity and backing the history dialog's list: it is closed before being
     * replaced in the history listener and again in onDestroy.
     */
    Cursor historyCursor = null;
    private Runnable loadCallback;
    private boolean updateInProgress;
    AlertDialog alertDialog;

    private ImageView titleIcon;

    private Button originButton;
    private Button destinationButton;
    private Button dateButton;
    private Button searchButton;
    private Button historyButton;
    private Button minutesButton;

    // Datepicker
    private int year;
    private int month;
    private int day;
    /**
     * Midnight of the chosen day in the device zone; the search listener compares it with today
     * and passes it to the result screen as the "Fecha" extra.
     */
    public Date selectedDate;
    
	protected boolean autoRefresh = true;
	protected int refreshInterval = 5000;

    /**
     * Receives the day picked in the dialog created for id 3. It stores the day in the year, month
     * and day fields, rebuilds selectedDate from them and refreshes the labels. If parsing throws,
     * the fields already hold the new values but selectedDate and the labels keep the old ones.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        @SuppressLint("SimpleDateFormat")
        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
            try {
                year = selectedYear;
                // Add 1: datepicker month based on 0
                month = selectedMonth + 1;
                day = selectedDay;
                // Format date as date
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Set timezone
                simpleDateFormat.setTimeZone(TimeZone.getDefault());
                // The month was made 1-based above, so this string matches the "MM" field. Parsing
                // accepts single digits: month 3 and day 7 give "<year>-3-7", which parses the
                // same as "<year>-03-07". Parsing in the device zone, as onCreate does, makes the
                // result midnight of the picked day there.
                selectedDate = simpleDateFormat.parse(String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day));
                // Redraws the date button only after selectedDate was rebuilt, so the label and
                // the date used by the search agree.
                updateLabels();
            }
            catch (Exception ex) {
                Log.e("Principal", "Error al generar fecha en OnDateSetListener: " + ex.getMessage());
            }
        }
    };

    // Listener para botón Acerca
    private View.OnClickListener aboutClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View aboutView = inflater.inflate(R.layout.acerca, null, false);

            // Builds a dialog from the acerca layout with a single Aceptar button that only
            // dismisses it.
            StyledDialog.Builder builder = new StyledDialog.Builder(Principal.this);
            builder.setView(aboutView)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            arg0.dismiss();
                        }
                    });

            Dialog alert = builder.create();
            alert.show();
        }
    };

    // Listener para Origen
    private View.OnClickListener originClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Selección estación origen
            final Intent lanzarPantallaIntent = new Intent(Principal.this, PantallaSeleccion.class);
            lanzarPantallaIntent.putExtra("TipoBusqueda", "FEVE");
            // Request code 0 tells onActivityResult to store the returned station id as the
            // origin.
            startActivityForResult(lanzarPantallaIntent, 0);
        }
    };

    // Listener para Destino
    private View.OnClickListener destinationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Intent lanzarPantallaIntent = new Intent(Principal.this, PantallaSeleccion.class);
            lanzarPantallaIntent.putExtra("TipoBusqueda", "FEVE");
            // The same extra is sent as for the origin button; only request code 1 makes
            // onActivityResult store the result as the destination.
            startActivityForResult(lanzarPantallaIntent, 1);
        }
    };

    // Listener para Date picker
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Id 3 is built by onCreateDialog as the date picker; showDialog keeps the dialog it
            // creates and reuses it on later calls.
            showDialog(3);

        }
    };

    // Listener para Botón Buscar
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The getDate, getMonth and getYear calls give the day of month, a 0-based month and
            // the year minus 1900. The same offsets apply on both sides, so comparing them field
            // by field still orders the dates.
            Date dateNow = new Date();
            int dI = dateNow.getDate();
            int mI = dateNow.getMonth();
            int yI = dateNow.getYear();

            int yF, mF, dF;
            dF = selectedDate.getDate();
            mF = selectedDate.getMonth();
            yF = selectedDate.getYear();

            // Selected date is earlier than today
            if (yI >= yF && (yI != yF || mI >= mF) && (yI != yF || mI != mF || dI > dF))
                UiUtils.showAlert(Principal.this, "Atención", "La fecha seleccionada es anterior a la actual");
            else if ((originId != 0) && (destinationId != 0)) {
                if (originId != destinationId) {
                    final Intent lanzarPantallaIntent = new Intent(Principal.this, ResultadoHorariosFEVE.class);
                    lanzarPantallaIntent.putExtra("IDEstacionOrigen", originId);
                    lanzarPantallaIntent.putExtra("IDEstacionDestino", destinationId);
                    lanzarPantallaIntent.putExtra("Fecha", selectedDate);
                    // Saved with type 2 before launching. Type 2 is the same value this class
                    // passes to getSearchHistoryCursor, getRecentSearches and deleteSearchHistory,
                    // so the pair shows up in the history dialog and in the next onCreate default.
                    StationDatabase.storeSearch(String.valueOf(originId), String.valueOf(destinationId), 2);
                    // onActivityResult acts only on request codes 0 and 1, so returning from the
                    // result screen with code 2 changes no state.
                    startActivityForResult(lanzarPantallaIntent, 2);
                } else
                    UiUtils.showAlert(Principal.this, "Atención", "Seleccione dos estaciones distintas");
            } else
                UiUtils.showAlert(Principal.this, "Atención", "Seleccione Origen y Destino");
        }
    };

    // Listener para Botón Historial búsquedas
    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Lanzar historial búsquedas
            removeDialog(4);
            if (historyCursor != null)
                historyCursor.close();
            historyCursor = StationDatabase.getSearchHistoryCursor(2);
            if (historyCursor.getCount() > 0) {
                // Preselects the first row to match checked item 0 in the dialog, so pressing
                // Aceptar without tapping a row applies that first row.
                historyCursor.moveToFirst();
                historyOriginId = historyCursor.getInt(historyCursor.getColumnIndex("IDOrigen"));
                historyDestinationId = historyCursor.getInt(historyCursor.getColumnIndex("IDDestino"));
                // With no rows the cursor stays open anyway; it is closed on the next press or in
                // onDestroy.
                showDialog(4);
            } else
                UiUtils.showAlert(Principal.this, "Historial Búsquedas", "El historial de búsquedas está vacío");
        }
    };

    //Listener para Botón posición trenes
    private View.OnClickListener trainsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Lanzar posición trenes
            final Intent lanzarPantallaIntent = new Intent(Principal.this, PantallaPosicionTrenes.class);
            // Wired to minutesButton in onCreate.
            startActivity(lanzarPantallaIntent);
        }
    };

    // Listener para Botón Opciones
    private View.OnClickListener optionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Lanzar opciones
            final Intent lanzarPantallaIntent = new Intent(Principal.this, PantallaOpciones.class);
            startActivity(lanzarPantallaIntent);
        }
    };

    /**
     * Shows the about dialog with the app version and the web service version. The cached
     * StationDatabase.serviceVersion is used when it is non-empty; otherwise the version is
     * fetched, and any exception turns it into an empty string.
     */
    private void showAboutDialog() {
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View aboutView = inflater.inflate(R.layout.acerca, null, false);

        String wsVersion = StationDatabase.serviceVersion;

        if (wsVersion.length() == 0) {
            try {
                wsVersion = StationDatabase.getServiceVersion();
            } catch (Exception ex) {
                Log.e("Error:", "error obteniendo version WS." + ex.getMessage());
                wsVersion = "";
            }
        }

        try {
            // Obtener versión aplicación
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView mensajeVersion = aboutView.findViewById(R.id.mensajeVersion);
            mensajeVersion.setText("Versión aplicación:     " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // An empty version leaves the service line as in the layout; "-1" is shown as "-", and any
        // other value is shown as it is.
        if (wsVersion.length() > 0) {
            if (wsVersion.equals("-1"))
                wsVersion = "-";
            TextView mensajeVersionWS = aboutView.findViewById(R.id.mensajeVersionWS);
            mensajeVersionWS.setText("Versión servicios web: " + wsVersion);
        }

        StyledDialog.Builder builder = new StyledDialog.Builder(Principal.this);
        builder.setView(aboutView)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });

        Dialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds the three button labels from the station ids and the date fields. A station name is
     * looked up through StationDatabase on every call, and a zero id shows a prompt instead. The
     * date is written as day/month/year with two-digit day and month: day 7, month 3 gives
     * "07/03/" followed by the year. If any of the three fields is not positive, the date button
     * shows "Seleccionar Fecha".
     */
    private void updateLabels() {
        String origenBoton, destinoBoton, fechaBoton;
        // Update Labels
        origenBoton = (originId == 0) ? "Seleccione Origen" : StationDatabase.getStationName(originId);
        originButton.setText(origenBoton);
        destinoBoton = (destinationId == 0) ? "Seleccione Destino" : StationDatabase.getStationName(destinationId);
        destinationButton.setText(destinoBoton);

        if ((year > 0) && (month > 0) && (day > 0)) {
            String sDay = (day > 9) ? String.valueOf(day) : "0" + String.valueOf(day);
            // Pads the month the same way as the day: month 12 stays "12", month 3 becomes "03".
            fechaBoton = (month > 9) ? sDay + "/" + String.valueOf(month) : sDay + "/0" + String.valueOf(month);
            fechaBoton = fechaBoton + "/" + String.valueOf(year);
        } else
            fechaBoton = "Seleccionar Fecha";
        dateButton.setText(fechaBoton);
    }

    // Actualizar estaciones
    private void updateStations() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    updateOk = StationDatabase.updateStations(Principal.this);
                    loadingDialog.dismiss();
                    if (!updateOk)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Principal.this, "Ocurrió un error al obtener las estaciones", Toast.LENGTH_SHORT).show();
                            }
                        });
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Principal.this, "Estaciones actualizadas", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.e("", "Estaciones actualizadas");
                    }
                } catch (Exception ex) {
                    // Logged, and the loading dialog is closed.
                    Log.e("Principal", "Error al actualizar estaciones" + ex.getMessage());
                    loadingDialog.dismiss();
                }
            }
        };
        // The dialog is shown before the thread starts, so a fast worker cannot dismiss it before
        // it appears and leave it on screen.
        loadingDialog.show();
        updateInProgress = false;
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 0) {
            if (resultIntent != null) {
                Bundle bundle = resultIntent.getExtras();
                originId = Integer.parseInt(bundle.getString("IDEstacion"));
                updateLabels();
            }
        }

        if (requestCode == 1) {
            if (resultIntent != null) {
                Bundle bundle = resultIntent.getExtras();
                destinationId = Integer.parseInt(bundle.getString("IDEstacion"));
                updateLabels();
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle instanciaGuardada) {
        super.onCreate(instanciaGuardada);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.opciones_busqueda);

        alertDialog = new AlertDialog.Builder(this).create();

        // Toolbar as action bar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        originButton = findViewById(R.id.btnOrigen);
        destinationButton = findViewById(R.id.btnDestino);
        dateButton = findViewById(R.id.btnFecha);
        historyButton = findViewById(R.id.edBusquedas);
        searchButton = findViewById(R.id.edBuscar);
        minutesButton = findViewById(R.id.edMinutos);
        titleIcon = findViewById(R.id.icono_titulo);

        originButton.setOnClickListener(originClickListener);
        destinationButton.setOnClickListener(destinationClickListener);
        dateButton.setOnClickListener(dateClickListener);
        historyButton.setOnClickListener(historyClickListener);
        searchButton.setOnClickListener(searchClickListener);
        minutesButton.setOnClickListener(trainsClickListener);

        titleIcon.setImageResource(R.drawable.logo_app);

        // Starts the date fields at today, converting Calendar's 0-based month to the 1-based
        // month kept in the month field.
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);

        try {
            // Format date as date
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Parses without setting a zone, so the default zone is used, the same as
            // dateSetListener. On failure the error is logged and selectedDate stays null.
            selectedDate = simpleDateFormat.parse(String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day));
        } catch (Exception ex) {
            Log.e("OpcionesFEVE", "Error al convertir fecha en onCreate: " + ex.getMessage());
        }

        // Fill default search
        ServiceInfo recentSearches[] = StationDatabase.getRecentSearches(2);
        if (recentSearches != null) {
            // Both ids of the most recent search are numeric strings. When there is none, both ids
            // stay 0 and the buttons show their prompts.
            originId = Integer.parseInt(recentSearches[0].originId);
            destinationId = Integer.parseInt(recentSearches[0].destinationId);
        }

        // -- Dialog carga --
        final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        StyledDialog.Builder builder = new StyledDialog.Builder(this);
        builder.setView(inflater.inflate(R.layout.mensaje_carga, null, false));
        loadingDialog = builder.create();

        // Mensaje a mostrar
        final TextView mensajeCarga = loadingDialog.findViewById(R.id.mensajeCarga);
        mensajeCarga.setText("Actualizando estaciones ...");

        View updateView = inflater.inflate(R.layout.actualizarestaciones, null, false);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Establecer display según la pantalla del dispositivo
        if (wm.getDefaultDisplay().getWidth() > 300) {
            RelativeLayout relativeLayout = updateView.findViewById(R.id.relativeLayout4);
            relativeLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(280, 100));
            TextView title = updateView.findViewById(R.id.titulo);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize());
        }

        // Configurar alert dialog y establecer handler para botón Ok
        StyledDialog.Builder updateStationsBuilder = new StyledDialog.Builder(Principal.this);
        // Actualizar closes the prompt and starts the background refresh; Cancelar only closes it.
        updateStationsBuilder.setView(updateView).setPositiveButton("Actualizar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        updateDialog.dismiss();
                        updateStations();
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            // Do if press cancel button
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                updateDialog.dismiss();
            }
        });
        updateDialog = updateStationsBuilder.create();

        // Define handler called when updateDialog is dismissed
        updateDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { }
        });

        // Created but never stored or run
        new Runnable() {
            @Override
            public void run() {
                updateInProgress = false;
                if (timeoutDialog != null)
                    timeoutDialog.dismiss();
                if (!updateInProgress)
                    runOnUiThread(loadCallback);
            }
        };

        loadCallback = new Runnable() {
            @Override
            public void run() {
            }
        };

        // Display "stations out-dated" message
        if (StationDatabase.isStationsOutdated(this))
            updateDialog.show();

        // Runs after the default ids and today's date are set, so the buttons show either the last
        // search or the prompts.
        updateLabels();
    }

    @Override
    protected Dialog onCreateDialog(int paramInt) {
        switch (paramInt) {
            // Datepicker
            case 3:
                // Subtracts 1 because the picker expects a 0-based month; it opens on the date
                // held in the fields.
                return new DatePickerDialog(this, dateSetListener, year, month - 1, day);
            // Last searches
            case 4:
                // The list is drawn straight from historyCursor using its "Busqueda" column as the
                // row label. Checked item 0 matches the row that historyClickListener preselected.
                return new AlertDialog.Builder(this)
                        .setTitle("Últimas búsquedas")
                        .setSingleChoiceItems(
                                historyCursor,
                                0,
                                "Busqueda",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int position) {
                                        try {
                                            // A tap moves the cursor to the row and copies its two
                                            // ids; if that throws, the error is logged and the
                                            // previous selection stays.
                                            historyCursor.moveToPosition(position);
                                            historyOriginId = historyCursor.getInt(historyCursor.getColumnIndex("IDOrigen"));
                                            historyDestinationId = historyCursor.getInt(historyCursor.getColumnIndex("IDDestino"));
                                        } catch (Exception ex) {
                                            Log.e("BUSQUEDAS_DIALOG", "Error: " + ex.getMessage());
                                        }
                                    }
                                })
                        .setPositiveButton("Aceptar",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Only here does the highlighted pair replace the
                                            // current search, followed by a label refresh.
                                            originId = historyOriginId;
                                            destinationId = historyDestinationId;
                                            updateLabels();
                                        } catch (Exception ex) {
                                            Log.e("BUSQUEDAS_DIALOG", "Error: " + ex.getMessage());
                                        }
                                    }
                                })
                        .setNegativeButton("Cancelar",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel clears only the highlighted pair; originId and
                                        // destinationId keep their values.
                                        historyOriginId = 0;
                                        historyDestinationId = 0;
                                    }
                                }
                        )
                        .setNeutralButton("Limpiar",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Deletes the stored history of type 2. The open
                                            // cursor and the current ids are not touched by this.
                                            StationDatabase.deleteSearchHistory(2);
                                        } catch (Exception ex) {
                                            Log.e("BUSQUEDAS_DIALOG", "Error: " + ex.getMessage());
                                        }
                                    }
                                }
                        ).create();
        }
        return null;
    }

    // Menu creation
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // A failure while inflating is logged, and true is still returned so the menu is shown
        // with whatever was inflated.
        try {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.layout.menu, menu);
        } catch (Exception ex) {
        	Log.e("Principal", "Error: " + ex.getMessage());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // The three handled items return true; any other id goes to the superclass.
        if(id == R.id.btConfig) {
        	final Intent lanzarPantallaIntent = new Intent(Principal.this, PantallaOpciones.class);
            startActivity(lanzarPantallaIntent);
            return true;
        }
        else if(id == R.id.btInfo) {
            this.showAboutDialog();
            return true;
        }
        else if(id == R.id.btSalir) {
        	finish();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the history cursor kept open since the last history button press.
        if (historyCursor != null)
            historyCursor.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops monitor updates while the screen is not visible; onResume starts them again.
        if (monitor != null)
            monitor.stopUpdates();
    }

    @SuppressLint("SimpleDateFormat")
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Runs after onCreate, so these saved ids override the defaults from the recent
            // search. A missing key gives 0, which shows the prompts. The date is not saved, so
            // after recreation it is today again.
            originId = savedInstanceState.getInt("IDEstacionOrigen");
            destinationId = savedInstanceState.getInt("IDEstacionDestino");
            Log.e("", "Restore Instance ");
            updateLabels();
        }
        catch (Exception e){
            Log.e("Principal", "Error RestoreInstance: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (monitor != null)
            monitor.startUpdates();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Only the two station ids are saved; the date fields and the history selection are
            // rebuilt from scratch in onCreate.
            outState.putInt("IDEstacionOrigen", originId);
            outState.putInt("IDEstacionDestino", destinationId);
            Log.e("", "Save Instance");
            super.onSaveInstanceState(outState);
        }
        catch (Exception e){
            Log.e("Principal", "Error SaveInstance: " + e.getMessage());
        }
    }
}
