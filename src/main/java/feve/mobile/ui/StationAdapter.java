/*
 * Feeds an array of stations to a list view, one row each showing the name and the formatted
 * distance. setStations must run before the list asks for a count, because getCount reads the
 * array length directly. Rows are recycled through a ViewHolder stored in each row's tag.
 */
package feve.mobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import feve.mobile.R;

public class StationAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private Station stations[];
	
	private ViewHolder holder = null;
	
	public StationAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
		
	public void setStations(Station stations[]) {
		this.stations=stations;
	}

	@Override
	public int getCount() {
		return stations.length;
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, not the Station at that position.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	private final class ViewHolder {
        TextView nameView;
        TextView distanceView;
    }
	
	@Override
	public View getView(int i, View view, ViewGroup parent) {
		
		if(view == null){
			// The holder is kept in a field shared across calls, so it is valid only for the row
			// currently being bound.
			this.holder = new ViewHolder();
			
			view = inflater.inflate(R.layout.fila_localizar_estacion, null);
			
			// setMinimumHeight takes pixels, not dp.
			view.setMinimumHeight(50);
			view.setTag(this.holder);
		}
		else {
            this.holder = (ViewHolder) view.getTag();
        }
		
		this.holder.nameView = (TextView) view.findViewById(R.id.lblNombre);
		this.holder.nameView.setText(stations[i].name);
		
		// The row's view id becomes the station id, so the id can be read back from the row view.
		view.setId(stations[i].id);		
		
		this.holder.distanceView = (TextView) view.findViewById(R.id.lblDistancia);		
		this.holder.distanceView.setText(stations[i].formatDistance());
			
		return view;
	}

}
