/*
 * Exercises the nearby-stations flow reached from the station list. localizar fakes a GPS device
 * at given coordinates and opens PantallaLocalizarEstacion through PantallaSeleccion's locate
 * button, keeping both the list screen and its request. filas reads the rendered rows once the
 * search has filled them. The tests cover distance order, the map of the search circle, the result
 * handed back to the list, the radius boundary, and the warnings when location is missing or
 * nothing is near.
 */
package feve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import feve.mobile.data.StationDatabase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CercanasTest extends PruebaApp {
	final Application app = RuntimeEnvironment.getApplication();
	PantallaSeleccion seleccion;
	Intent pedido;

	PantallaSeleccion seleccion() {
		abrirDatos();
		// abrirDatos runs first; the screen is kept in seleccion so later steps can read what it
		// started and the result it ends with.
		return seleccion = abrir(PantallaSeleccion.class, new Intent().putExtra("TipoBusqueda", "FEVE"));
	}

	/** Opens the nearby screen from the station list with GPS on and the device at lat/lon. */
	PantallaLocalizarEstacion localizar(double lat, double lon) {
		// Without the GPS feature, the permission and an enabled provider, the locate button warns
		// instead of opening the nearby screen, as the last test shows.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager gps = app.getSystemService(LocationManager.class);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		seleccion().findViewById(R.id.btnLocalizar).performClick();
		// The started intent is kept in pedido so the nearby screen's result can later be
		// delivered back to seleccion.
		pedido = siguiente(seleccion);
		PantallaLocalizarEstacion cercanas = abrir(PantallaLocalizarEstacion.class, pedido);
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(lat);
		aqui.setLongitude(lon);
		aqui.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(aqui);
		return cercanas;
	}

	/** "name distance" of each row, once the search has filled the list. */
	static List<String> filas(Activity cercanas) {
		ListView lista = cercanas.findViewById(R.id.myListView);
		// The list is filled asynchronously, so reading waits until an adapter is set.
		esperar(() -> lista.getAdapter() != null);
		List<String> filas = new ArrayList<>();
		for (int i = 0; i < lista.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each index.
			View fila = lista.getAdapter().getView(i, null, lista);
			filas.add(texto(fila, R.id.lblNombre) + " " + texto(fila, R.id.lblDistancia));
		}
		return filas;
	}

	@Test
	public void lasCercanasSeListanPorDistanciaSeVenEnElMapaYSeDevuelven() {
		PantallaLocalizarEstacion cercanas = localizar(43.41, -3.83);
		// Rows run nearest first within the default 5 km radius, which the map circle below
		// confirms as 5000 m.
		assertEquals(List.of("Maliaño 1.3 Km.", "Astillero 1.3 Km.", "Boo 2.4 Km."), filas(cercanas));
		assertEquals(-3.83, StationDatabase.currentPosition.longitude, 0);

		cercanas.findViewById(R.id.btnMap).performClick();
		Intent alMapa = siguiente(cercanas);
		// The nearby list asks PantallaMapa for map type 3, where the train position screen uses
		// 1.
		assertEquals(3, alMapa.getIntExtra("TipoMapa", 0));
		GoogleMap mapa = SeleccionTest.mapa(abrir(PantallaMapa.class, alMapa));
		Circle circulo = mapa.getCircles().get(0);
		assertEquals(5000, circulo.getRadius(), 0);
		assertEquals(43.41, circulo.getCenter().latitude, 0);
		assertEquals(-3.83, circulo.getCenter().longitude, 0);
		// The first marker has no title; the stations follow in name order, not the list's
		// distance order.
		assertEquals("[null, Astillero, Boo, Maliaño]", mapa.getMarkers().stream().map(m -> m.getTitle()).toList().toString());

		// Row 1 is Astillero; picking it finishes the nearby screen, and its result handed to
		// seleccion comes back out as station id 201.
		shadowOf((ListView) cercanas.findViewById(R.id.myListView)).performItemClick(1);
		assertTrue(cercanas.isFinishing());
		shadowOf(seleccion).receiveResult(pedido, shadowOf(cercanas).getResultCode(), shadowOf(cercanas).getResultIntent());
		assertEquals("201", shadowOf(seleccion).getResultIntent().getStringExtra("IDEstacion"));
	}

	@Test
	public void elRadioDeLaPreferenciaIncluyeLaEstacionJustoDentroYNoLaDeFuera() {
		// commit writes synchronously, so the screen opened by localizar already sees the radius;
		// the value is in kilometres, like the 5 Km default.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefRadioCercanas", "10").commit();
		// Cabezón de la Sal queda a 9990 m y Puente San Miguel a 10010 m.
		assertEquals(List.of("Cabezón de la Sal 10.0 Km."), filas(localizar(43.26034, -4.12893)));
	}

	@Test
	public void sinGpsOSinEstacionesCercanasSeAvisa() {
		seleccion().findViewById(R.id.btnLocalizar).performClick();
		assertEquals("Servicios de ubicación no disponibles en el dispositivo",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(seleccion).getNextStartedActivity());

		// Far from every station the search ends in a popup, awaited until its message view
		// exists; its positive button closes the nearby screen.
		PantallaLocalizarEstacion cercanas = localizar(40.4168, -3.7038);
		esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.mensajePopUp) != null);
		Dialog aviso = ShadowDialog.getLatestDialog();
		assertEquals("No se han encontrado estaciones cercanas", texto(aviso.getWindow().getDecorView(), R.id.mensajePopUp));
		aviso.findViewById(R.id.positiveButtonPopup).performClick();
		assertTrue(cercanas.isFinishing());
	}
}
