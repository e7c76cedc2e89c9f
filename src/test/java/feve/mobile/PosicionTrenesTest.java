/*
 * Covers the trains due at a station: PantallaPosicionTrenes picks a station and a time window,
 * ResultadoPosicionTrenes lists the trains in a table, and PantallaMapa plots them. textos lists a
 * view tree's texts in order, marcas renders each marker as title|snippet, resultado opens the
 * results for a station and window, and aviso waits for the screen's info dialog. Loads run on a
 * background thread, so results are awaited and the last test joins that thread.
 */
package feve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import feve.mobile.data.ServiciosWeb;
import feve.mobile.data.StationDatabase;
import feve.servicio.ServicioHorarios;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class PosicionTrenesTest extends PruebaApp {

	static List<String> textos(View v) {
		return HorariosTest.vistas(v).stream().filter(x -> x instanceof TextView).map(x -> ((TextView) x).getText().toString()).toList();
	}

	static List<String> marcas(GoogleMap mapa) {
		List<String> marcas = new ArrayList<>();
		for (Marker m : mapa.getMarkers())
			marcas.add(m.getTitle() + "|" + m.getSnippet());
		return marcas;
	}

	static ResultadoPosicionTrenes resultado(int estacion, int minutos) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultadoPosicionTrenes.class);
		return abrir(ResultadoPosicionTrenes.class, i.putExtra("IDEstacion", estacion).putExtra("Minutos", minutos));
	}

	static String aviso(ResultadoPosicionTrenes r) {
		// The info dialog appears only when the background load ends, so it is awaited before its
		// text is read.
		esperar(() -> r.dialogoInfo.isShowing());
		return texto(r.dialogoInfo.getWindow().getDecorView(), R.id.mensajePopUp);
	}

	@Test
	public void losTrenesDeUnaEstacionSeListanYSeVenEnElMapa() {
		abrirDatos();
		PantallaPosicionTrenes pt = abrir(PantallaPosicionTrenes.class, null);
		HistorialTest.elegir(pt, R.id.btnOrigen, 106);
		// Station 106 and the 60 minute window reach the results through the intent, and the
		// station is remembered for the next picker.
		pt.findViewById(R.id.rb60Min).performClick();
		pt.findViewById(R.id.edBuscar).performClick();
		Intent i = siguiente(pt);
		assertEquals(106, i.getIntExtra("IDEstacion", 0));
		assertEquals(60, i.getIntExtra("Minutos", 0));
		assertEquals("Torrelavega", texto(abrir(PantallaPosicionTrenes.class, null), R.id.btnOrigen));

		// At 10:00, 2012 (Cabezón 10:05) is due at 10:23 and not running yet; 2011 (Santander
		// 10:00) at 10:33.
		ResultadoPosicionTrenes r = abrir(ResultadoPosicionTrenes.class, i);
		TableLayout tabla = r.findViewById(R.id.tablaResultadoBusquedas);
		// Each train gives route, scheduled label and time, then either a no-GPS line or an
		// estimated time, then its minutes away.
		List<String> filas = List.of("Cabezón de la Sal > Santander ", "Hora programada ", "10:23", "Datos GPS no disponibles ", "23 min. ",
				"Santander > Cabezón de la Sal ", "Hora programada ", "10:33", "Hora estimada ", "10:33", "33 min. ");
		esperar(() -> textos(tabla).equals(filas));
		// Clearing StationDatabase.trains and the table means the wait can pass only once a new
		// load has filled it again.
		StationDatabase.trains = null;
		tabla.removeAllViews();
		r.findViewById(R.id.edVuelta).performClick();
		esperar(() -> textos(tabla).equals(filas));
		StationDatabase.trains = null;
		tabla.removeAllViews();
		SwipeRefreshLayout swipe = r.findViewById(R.id.refreshControl);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		esperar(() -> textos(tabla).equals(filas));

		r.findViewById(R.id.btnMapa).performClick();
		Intent m = siguiente(r);
		assertEquals(1, m.getIntExtra("TipoMapa", 0));
		PantallaMapa mapa = abrir(PantallaMapa.class, m);
		GoogleMap g = SeleccionTest.mapa(mapa);
		// Only the train with an estimate gets a marker; 2012, without GPS data, has none.
		List<String> esperadas = List.of("Santander > Cabezón de la Sal|33 Min.", "Torrelavega|#estacion");
		assertEquals(esperadas, marcas(g));
		Marker estacion = g.getMarkers().get(1);
		// The station's info window lists departures by destination: Santander in 23 minutes,
		// Cabezón de la Sal in 33.
		assertEquals(List.of("Torrelavega", "Próximas salidas", "> Santander", "23 Min.", "> Cabezón de la Sal", "33 Min."),
				textos(g.getInfoWindowAdapter().getInfoContents(estacion)));
		mapa.findViewById(R.id.btnRefresh).performClick();
		// Refresh replaces the markers; the wait ends once the old station marker object is gone,
		// and the rebuilt list matches.
		esperar(() -> !g.getMarkers().contains(estacion));
		assertEquals(esperadas, marcas(g));

		sinRed();
		// With the network inactive, a map refresh shows the no-connection message in infoDialog.
		mapa.findViewById(R.id.btnRefresh).performClick();
		esperar(() -> mapa.infoDialog.isShowing());
		assertEquals("Sin conexión", texto(mapa.infoDialog.getWindow().getDecorView(), R.id.mensajePopUp));
	}

	@Test
	public void unTrenSuprimidoSeMarcaSinMinutos() throws Exception {
		abrirDatos();
		// The appended line cancels train 2011 with its reason; at station 102 within 10 minutes
		// its row ends with that notice instead of minutes.
		ServiciosWeb.serviceUrl = iniciarServicio(ServicioHorarios.datosIncluidos() + "\nSUPRIMIDO|2011|Avería\n");
		TableLayout tabla = resultado(102, 10).findViewById(R.id.tablaResultadoBusquedas);
		List<String> fila = List.of("Santander > Cabezón de la Sal ", "Hora programada ", "10:06", "Datos GPS no disponibles ", " Tren suprimido(Avería)");
		esperar(() -> textos(tabla).equals(fila));
	}

	static void sinRed() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
	}

	@Test
	public void sinTrenesOSinConexionSeAvisa() {
		abrirDatos();
		assertEquals("No se han encontrado trenes", aviso(resultado(301, 10)));
		sinRed();
		assertEquals("Sin conexión", aviso(resultado(102, 10)));
	}

	@Test
	public void cerrarLaPantallaDuranteLaCargaCierraSuDialogo() throws Exception {
		abrirDatos();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultadoPosicionTrenes.class).putExtra("IDEstacion", 102).putExtra("Minutos", 60);
		ActivityController<ResultadoPosicionTrenes> c;
		// A service that takes the request and never answers keeps the load running.
		try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ServiciosWeb.serviceUrl = "http://127.0.0.1:" + mudo.getLocalPort() + "/";
			c = Robolectric.buildActivity(ResultadoPosicionTrenes.class, i).setup();
			assertTrue(c.get().dialogoCarga.isShowing());
			c.pause().stop().destroy();
			// Pausing, stopping and destroying the screen must dismiss the dialog while the load
			// is still blocked.
			assertFalse(c.get().dialogoCarga.isShowing());
		}
		// Joining only after the try has closed the socket lets the load thread end instead of
		// waiting for an answer.
		c.get().hiloCarga.join();
	}
}
