/*
 * Holds a station's id, name, text coordinates and distance, formats that distance for display,
 * and shows the name as its text.
 */
package feve.mobile.ui;

public class Station {
	public int id;
	public String name;
	public String latitude	= "";
	public String longitude	= "";
	public float distanceMeters = -1;
	
	public String formatDistance() {
		String textValue = "";
		try {
			// Values below 1000 print as metres, so 850 gives "850.0 m."; larger values are
			// divided by 1000, so 2500 gives "2.5 Km.". The default locale picks the decimal mark.
			textValue = String.format(this.distanceMeters<1000?"%.1f m.":"%.1f Km.", this.distanceMeters<1000?this.distanceMeters:this.distanceMeters/1000);
		} catch(Exception exc) {
			// On a formatting error the text stays empty
		}
		return textValue;		
	}
	
	public String toString() {
		return this.name;
	}
}
