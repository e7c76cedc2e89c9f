/*
 * Checks station selection end to end: a button on Principal or PantallaPosicionTrenes starts
 * PantallaSeleccion, which the tests build from that very intent, then filter and tap. The result
 * is handed back with receiveResult, because activities built one by one in Robolectric do not
 * deliver results to each other. The map test goes one level deeper, through PantallaMapa, and
 * checks its markers against the ESTACION lines of the bundled data.
 */
package feve.mobile;

import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import feve.servicio.ServicioHorarios;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SeleccionTest extends PruebaApp {

	/** Opens the station list from the caller's button, filters it, taps the first row and hands the result back. */
	static List<String> elegir(Activity llamante, int boton, String filtro) {
		llamante.findViewById(boton).performClick();
		Intent pedido = siguiente(llamante);
		PantallaSeleccion seleccion = abrir(PantallaSeleccion.class, pedido);
		ListView lista = seleccion.findViewById(R.id.myListView);
		// With the bundled data the unfiltered list has 19 rows.
		assertEquals(19, lista.getCount());
		((EditText) seleccion.findViewById(R.id.edFiltro)).setText(filtro);
		List<String> nombres = new ArrayList<>();
		// Rows are built through the adapter, so the names are read without the list having to lay
		// out its children.
		for (int i = 0; i < lista.getCount(); i++)
			nombres.add(texto(lista.getAdapter().getView(i, null, lista), R.id.nombreEstacion));
		shadowOf(lista).performItemClick(0);
		// receiveResult finds the request code from the same intent that was started, so pedido
		// must be the one siguiente returned.
		shadowOf(llamante).receiveResult(pedido, shadowOf(seleccion).getResultCode(), shadowOf(seleccion).getResultIntent());
		return nombres;
	}

	static GoogleMap mapa(PantallaMapa pantalla) {
		GoogleMap[] mapa = new GoogleMap[1];
		((SupportMapFragment) pantalla.getSupportFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(m -> mapa[0] = m);
		esperar(() -> mapa[0] != null);
		return mapa[0];
	}

	@Test
	public void laListaFiltraSinAcentosYDevuelveOrigenYDestino() {
		abrirDatos();
		Principal principal = abrir(Principal.class, new Intent());
		// Lierganes finds Liérganes, so matching ignores accents; san finds San inside Puente San
		// Miguel as well as Santander, and the tap takes the first row, Puente San Miguel.
		assertEquals(List.of("Liérganes"), elegir(principal, R.id.btnOrigen, "Lierganes"));
		assertEquals(List.of("Puente San Miguel", "Santander"), elegir(principal, R.id.btnDestino, "san"));
		assertEquals("Liérganes", texto(principal, R.id.btnOrigen));
		assertEquals("Puente San Miguel", texto(principal, R.id.btnDestino));

		PantallaPosicionTrenes posicion = abrir(PantallaPosicionTrenes.class, new Intent());
		assertEquals(List.of("Cabezón de la Sal"), elegir(posicion, R.id.btnOrigen, "cabezon"));
		assertEquals("Cabezón de la Sal", texto(posicion, R.id.btnOrigen));
	}

	@Test
	public void elMapaMuestraCadaEstacionYDevuelveLaPulsada() {
		abrirDatos();
		Principal principal = abrir(Principal.class, new Intent());
		principal.findViewById(R.id.btnOrigen).performClick();
		Intent pedido = siguiente(principal);
		PantallaSeleccion seleccion = abrir(PantallaSeleccion.class, pedido);
		seleccion.findViewById(R.id.btnMapa).performClick();
		Intent alMapa = siguiente(seleccion);
		assertEquals(2, alMapa.getIntExtra("TipoMapa", 0));
		PantallaMapa pantalla = abrir(PantallaMapa.class, alMapa);
		GoogleMap mapa = mapa(pantalla);

		// Each ESTACION line is split as id, name, latitude and longitude and compared, as a set,
		// with the snippet, title and position of every marker; parsing the coordinates gives the
		// same text a double prints.
		assertEquals(ServicioHorarios.datosIncluidos().lines().filter(l -> l.startsWith("ESTACION|")).map(l -> {
			String[] c = l.split("\\|");
			return c[1] + " " + c[2] + " " + Double.parseDouble(c[3]) + " " + Double.parseDouble(c[4]);
		}).collect(toSet()), mapa.getMarkers().stream().map(m -> m.getSnippet() + " " + m.getTitle() + " "
				+ m.getPosition().latitude + " " + m.getPosition().longitude).collect(toSet()));

		Marker oviedo = mapa.getMarkers().stream().filter(m -> m.getTitle().equals("Oviedo")).findFirst().get();
		mapa.clickInfoWindow(oviedo);
		// The result climbs two screens, map to selection and then selection to Principal, so the
		// selection screen must have set its own result by the next line.
		shadowOf(seleccion).receiveResult(alMapa, shadowOf(pantalla).getResultCode(), shadowOf(pantalla).getResultIntent());
		shadowOf(principal).receiveResult(pedido, shadowOf(seleccion).getResultCode(), shadowOf(seleccion).getResultIntent());
		assertEquals("Oviedo", texto(principal, R.id.btnOrigen));
	}
}
