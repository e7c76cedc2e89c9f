/*
 * Shows a Google map in one of three modes picked by the "TipoMapa" intent extra: 1 plots trains
 * near a station, 2 lists every station for picking, 3 shows stations within a radius of a given
 * position. onCreate reads the extras and requests the map, and the map callback calls onMapReady,
 * which runs setupLayout to draw the chosen mode. In modes 2 and 3, tapping a station's info
 * window returns its id to the caller and closes the screen. In mode 1 the refresh button starts a
 * background thread that fills the shared StationDatabase train arrays and then posts the redraw
 * to the UI thread. The volatile cancelled flag stops that redraw once the user cancels.
 */
package feve.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import feve.mobile.data.StationDatabase;
import feve.mobile.ui.Coordinates;
import feve.mobile.ui.MarkerInfoAdapter;
import feve.mobile.ui.NetworkConfig;
import feve.mobile.ui.Station;
import feve.mobile.ui.Train;
import feve.mobile.ui.UiUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 *
 * Screen with the full size map and all details about all trains on the map
 *
 */

public class PantallaMapa extends AppCompatActivity
                          implements OnMapReadyCallback {

    boolean busy = false;
    int stationId;
    int mapType;		/* 1: Muestra la posición de los trenes de la linea de una estación 2: Selección de estación 3: Muestra las estaciones cercanas */
    int minutes;		/* Minutos para mostrar las salidas */
    String stationName;
    /**
     * Scratch text for coordinates, overwritten by each drawing method on every marker it builds.
     */
    String latitudeText;
    String longitudeText;
    /**
     * Filled only in mode 3 from the "Latitud"/"Longitud" extras; they stay null in other modes,
     * so drawNearbyArea depends on mode 3.
     */
    Double latitude;
    Double longitude;
    String trainNumber;
    String trainType;
    String routeLabel;
    TextView titleView;
    GoogleMap map;

    Dialog loadingDialog = null;    /* Dialogo de carga */
    Dialog infoDialog = null;       /* Dialogo informativo con texto personalizado */

    private Context context;
    private Runnable loadRunnable;	                /* Runnable para cargar los despachos de trenes */
    private Runnable onLoadedRunnable;              /* Runnable cuando ha finalizado la carga de los trenes */
    Thread loaderThread = null;	                    /* Thread para cargar los despachos de trenes */

    Cursor cursor = null;
    /**
     * Written by the loader thread and read afterwards by onLoadedRunnable on the UI thread.
     */
    private boolean hasConnection;
    /**
     * Set in onCreate so the camera moves to the station only the first time its marker is drawn,
     * not on every refresh.
     */
    private boolean zoomPending;
    /**
     * Set by cancelLoading on the UI thread and read by the loader thread, so a cancel issued
     * during a download keeps the result from being drawn.
     */
    private volatile boolean cancelled;

    private Button refreshButton;	                /* Botón de refrescar */

    /****************************************************************************
     *
     * Devuelve el identificador de estacion como resultado de la ventana
     *
     ***************************************************************************/
    private void returnStationId(int selectedId){
        // Passes the chosen id back under "IDEstacion" with RESULT_OK and closes the screen; any
        // exception is dropped, leaving the screen open.
        try {
            Intent it = new Intent();
            it.putExtra("IDEstacion", selectedId);
            setResult(RESULT_OK, it);
            finish();
        }catch (Exception e){

        }
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of the "feve.mobile" package under the
     * tag ECO_KEY; a missing package or algorithm only prints the stack trace.
     */
    private void logKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo("feve.mobile", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.v("ECO_KEY", "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes every key, so Back cannot close the info dialog; only its Aceptar button closes it.
     */
    private DialogInterface.OnKeyListener ignoreKeyListener =
            new DialogInterface.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    // The branch is empty; the true returned below is what blocks Back.
                    if (arg2.getKeyCode()==KeyEvent.KEYCODE_BACK) {
                    }
                    return true;
                }
            };

    /**
     * Consumes every key; only Back acts, and it cancels the load and closes the whole screen, not
     * only the dialog.
     */
    private DialogInterface.OnKeyListener closeOnBackListener =
            new DialogInterface.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    /* Cerrar el dialogo de carga y volver a la ventana anterior */
                    if (arg2.getKeyCode()==KeyEvent.KEYCODE_BACK) {
                        cancelLoading();
                    }
                    return true;
                }
            };

    /**
     * Runs from onMapReady once the map exists; builds the dialogs, sets up the controls for the
     * current mode and always draws the station marker last.
     */
    private void setupLayout(){

        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without a map nothing can be drawn, so the dialogs built in onCreate stay in use.
        if (map == null)
            return;

        // Draws whatever trains StationDatabase already holds before any refresh; if none have
        // positions this shows the "no information" alert.
        if (mapType == 1)
            showResults();

        // These dialogs replace the ones built in onCreate, so later calls use these instances.
        StyledDialog.Builder builder;
        builder = new StyledDialog.Builder(this);
        builder.setView(inflater.inflate(R.layout.mensaje_carga, null, false))
                .setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelLoading();
                    }
                });
        loadingDialog = builder.create();
        ((TextView)loadingDialog.findViewById(R.id.mensajeCarga)).setText("Buscando trenes ...");
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        context = this;
        loadingDialog.setOnKeyListener(closeOnBackListener);

        View layout2 = inflater.inflate(R.layout.mensaje_info, null, false);

        StyledDialog.Builder builder2;
        builder2 = new StyledDialog.Builder(this);
        builder2.setView(layout2)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Accepting the info dialog also ends the activity through cancelLoading,
                        // so a "Sin conexión" notice closes the map.
                        cancelLoading();
                    }
                });
        infoDialog = builder2.create();
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        infoDialog.setOnKeyListener(ignoreKeyListener);

        refreshButton = (Button)findViewById(R.id.btnRefresh);
        // Only mode 1 shows the refresh button; modes 2 and 3 draw static station sets once.
        if (mapType==2){
            refreshButton.setVisibility(View.GONE);
            drawAllStations();
        }
        else if (mapType==3){
            refreshButton.setVisibility(View.GONE);
            drawNearbyStations();
        }
        else if (mapType==1){
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    /* Cuadro de diálogo */
                    ((TextView)loadingDialog.findViewById(R.id.mensajeCarga)).setText("Buscando trenes ...");
                    loadingDialog.show();
                    // Cleared before each download so a cancel from an earlier attempt does not
                    // block this result.
                    cancelled = false;
                    // A new thread is made on every press, because a Thread cannot be started
                    // twice.
                    loaderThread = new Thread(null, loadRunnable, "cargarDatos");
                    loaderThread.start();
                }
            });
            loadRunnable = new Runnable(){
                public void run() {
                    /* Comprobar conexión de red */
                    hasConnection = StationDatabase.isNetworkConnected(context);
                    if (hasConnection) {
                        // Replaces the shared train array only when online; offline the old array
                        // stays but is not redrawn.
                        StationDatabase.trains = StationDatabase.fetchTrainPositions(stationId, minutes);
                    }
                    // Skips the UI post if the user cancelled while the download was running.
                    if(!cancelled){
                        runOnUiThread(onLoadedRunnable);
                    }
                }
            };

            onLoadedRunnable = new Runnable(){
                public void run(){
                    // A cancel that came after the post leaves the finished screen alone.
                    if (cancelled)
                        return;
                    // Without a connection nothing was loaded, so the old positions are not
                    // redrawn as current.
                    if (!hasConnection) {
                        ((TextView)infoDialog.findViewById(R.id.mensajePopUp)).setText("Sin conexión");
                        infoDialog.show();
                    } else {
                        // The GPS train list is emptied and dropped so loadResults rebuilds it
                        // from the new array alone.
                        if (StationDatabase.nearbyTrains != null)
                            StationDatabase.nearbyTrains.clear();
                        StationDatabase.nearbyTrains = null;
                        loadResults();
                    }
                    // Reset so a later refresh starts clean; the loading dialog is then closed
                    // whatever the outcome.
                    cancelled = false;
                    if (loadingDialog!=null)
                        loadingDialog.dismiss();
                }
            };

        }

        // The adapter renders the info windows for every marker added to this map afterwards.
        MarkerInfoAdapter infoAdapter = new MarkerInfoAdapter(inflater, this);
        map.setInfoWindowAdapter(infoAdapter);
        // Drawn in every mode; its snippet "#estacion" cannot be parsed as an int, so in modes 2
        // and 3 tapping its info window returns nothing.
        drawStationMarker();

    }

    private void drawStationMarker()
    {
        try
        {
            if (map != null)
            {
                // A null result leaves the map without a station marker.
                Coordinates coords = StationDatabase.getStationCoordinates(stationId);
                if (coords != null)
                {
                    latitudeText = Double.toString(coords.latitude);
                    longitudeText = Double.toString(coords.longitude);
                    LatLng loc = new LatLng(Double.parseDouble(latitudeText),
                                            Double.parseDouble(longitudeText));
                    // The marker is titled with the name from the intent extras, not the one
                    // looked up for the toolbar.
                    map.addMarker(new MarkerOptions()
                    .position(loc)
                    .title(stationName)
                    .snippet("#estacion")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_estacion)));
                    // Zoom level 8 is applied once; later redraws keep the user's camera.
                    if (zoomPending)
                    {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 8.0f));
                        zoomPending = false;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("PantallaMapa", "Error setMarcadorEstacion: " + ex.getMessage());
        }
    }

    /**
     * drawAllStations
     * Draws the markers of all stations
     */
    private void drawAllStations()
    {
        // Mode 2: a marker for each station, with its numeric id as the snippet for the click
        // handler to read back.
        Station [] stations = null;
        try
        {
            stations = StationDatabase.loadStations();
            if (stations == null)
                return;

            LatLng loc = null;

            // A station whose coordinates fail to parse is skipped by the inner catch and the loop
            // goes on.
            for (int i=0; i<stations.length; i++)
            {
                try
                {
                    latitudeText = stations[i].latitude;
                    longitudeText = stations[i].longitude;
                    loc = new LatLng(Double.parseDouble(latitudeText),
                                     Double.parseDouble(longitudeText));
                    map.addMarker(new MarkerOptions()
                                .position(loc)
                                .title(stations[i].name)
                                .snippet(Integer.toString(stations[i].id))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_estacion)));

                }catch(Exception ex){}
             }

            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            // Centres on the last station that parsed, since loc holds the last value set in the
            // loop, at zoom 5.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 5.0f));
            // The snippet holds the station id; parseInt failing leaves the screen open.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
                @Override
                public void onInfoWindowClick(Marker marker) {

                    if (marker != null) {
                        int stationId = -1;
                        try{
                            stationId = Integer.parseInt(marker.getSnippet());
                            returnStationId(stationId);
                        }catch(Exception ex){}
                    }
                }
            });

        }
        catch(Exception ex){}
     }

    /****************************************************************************
     *
     * Dibujar el area de las estaciones cercanas
     *
     ***************************************************************************/
    private void drawNearbyArea(){

        try{
            // Marks the given position; a null latitude or longitude makes the unboxing throw,
            // which the catch below logs.
            LatLng loc = new LatLng(latitude, longitude);
            map.addMarker(new MarkerOptions()

            .position(loc)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.posicion)));

            // Zoom 12 keeps the search circle in view around the position.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));

            // CircleOptions radius is in metres, as is NetworkConfig.searchRadius.
            map.addCircle(new CircleOptions().center(loc)
                         .radius(NetworkConfig.searchRadius)
                         .strokeWidth(1.0f)
                         .strokeColor(0x550000FF)
                         .fillColor(0x250000FF));
        }catch(Exception ex){
            Log.e("PantallaMapa","Error DibujarAreaCercanias:" + ex.getMessage());
        }
    }

    private void drawNearbyStations()
    {
        try
        {
            /* Dibujar el area de la posición actual en el mapa */
            drawNearbyArea();
            // Mode 3 draws the search area first, then the nearby stations already computed
            // elsewhere in StationDatabase.nearbyStations.
            LatLng loc = null;

            // With no nearby list, only the area is shown and no click handler is set.
            if (StationDatabase.nearbyStations != null)
            {
                for (int i=0; i<StationDatabase.nearbyStations.size(); i++)
                {
                    try
                    {
                        latitudeText = StationDatabase.nearbyStations.get(i).latitude;
                        longitudeText = StationDatabase.nearbyStations.get(i).longitude;
                        loc =new LatLng(Double.parseDouble(latitudeText),
                                        Double.parseDouble(longitudeText));

                        map.addMarker(new MarkerOptions()
                            .position(loc)
                            .title(StationDatabase.nearbyStations.get(i).name)
                            .snippet(Integer.toString(StationDatabase.nearbyStations.get(i).id))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_estacion)));
                    }
                    catch(Exception ex)
                    {
                        Log.e("PantallaMapa","Error cargarEstacionesCercanasMapa:" + ex.getMessage());
                    }
                }
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setCompassEnabled(true);
                // Same id round trip as in mode 2; parse failures are logged here instead of
                // dropped.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if (marker != null)
                        {
                            int stationId = -1;
                            try{
                                stationId = Integer.parseInt(marker.getSnippet());
                                returnStationId(stationId);
                            }catch(Exception ex){
                                Log.e("PantallaMapa", "Error setOnInfoWindowClickListener:" + ex.getMessage());
                            }
                        }
                    }
                });
            }
        }

        catch (Exception ex)
        {
            Log.e("PantallaMapa","Error cargarEstacionesCercanasMapa:" + ex.getMessage());
        }
    }

    /****************************************************************************
     *
     * Cargar marcadores de los trenes en el mapa
     *
     ***************************************************************************/
    private void loadResults(){

        try{

            // The whole map is wiped so markers from the previous refresh do not remain; the
            // station marker is drawn again at the end.
            if (map != null )
                map.clear();

            // onLoadedRunnable has already set this to null, so the list is normally rebuilt from
            // scratch.
            if (StationDatabase.nearbyTrains != null )
                StationDatabase.nearbyTrains.clear();

            if (StationDatabase.trains != null) {
                if (StationDatabase.trains.length > 0){
                    for (int i = 0; i < StationDatabase.trains.length; i ++) {
                        if ((StationDatabase.trains[i].latitude != null) &&
                                (StationDatabase.trains[i].latitude.length() > 0) &&
                                (StationDatabase.trains[i].longitude != null) &&
                                (StationDatabase.trains[i].longitude.length()) > 0 ){

                            // Created only when the first train with both coordinates is found;
                            // with none, it stays null and showResults shows the alert.
                            if (StationDatabase.nearbyTrains == null)
                                StationDatabase.nearbyTrains = new Vector<Train>();

                            StationDatabase.nearbyTrains.add(StationDatabase.trains[i]);
                        }
                    }
                }
            }
            // Draws the trains collected above, then the station marker that map.clear removed.
            showResults();
            drawStationMarker();
        }catch(Exception ex){
            Log.e("PantallaMapa", "Error CargarResultados:" + ex.getMessage());
        }
    }
    /*****************************************************************************
     *
     * Mostrar resultados en mapa
     *
     ****************************************************************************/
    private void showResults(){

        // Rebuilt on each call from the train array, holding every train whose kind is 0 or 1.
        StationDatabase.primaryTrains = null;

        if (StationDatabase.trains != null){
            try {
                for (int i = 0; i < StationDatabase.trains.length; i ++){
                    if (StationDatabase.trains[i].kind == 0)
                    {
                        if (StationDatabase.primaryTrains == null)
                            StationDatabase.primaryTrains = new Vector<Train>();

                        StationDatabase.primaryTrains.add(StationDatabase.trains[i]);
                    }

                    else if (StationDatabase.trains[i].kind == 1)
                    {
                        if (StationDatabase.primaryTrains == null)
                            StationDatabase.primaryTrains = new Vector<Train>();

                        StationDatabase.primaryTrains.add(StationDatabase.trains[i]);
                    }
                }
            }catch(Exception ex) {
                Log.e("PantallaMapa", "Error MostrarResultados:" + ex.getMessage());
            }
        }

        /* Mostrar tambien los trenes segun el GPS */
        if ((StationDatabase.nearbyTrains != null) && (StationDatabase.nearbyTrains.size() > 0)){
            try{
                for (int j=0; j < StationDatabase.nearbyTrains.size(); j++){
                    // Only trains whose kind is not 0 get a GPS marker; each gives its route
                    // "origin > destination" as title and its minutes as snippet, for example 5
                    // gives "5 Min.".
                    if (StationDatabase.nearbyTrains.get(j).kind != 0){
                        latitudeText = StationDatabase.nearbyTrains.get(j).latitude;
                        longitudeText = StationDatabase.nearbyTrains.get(j).longitude;
                        trainNumber = StationDatabase.nearbyTrains.get(j).trainNumber;
                        trainType = StationDatabase.nearbyTrains.get(j).trainType;
                        routeLabel = StationDatabase.nearbyTrains.get(j).origin +
                                      " > " +
                                      StationDatabase.nearbyTrains.get(j).destination;
                        int minuto = StationDatabase.nearbyTrains.get(j).minutes;

                        LatLng loc = new LatLng(Double.parseDouble(latitudeText),
                                                Double.parseDouble(longitudeText));

                        // Forces the normal map style before adding markers.
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        map.addMarker(new MarkerOptions()
                                    .position(loc)
                                    .title(routeLabel)
                                    .snippet(Integer.toString(minuto) + " Min.")
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_gps)));
                    }
                }
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setCompassEnabled(true);
            }catch(Exception ex){
                Log.e("PantallaMapa", "Error MostrarResultados:" + ex.getMessage());
            }
        }
        else
        {
            // Shown whenever no train has usable coordinates, including on the first draw in mode
            // 1 before any refresh.
            UiUtils.showAlert(this, "Mostrar posición trenes" ,"No hay informacín disponible sobre la posición actual de los trenes");
        }
    }

    /**
     * Shared by the Cancelar button, the Back key and the info dialog's Aceptar; all of them close
     * the screen.
     */
    private void cancelLoading(){

        // Set before finishing so a loader thread still running does not post its redraw.
        cancelled = true;
        try {
            if (loadingDialog!=null)
                loadingDialog.dismiss();
            finish();
        } catch (Exception e) {
            Log.e("PantallaMapa", "Error: " + e.getMessage());
        }
    }

     @Override
     public void onMapReady(GoogleMap googleMap)
     {
         // The map field is only set here, so all drawing happens from this point on.
         map = googleMap;
         setupLayout();
     }

     @Override
      public void onCreate(Bundle savedInstanceState) {

         super.onCreate(savedInstanceState);

          /* Ocultar la barra de título */
          requestWindowFeature(Window.FEATURE_NO_TITLE);

          try {

              // The title feature is requested before the content view is set, as Window features
              // must be.
              setContentView(R.layout.pantalla_mapa);
              Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
              setSupportActionBar(mToolbar);

              /* Recoger el IDEstacion recibido en el intent */
              Bundle extras = getIntent().getExtras();
              // A missing extras bundle throws on the next line and is logged below; the map is
              // then never requested.
              zoomPending = true;
              mapType = extras.getInt("TipoMapa");

              titleView = (TextView)findViewById(R.id.txtTitulo);
              // Mode 1 reads the station id, minutes window and name; the toolbar title comes from
              // the database, not from the name extra.
              if (mapType == 1) {
                  stationId = extras.getInt("IDEstacion");
                  minutes = extras.getInt("Minutos");
                  stationName = extras.getString("NombreEstacion");
                  String nombre = StationDatabase.getStationName(stationId);
                  titleView.setText(nombre);
                  TextView txtNombreEstacion = (TextView)findViewById(R.id.txtInfo);
                  txtNombreEstacion.setVisibility(View.VISIBLE);
                  txtNombreEstacion.setText("Próximos trenes");
              }
              else if (mapType == 3)
              {
                  latitude = extras.getDouble("Latitud");
                  longitude = extras.getDouble("Longitud");
                  titleView.setText("Estaciones cercanas");
              }
              else if (mapType == 2)
                  titleView.setText("Selección de estación");


                  /* Cargar un dialogo multi botón personalizado */
              LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

              StyledDialog.Builder builder;
              builder = new StyledDialog.Builder(this);
              builder.setView(inflater.inflate(R.layout.mensaje_carga, null, false))
                      .setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              cancelLoading();
                          }
                      });

              // These dialogs cover the time before the map is ready; setupLayout replaces them.
              loadingDialog = builder.create();
              ((TextView)loadingDialog.findViewById(R.id.mensajeCarga)).setText("Buscando trenes ...");
              loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                  }
              });

              context = this;
              loadingDialog.setOnKeyListener(closeOnBackListener);

              View layout2 = inflater.inflate(R.layout.mensaje_info, null, false);

              StyledDialog.Builder builder2;
              builder2 = new StyledDialog.Builder(this);
              builder2.setView(layout2)
                      .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              cancelLoading();
                          }
                      });
              infoDialog = builder2.create();
              infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialog) {
                  }
              });

              infoDialog.setOnKeyListener(ignoreKeyListener);

              /* map instance */
              SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa);
              // The callback reaches onMapReady, which runs setupLayout.
              mapFragment.getMapAsync(this);       // Call setupLayout

              // Logs the signing certificate digest on each creation.
              logKeyHash();

          } catch(Exception ex) {

              Log.e("PantallaMapa", "Error On Create:" + ex.getMessage());
          }
     }

    @Override
    public void onPause() {
        // Only delegates; no loader thread is stopped here.
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {
            // Only id, name and mode are restored; the minutes and coordinates come again from the
            // intent in onCreate.
            stationId =  savedInstanceState.getInt("IDEstacion");
            stationName = savedInstanceState.getString("NombreEstacion");
            mapType = savedInstanceState.getInt("TipoMapa");

            Log.e("", "Restore Instance ");

        } catch(Exception ex) {
            Log.e("PantallaMapa", "Error RestoreInstance: " + ex.getMessage());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Saves the same three keys that onRestoreInstanceState reads back.
            savedInstanceState.putInt("IDEstacion", stationId);
            savedInstanceState.putString("NombreEstacion", stationName);
            savedInstanceState.putInt("TipoMapa", mapType);
            Log.e("", "Save Instance");
            super.onSaveInstanceState(savedInstanceState);
        } catch (Exception ex){
            Log.e("PantallaMapa", "Error SaveInstance: " + ex.getMessage());
        }
    }
}
