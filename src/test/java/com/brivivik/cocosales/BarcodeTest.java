package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.article.ArticleListActivity;
import com.honeywell.aidc.BarcodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Scanning into an order on the two reader models, through their stand-ins. */
public class BarcodeTest extends AppTestCase {

	private ArticleListActivity openOrderOn(String model) throws Exception {
		// The model is set before any screen opens, so the app sees it from the start.
		ShadowBuild.setModel(model);
		return startDocument(openCustomer(), "P");
	}

	/** What the EA300's scan service does with a decoded code: it broadcasts it. */
	private static void broadcastScan(String code) {
		// The broadcast carries the code as ASCII bytes with its length; idling the main looper
		// lets the receiver handle it before the test reads the database.
		byte[] bytes = code.getBytes(StandardCharsets.US_ASCII);
		Intent scan = new Intent("android.intent.ACTION_DECODE_DATA");
		scan.putExtra("barcode", bytes);
		scan.putExtra("length", bytes.length);
		scan.putExtra("barcodeType", (byte) 0);
		RuntimeEnvironment.getApplication().sendBroadcast(scan);
		ShadowLooper.idleMainLooper();
	}


	@Test
	public void aGs1ScanOnAnEda50kBecomesALineWithItsLotAndExpiryAndARead() throws Exception {
		ArticleListActivity order = openOrderOn("EDA50K");
		// After the prefix, the GTIN maps to article CON01, AI 17 value 281231 becomes the expiry
		// 2028-12-31, and AI 10 gives lot L2602.
		String code = "]C1" + "0108412345678905" + "17281231" + "10L2602";
		BarcodeReader.scan(code);
		ShadowLooper.idleMainLooper();

		assertEquals("CON01|1.0|L2602|2028-12-31", stringOf("select codarticulo || '|' || uds || '|' || lote || '|' || fcad from lineas"));
		assertEquals(code, stringOf("select barcode from lineas_lecturas"));

		// The same code again raises the existing line to 2 units instead of adding one, while
		// each scan still records its own read.
		BarcodeReader.scan(code);
		ShadowLooper.idleMainLooper();
		assertEquals("1|2.0", stringOf("select count(*) || '|' || max(uds) from lineas"));
		assertEquals(2, count("select count(*) from lineas_lecturas"));
	}

	@Test
	public void aMaskScanOnAnEa300AddsTheWeightAndTheReadSummaryListsIt() throws Exception {
		ArticleListActivity order = openOrderOn("EA300");
		// By the values asserted below, 00 and 250 read as 0.25 kg, stored in the second unit.
		broadcastScan("WACE0200250");

		assertEquals("ACE02|KG|0.25", stringOf("select codarticulo || '|' || coduv2 || '|' || uds2 from lineas"));
		linesPage(order).getRootView().findViewById(R.id.barcode_read_button).performClick();
		DialogFragment reads = dialog(order, "barcodelinesummary");
		assertEquals(1, ((ListView) reads.getDialog().findViewById(R.id.list_summary)).getAdapter().getCount());
	}

	@Test
	public void aLotWithoutAKnownExpiryScannedTwiceAddsToOneLine() throws Exception {
		openOrderOn("EA300");
		// Both scans carry the same code and lot, so they add to one line of 2 units.
		broadcastScan("LCON01LX001");
		broadcastScan("LCON01LX001");

		assertEquals("1|2.0|LX001", stringOf("select count(*) || '|' || max(uds) || '|' || max(lote) from lineas"));
	}

	@Test
	public void aCodeThatMatchesNothingIsRefused() throws Exception {
		openOrderOn("EA300");
		// ZZZ99 fits the first mask but no article has that code; 12345 fits no mask at all.
		broadcastScan("LZZZ99L0001");
		assertEquals("Artículo: ZZZ99 no encontrado en la base de datos", ShadowToast.getTextOfLatestToast());

		broadcastScan("12345");
		assertEquals("Error leyendo código de barras. Debe repetir esta lectura.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("select count(*) from lineas"));
	}
}
