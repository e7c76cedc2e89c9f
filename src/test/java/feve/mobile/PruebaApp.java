/*
 * Shared harness for the app tests: before each test one ServicioHorarios, loaded with the bundled
 * data and the DIEZ clock, is made to be listening, and ServiciosWeb.serviceUrl is pointed at it,
 * so a test that repoints the URL does not affect the next one. esperar pumps the main looper by
 * hand while work on other threads finishes, and siguiente, abrir and texto build on it to drive
 * screens.
 */
package feve.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import feve.mobile.data.ServiciosWeb;
import feve.mobile.data.StationDatabase;
import feve.servicio.ServicioHorarios;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the service stand-in on 127.0.0.1, whose clock stands at
 * 10:00 today.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
	static final Clock DIEZ = Clock.fixed(LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
	/**
	 * Null until the first test runs; being static, later tests reuse that service instead of
	 * starting another.
	 */
	static String direccion;

	@Before
	public void apuntarAlServicio() throws Exception {
		if (direccion == null)
			direccion = iniciarServicio(ServicioHorarios.datosIncluidos());
		ServiciosWeb.serviceUrl = direccion;
	}

	static String iniciarServicio(String datos) throws Exception {
		// Port 0 lets the system pick a free port; the port returned by iniciar is the one that
		// goes into the URL.
		int puerto = new ServicioHorarios(datos, DIEZ).iniciar(0);
		return "http://127.0.0.1:" + puerto + "/ServiciosWebHorarios/Service.asmx";
	}

	/** What Main's loader does before Principal opens. */
	static void abrirDatos() {
		ServiciosWeb.setFechaUltimaActualizacion(StationDatabase.getTableModifDate("Estaciones"));
		assertTrue(StationDatabase.openDatabase(RuntimeEnvironment.getApplication()));
	}

	static void esperar(BooleanSupplier condicion) {
		// Fails with tiempo agotado after 30 s; each round runs the pending main-thread tasks,
		// then sleeps 50 ms so other threads can progress.
		long fin = System.currentTimeMillis() + 30000;
		while (!condicion.getAsBoolean()) {
			assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs whatever the finished work posted after the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that a started, once it has started one. */
	static Intent siguiente(Activity a) {
		Intent[] intent = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so each call waits for a new one.
		esperar(() -> (intent[0] = shadowOf(a).getNextStartedActivity()) != null);
		return intent[0];
	}

	static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	static String texto(View vista, int id) {
		// Buttons are TextViews, so this also reads button labels; any other view type throws
		// ClassCastException.
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	static String texto(Activity a, int id) {
		return texto(a.getWindow().getDecorView(), id);
	}
}
