/*
 * Robolectric tests of the main menu that openMainMenu opens for a named company. They check its
 * title and stored company id, the series downloaded on opening, and the sync-down and sync-up
 * buttons, each confirmed through acceptDialog. Table checks run SQL through count and stringOf on
 * the same database. Uploads are read from backend.uploaded, keyed by entity name, as lists of
 * field maps.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;

import org.junit.Test;

public class MainMenuActivityTest extends AppTestCase {



	@Test
	public void pickingACompanyOpensTheMainMenuUnderItsName() throws Exception {
		MainMenuActivity menu = openMainMenu("Distribuciones Norte 2026");

		assertEquals("Distribuciones Norte 2026", menu.getSupportActionBar().getTitle());
		// The company id is kept as a float under "IDEJ"; "Distribuciones Norte 2026" is company
		// 2.
		assertEquals(2f, PreferenceManager.getDefaultSharedPreferences(menu).getFloat("IDEJ", -1), 0);
	}

	@Test
	public void theMainMenuDownloadsTheSeriesOfACompanyWithout() throws Exception {
		openMainMenu("Cocina Sur 2026");

		// Opening company 1 must bring its four series and none of company 2's; vseries shows the
		// F series as "F2600007".
		waitFor(() -> count("select count(*) from series where idej = 1") == 4);
		assertEquals(0, count("select count(*) from series where idej = 2"));
		assertEquals("F2600007", stringOf("select seriecontador from vseries where idej = 1 and tipodoc = 'F'"));
	}

	@Test
	public void syncDownStoresTheCompanyRowsAfterConfirmation() throws Exception {
		MainMenuActivity menu = openMainMenu("Cocina Sur 2026");
		// Waits for the series download that opening starts, so it has finished before sync down
		// is pressed.
		waitFor(() -> count("select count(*) from series") > 0);
		((Button) menu.findViewById(R.id.butSyncDown)).performClick();
		acceptDialog();

		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(menu).getLong("LAST_SYNCDOWN", -1) > 0);
		assertEquals(2, count("select count(*) from clientes where idej = 1"));
		assertEquals(4, count("select count(*) from articulos where idej = 1"));
		// varticulos is expected to give eight rows for the four articles.
		assertEquals(8, count("select count(*) from varticulos where idej = 1"));
		assertEquals(0, count("select count(*) from articulos where idej = 2"));
	}

	@Test
	public void syncUpSendsThePendingRowsAndMarksThemSent() throws Exception {
		MainMenuActivity menu = openMainMenu("Cocina Sur 2026");
		waitFor(() -> count("select count(*) from series") > 0);
		// Writes one pending document with one line, one pending payment and one pending customer.
		// Sync up must mark each of them sent and upload them.
		ContentValues document = new ContentValues();
		document.put("idej", 1);
		document.put("codex", "P2600042");
		document.put("tipodoc", "P");
		document.put("estado", "PENDIENTE");
		document.put("codcliente", "C0001");
		document.put("fecha", "2026-12-17 10:00:00");
		document.put("fechaservir", "2026-12-18 00:00:00");
		long iddoc = db().insert("documentos", null, document);
		ContentValues line = new ContentValues();
		line.put("iddoc", iddoc);
		line.put("idej", 1);
		line.put("codarticulo", "ACE01");
		line.put("uds", 2);
		line.put("pvp", 6.5);
		db().insert("lineas", null, line);
		ContentValues payment = new ContentValues();
		payment.put("idej", 1);
		payment.put("fecha", "2026-12-17 10:05:00");
		payment.put("importe", 40.0);
		payment.put("estado", "PENDIENTE");
		payment.put("codfp", "CON");
		payment.put("codcliente", "C0001");
		db().insert("cobros", null, payment);
		ContentValues customer = new ContentValues();
		customer.put("idej", 1);
		customer.put("codex", "C0004");
		customer.put("nomcom", "Casa Nueva");
		customer.put("estado", "PENDIENTE");
		db().insert("clientes", null, customer);

		((Button) menu.findViewById(R.id.butSyncUp)).performClick();
		acceptDialog();

		waitFor(() -> count("select count(*) from documentos where estado = 'ENVIADO'") == 1);
		waitFor(() -> count("select count(*) from cobros where estado = 'ENVIADO'") == 1);
		waitFor(() -> count("select count(*) from clientes where estado = 'ENVIADO'") == 1);
		assertEquals("P2600042", backend.uploaded.get("EDocumentos").get(0).get("codex"));
		assertEquals("ACE01", backend.uploaded.get("ELineas").get(0).get("codarticulo"));
		assertEquals(40.0, backend.uploaded.get("ECobros").get(0).get("importe"));
		assertEquals("Casa Nueva", backend.uploaded.get("EClientes").get(0).get("nomcom"));
		// Only the one pending document may be uploaded.
		assertTrue(backend.uploaded.get("EDocumentos").size() == 1);
	}
}
