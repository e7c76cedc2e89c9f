package feve.mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import feve.mobile.R;
import feve.mobile.data.StationDatabase;

/**
 * Fills map marker popups with one of two layouts, picked from the marker's snippet.
 */
public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
		
	LayoutInflater inflater=null;
	LinearLayout contenido=null;
	Context context=null;
	
	public MarkerInfoAdapter(LayoutInflater inflater, Context context) {
		this.context = context;
		this.inflater = inflater;
	}

	/**
	 * Returns null when the marker or its snippet is null, or when building the popup throws; the
	 * error is logged.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		
		// Popup
		View popup = null;
		
		try {
			// Text containing "Min." selects popupTrenRellenar; any other non-null text selects
			// popupEstacionRellenar.
			if(marker!=null && marker.getSnippet()!=null){
				
				// Selección del marker:
				if(!marker.getSnippet().contains("Min.")){
					
					popup=popupEstacionRellenar(marker);					
				}
				else{
					popup=popupTrenRellenar(marker);
				}
			}
		}
		catch(Exception ex){
			Log.e("PopupAdapter", "Error getInfoContents:"+ex.getMessage());
		}
		
		return popup;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}
	
	private View popupTrenRellenar(Marker marker){
		
		// Inflamos el 'popup':
		View popup = this.inflater.inflate(R.layout.popup_marker_tren, null);
		
		TextView tv = (TextView)popup.findViewById(R.id.lblOrigen);
		tv.setTextColor(Color.parseColor("#444444"));
		
		// Escribimos el origen y el destino:
		try{
			String destino = marker.getTitle();
			// "A > B" gives origin "A" and destination "B". Without a '>', destinoSplit[1] throws
			// after tv already points at lblDestino, so the whole text lands there.
			String[] destinoSplit = destino.split(">");
			tv.setText(destinoSplit[0].trim());
			
			tv = (TextView)popup.findViewById(R.id.lblDestino);
			tv.setTextColor(Color.parseColor("#444444"));
			tv.setText(destinoSplit[1].trim());
		}
		catch(Exception ex){
			tv.setText(marker.getTitle());
		}
		
		// Escribimos los minutos
		tv = (TextView)popup.findViewById(R.id.lblMinutos);
		tv.setText(marker.getSnippet());
		tv.setTextColor(Color.parseColor("#81005e"));
		
		return popup;
	}
	
	private View popupEstacionRellenar(Marker marker){
		
		// Inflamos el 'popup':
		View popup = this.inflater.inflate(R.layout.popup_marker_salidas, null);
		
		TextView tv = (TextView)popup.findViewById(R.id.lblNombre);
		
		tv.setText(marker.getTitle());
		
		// A null or empty StationDatabase.primaryTrains leaves the popup showing only the name.
		try{
			// Insertamos la información			
			if(StationDatabase.primaryTrains!=null && StationDatabase.primaryTrains.size()>0){
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// Ocultamos el icono de flecha:
				ImageView arrow = (ImageView)popup.findViewById(R.id.icono_flecha);
				if(arrow!=null){
					arrow.setVisibility(ImageView.INVISIBLE);
				}
				
				// Layout del contenido:
				this.contenido = (LinearLayout)popup.findViewById(R.id.contenido);
				
				TextView textFila = new TextView(this.context);
				textFila.setText("Próximas salidas");
				textFila.setTextColor(Color.parseColor("#000000"));
				textFila.setGravity(Gravity.CENTER_VERTICAL);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				params.setMargins(2, 3, 2, 3);
				textFila.setLayoutParams(params);
				
				contenido.addView(textFila);
				
				View v = new View(this.context);
				v.setBackgroundColor(Color.parseColor("#444444"));
				
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
				
				v.setMinimumHeight(1);
				params2.setMargins(2, 1, 2, 1);
				v.setLayoutParams(params2);
				
				contenido.addView(v);
				
				TableLayout table = new TableLayout(this.context);
				table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				TableRow.LayoutParams params3 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);				
				
				// One row per entry of the static StationDatabase.primaryTrains, in list order;
				// nothing here ties the list to this marker.
				for(int i=0; i<StationDatabase.primaryTrains.size(); i++){
					
					TableRow fila=new TableRow(this.context);
					fila.setGravity(Gravity.CENTER_VERTICAL);
					fila.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					
					// Fila con el destino:
					TextView destinoTxt=new TextView(this.context);
					destinoTxt.setText("> "+StationDatabase.primaryTrains.get(i).destination);
					destinoTxt.setTextColor(Color.parseColor("#444444"));
					fila.addView(destinoTxt);
									
					// Fila con los minutos:
					params3.setMargins(5, 1, 1, 1);
					
					TextView minutesTxt=new TextView(this.context);
					// params3 is shared by every minutes cell; the margins are reset to the same
					// values on each pass.
					minutesTxt.setLayoutParams(params3);
					
					// Shown minutes are minutes plus delay: 12 and 3 display "15 Min.". If adding
					// the delay throws, the unadjusted minutes are shown.
					int minutesInt = StationDatabase.primaryTrains.get(i).minutes;					
					try{
						// Sumamos el retraso en minutos:
						minutesInt += StationDatabase.primaryTrains.get(i).delay;
					}
					catch(Exception ex){}
					
					minutesTxt.setText(Integer.toString(minutesInt)+" Min.");
					minutesTxt.setTextColor(Color.parseColor("#81005e"));					
					fila.addView(minutesTxt);
				
					table.addView(fila);
				}
				
				// The table is attached only after every row is built, so an exception mid-loop
				// leaves the heading and divider without any rows.
				contenido.addView(table);
			}
		}
		catch(Exception ex){
			// The popup is still returned with whatever was added before the error.
			Log.e("PopupAdapter", "Error getInfoEstacion:"+ex.getMessage());
		}
		
		return popup;
	}

}
