/*
 * Checks how ServiciosWeb reads replies in three settings. Against the shared service it reads
 * trips, stops and train positions for a Monday at 10:00. Against a one-off HttpServer that
 * answers every request with a fixed one-row table, missing optional elements must become empty
 * strings. Against a closed port, a failed call must give null and set the error flag until a
 * later call succeeds.
 */
package feve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import feve.mobile.data.ServiciosWeb;
import feve.mobile.data.StationDatabase;
import feve.mobile.ui.DialogContent;
import feve.mobile.ui.Horario;
import feve.mobile.ui.Parada;
import feve.mobile.ui.Station;
import feve.mobile.ui.Train;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class ServiciosWebTest extends PruebaApp {
	static final String LUNES = HorariosTest.LUNES.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

	@Test
	public void seLeenViajesParadasYPosicionesDelServicio() {
		// Train 2001 is a direct trip, so its transfer fields are empty strings, not null.
		Horario[] h = ServiciosWeb.getHorarios(102, 108, LUNES);
		assertEquals("2001", h[0].trainId);
		assertEquals("", h[0].train1Id);
		assertEquals("", h[0].stationTransfer1Name);
		Horario t = h[6];
		// Trip 6 changes trains: 2008 leaves at 08:53 and reaches 101 Santander at 08:58, then
		// 4001 leaves there at 09:05 and arrives at 09:52; 08:53 to 09:52 gives the 00:59 trip
		// length.
		assertEquals("2008 08:53 101 Santander 08:58 4001 09:05 3 09:52 00:59", String.join(" ", t.trainId, t.departureTime,
				t.stationTransfer1Id, t.stationTransfer1Name, t.arrivalTime1, t.train1Id, t.departureTime1, t.idServicioTransbordo, t.arrivalTimeDestino, t.tripLength));

		Parada[] p = ServiciosWeb.getParadasFecha(2001, 1, LUNES);
		assertEquals(8, p.length);
		// The first stop has an empty arrival time and the last an empty departure time, hence the
		// doubled and the trailing spaces.
		assertEquals("Santander  05:00", p[0].stationName + " " + p[0].arrivalTime + " " + p[0].departureTime);
		assertEquals("Cabezón de la Sal 05:53 ", p[7].stationName + " " + p[7].arrivalTime + " " + p[7].departureTime);

		// At 10:00 train 2011 is leaving Santander and 2012 has not left Cabezón yet.
		Train[] trenes = StationDatabase.fetchTrainPositions(102, 60);
		assertEquals(2011, trenes[0].id);
		assertEquals("43.459000", trenes[0].latitude);
		assertEquals(2012, trenes[1].id);
		assertEquals("", trenes[1].latitude);
	}

	/** Points the app at a service that answers any call with a one-row table: that row's elements. */
	static void servicioConFila(String elementos) throws Exception {
		// The reply nests the row under Result, diffgram, NewDataSet and Table, with an empty
		// schema element ahead of the diffgram.
		byte[] respuesta = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><R><Result><schema/><diffgram><NewDataSet><Table>"
				+ elementos + "</Table></NewDataSet></diffgram></Result></R></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		servidor.createContext("/", x -> {
			// The length is that of the UTF-8 bytes, which differs from the string length once ñ
			// appears, as in Maliaño.
			x.sendResponseHeaders(200, respuesta.length);
			x.getResponseBody().write(respuesta);
			x.close();
		});
		servidor.start();
		ServiciosWeb.serviceUrl = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
	}

	@Test
	public void losCamposOpcionalesQueFaltanQuedanVacios() throws Exception {
		servicioConFila("<IDEstacion>101</IDEstacion><Nombre>Santander</Nombre>");
		Station e = ServiciosWeb.getEstaciones(0)[0];
		// Without latitude and longitude elements, the station gets empty strings for both.
		assertEquals("Santander||", e.name + "|" + e.latitude + "|" + e.longitude);
		servicioConFila("<IDOrigen>101</IDOrigen><Origen>Santander</Origen><IDDestino>102</IDDestino><Destino>Maliaño</Destino><NumZonas>1</NumZonas>"
				+ "<Ambito>C</Ambito><Sencillo>1.70</Sencillo><IV>3.10</IV><Error>0</Error>");
		DialogContent tarifa = ServiciosWeb.getTarifas(101, 102);
		// Only Destino and Sencillo come through here; zones, distance and bono fare stay empty.
		assertEquals("Maliaño 1.70|||", tarifa.destination + " " + tarifa.singleFare + "|" + tarifa.zones + "|" + tarifa.distance + "|" + tarifa.bonoFare);
	}

	@Test
	public void unaLlamadaFallidaDevuelveNullYMarcaError() throws Exception {
		// Binding port 0 and closing the socket at once leaves a port on which nothing listens, so
		// the call fails to connect.
		try (ServerSocket cerrado = new ServerSocket(0)) {
			ServiciosWeb.serviceUrl = "http://127.0.0.1:" + cerrado.getLocalPort() + "/";
		}
		assertNull(ServiciosWeb.getHorarios(102, 108, LUNES));
		assertTrue(ServiciosWeb.isError());
		ServiciosWeb.serviceUrl = direccion;
		ServiciosWeb.getHorarios(102, 108, LUNES);
		assertFalse(ServiciosWeb.isError());
	}
}
