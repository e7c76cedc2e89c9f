/*
 * Holds one train's number, type, route, scheduled and estimated times and position as strings,
 * with its minutes, cancellation flag, stop length and azimuth as ints.
 */
package feve.mobile.ui;

/**
 * A train due at a station. kind is its place at that station: 0 starts there, 1 stops there,
 * 2 ends there. delay is in minutes.
 */
public class Train {
	public int id;
	public String trainNumber = "";
	public String trainType = "";
	public String origin = "";
	public String destination = "";
	public String scheduledTime = "";
	public String estimatedTime = "";
	public String latitude = "";
	public String longitude = "";
	public int minutes;
	public int kind;
	public int cancelled;
	public String cancelReason = "";
	public int delay = 0;
	public int duracionParada;
	public int azimuth;
}
