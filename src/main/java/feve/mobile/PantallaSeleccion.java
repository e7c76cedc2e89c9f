package feve.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import feve.mobile.data.StationDatabase;
import feve.mobile.ui.UiUtils;

/*
 * ########################################################################
 * Muestra una lista seleccionable con el listado de estaciones de Feve
 * #######################################################################
 */
public class PantallaSeleccion extends AppCompatActivity {
	
	EditText filterText;
	ListView listView;
	StationCursorAdapter adapter;
	Context context;
	
	Cursor cursor;
	String cTypeSearch;
	
/*######################################################
 * Muestra en pantalla el mapa con la ubicación actual
 ###################################################### */
private void showStationLocation( ) 
{
	Intent intent = new Intent(context, PantallaLocalizarEstacion.class);	
	intent.putExtra("Latitud", 0.0);
	intent.putExtra("Longitud", 0.0);
	startActivityForResult(intent, 0);
}
/*##########################################
 * Se invoca cuando se selecciona una fila 
 * que se transmite a la actividad llamante
 ########################################## */
protected void onStationSelected(View view, int which, long id)
{
	// Prepara el intent de respuesta
	Intent intent = new Intent();
	// id is the adapter row id, which SimpleCursorAdapter takes from the cursor's _id column. It
	// is sent as a string because the caller parses it with Integer.parseInt.
	intent.putExtra("IDEstacion", String.valueOf(id));
	
	// La infoma como resultado
	setResult(RESULT_OK, intent);
	
	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	// Hides the keyboard opened by the filter field before the screen closes.
	imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
	
	// Termina la actividad
    finish();	
}
/*#######################################################
 * Se invoca cuando ha llamado a otra actividad y ésta 
 * ha retornado algún valor
 ####################################################### */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	if ((requestCode == 0) && (data != null)) {
		try
		{
			// The map and location screens both use request code 0 and return the id as an int. It
			// is converted to a string so that the caller receives the same format as a list pick.
			int id = data.getExtras().getInt("IDEstacion");
			
			// Prepara el intent de respuesta
			Intent intent = new Intent();
			intent.putExtra("IDEstacion", Integer.toString(id));
		
			// La infoma como resultado
			setResult(RESULT_OK, intent);
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// filterText is null when no stations loaded and onCreate stopped before setting it.
			if (filterText != null)
				imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
			
			// Termina la actividad
			finish();
		}
		catch(Exception e)
		{
		}
	}
}
/*##################################
 * Se invoca cuando se crea la vista
 ##################################*/
