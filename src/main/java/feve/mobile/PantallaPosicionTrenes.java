/*
 * Lets the user choose an origin station and a 10, 30 or 60 minute window, then opens
 * ResultadoPosicionTrenes with both values. The station id comes from the private "HMPrefs" file
 * at creation. It can then be replaced by the PantallaSeleccion result, by a pick in the history
 * dialog, or by the saved instance state, and it is written back to "HMPrefs" on each valid
 * search. The history button reloads a cursor of past searches and shows a managed dialog built on
 * that cursor. While the dialog is open, pendingStationId holds the highlighted row until Aceptar
 * copies it into stationId.
 */
package feve.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import feve.mobile.data.StationDatabase;
import feve.mobile.ui.UiUtils;

/*######################################################
 * Pantalla de búsqueda de última posición de trenes
 ######################################################*/
public class PantallaPosicionTrenes extends AppCompatActivity {
	
	// Declaración de controles
	private Button originButton;	
	private Button searchButton;
	private Button historyButton;
	
	private RadioButton radio10, radio30, radio60;
	
	private ImageView titleIcon;
	
	/**
	 * Zero means no station chosen; updateOriginLabel and the search handler both test for it.
	 */
	public int stationId = 0;
	public int lastId = 0;
	/**
	 * Holds the history row highlighted in the dialog; it reaches stationId only when Aceptar is
	 * pressed.
	 */
	public  int pendingStationId = 0;
	public int spareId = 0;
	AlertDialog alertDialog;
	
	Dialog firstDialog = null, secondDialog = null, thirdDialog = null;
	boolean flag = false;
	
	private int upcomingTrains;
	/**
	 * The window sent as "Minutos"; a search overwrites it only when one of the three radio
	 * buttons is checked.
	 */
	public int minutes;
	
	/**
	 * Owned by this activity and shared with the history dialog; it is closed before each
	 * replacement and in onDestroy.
	 */
	Cursor historyCursor = null;
	
