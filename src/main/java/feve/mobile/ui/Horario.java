/*
 * Holds one journey as strings: its train and origin departure, an optional transfer stop with
 * arrival, second train and departure, then destination, arrival, trip length and each leg's
 * service id.
 */
package feve.mobile.ui;

/**
 * One trip between two stations. The transfer fields stay empty for a direct trip.
 */
public class Horario {
	public String trainId = "";
	public String stationOrigenId = "";
	public String stationOrigenName = "";
	public String departureTime = "";
	public String stationTransfer1Id = "";
	public String stationTransfer1Name = "";
	public String arrivalTime1 = "";
	public String train1Id = "";
	public String departureTime1 = "";
	public String stationDestinoId = "";
	public String stationDestinoName = "";
	public String arrivalTimeDestino = "";
	public String tripLength = "";
	public String idServicioOrigen = "";
	public String idServicioTransbordo = "";
	/**
	 * Each leg keeps its own cancellation type and reason, so either leg can be reported cancelled
	 * alone.
	 */
	public int tipoCancelacionOrigen = 0;
	public String motivoCancelacionOrigen = "";
	public int tipoCancelacionTransbordo = 0;
	public String motivoCancelacionTransbordo = "";
}
