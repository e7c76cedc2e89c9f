/*
 * Preference screen built from the settings XML: a "btnUpdate" entry downloads the station list on
 * a background thread, and two list preferences show their chosen entry as summary. During the
 * download a progress dialog that swallows every key stays up until the thread dismisses it. The
 * thread reports the result through stationsUpdated and shows alerts and toasts via runOnUiThread.
 */
package feve.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import feve.mobile.data.StationDatabase;
import feve.mobile.ui.UiUtils;

/**
 *
 * Opciones de aplicación
 *
 */

public class PantallaOpciones extends PreferenceActivity{
	
    /**
     * Written by the update thread and only read within it.
     */
    boolean hasConnection;			               /* Comprobar conexión del dispositivo */
    /**
     * Set from StationDatabase.updateStations; it picks which toast the thread shows.
     */
    boolean stationsUpdated = false;                /* Marca de estaciones actualizadas */
    /**
     * Built in onCreate, so updateStations must not run before it.
     */
    private Dialog progressDialog;                  /* Dialogo de progreso */
    ListPreference nextTrainsPref;
    ListPreference radiusPref;
    Context activityContext;

   /***
     *
     * Actualizar estaciones
     *
     ***/
    private void updateStations(){

        // Work runs off the UI thread; every dialog and toast it shows is posted with
        // runOnUiThread.
        Thread updateThread = new Thread(){
            public void run() {
                try {
                    // Cleared so an earlier success is not reported for this attempt.
                    stationsUpdated = false;
                    /* Comprobar conexión de red */
                    hasConnection = StationDatabase.isNetworkConnected(activityContext) ;
                    // Offline the update is skipped, so stationsUpdated stays false and the error
                    // toast follows the "Sin conexión" alert.
                    if (hasConnection){
                        /* Descargar estaciones en la rutina updateStations */
                        stationsUpdated = StationDatabase.updateStations(PantallaOpciones.this);
                    }
                    else{
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UiUtils.showAlert(activityContext,"Actualizar estaciones", "Sin conexión");
                            }
                        });
                    }
                    // Dismissed before the result toast on both paths.
                    progressDialog.dismiss();

                    if (!stationsUpdated)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(PantallaOpciones.this, "Ocurrió un error al obtener las estaciones", Toast.LENGTH_SHORT).show();
                            }
                        });
                    else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(PantallaOpciones.this, "Estaciones actualizadas", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.e("", "Estaciones actualizadas");
                    }

                } catch (Exception ex) {
                    // Logged, and the dialog that swallows every key is closed.
                    Log.e("PantallaOpciones", "Error al actualizar estaciones" + ex.getMessage());
                    progressDialog.dismiss();
                }
            }
        };

        // Shown before the thread starts so the dialog is up throughout the work.
        progressDialog.show();
        updateThread.start();
    }

    /**
     * Consumes all keys, including Back, so the progress dialog cannot be closed until the thread
     * dismisses it.
     */
    private DialogInterface.OnKeyListener ignoreKeyListener =
            new DialogInterface.OnKeyListener(){
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    return true;
                }
            };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate so the views are built with it.
		setTheme(android.R.style.Theme_Light);

		 super.onCreate(savedInstanceState);
         activityContext = this;

	     addPreferencesFromResource(R.xml.settings);

         LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        StyledDialog.Builder builder;
        builder = new StyledDialog.Builder(this);
        builder.setView(inflater.inflate(R.layout.mensaje_carga, null, false));
        progressDialog = builder.create();
        ((TextView)progressDialog.findViewById(R.id.mensajeCarga)).setText("Actualizando estaciones ...");
        progressDialog.setOnKeyListener(ignoreKeyListener);

        /* Evento de actualizar estaciones */
	     findPreference("btnUpdate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	try {
	        		updateStations();
	            } catch (Exception ex) {
	            	Log.e("PantallaOpciones", "Error actualizarBBDD:" + ex.getMessage());	
	            }
				return true;
	        }
	    });

	    /*******************************************
	     *
	     * Minutos para los próximos trenes
	     *
	     ******************************************/
	    nextTrainsPref = (ListPreference) this.findPreference("prefProximosTrenes");	
	    // Shows the label of the stored value when the screen opens.
	    nextTrainsPref.setSummary(nextTrainsPref.getEntry());
	    nextTrainsPref.setOnPreferenceChangeListener(
		new Preference.OnPreferenceChangeListener() {
	    	public boolean onPreferenceChange(Preference preference,
	    									  Object newValue) {
	    		String strValue = (String)newValue;
	    		/* Cambiar sumario de lista si ha cambiado valor */
                if (preference.getKey().equals("prefProximosTrenes"))
	    			nextTrainsPref.setSummary(nextTrainsPref.getEntries()[nextTrainsPref.findIndexOfValue(strValue)]);

	    		// Returning true lets the new value be saved.
	    		return true;
	    		}
    		});

	    /*****************************************
	     *
	     * Radio del área de búsqueda GPS
	     *
	     ****************************************/
        radiusPref = (ListPreference) this.findPreference("prefRadioCercanas");
        // Same summary handling as the minutes list, for the GPS search radius.
        radiusPref.setSummary(radiusPref.getEntry());
        radiusPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        String strValue = (String)newValue;
                        /* Cambiar sumario de lista si ha cambiado valor */
                        if (preference.getKey().equals("prefRadioCercanas"))
                            radiusPref.setSummary(radiusPref.getEntries()[radiusPref.findIndexOfValue(strValue)]);
                        // Returning true lets the new radius be saved.
                        return true;
                    }
                });
    }

}
