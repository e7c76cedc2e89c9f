/*
 * Carries one fare lookup's result as public strings; every field, error included, starts as an
 * empty string rather than null, so a field never filled still reads as empty text.
 */
package feve.mobile.ui;

/**
 * The fare between two stations. scope is "C" for a commuter fare and "R" for a regional one.
 */
public class DialogContent {
	public String origenId = "";
	public String destinoId = "";
	public String origin = "";
	public String destination = "";
	public String numberZones = "";
	public String zones = "";
	public String distance = "";
	public String scope = "";
	public String singleFare = "";
	public String returnFare = "";
	public String bonoFare = "";
	public String monthlyFare = "";
	public String error = "";
}
