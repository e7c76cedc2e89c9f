/*
 * Shows the stop list of one train service in a table. onCreate reads the train id, service id and
 * date from the intent extras, shows a cancelable loading dialog and starts loadTask on a thread
 * named "cargarDatos". That thread checks connectivity, fetches stops through StationDatabase and
 * posts showResultsTask, which calls showStops and then dismisses the dialog. The volatile
 * cancelled flag, set by the Cancelar button or the back key, stops both the post and the later
 * rendering, and the activity finishes.
 */
package feve.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import feve.mobile.data.StationDatabase;
import feve.mobile.ui.Parada;
import feve.mobile.ui.RowBuilder;

import java.util.Date;

public class MostrarParadasFEVE extends AppCompatActivity {
    
	Date 	departureDate;
    String	trainId;
    String	serviceId;
    
	private Context	 context ;
    private boolean  connected;
    /**
     * Written by the loader thread and read on the UI thread only after the post; it stays null
     * when there is no connection.
     */
    private Parada[] stops;
    private Dialog  loadingDialog;
    private AlertDialog messageDialog;
    /**
     * Volatile because it is set on the UI thread and read by the loader thread.
     */
    private volatile boolean cancelled;
    private Runnable loadTask, showResultsTask;
	
    /**
     * Sets the flag before dismissing and finishing, so a fetch that completes afterwards neither
     * posts nor renders.
     */
    private void cancelLoading()
	{
		cancelled = true;
		loadingDialog.dismiss();
        MostrarParadasFEVE.this.finish();        	
	}	
	
    /**
     * Consumes every key event; only back has an effect, which is to cancel the load.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                cancelLoading();
            return true;
        }
    };
    
    /**
     * connected is checked first because stops is never assigned without a connection. Any
     * exception, such as a non-numeric type, is logged, and the rows added up to that point stay
     * in place.
     */
    public void showStops()
    {
    	try{
      	  if (!connected)
      	  {
      			messageDialog.setTitle("");
        		messageDialog.setMessage("Sin conexión");
        		// The listener does nothing itself; the dialog closes on the click.
        		messageDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
        		messageDialog.show();
      		  return;
      	  }
      	  if (stops.length ==0)
      	  {
      			messageDialog.setTitle("Sin Resultados");
        		messageDialog.setMessage("No se han encontrado las paradas");
        		messageDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
        		messageDialog.show();
      		  return;
      	  }  
      	 
    		// Safe to index the first and last stops here because the empty case returned above.
    		showStationTitle();
    		RowBuilder.createResultRow(this);
    	    findViewById(R.id.tablaCabeceraBusquedas);
    	    TableLayout tablaResultados= (TableLayout)findViewById(R.id.tablaResultadoBusquedas);
    	    tablaResultados.removeAllViews(); 
    	    boolean ferrocarril = false;
    	    for (int i=0; i<stops.length; i++) {
    	    	Log.e("",stops[i].type);
    			String txtAndenFinal = "";
    			// Becomes true once any stop has a type from 10 to 19 and never resets. For
    			// example, types "2", "14", "3" end with true.
    			ferrocarril=((Integer.parseInt(stops[i].type)>=10)&&(Integer.parseInt(stops[i].type)<20))?true:ferrocarril;
    			// First and last stops show no platform
    			if ((i==0)|(i==stops.length-1)){
    				txtAndenFinal = "";
    			}
    			else{
        			// For a middle stop whose type ends in 3 the column shows "-1", otherwise the
        			// stop's duration. For example, "13" gives "-1", while "12" gives the
        			// duration.
        			txtAndenFinal = Integer.parseInt(stops[i].type)%10==3?"-1":stops[i].duration;
    			}
    	    	TableRow filaResultado = RowBuilder.createStopRow(this, stops[i].stationName,stops[i].arrivalTime, txtAndenFinal, stops[i].departureTime, stops[i].type, stops[i].canceled, stops[i].motivoCancelacion);
    	    	filaResultado.setMinimumHeight(35);
    	    	tablaResultados.addView(filaResultado,new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    	    	// A one-pixel light gray row follows each stop as a separator.
    	    	TableRow filaResultadoGrande = new TableRow(this);
    	    	filaResultadoGrande.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,1));
    	    	filaResultadoGrande.setMinimumHeight(1);
    	    	filaResultadoGrande.setBackgroundColor(Color.LTGRAY);
    	    	tablaResultados.addView(filaResultadoGrande);
    	    }	    
    	    RelativeLayout leyenda = (RelativeLayout)findViewById(R.id.relativeLey);
    	    // The txtAutobus view is removed from the legend when no stop had a type from 10 to
    	    // 19.
    	    if (!ferrocarril){
    	    	TextView txtAutobus = (TextView)findViewById(R.id.txtAutobus);
    	    	leyenda.removeView(txtAutobus);
    	    }
    	    leyenda.setVisibility(View.VISIBLE);
    	}
    	catch(Exception e){
    		Log.e("MostrarParadasFEVE", "Error: "+e.getMessage());
    	}
    }
    
	public void showStationTitle(){
		// With a single stop, origin and destination are the same name.
		String originStop		= stops[0].stationName;
		String destinationStop	= stops[stops.length-1].stationName;
		TextView txtEstaciones = (TextView)findViewById(R.id.txtEstaciones);
		txtEstaciones.setText(originStop+" > "+destinationStop);
	}
	
	
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.tabla_resultados_paradas);
	    
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
	    
	    Bundle extras 	= getIntent().getExtras(); 
	    trainId    		= extras.getString("IDTren");
	    serviceId 		= extras.getString("IDServicio");
	    // The date is read as a serialized extra and cast to Date.
	    departureDate	= (Date)extras.get("Fecha");   	    

		LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        StyledDialog.Builder loadingBuilder = new StyledDialog.Builder(this);
        View view = li.inflate(R.layout.mensaje_carga, null , false);
        loadingBuilder.setView(view)
			.setPositiveButton("Cancelar", 
					new DialogInterface.OnClickListener() {     
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	cancelLoading();
                        }
                    }
			);
        context=this;
        loadingDialog = loadingBuilder.create();	
    	TextView text = (TextView) loadingDialog.findViewById(R.id.mensajeCarga);
    	// The text is set before the dialog is shown, and the dialog stays up until results render
    	// or the load is canceled.
    	text.setText("Obteniendo paradas ...");
    	loadingDialog.setOnKeyListener(keyListener);
    	loadingDialog.show();
    	
    	messageDialog = new AlertDialog.Builder(this).create();
    	loadTask = new Runnable(){
    		public void run(){
    			// Runs on the loader thread; connected and stops become visible to the UI thread
    			// through the runOnUiThread post.
    			connected = StationDatabase.isNetworkConnected(context);
    			if (connected)
    				stops = StationDatabase.fetchStops(trainId, serviceId,departureDate);
    			// This skips the post when a cancel came during the fetch; showResultsTask checks
    			// again for a cancel between post and run.
    			if (!cancelled)
    				runOnUiThread(showResultsTask);   			
    		}
    	};
    	showResultsTask = new Runnable(){
    		public void run(){
    			// A cancel that came after the post leaves the finished screen alone.
    			if (cancelled)
    				return;
	    		MostrarParadasFEVE.this.showStops();
	    		loadingDialog.dismiss();
    		}
    	};
    	// Cleared before the thread starts, so the thread reads a fresh value.
    	cancelled = false;
    	Thread thread = new Thread(null, loadTask,"cargarDatos");   
    	thread.start();     	
	}
}
