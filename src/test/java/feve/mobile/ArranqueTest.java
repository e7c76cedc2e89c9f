/*
 * Launches Main once and checks that it shows the version, starts Principal, finishes itself and
 * leaves 19 stations in StationDatabase.
 */
package feve.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import feve.mobile.data.StationDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArranqueTest extends PruebaApp {

	@Test
	public void elArranqueDescargaLasEstacionesYAbrePrincipal() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Versión 1.0", texto(main, R.id.textVersion));
		assertEquals(Principal.class.getName(), siguiente(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals(19, StationDatabase.loadStations().length);
	}
}