	/**
	 * This is a separate file from the default preferences read in loadUpcomingTrains, so the
	 * saved station and the upcoming-trains setting are stored apart.
	 */
	private static final String PREFS_NAME = "HMPrefs";
	
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/*####################################
	 * Guarda la estación seleccionada
	 ####################################*/
	private void saveStationId(int id) {
		try {		
			SharedPreferences.Editor editor = getPrefs(this).edit();	
			editor.putInt("ESTACION_POSICION", id);
			// commit writes synchronously; any failure is swallowed and the previous saved station
			// stays.
			editor.commit();
		} catch (Exception e) {
			
		}
	}
	/*####################################################
	 * Carga el número de próximos trenes a mostrar
	 ####################################################*/
	private void loadUpcomingTrains() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// The setting is stored as a string, so a non-numeric value makes parseInt throw and
			// falls back to 10.
			upcomingTrains = Integer.parseInt(preferences.getString("prefProximosTrenes", "10"));
		} catch (Exception e) {
			upcomingTrains = 10;
		}
	}
	/*##################################
	 * Actualiza el texto del botón de 
	 * origen con la estación elegida
	 ##################################*/
	private void updateOriginLabel() {
		String stationName = 
			this.stationId == 0 ? "Seleccione estación" : StationDatabase.getStationName(this.stationId);
		originButton.setText(stationName);
	}
	/*########################################################
	 * Maneja el valor de estación devuelto al seleccionarla
	 ########################################################*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the call in originClickListener. resultCode is not checked, so
		// only a null Intent, such as leaving the selection screen without a result, keeps the
		// current station.
		if ((requestCode == 0) && (data != null)) {
			// PantallaSeleccion returns the id as a String, so it is parsed here; a non-numeric
			// string would throw.
			this.stationId = Integer.parseInt(data.getExtras().getString("IDEstacion"));
			updateOriginLabel();
		}
	}
	/* ########################
	 * Inicializa la ventana 
	 ######################## */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.opciones_posicion);
		
		// Asigna la barra de herramientas.
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
		
		alertDialog = new AlertDialog.Builder(this).create();
		
		//
		// Carga el número de próximos trenes a mostrar
		//
		try {
			loadUpcomingTrains();
		} catch (Exception e) {
			
		}
		
		//
		// Carga la estación guardada
		//
		try {
			// A missing key yields 0, and only positive ids are adopted, so stationId otherwise
			// stays 0.
			int id = getPrefs(this).getInt("ESTACION_POSICION", 0);
			if (id > 0) {
				this.stationId = id;
			}
		} catch (Exception e) {
			
		}
		//
		// Intervalo de minutos por defecto
		//
		this.minutes = 10;
		
		originButton = (Button) findViewById(R.id.btnOrigen);
		searchButton = (Button) findViewById(R.id.edBuscar);
		historyButton = (Button) findViewById(R.id.edBusquedas);
		
		radio10 = (RadioButton) findViewById(R.id.rb10Min);
		radio30 = (RadioButton) findViewById(R.id.rb30Min);
		radio60 = (RadioButton) findViewById(R.id.rb60Min);
		
		// The initial radio choice follows upcomingTrains. A value other than 10, 30 or 60, for
		// example 20, leaves all three unchecked.
		switch (this.upcomingTrains) {
			case 10 : 
				radio10.setChecked(true);
				break;
			case 30 : 
				radio30.setChecked(true);
				break;
			case 60 : 
				radio60.setChecked(true);
				break;
		}		
		titleIcon = (ImageView) findViewById(R.id.icono_titulo);
		
		//
		// Enlaza los controles con sus controladores
		//
		originButton.setOnClickListener(originClickListener);
		searchButton.setOnClickListener(searchClickListener);
		historyButton.setOnClickListener(historyClickListener);
				
		titleIcon.setImageResource(R.drawable.logo_app);
				
		//
		// Actualiza las etiquetas con el nombre de 
		// la estación guardada
		//
		updateOriginLabel();
}
	/*##################################
	 * Manejador Onclick del botón de
	 * estación de origen
	 ################################## */
	private View.OnClickListener originClickListener = 
		new View.OnClickListener() {
		public void onClick(View v) {
				//
				// Invoca la pantalla de selección de estación.
				//
				Intent intent = new Intent(PantallaPosicionTrenes.this, PantallaSeleccion.class);	
				// Pasa como tipo de búsqueda una cadena con el 
				// identificador de app.
				intent.putExtra("TipoBusqueda", "FEVE");				
				// The result arrives in onActivityResult with request code 0.
				startActivityForResult(intent, 0);
			}
	};
	/*##################################
	 * Manejador Onclick del botón de
	 * búsqueda de trenes
	 ################################## */
	private View.OnClickListener searchClickListener =
		new View.OnClickListener() {
		public void onClick(View v) {
			/*
			 * Si no ha seleccionado estación de origen,
			 * genera un mensaje
			 */
			if ((PantallaPosicionTrenes.this.stationId == 0)) {
				UiUtils.showAlert(PantallaPosicionTrenes.this, "Atención", "Seleccione una estación");
			}
			else {
				//
				// Lee los valores de tiempo desde el radioButton.
				//
				if (radio10.isChecked()) {
					// With all three unchecked, none of these branches runs and minutes keeps its
					// last value, 10 on a fresh screen.
					minutes = 10;
				}	
				else {
					if (radio30.isChecked()) {
						minutes = 30;
					}
				}			
				// This check runs independently of the two above, so a checked 60 button always
				// wins.
				if (radio60.isChecked()) {
					minutes = 60;
				}									
				/* Guarda la estación seleccionada. */
				saveStationId(PantallaPosicionTrenes.this.stationId);
				           
				// Registra la búsqueda en el historial
				StationDatabase.storeSearch(String.valueOf(stationId), "", 1);
				
				// Here IDEstacion is sent as an int, unlike the String that PantallaSeleccion
				// returns.
				Intent intent = new Intent(PantallaPosicionTrenes.this, ResultadoPosicionTrenes.class);	
				
				// Envia el identificador de estación.
				intent.putExtra("IDEstacion", stationId);
				intent.putExtra("Minutos", minutes);
				
				startActivity(intent);				
			}
			
		}
	};
	
	/*#####################################
     * Manejador Onclick del botón de búsquedas
     #####################################*/
	private View.OnClickListener historyClickListener = new View.OnClickListener() {	            
        public void onClick(View v) {
        	// Discarding the managed dialog forces onCreateDialog to rebuild it on the fresh
        	// cursor below, instead of reusing one bound to the cursor that is about to be closed.
        	PantallaPosicionTrenes.this.removeDialog(DATABASE_QUERY_DIALOG);
        	if (PantallaPosicionTrenes.this.historyCursor != null)
        		PantallaPosicionTrenes.this.historyCursor.close();
        	// The argument 1 is the same value passed to storeSearch and deleteSearchHistory, so
        	// this screen reads back only the searches it recorded.
        	PantallaPosicionTrenes.this.historyCursor = StationDatabase.getSearchHistoryCursor(1);
        	if (PantallaPosicionTrenes.this.historyCursor.getCount() > 0)
			{
	        	// The first row is preselected to match checked item 0 in the dialog, so pressing
	        	// Aceptar without tapping a row still picks it.
	        	PantallaPosicionTrenes.this.historyCursor.moveToFirst();
	        	PantallaPosicionTrenes.this.pendingStationId = 
	        		PantallaPosicionTrenes.this.historyCursor.getInt(PantallaPosicionTrenes.this.historyCursor.getColumnIndex("IDOrigen"));
				showDialog(DATABASE_QUERY_DIALOG);
			}
			else
			{
				UiUtils.showAlert(PantallaPosicionTrenes.this, "Historial Búsquedas" , 
					"El historial de búsquedas está vacío");
				
			}				
        }	               
	};
	
