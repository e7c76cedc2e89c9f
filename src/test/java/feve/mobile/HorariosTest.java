/*
 * Covers the timetable search from Principal through ResultadoHorariosFEVE, the stop list of
 * MostrarParadasFEVE and the fare dialog, all for the next Monday. vistas flattens a view tree,
 * and textos, boton and tabla build on it to read rows as pipe-joined text, pick image buttons by
 * position and wait for a results table. fecha and the two aviso helpers drive the date picker and
 * read warnings. Results load asynchronously, so checks on them go through esperar.
 */
package feve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import feve.mobile.data.ServiciosWeb;
import feve.mobile.ui.RowBuilder;
import feve.servicio.ServicioHorarios;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HorariosTest extends PruebaApp {
	/**
	 * next() skips today, so on a Monday this is a week ahead; the date is always in the future
	 * and passes the past-date check.
	 */
	static final LocalDate LUNES = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
	/**
	 * Midnight of that Monday in the system zone, the same Date the picker path puts in the search
	 * intent.
	 */
	static final Date FECHA = Date.from(LUNES.atStartOfDay(ZoneId.systemDefault()).toInstant());

	/** The views under v, v first. */
	static List<View> vistas(View v) {
		List<View> l = new ArrayList<>(List.of(v));
		// Pre-order: a group with children A and B, where B holds C, yields [group, A, B, C].
		if (v instanceof ViewGroup g)
			for (int i = 0; i < g.getChildCount(); i++)
				l.addAll(vistas(g.getChildAt(i)));
		return l;
	}

	/** The texts of the TextViews under v, joined by "|". */
	static String textos(View v) {
		List<String> l = new ArrayList<>();
		for (View x : vistas(v))
			if (x instanceof TextView t)
				l.add(t.getText().toString());
		return String.join("|", l);
	}

	static ImageButton boton(View v, int n) {
		// n counts image buttons in that order, so 0 is a row's first button and 1 its second.
		return (ImageButton) vistas(v).stream().filter(x -> x instanceof ImageButton).toList().get(n);
	}

	static TableLayout tabla(Activity a) {
		TableLayout t = a.findViewById(R.id.tablaResultadoBusquedas);
		// The wait ends as soon as any row exists.
		esperar(() -> t.getChildCount() > 0);
		return t;
	}

	static Intent busqueda(int origen, int destino) {
		return new Intent().putExtra("IDEstacionOrigen", origen).putExtra("IDEstacionDestino", destino).putExtra("Fecha", FECHA);
	}

	static void fecha(Principal p, LocalDate dia) {
		p.findViewById(R.id.btnFecha).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, hence getMonthValue() - 1.
		d.updateDate(dia.getYear(), dia.getMonthValue() - 1, dia.getDayOfMonth());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String aviso(Principal p) {
		p.findViewById(R.id.edBuscar).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String aviso() {
		return texto(dialogo(R.id.mensajePopUp).getWindow().getDecorView(), R.id.mensajePopUp);
	}

	/** The latest dialog once it shows a view with that id. */
	static Dialog dialogo(int id) {
		// The latest dialog may be closed or of another layout, so all three conditions must hold
		// before it is returned.
		esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void laBusquedaMuestraViajesDirectosYConTransbordoYLaVuelta() {
		abrirDatos();
		Principal p = abrir(Principal.class, null);
		HistorialTest.elegir(p, R.id.btnOrigen, 102);
		HistorialTest.elegir(p, R.id.btnDestino, 108);
		fecha(p, LUNES);
		p.findViewById(R.id.edBuscar).performClick();
		Intent i = siguiente(p);
		assertEquals(102, i.getIntExtra("IDEstacionOrigen", 0));
		assertEquals(108, i.getIntExtra("IDEstacionDestino", 0));
		assertEquals(FECHA, i.getSerializableExtra("Fecha"));
		ResultadoHorariosFEVE r = abrir(ResultadoHorariosFEVE.class, i);
		TableLayout t = tabla(r);
		String dia = LUNES.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		assertEquals("Maliaño > Cabezón de la Sal " + dia, texto(r, R.id.txtEstaciones));
		// 52 journeys from Maliaño to Cabezón; the first is direct, 05:07 to 05:53, 46 minutes.
		assertEquals(52, t.getChildCount());
		assertEquals("05:07|05:53|Duración|46min", textos(t.getChildAt(0)));
		// Row 12 changes at Santander, arriving 08:58 and leaving 09:05, a 7 min transfer inside
		// the 59 min from 08:53 to 09:52.
		assertEquals("08:53|08:58 - 09:05|Santander|09:52|Duración|59min|(Transbordo | 7min)", textos(t.getChildAt(12)));
		// The return button swaps the stations and refills the same table t, so the wait is on the
		// header text rather than on t.
		r.findViewById(R.id.edVuelta).performClick();
		esperar(() -> texto(r, R.id.txtEstaciones).startsWith("Cabezón"));
		assertEquals("Cabezón de la Sal > Maliaño " + dia, texto(r, R.id.txtEstaciones));
		assertEquals("05:05|05:52|Duración|47min", textos(t.getChildAt(0)));
		assertEquals(42, t.getChildCount());
	}

	@Test
	public void elBotonDeParadasDeUnViajeYDeUnTrenEnCaminoMuestraSusParadas() {
		abrirDatos();
		ResultadoHorariosFEVE r = abrir(ResultadoHorariosFEVE.class, busqueda(102, 108));
		TableLayout t = tabla(r);
		// In a transfer row the second image button opens the second leg, train 4001 of service 3;
		// in a direct row the first opens train 2001 of service 1.
		boton(t.getChildAt(12), 1).performClick();
		Intent i = siguiente(r);
		assertEquals("4001", i.getStringExtra("IDTren"));
		assertEquals("3", i.getStringExtra("IDServicio"));
		boton(t.getChildAt(0), 0).performClick();
		i = siguiente(r);
		assertEquals("2001", i.getStringExtra("IDTren"));
		assertEquals("1", i.getStringExtra("IDServicio"));
		assertEquals(FECHA, i.getSerializableExtra("Fecha"));
		MostrarParadasFEVE m = abrir(MostrarParadasFEVE.class, i);
		TableLayout paradas = tabla(m);
		// The stop list shows the train's whole route, not the searched pair; each row reads
		// station, arrival, middle mark, departure.
		assertEquals("Santander > Cabezón de la Sal", texto(m, R.id.txtEstaciones));
		assertEquals(16, paradas.getChildCount());
		assertEquals("Maliaño |05:06|1|05:07", textos(paradas.getChildAt(2)));

		// The train position screen for station 101 within 5 minutes opens the same stop list, for
		// train 2011, which calls at Maliaño 10:06 to 10:07.
		ResultadoPosicionTrenes pos = abrir(ResultadoPosicionTrenes.class, new Intent().putExtra("IDEstacion", 101).putExtra("Minutos", 5));
		boton(tabla(pos), 0).performClick();
		i = siguiente(pos);
		assertEquals("2011", i.getStringExtra("IDTren"));
		m = abrir(MostrarParadasFEVE.class, i);
		assertEquals("Maliaño |10:06|1|10:07", textos(tabla(m).getChildAt(2)));
	}

	@Test
	public void lasTarifasSeMuestranYCancelarSuCargaDejaLosResultados() {
		abrirDatos();
		ResultadoHorariosFEVE r = abrir(ResultadoHorariosFEVE.class, busqueda(102, 108));
		tabla(r);
		r.findViewById(R.id.btnTarifas).performClick();
		// Pressing the popup's positive button during the first load cancels it while the results
		// screen stays open.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButtonPopup).performClick();
		assertFalse(r.isFinishing());
		r.findViewById(R.id.btnTarifas).performClick();
		Dialog d = dialogo(R.id.origendestinoTarifa);
		View v = d.getWindow().getDecorView();
		// Maliaño to Cabezón is a commuter fare, shown with its zone count and tableRow4 visible;
		// all 52 result rows remain afterwards.
		assertTrue(textos(v).startsWith("Maliaño > Cabezón de la Sal|Billete sencillo|3.30 €|Ida y vuelta|6.00 €|Bono 10 viajes|21.20 €|Abono mensual|70.00 €|Ámbito: Cercanías  -  Zonas: 5 zonas|"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.tableRow4).getVisibility());
		assertFalse(r.isFinishing());
		assertEquals(52, tabla(r).getChildCount());
	}

	@Test
	public void laBusquedaExigeDosEstacionesDistintasYUnaFechaNoPasada() {
		abrirDatos();
		Principal p = abrir(Principal.class, null);
		// Checks run in this order: both stations chosen, then distinct, then the date not before
		// today; none starts a search.
		assertEquals("Seleccione Origen y Destino", aviso(p));
		HistorialTest.elegir(p, R.id.btnOrigen, 101);
		HistorialTest.elegir(p, R.id.btnDestino, 101);
		assertEquals("Seleccione dos estaciones distintas", aviso(p));
		HistorialTest.elegir(p, R.id.btnDestino, 102);
		fecha(p, LocalDate.now().minusDays(1));
		assertEquals("La fecha seleccionada es anterior a la actual", aviso(p));
		assertEquals(null, shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void laTarifaRegionalOcultaLasFilasDeCercanias() {
		// getTarifas is called directly, with no activity, and the fare view is built from its
		// result.
		View v = RowBuilder.createFareView(RuntimeEnvironment.getApplication(), ServiciosWeb.getTarifas(101, 301));
		assertTrue(textos(v).endsWith("|4.25 €|Ida y vuelta|7.65 €|Bono 10 viajes|29.75 €|Abono mensual|99.00 €|Ámbito: Regional  -  Distancia: 70Km."));
		// A regional fare hides these rows with INVISIBLE, which keeps their space, instead of
		// removing them.
		for (int id : new int[] { R.id.tableRow4, R.id.tableRow8, R.id.tableRow15, R.id.tableRow9 })
			assertEquals(View.INVISIBLE, v.findViewById(id).getVisibility());
	}

	@Test
	public void losTrenesYParadasSuprimidosSeAvisan() {
		abrirDatos();
		ResultadoHorariosFEVE r = abrir(ResultadoHorariosFEVE.class, busqueda(101, 201));
		// A cancelled trip keeps its row, with the cancellation and its reason among the times.
		assertTrue(textos(tabla(r)).contains("14:05|14:15|Tren suprimido (Suprimido por falta de material)|16:05"));
		Intent i = new Intent().putExtra("IDTren", "2015").putExtra("IDServicio", "1").putExtra("Fecha", FECHA);
		assertTrue(textos(tabla(abrir(MostrarParadasFEVE.class, i))).contains("Boo |12:10|1|12:11|Parada suprimida (No efectúa parada en Boo por obras en el andén)|"));
	}

	@Test
	public void sinViajesOSinConexionSeAvisa() throws Exception {
		abrirDatos();
		// Station 401, added to the data, has no trips from 101, so the search ends in the
		// no-results popup.
		ServiciosWeb.serviceUrl = iniciarServicio(ServicioHorarios.datosIncluidos() + "\nESTACION|401|Aislada|43.0|-4.0|39|0");
		abrir(ResultadoHorariosFEVE.class, busqueda(101, 401));
		assertEquals("No se han encontrado resultados para su búsqueda", aviso());
		// The usual service is restored first, so the next warning can come only from the inactive
		// network.
		ServiciosWeb.serviceUrl = direccion;
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		abrir(ResultadoHorariosFEVE.class, busqueda(102, 108));
		assertEquals("Sin conexión", aviso());
	}
}
