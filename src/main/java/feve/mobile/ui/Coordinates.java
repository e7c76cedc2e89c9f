/*
 * Holds one latitude and longitude pair as nullable boxed Double values.
 */
package feve.mobile.ui;

public class Coordinates {
	
	public Double latitude;
	public Double longitude;
	
}