/*########################################
 * Diálogo de historial de consulta a BD
 ########################################*/
private final static int DATABASE_QUERY_DIALOG = 4;

@Override
protected Dialog onCreateDialog(int id) {
	// Any other id returns null, so only DATABASE_QUERY_DIALOG can be shown.
	if (id == DATABASE_QUERY_DIALOG ) {
		return new AlertDialog.Builder(PantallaPosicionTrenes.this)
			.setTitle("Últimas búsquedas")
			.setSingleChoiceItems(
				this.historyCursor,
				0,
				"Busqueda",  
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						try {													
							// item is the row index in historyCursor. A failed move or read is
							// only logged, and pendingStationId keeps its previous value.
							PantallaPosicionTrenes.this.historyCursor.moveToPosition(item);
							PantallaPosicionTrenes.this.pendingStationId = 
								PantallaPosicionTrenes.this.historyCursor.getInt(PantallaPosicionTrenes.this.historyCursor.getColumnIndex("IDOrigen"));
						} catch (Exception ex) {
							Log.e("BUSQUEDAS_DIALOG", "Error: " + ex.getMessage());
						}
					}							
				}
			)
			.setPositiveButton(
				"Aceptar", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {					
							// Only the label is updated here; the choice reaches the preferences
							// on the next search.
							PantallaPosicionTrenes.this.stationId = PantallaPosicionTrenes.this.pendingStationId;
							updateOriginLabel();
						} catch (Exception ex) {
							Log.e("BUSQUEDAS_DIALOG", "Error: " + ex.getMessage());
						}
					}		
				}
			)
			.setNegativeButton(
				"Cancelar", 
				new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only the pending choice is reset; stationId is left as it was.
						PantallaPosicionTrenes.this.pendingStationId = 0;	
					}
				}
			)
			.setNeutralButton(
				"Limpiar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The dialog's list is not refreshed; the next press of the history
							// button requeries and finds the history empty.
							StationDatabase.deleteSearchHistory(1);
						} catch (Exception ex) {
							Log.e("BUSQUEDAS_DIALOG", "Error: " + ex.getMessage());
						}
					}
				}
			)
			.create();
	}
	return null;		
}
	@Override
	protected void onDestroy() {
		// Releases the cursor still held by the history dialog.
		if (historyCursor != null)
			historyCursor.close();
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // No items are added, so no options menu entries appear.
	    return true; 
	}
	/*###########################
	 * Se trae el estado salvado
	 ########################### */
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		try {
			// Bundle.getInt returns 0 when the key is absent, which resets the label to the prompt
			// text.
			stationId = bundle.getInt("IDEstacion"); 
			Log.e("", "Restore Instance ");
			updateOriginLabel();
		} catch (Exception e) {
			Log.e("Principal", "Error RestoreInstance: " + e.getMessage());
		}
	}
	/*###########################
	 * Se salva el estado
	 ###########################*/
	public void onSaveInstanceState(Bundle bundle) {
		try {
			// The id is stored before the superclass call, alongside the view state it saves.
			bundle.putInt("IDEstacion", stationId);
			super.onSaveInstanceState(bundle);
		} catch (Exception e) {
			Log.e("Principal", "Error SaveInstance: " + e.getMessage());
		}
	 }
}
