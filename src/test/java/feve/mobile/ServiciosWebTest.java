package feve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import feve.mobile.data.ServiciosWeb;
import feve.mobile.data.StationDatabase;
import feve.mobile.ui.Horario;
import feve.mobile.ui.Parada;
import feve.mobile.ui.Train;

import java.net.ServerSocket;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class ServiciosWebTest extends PruebaApp {
	static final String LUNES = HorariosTest.LUNES.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

	@Test
	public void seLeenViajesParadasYPosicionesDelServicio() {
		Horario[] h = ServiciosWeb.getHorarios(102, 108, LUNES);
		assertEquals("2001", h[0].trainId);
		assertEquals("", h[0].train1Id);
		assertEquals("", h[0].stationTransfer1Name);
		Horario t = h[6];
		assertEquals("2008 08:53 101 Santander 08:58 4001 09:05 3 09:52 00:59", String.join(" ", t.trainId, t.departureTime,
				t.stationTransfer1Id, t.stationTransfer1Name, t.arrivalTime1, t.train1Id, t.departureTime1, t.idServicioTransbordo, t.arrivalTimeDestino, t.tripLength));

		Parada[] p = ServiciosWeb.getParadasFecha(2001, 1, LUNES);
		assertEquals(8, p.length);
		assertEquals("Santander  05:00", p[0].stationName + " " + p[0].arrivalTime + " " + p[0].departureTime);
		assertEquals("Cabezón de la Sal 05:53 ", p[7].stationName + " " + p[7].arrivalTime + " " + p[7].departureTime);

		// At 10:00 train 2011 is leaving Santander and 2012 has not left Cabezón yet.
		Train[] trenes = StationDatabase.fetchTrainPositions(102, 60);
		assertEquals(2011, trenes[0].id);
		assertEquals("43.459000", trenes[0].latitude);
		assertEquals(2012, trenes[1].id);
		assertEquals("", trenes[1].latitude);
	}

	@Test
	public void unaLlamadaFallidaDevuelveNullYMarcaError() throws Exception {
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
