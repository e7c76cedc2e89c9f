/*
 * Boots a ServicioHorarios on a free local port and publishes its address through the
 * feve.service.url system property. It then builds Main under Robolectric and waits for the
 * activity Main starts next. That intent is opened as Principal, whose button texts and the stored
 * station count are printed.
 */
package feve.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import feve.mobile.data.StationDatabase;
import feve.servicio.ServicioHorarios;

import java.time.Clock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as its host, against the service stand-in on
 * this machine, and prints the screen it lands on. Not a test: run it through main.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	public static void main(String[] args) {
		// JUnitCore runs the single method; the exit status is 0 only when it passed, 1 otherwise.
		System.exit(JUnitCore.runClasses(Arranque.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void arrancar() throws Exception {
		ServicioHorarios servicio = new ServicioHorarios(ServicioHorarios.datosIncluidos(), Clock.systemDefaultZone());
		// The value iniciar(0) returns becomes the port in the address, and the property is set
		// before Main is built.
		System.setProperty("feve.service.url", "http://127.0.0.1:" + servicio.iniciar(0) + "/ServiciosWebHorarios/Service.asmx");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent siguiente;
		// Main starts its next activity only after background work, so the loop idles the main
		// looper to run posted tasks and sleeps 100 ms between checks, with no time limit.
		while ((siguiente = shadowOf(main).getNextStartedActivity()) == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		Principal principal = Robolectric.buildActivity(Principal.class, siguiente).setup().get();
		System.out.println("Principal");
		System.out.println("  Origen: " + texto(principal, R.id.btnOrigen));
		System.out.println("  Destino: " + texto(principal, R.id.btnDestino));
		System.out.println("  Fecha: " + texto(principal, R.id.btnFecha));
		System.out.println("  Botones: " + texto(principal, R.id.edBuscar) + " | " + texto(principal, R.id.edBusquedas)
				+ " | " + texto(principal, R.id.edMinutos));
		System.out.println("Estaciones guardadas: " + StationDatabase.loadStations().length);
		servicio.parar();
	}

	private static CharSequence texto(Principal principal, int id) {
		// Every id passed in must belong to a Button, or the cast throws.
		return ((Button) principal.findViewById(id)).getText();
	}
}
