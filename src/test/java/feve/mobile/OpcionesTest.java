/*
 * Covers the options screen, Principal's prompt for out-of-date stations and the info menu.
 * servicioNuevo points ServiciosWeb at a second local service whose Estaciones table has a later
 * stamp and a renamed station 306, and hands ServiciosWeb the stored table's date. Both update
 * paths must then fetch the new name.
 */
package feve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.TextView;

import feve.mobile.data.ServiciosWeb;
import feve.mobile.data.StationDatabase;
import feve.servicio.ServicioHorarios;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OpcionesTest extends PruebaApp {
	/**
	 * Static so later calls reuse the first such service instead of starting another.
	 */
	static String nueva;

	/** The stations as stored from the original service, then a service whose table is newer. */
	static void servicioNuevo() throws Exception {
		abrirDatos();
		if (nueva == null)
			nueva = iniciarServicio(ServicioHorarios.datosIncluidos().replace("TABLA|Estaciones|2024-02-12T10:30:00", "TABLA|Estaciones|2025-03-01T00:00:00")
					.replace("ESTACION|306|Oviedo|", "ESTACION|306|Oviedo Uría|"));
		ServiciosWeb.serviceUrl = nueva;
		ServiciosWeb.setFechaUltimaActualizacion(StationDatabase.getTableModifDate("Estaciones"));
	}

	@Test
	public void lasOpcionesActualizanEstacionesYGuardanLasListas() throws Exception {
		servicioNuevo();
		PantallaOpciones o = abrir(PantallaOpciones.class, null);
		Preference boton = o.findPreference("btnUpdate");
		// The update is started through the preference's own listener and finishes in the
		// background, so the toast is awaited before the name is read.
		boton.getOnPreferenceClickListener().onPreferenceClick(boton);
		esperar(() -> "Estaciones actualizadas".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Oviedo Uría", StationDatabase.getStationName(306));

		ListPreference minutos = (ListPreference) o.findPreference("prefProximosTrenes");
		ListPreference radio = (ListPreference) o.findPreference("prefRadioCercanas");
		// The defaults are 10 minutes and 5 Km.
		assertEquals("10 minutos", minutos.getSummary());
		assertEquals("5 Km", radio.getSummary());
		for (Object[] cambio : new Object[][] { { minutos, "30" }, { radio, "25" } }) {
			ListPreference p = (ListPreference) cambio[0];
			// This follows the preference framework: the value is stored only when the change
			// listener accepts it, and each summary then follows its new value.
			if (p.getOnPreferenceChangeListener().onPreferenceChange(p, cambio[1]))
				p.setValue((String) cambio[1]);
		}
		assertEquals("30 minutos", minutos.getSummary());
		assertEquals("25 Km", radio.getSummary());
		// A new options screen and the train position screen, which preselects 30 minutes, both
		// read the saved values.
		o = abrir(PantallaOpciones.class, null);
		assertEquals("30 minutos", o.findPreference("prefProximosTrenes").getSummary());
		assertEquals("25 Km", o.findPreference("prefRadioCercanas").getSummary());
		assertTrue(((RadioButton) abrir(PantallaPosicionTrenes.class, null).findViewById(R.id.rb30Min)).isChecked());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void principalOfreceActualizarLasEstacionesAnticuadas() throws Exception {
		servicioNuevo();
		abrir(Principal.class, null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("El listado de estaciones no está actualizado. ¿Desea actualizarlo?", texto(d.getWindow().getDecorView(), R.id.titulo));
		TextView delLayout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.actualizarestaciones, null).findViewById(R.id.titulo);
		assertEquals(delLayout.getTextSize(), ((TextView) d.findViewById(R.id.titulo)).getTextSize(), 0);
		assertEquals("Actualizar", texto(d.getWindow().getDecorView(), R.id.positiveButtonPopup));
		// Accepting the prompt updates the stations too, ending with the same toast.
		d.findViewById(R.id.positiveButtonPopup).performClick();
		esperar(() -> "Estaciones actualizadas".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Oviedo Uría", StationDatabase.getStationName(306));
	}

	@Test
	public void elMenuMuestraLasVersionesYSale() {
		abrirDatos();
		Principal p = abrir(Principal.class, null);
		// The info dialog shows the app version and the web service version; Salir then finishes
		// Principal.
		shadowOf(p).clickMenuItem(R.id.btInfo);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Versión aplicación:     1.0", texto(d.getWindow().getDecorView(), R.id.mensajeVersion));
		assertEquals("Versión servicios web: 3.1.0", texto(d.getWindow().getDecorView(), R.id.mensajeVersionWS));
		shadowOf(p).clickMenuItem(R.id.btSalir);
		assertTrue(p.isFinishing());
	}
}
