/*
 * Holds one stop's station, times, type and middle mark as strings, with a canceled flag and the
 * reason shown when the stop is dropped.
 */
package feve.mobile.ui;

/**
 * One stop of a train. duration is the stop's middle mark: "0", "-1" or its minutes.
 */
public class Parada {
	public String stationId = "";
	public String stationName = "";
	public String arrivalTime = "";
	public String departureTime = "";
	public String duration = "";
	public String type = "";
	public boolean canceled = false;
	public String motivoCancelacion = "";
}
