/*
 * Shows a splash screen with the app version, then hands off to the Principal activity from a
 * background thread. onCreate builds an error dialog without showing it and starts loaderThread.
 * After a two-second timed wait, the thread normalizes two stored settings, passes the
 * "Estaciones" table's modification date to ServiciosWeb and opens the station database. It then
 * finishes this activity and starts Principal, or, if connectionState is still 0, posts
 * showErrorTask to show errorMessage in the dialog. The dialog's Aceptar button and the back key
 * both end the activity.
 */
package feve.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import feve.mobile.data.ServiciosWeb;
import feve.mobile.data.StationDatabase;

public class Main extends Activity {
	boolean  	loaded			= false;	
	Dialog   	loadingDialog	= null;
	/**
	 * A value of 0 sends the loader thread to the error dialog; any other value continues to
	 * Principal.
	 */
	int			connectionState = 0;
	String		appVersion		= "";
	String		errorMessage	= "";
	
	private Thread 	loaderThread;
    private Runnable showErrorTask;
	
	/**
	 * Rewrites both numeric settings, which are stored as strings, so that a missing or unparsable
	 * value becomes its default. For example, "abc" for prefProximosTrenes makes parseInt throw,
	 * the value falls back to 10, and "10" is committed.
	 */
	private void normalizePreferences(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		int prefProximosTrenes = 0;
		try{
			prefProximosTrenes= Integer.parseInt(prefs.getString("prefProximosTrenes","10"));
		}
		catch(Exception e){
			prefProximosTrenes=10;
		}
		
		// A failed write is ignored and leaves the stored value as it was.
		try{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("prefProximosTrenes", Integer.toString(prefProximosTrenes));
			editor.commit();
		}
		catch(Exception e){}
		
		
		
		int prefRadioCercanas = 0;
		try{
			prefRadioCercanas = Integer.parseInt(prefs.getString("prefRadioCercanas", "5"));
		}
		catch(Exception e){
			prefRadioCercanas = 5;
		}
		try{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("prefRadioCercanas", Integer.toString(prefRadioCercanas));
			editor.commit();			
		}
		catch(Exception e){}
		
	}
	
	/**
	 * Returns true for every key, so the dialog consumes all key events, but only back acts on
	 * them.
	 */
	private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {   
                exitApp();
            }
            return true;
        }
    };
	
	private void exitApp(){
			this.finish();	
	}
	
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
               
        setContentView(R.layout.splash);
        		
		// Creamos ventana
		LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		StyledDialog.Builder loadingBuilder = new StyledDialog.Builder(this);
            View view = li.inflate(R.layout.mensaje_carga, null, false);
            loadingBuilder.setView(view)
	    			.setPositiveButton("Aceptar", 
							new DialogInterface.OnClickListener() {     
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	exitApp();
                                }
                            }
					);
			ProgressBar progressBar= (ProgressBar)view.findViewById(R.id.progressBar1);
			// The progress bar is hidden because this dialog only ever carries errorMessage.
			progressBar.setVisibility(View.INVISIBLE);
            loadingDialog = loadingBuilder.create();	    		
			TextView text = (TextView) loadingDialog.findViewById(R.id.mensajeCarga);
			text.setGravity(Gravity.CENTER);
			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog){

				}

			});
			
			// If the lookup fails, appVersion stays empty and the label reads just "Versión ".
			try{
				appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}
			catch(Exception e){
			}
			TextView textVersion = (TextView)findViewById(R.id.textVersion);
			textVersion.setText("Versión "+appVersion);
			loadingDialog.setOnKeyListener(backKeyListener);		
		
		// Touches views, so the loader thread posts it through runOnUiThread instead of calling it
		// directly.
		showErrorTask = new Runnable(){
			public void run(){	
		    	TextView text = (TextView) loadingDialog.findViewById(R.id.mensajeCarga);
		    	text.setText(errorMessage); 
		    	loadingDialog.show();			
			}
		};
		
		loaderThread = new Thread() {
		public void run() {
			try {
				// wait needs this thread object's monitor, hence the synchronized block; nothing
				// in this class notifies it, so it acts as a two-second sleep.
				synchronized(this) {
					// Keep the splash screen visible for two seconds
					wait(2000);	
					connectionState = 1;
					if (connectionState == 0){
						errorMessage = connectionState == 0?"Versión no válida.\n\nPor favor, actualice la aplicación":"Error de conexión";
					}
					else{
						normalizePreferences();
						ServiciosWeb.setFechaUltimaActualizacion(StationDatabase.getTableModifDate("Estaciones"));
						// The result is kept in loaded; the branch below does not consult it.
						loaded = StationDatabase.openDatabase(Main.this);
					}
				}
			}
			catch(InterruptedException ex){
				
			}
			if (connectionState == 0){
				runOnUiThread(showErrorTask);				
			}
			else{				
				// Finishing before starting Principal takes the splash off the back stack, so back
				// from Principal does not return here.
				finish();		
				Intent intent = new Intent();
				intent.setClass(Main.this, Principal.class);
				startActivity(intent);
			}
		}
		};
		
		loaderThread.start(); 
    }
	
	
}
