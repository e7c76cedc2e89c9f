/*
 * Shows the trains near one station as a table, and opens a map of those trains that have a known
 * position. onCreate builds a loading dialog and an info dialog, then starts a worker thread that
 * checks the network and fills the shared StationDatabase.trains. The worker posts actualizarTabla
 * back to the UI thread, which calls mostrarResultados to draw the rows and then mostrarCabecera
 * to set up the header, the return button and the map list. The volatile cancelado flag is set by
 * back, Cancelar, Aceptar and onDestroy, and it stops a finished load from touching a closing
 * screen. The return button and pull-to-refresh run the same load again, and coming back from the
 * map redraws the table.
 */
package feve.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import feve.mobile.ui.RowBuilder;
import feve.mobile.ui.Train;
import feve.mobile.ui.UiUtils;
import feve.mobile.data.ServiciosWeb;
import feve.mobile.data.StationDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ResultadoPosicionTrenes extends AppCompatActivity {

    /**
     * Read from the IDEstacion extra, then passed both to the position fetch and to the map
     * screen.
     */
    private int idEstacion; // ID de la estación
    /**
     * Search window sent with the fetch and forwarded to the map screen as Minutos.
     */
    private int minutos; // Minutos a buscar

    private String nombreEstacion; // Nombre de la estación

    private Date fechaActual;

    private AlertDialog.Builder alertBuilder = null; // Cuadro de diálogo

    /**
     * Runs on a worker thread started from onCreate, the return button or pull-to-refresh; each
     * start wraps this same Runnable in a new Thread.
     */
    private Runnable cargarDatos; // Tarea que inicializa carga datos
    /**
     * Posted to the UI thread by cargarDatos, because the table views may only be changed on that
     * thread.
     */
    private Runnable actualizarTabla; // Tarea que permite modificar la tabla
    private AlertDialog alertDialog;

    private Context contexto;


    /**
     * Built once in onCreate and reused for every load; it is shown before a thread starts and
     * dismissed by actualizarTabla or by a cancel.
     */
    Dialog dialogoCarga = null; // Cuadro de diálogo de cargando
    /**
     * Shows the no-connection, no-results and no-trains messages; its mensajePopUp text is
     * rewritten before each show.
     */
    Dialog dialogoInfo = null; // Cuadro de diálogo emergente
    private Train[] trenes;    // Array con todos los trenes
    SwipeRefreshLayout swipeRefresh;
    Thread hiloCarga = null;
    /**
     * Volatile because the UI thread writes it while the worker thread reads it before posting.
     */
    private volatile boolean cancelado; // Indica que la carga se ha cancelado y no debe actualizarse la tabla
    private boolean conectado;
    final Dialog dialogo = null;

    /**
     * Swallows every key while the loading dialog is up, since onKey returns true. Back is seen on
     * both press and release, and it cancels the load and closes the screen.
     */
    private DialogInterface.OnKeyListener cargaKeyListener=new DialogInterface.OnKeyListener()
    {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
                cerrarDialogoCarga();
            }
            return true;
        }

    };

    /**
     * Swallows every key on the message dialog, and back closes both the message and the screen.
     */
    private DialogInterface.OnKeyListener infoKeyListener=new DialogInterface.OnKeyListener()
    {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
                cerrarDialogoInfo();
            return true;
        }

    };

    /**
     * Marks the load as cancelled before dismissing, so a pending actualizarTabla returns early;
     * the activity is then finished, and any error is only logged.
     */
    private void cerrarDialogoInfo(){
        try {
            cancelado = true;
            if (dialogoInfo != null)
                dialogoInfo.dismiss();

            finish();
        } catch (Exception e) {
            Log.e("ResultadoPosicionTrenes", "Error: " + e.getMessage());
        }
    }

    /**
     * Sets cancelado first, so a worker that is still fetching skips runOnUiThread and an
     * actualizarTabla already posted draws nothing; then it drops the loading dialog and leaves
     * the screen.
     */
    private void cerrarDialogoCarga(){
        cancelado = true;

        try {
            if (dialogoCarga != null)
                dialogoCarga.dismiss();

            finish();
        } catch (Exception e) {
            Log.e("ResultadoPosicionTrenes", "Error: " + e.getMessage());
        }
    }

    /**
     * Runs its checks in a fixed order, and each one ends the method after showing its message: no
     * network, web-service error, no train array. Only when all three pass is the table rebuilt
     * from StationDatabase.trains.
     */
    @SuppressLint("SimpleDateFormat") public void mostrarResultados() {
        try {
            if (!conectado){
                ((TextView)dialogoInfo.findViewById(R.id.mensajePopUp)).setText("Sin conexión");
                dialogoInfo.show();
                return;
            }

            // This class never assigns trenes, so this branch depends on ServiciosWeb.isError()
            // alone; it reports through UiUtils.showMessage instead of the info dialog.
            if (trenes==null && ServiciosWeb.isError()){
                UiUtils.showMessage(this,"No se pudo conectar al servicio web");
                return;
            }

            // conectado is true at this point, so the worker has just assigned this array, and a
            // null here is what fetchTrainPositions returned.
            if (StationDatabase.trains==null){
                ((TextView)dialogoInfo.findViewById(R.id.mensajePopUp)).setText("No se han encontrado resultados para su búsqueda");
                dialogoInfo.show();
                return;
            }

            TableLayout tabla = (TableLayout)findViewById(R.id.tablaResultadoBusquedas);

            tabla.setStretchAllColumns(false);
            tabla.setColumnStretchable(0, true);
            // Clears the rows of the previous load, so a refresh replaces the table instead of
            // adding to it.
            tabla.removeAllViews();

            findViewById(R.id.tablaCabeceraBusquedas);

            RowBuilder.createHeaderRow(this);

            Date fecha = new Date();

            int dia = fecha.getDate();
            int mes = fecha.getMonth();
            int anio = fecha.getYear();

            Calendar c = Calendar.getInstance();
            anio = c.get(Calendar.YEAR);

            mes=c.get(Calendar.MONTH);
            mes++;
            dia=c.get(Calendar.DAY_OF_MONTH);

            // This pattern is used below to format today's date for each train row.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            try {
                fechaActual = sdf.parse(String.valueOf(anio)+"-"+String.valueOf(mes)+"-"+String.valueOf(dia));
            } catch (Exception e) {
                Log.e("ResultadoPosicionTrenes", "Error al convertir fecha : " + e.getMessage());
            }

            tabla.setStretchAllColumns(false);
            tabla.setColumnStretchable(0, true);

            // Becomes true on the first loop pass whatever happens to the row, so the no-trains
            // message appears only for an empty array.
            boolean hayTrenes=false;

            for(int i = 0; i < StationDatabase.trains.length; i++) {
                try {
                    if(StationDatabase.trains[i].origin.length()>0)
                        StationDatabase.trains[i].destination.length();
                } catch (Exception e) {

                }

                // Each train adds two rows, a 4-pixel spacer and, if RowBuilder succeeds, the
                // train row; 3 trains give 6 rows, or 5 if one train row fails to build.
                TableRow row = new TableRow(this);

                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4)); // Separador
                row.setMinimumHeight(4);
                tabla.addView(row);

                TableRow filaTren=null;
                try {
                    // A failure here is swallowed, so a bad train leaves only its spacer and the
                    // loop goes on.
                    filaTren = RowBuilder.createTrainRow(this, StationDatabase.trains[i], sdf.format(new Date()));
                } catch (Exception e) { }

                if (filaTren!=null) {
                    tabla.addView(filaTren,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                }
                hayTrenes=true;
            }

            if (!hayTrenes){
                ((TextView)dialogoInfo.findViewById(R.id.mensajePopUp)).setText("No se han encontrado trenes");
                dialogoInfo.show();
                return;
            }

            // Header setup runs only after at least one train was listed, because it also builds
            // the map list from the same array.
            mostrarCabecera();
        } catch (Exception e) {
            Log.e("ResultadoPosicionTrenes", "Error: " + e.getMessage());
        }
    }

    /**
     * Sets the header texts, removes the header table and the transfer label from the layout,
     * shows the return and map buttons, and fills StationDatabase.nearbyTrains for the map screen.
     * Any failure is logged and the rest of the setup is skipped.
     */
    public void mostrarCabecera() {
        try {
            TextView cabSalida = (TextView)findViewById(R.id.textCabSalida);
            cabSalida.setText("Origen y destino del tren");

            TextView cabLlegada = (TextView)findViewById(R.id.textCabLlegada);
            cabLlegada.setText("");

            Button vuelta = (Button)findViewById(R.id.edVuelta);

            RelativeLayout relative = (RelativeLayout)findViewById(R.id.relativeCabecera);
            RowBuilder.createHeaderRow(this);

            TableLayout tablaCabecera = (TableLayout)findViewById(R.id.tablaCabeceraBusquedas);

            tablaCabecera.removeAllViews();

            tablaCabecera.setStretchAllColumns(false);
            tablaCabecera.setColumnStretchable(0, true);

            relative.removeView(tablaCabecera);

            relative.setVisibility(View.VISIBLE);

            vuelta.setVisibility(View.VISIBLE);
            // Repeats the first load: shows the loading dialog, clears cancelado and starts a
            // fresh worker over cargarDatos.
            vuelta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((TextView)dialogoCarga.findViewById(R.id.mensajeCarga)).setText("Buscando trenes ...");
                    dialogoCarga.show();

                    // Cleared before the thread starts, so a cancel from an earlier load does not
                    // block this load's table update.
                    cancelado = false;
                    hiloCarga = new Thread(null, cargarDatos, "cargarDatos");
                    hiloCarga.start();
                }
            });

            Button btnMapa = (Button)findViewById(R.id.btnMapa);
            btnMapa.setVisibility(View.VISIBLE);

            // Rebuilt on each call, and only trains with a position go into the map list, as
            // PantallaMapa.loadResults builds it. With 5 trains of which 2 have no position, the
            // list holds 3.
            StationDatabase.nearbyTrains = new Vector<Train>();

            for (int i=0;i<StationDatabase.trains.length;i++){
                // latitude and longitude must be non-null here. A null field throws, and the outer
                // catch then stops the rest of the header setup.
                if (StationDatabase.trains[i].latitude.length()>0 && StationDatabase.trains[i].longitude.length()>0){
                    StationDatabase.nearbyTrains.add(StationDatabase.trains[i]);
                }
            }

            btnMapa.setVisibility(View.VISIBLE);
            btnMapa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // onCreate resets nearbyTrains to null until mostrarCabecera fills it; a null
                    // or empty list shows an alert instead of opening an empty map.
                    if (StationDatabase.nearbyTrains!=null && StationDatabase.nearbyTrains.size()>0){
                        Intent myIntent = new Intent(contexto, PantallaMapa.class );
                        // Sends map type 1 with the station id, the window and the name; the
                        // result code is not read, because onActivityResult only redraws the
                        // table.
                        myIntent.putExtra("TipoMapa",1);

                        myIntent.putExtra("IDEstacion",idEstacion);
                        myIntent.putExtra("Minutos",minutos);
                        myIntent.putExtra("NombreEstacion",nombreEstacion);

                        startActivityForResult(myIntent, 0);
                    }
                    else

                        // Mostrar diálogo de información
                        UiUtils.showAlert(ResultadoPosicionTrenes.this,"Mostrar posición trenes", "No hay información disponible sobre la posición actual de los trenes");
                }

            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            TextView txt = (TextView)findViewById(R.id.txtEstaciones);
            txt.setText("Próximos trenes");
            txt.setGravity(Gravity.CENTER);
            txt.setLayoutParams(params);
            txt.setTextColor(Color.parseColor("#555555"));
            txt.setTextSize(14);

            // A new params object is needed because the date label adds a BELOW rule that must not
            // reach the title label.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            TextView txt2 = (TextView)findViewById(R.id.txtFecha);

            params.addRule(RelativeLayout.BELOW, R.id.txtEstaciones);
            txt2.setGravity(Gravity.CENTER);
            txt2.setLayoutParams(params);
            txt2.setTextColor(Color.parseColor("#000000"));
            txt2.setTextSize(17);
            txt2.setText(nombreEstacion);

            TextView textTras=(TextView)findViewById(R.id.textCabTransbordo);
            relative.removeView(textTras);

        } catch (Exception e) {
            Log.e("ResultadoPosicionTrenes", "Error: " + e.getMessage());
        }
    }

    /**
     * Redraws from the shared StationDatabase.trains whenever the map screen returns, without
     * fetching again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mostrarResultados();
    }

    /**
     * The setup steps share one try, so a failure is logged and skips the rest of the dialog and
     * listener setup; the two Runnables and the first load are still set up after it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.tabla_resultados_posicion);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            LayoutInflater inflater=(LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Puts the loading view inside the styled popup; Cancelar ends the load and closes the
            // screen through cerrarDialogoCarga.
            StyledDialog.Builder builder = new StyledDialog.Builder(this);
            View v=inflater.inflate(R.layout.mensaje_carga,null,false);
            builder.setView(v).setPositiveButton("Cancelar",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                    cerrarDialogoCarga();
                }
            });

            dialogoCarga = builder.create();

            ((TextView)dialogoCarga.findViewById(R.id.mensajeCarga)).setText("Buscando trenes ...");

            dialogoCarga.setOnDismissListener(new DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface dialog) {
                }
            });

            contexto = this;

            // Cleared so the map button sees no list left from an earlier screen until
            // mostrarCabecera builds the list for this load.
            StationDatabase.nearbyTrains = null;

            dialogoCarga.setOnKeyListener(cargaKeyListener);

            View vistaInfo=inflater.inflate(R.layout.mensaje_info,null,false);
            StyledDialog.Builder builderInfo = new StyledDialog.Builder(this);
            // Aceptar goes through cerrarDialogoCarga, so confirming any message cancels the load
            // and finishes the activity.
            builderInfo.setView(vistaInfo).setPositiveButton("Aceptar",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                    cerrarDialogoCarga();
                }
            });

            dialogoInfo = builderInfo.create();

            dialogoInfo.setOnDismissListener(new DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface dialog) {
                }
            });

            dialogoInfo.setOnKeyListener(infoKeyListener);

            alertDialog = new AlertDialog.Builder(this).create();

            alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                }
            });

            // Missing extras throw here; the exception is caught below, which leaves idEstacion
            // and minutos at 0 and skips the swipe setup.
            Bundle extras = getIntent().getExtras();
            idEstacion = extras.getInt("IDEstacion");
            minutos = extras.getInt("Minutos");

            nombreEstacion = StationDatabase.getStationName(idEstacion);

            swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.refreshControl);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((TextView)dialogoCarga.findViewById(R.id.mensajeCarga)).setText("Buscando trenes ...");
                    dialogoCarga.show();

                    cancelado = false;
                    hiloCarga = new Thread(null, cargarDatos, "cargarDatos");
                    hiloCarga.start();
                    // The swipe spinner is stopped at once, and the loading dialog shows progress
                    // while the thread runs.
                    if (swipeRefresh!=null)
                        swipeRefresh.setRefreshing(false);
                }
            });

        } catch (Exception e) {
            Log.e("ResultadoPosicionTrenes", "Error: " + e.getMessage());
        }

        cargarDatos = new Runnable() {
            public void run() {
                // Runs off the UI thread; with no connection StationDatabase.trains is left as it
                // was, and mostrarResultados shows the no-connection message.
                conectado = StationDatabase.isNetworkConnected(contexto);
                if (conectado){
                    StationDatabase.trains = StationDatabase.fetchTrainPositions(idEstacion,minutos);
                }

                // Skipped once cancelled, so a closed screen gets no table update.
                if(!cancelado)
                    runOnUiThread(actualizarTabla);
            }
        };

        actualizarTabla = new Runnable() {
            public void run() {
                // A cancel that came after the post leaves the finishing screen alone.
                if (cancelado)
                    return;
                mostrarResultados();

                // Cleared after drawing, so the flag from this load carries nothing into the next
                // one.
                cancelado = false;

                if (dialogoCarga != null)
                    dialogoCarga.dismiss();
            }
        };

        // Starts the first load at the end of onCreate, once both Runnables exist, because the
        // thread runs cargarDatos and cargarDatos posts actualizarTabla.
        try {
            if (dialogoCarga != null)
                dialogoCarga.show();

            cancelado = false;

            hiloCarga = new Thread(null, cargarDatos, "cargarDatos");
            hiloCarga.start();
        } catch (Exception e) {
            Log.e("ResultadoPosicionTrenes", "Error: " + e.getMessage());
        }
    }

    /* Ciclo de vida Activity */

    /**
     * A load still running posts nothing to this destroyed screen, and the loading dialog goes
     * with it.
     */
    @Override
    protected void onDestroy() {
        cancelado = true;
        if (dialogoCarga != null)
            dialogoCarga.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {
            // Reads the keys written by onSaveInstanceState; a missing key gives 0.
            idEstacion = savedInstanceState.getInt("IDEstacion");
            minutos = savedInstanceState.getInt("Minutos");
        }
        catch (Exception e) { Log.e("Principal","Error RestoreInstance: " + e.getMessage()); }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Uses the same keys as the intent extras read in onCreate.
            outState.putInt("IDEstacion", idEstacion);
            outState.putInt("Minutos", minutos);
            super.onSaveInstanceState(outState);
        }
        catch (Exception e) {
            Log.e("ResultadoPosicion","Error SaveInstance: " + e.getMessage());
        }
    }
}