@Override
public void onCreate(Bundle icicle)
{
    super.onCreate(icicle);
    // Must run before setContentView, or Android rejects the window feature request.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.pantalla_seleccion);

    context = this;
    
    // Asigna la barra de herramientas.
    Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);

    
    try {
    	// Lee el tipo de búsqueda actual
    	cTypeSearch = this.getIntent().getExtras().getString("TipoBusqueda");
    	// Requires the TipoBusqueda extra. Without it, compareTo throws and the outer catch skips
    	// all remaining setup. Only "FEVE" loads stations; any other type leaves cursor null.
    	if (cTypeSearch.compareTo("FEVE") == 0) {
    		try {
    			cursor = StationDatabase.getStationsCursor();
    			if (cursor == null) {
    				UiUtils.showAlert(this, 
    					"Seleccionar estación",  
    					"No se han encontrado estaciones. Actualice el listado de estaciones " +
    					"en el menú principal de la aplicación");
    			}	
    		} catch(Exception e) {
    			Log.e("PantallaSeleccion", "Error OnCreate: " + e.getMessage());		
    		}
    	}
    	Button btnMapa = (Button)findViewById(R.id.btnMapa);
		btnMapa.setVisibility(View.VISIBLE);
		btnMapa.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(PantallaSeleccion.this.context, PantallaMapa.class);
				intent.putExtra("TipoMapa", 2);
				startActivityForResult(intent, 0);
			}
		});
		Button btnLocalizar = (Button)findViewById(R.id.btnLocalizar);
		btnLocalizar.setVisibility(View.VISIBLE);
		btnLocalizar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Comprueba si el device dispone de GPS
				PackageManager pm = PantallaSeleccion.this.context.getPackageManager();
				// The location screen is opened only on devices that report GPS hardware.
				if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
				{
					UiUtils.showAlert(PantallaSeleccion.this, 
						"Atención", "Servicios de ubicación no disponibles en el dispositivo");
				}
				else
				{
					PantallaSeleccion.this.showStationLocation();
				}
		}
		});
        // Enlaza el cursor con la lista
        listView = (ListView) findViewById(R.id.myListView);
        // Fast scroll uses the adapter's SectionIndexer to jump between initial letters.
        listView.setFastScrollEnabled(true);  
        // A transparent cache hint avoids the solid background that otherwise flashes behind rows
        // while scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);
        
        // Needs a non-null cursor. When no stations load, the exception falls to the outer catch,
        // and the filter and row click handlers are never attached.
        adapter = new StationCursorAdapter(
        	getApplicationContext(), R.layout.fila_estacion, 
        	cursor, new String[] {"Nombre"}, new int[] { R.id.nombreEstacion });

        listView.setAdapter(adapter);
             
        // Gestiona cuando se modifica el filtro de búsqueda
        filterText = (EditText) findViewById(R.id.edFiltro); 
        filterText.addTextChangedListener(new TextWatcher() { 
        	// Incluye el método que se llama cada vez que 
        	// se cambia el filtro de búsqueda
        	public void afterTextChanged(Editable s) {
        		if (cTypeSearch.compareTo("FEVE") == 0) {
        			// cursor is assigned before the adapter is built because the adapter's indexer
        			// reads this field.
        			cursor = StationDatabase.getSearchCursor(s.toString());
        		}
        		// A null filter result leaves the previous adapter and list on screen.
        		if (cursor != null) {
        			// The list's previous cursor is closed once the new adapter replaces it.
        			Cursor previous = adapter.getCursor();
        			adapter = new StationCursorAdapter(getApplicationContext(), R.layout.fila_estacion, 
                		cursor, new String[] { "Nombre" },	new int[] { R.id.nombreEstacion });
				
                	// A new adapter is set on each change so that the fast-scroll index is rebuilt
                	// for the filtered rows.
                	listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					previous.close();
				}
			}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        /* Evento cuando se pulsa encima de una fila */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, 
        		View view, int position, long id) {
               	onStationSelected(view, position, id);
            }});        
    }
    catch(Exception e)
    {
    	Log.e("PantallaSeleccion", "Error OnCreate: " + e.getMessage());
    }
    
    StationDatabase.nearbyStations = null;
}
@Override
protected void onDestroy() {
	if (adapter != null)
		adapter.getCursor().close();
	super.onDestroy();
}
/************************************************
/* MAPEADOR DE LA BASE DE DATOS
/* Esta clase crea un adaptador para almacenar
/* los datos de consulta a la base de datos
/* de estaciones.
/*************************************************/
	class StationCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

		AlphabetIndexer indexer;

		public StationCursorAdapter(Context context, int layout, 
			Cursor c, String[] from, int[] to) {
			
			super(context, layout, c, from, to);
			// The column index is read from the activity's cursor field, not from c. The field
			// must already hold the same cursor before any adapter is built. AlphabetIndexer also
			// expects rows sorted by Nombre. The leading space gives names that start with a blank
			// their own first section.
			indexer = new AlphabetIndexer(c, 
				PantallaSeleccion.this.cursor.getColumnIndex("Nombre"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			}

		public int getPositionForSection(int arg0) { return indexer.getPositionForSection(arg0);
		}
		public int getSectionForPosition(int arg0) {
			return indexer.getSectionForPosition(arg0);
		}
		public Object[] getSections() {
			return indexer.getSections();
		}
	}
}
