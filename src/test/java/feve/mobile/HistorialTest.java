/*
 * Drives the search history dialogs of Principal and PantallaPosicionTrenes. elegir answers a
 * station picker as a real choice would, buscar runs a full search, historial opens the dialog and
 * filas lists its entries. The tests check newest-first order, restoring a pair, the negative and
 * neutral buttons and the ten-entry limit.
 */
package feve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistorialTest extends PruebaApp {

	static void elegir(Activity a, int boton, int id) {
		a.findViewById(boton).performClick();
		// The result goes to the picker request just started, as RESULT_OK with the id as a
		// string.
		shadowOf(a).receiveResult(siguiente(a), Activity.RESULT_OK, new Intent().putExtra("IDEstacion", String.valueOf(id)));
	}

	static Intent buscar(Principal p, int origen, int destino) {
		elegir(p, R.id.btnOrigen, origen);
		elegir(p, R.id.btnDestino, destino);
		p.findViewById(R.id.edBuscar).performClick();
		return siguiente(p);
	}

	static AlertDialog historial(Activity a) {
		a.findViewById(R.id.edBusquedas).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		// Idling the main looper runs what the button posted before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> filas(AlertDialog d) {
		ListView lista = d.getListView();
		List<String> filas = new ArrayList<>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			filas.add(((TextView) lista.getAdapter().getView(i, null, lista)).getText().toString());
		return filas;
	}

	@Test
	public void elHistorialDevuelveLasBusquedasDePrincipal() throws Exception {
		abrirDatos();
		Principal p = abrir(Principal.class, null);
		assertEquals(ResultadoHorariosFEVE.class.getName(), buscar(p, 101, 106).getComponent().getClassName());
		Thread.sleep(1100); // the history orders by a time in whole seconds
		buscar(p, 102, 205);
		// A fresh Principal starts from the last search's pair, so the pair outlives the activity.
		p = abrir(Principal.class, null);
		assertEquals("Maliaño", texto(p, R.id.btnOrigen));
		assertEquals("Liérganes", texto(p, R.id.btnDestino));
		AlertDialog d = historial(p);
		assertEquals("Últimas búsquedas", shadowOf(d).getTitle().toString());
		// Newest first: 102 to 205 was searched last, so Maliaño-Liérganes heads the list.
		assertEquals(List.of("Maliaño-Liérganes", "Santander-Torrelavega"), filas(d));
		shadowOf(d.getListView()).performItemClick(1);
		// Choosing row 1 and confirming loads Santander and Torrelavega into both buttons.
		pulsar(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Santander", texto(p, R.id.btnOrigen));
		assertEquals("Torrelavega", texto(p, R.id.btnDestino));
		d = historial(p);
		shadowOf(d.getListView()).performItemClick(0);
		// The negative button drops the choice of row 0 and leaves the fields as they were.
		pulsar(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Santander", texto(p, R.id.btnOrigen));
		assertEquals("Torrelavega", texto(p, R.id.btnDestino));
		// The neutral button clears the history, after which the dialog shows a message instead of
		// rows.
		pulsar(historial(p), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("El historial de búsquedas está vacío", shadowOf(historial(p)).getMessage().toString());
	}

	@Test
	public void elHistorialDePosicionDevuelveLaEstacionBuscada() {
		abrirDatos();
		PantallaPosicionTrenes pt = abrir(PantallaPosicionTrenes.class, null);
		elegir(pt, R.id.btnOrigen, 106);
		pt.findViewById(R.id.edBuscar).performClick();
		// Consuming the started intent completes the search that records Torrelavega; choosing
		// Maliaño afterwards records nothing.
		siguiente(pt);
		elegir(pt, R.id.btnOrigen, 102);
		AlertDialog d = historial(pt);
		assertEquals(List.of("Torrelavega"), filas(d));
		pulsar(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Torrelavega", texto(pt, R.id.btnOrigen));
	}

	@Test
	public void elHistorialGuardaSoloLasDiezUltimasBusquedas() {
		abrirDatos();
		Principal p = abrir(Principal.class, null);
		int[] ids = { 101, 102, 103, 104, 105, 106, 107, 108, 201, 202, 203 };
		// Eleven searches run with no pause, so several share a second; the checks look only at
		// count and membership, showing the oldest, Santander, dropped.
		for (int id : ids)
			buscar(p, id, 306);
		List<String> filas = filas(historial(p));
		assertEquals(10, filas.size());
		assertFalse(filas.contains("Santander-Oviedo"));
		assertTrue(filas.contains("Maliaño-Oviedo"));
	}
}
