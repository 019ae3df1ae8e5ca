/*
 * Checks printed output end to end. Before each test, a Bluetooth printer is paired in Robolectric
 * and a thread starts copying everything written to its RFCOMM socket into a byte buffer. Each
 * test seeds or creates a document, prints it from a screen and picks the paired printer in the
 * device dialog. It then compares the decoded receipt with the layout expected for the document
 * type's template. Templates are set per type in tiposdocumentos before printing, so the same line
 * data is checked under different layouts.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.customer.CustomerDetailActivity;
import com.brivivik.cocosales.order.OrderDetailActivity;
import com.brivivik.cocosales.order.OrderListActivity;
import com.brivivik.cocosales.util.bluetooth.BluetoothUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * Printing to the Bluetooth printer, whose stand-in is Robolectric's: a paired device whose RFCOMM
 * socket output is read back here.
 */
public class PrintTest extends AppTestCase {

	/**
	 * Holds the bytes the app writes to the printer socket; the reader thread fills it, and it is
	 * read after that thread ends.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Drains the socket output into printed until the stream ends; tests join it to know the
	 * receipt is complete.
	 */
	private Thread reader;

	@Before
	public void pairPrinter() throws Exception {
		// BluetoothUtils keeps its adapter and device in static fields, which outlive a single
		// test, so they are reset to null by reflection before the printer is paired again.
		for (String field : new String[]{"mBluetoothAdapter", "mDevice"}) {
			Field f = BluetoothUtils.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Grants the connect permission so the app may list and connect to bonded devices.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
		shadowOf(printer).setName("Impresora");
		// The printer is the only bonded device, so it is the one the device dialog offers.
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		// Opens the device's RFCOMM socket here to reach its output sink, which the reader thread
		// drains.
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		reader = new Thread(() -> {
			try {
				// transferTo blocks until the sink ends, so the thread stays alive while printing
				// goes on.
				sink.transferTo(printed);
			} catch (Exception ignored) {
				// the socket was closed
			}
		});
		reader.start();
	}

	/** Picks the paired printer in the app's device dialog and waits for the whole receipt. */
	private String printOnThePairedPrinter(FragmentActivity activity) throws Exception {
		// The device dialog is found by tag; its positive button accepts the paired printer.
		DialogFragment devices = dialog(activity, "deviceBluetoothDialog");
		((AlertDialog) devices.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The reader must still be running right after the click, which means the output stream is
		// still open.
		assertTrue("the screen waits for the printer", reader.isAlive());
		// Waits up to 60 seconds for the stream to close, then decodes everything printed as
		// UTF-8.
		reader.join(60000);
		return new String(printed.toByteArray(), StandardCharsets.UTF_8);
	}

	private long document(String type, String template) {
		// Uses customer C0002 when no customer is given.
		return document(type, template, "C0002");
	}

	private long document(String type, String template, String customer) {
		// Sets the template on the type, then inserts a pending document coded type plus 2600005,
		// with rate 2 and a 5 percent discount. It has one line of 24 units of CON01 at 1.05, with
		// tax 21 and surcharge 5.2.
		db().execSQL("update tiposdocumentos set plantilla = ? where codex = ?", new Object[]{template, type});
		db().execSQL("insert into documentos (idej, codex, tipodoc, estado, codcliente, codtarifa, dto, fecha, fechaservir)"
				+ " values (1, ?, ?, 'PENDIENTE', ?, '2', 5, '2026-12-17 10:00:00', '2026-12-18 10:00:00')", new Object[]{type + "2600005", type, customer});
		// Reads back the new document's id as the highest id, using the count helper for its
		// numeric result.
		long id = count("select max(id) from documentos");
		db().execSQL("insert into lineas (iddoc, idej, codarticulo, coduv, uds, uds2, pvp, dto, dto2, tipo, recargo, codtipoimp, codtarifa)"
				+ " values (?, 1, 'CON01', 'U', 24, 0, 1.05, 0, 0, 21, 5.2, 'G', '2')", new Object[]{id});
		return id;
	}

	private OrderDetailActivity openDocument(MainMenuActivity menu) throws Exception {
		((Button) menu.findViewById(R.id.butOrders)).performClick();
		OrderListActivity documents = next(menu, OrderListActivity.class);
		ListView list = ((ListFragment) documents.getSupportFragmentManager().findFragmentById(R.id.order_list)).getListView();
		// Waits for at least one row after the headers, then clicks that first row to open the
		// detail.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		ShadowLooper.idleMainLooper();
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		return next(documents, OrderDetailActivity.class);
	}

	@Test
	public void printFromTheDetailSendsTheReceiptToThePrinterAndDatesIt() throws Exception {
		MainMenuActivity menu = syncDown(openMainMenu("Cocina Sur 2026"));
		long id = document("P", "");
		OrderDetailActivity detail = openDocument(menu);
		detail.findViewById(R.id.print_document).performClick();
		String receipt = printOnThePairedPrinter(detail);

		assertTrue(receipt, receipt.contains("CLIENTE: Ultramarinos Ruiz"));
		// The line is 24 × 1.05 = 25.2. After the 5 percent discount the base is 23.94, tax at 21
		// percent is 5.03 and surcharge at 5.2 percent is 1.24, for a total of 30.21.
		assertTrue(receipt, receipt.contains("Atun en aceite 80 g             2.0      24    1.05    25.2"));
		assertTrue(receipt, receipt.contains("21.00     23.94      5.03   1.24"));
		assertTrue(receipt, receipt.contains("TOTAL:     30.21"));
		// Printing records the first print time on the document.
		assertEquals(1, count("select count(*) from documentos where fecha_impresion1 is not null and id = " + id));
	}

	@Test
	public void saveAndPrintOfADeliveryNotePrintsItsZplReceipt() throws Exception {
		CustomerDetailActivity detail = openCustomer();
		// Gives delivery-note type A a template whose output is ZPL.
		db().execSQL("update tiposdocumentos set plantilla = 'bama.template' where codex = 'A'");
		ArticleListActivity order = startDocument(detail, "A");
		addArticle(order, 2);
		linesPage(order).getRootView().findViewWithTag("finishdoc").performClick();
		// Finishing shows a dialog whose neutral button saves and prints the document.
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		String receipt = printOnThePairedPrinter(order);

		// ZPL output begins with ^XA; the customer name and the new document code appear as ^FD
		// field data.
		assertTrue(receipt, receipt.startsWith("^XA"));
		assertTrue(receipt, receipt.contains("^FDBar La Plaza^FS"));
		assertTrue(receipt, receipt.contains("^FDA2600012^FS"));
	}

	@Test
	public void aReprintFromTheCustomerDocumentsUsesTheMarabansTemplate() throws Exception {
		CustomerDetailActivity detail = openCustomer();
		// Inserts a pending invoice with its template for customer C0001, to be reprinted from the
		// customer's documents dialog.
		document("F", "marabans.template", "C0001");
		((Button) detail.findViewById(R.id.butDocs)).performClick();
		ListView documents = dialog(detail, "contextual_docs").getDialog().findViewById(R.id.list_summary);
		// Builds the row through the adapter to press its print button; acceptDialog confirms the
		// prompt that follows.
		documents.getAdapter().getView(0, null, documents).findViewById(R.id.butPrint).performClick();
		acceptDialog();
		String receipt = printOnThePairedPrinter(detail);

		assertTrue(receipt, receipt.contains("Bar La Plaza-C0001"));
		assertTrue(receipt, receipt.contains("Atun en aceite 80 g                                       24      1.05     0      25.2"));
		assertTrue(receipt, receipt.contains("TOTAL:     30.49"));
	}

	@Test
	public void anInvoiceWithTheRivadullaTemplatePrintsForTheDotMatrixPrinter() throws Exception {
		MainMenuActivity menu = syncDown(openMainMenu("Cocina Sur 2026"));
		// Same document as the detail test, but under the dot-matrix template; the tax row and the
		// total of 30.21 match, so only the layout differs.
		document("F", "rivadulla.template");
		OrderDetailActivity detail = openDocument(menu);
		detail.findViewById(R.id.print_document).performClick();
		String receipt = printOnThePairedPrinter(detail);

		assertTrue(receipt, receipt.contains("Ultramarinos Ruiz"));
		assertTrue(receipt, receipt.contains("F2600005"));
		assertTrue(receipt, receipt.contains("ATUN 80G"));
		assertTrue(receipt, receipt.contains("21.00     23.94      5.03   1.24"));
		assertTrue(receipt, receipt.contains("TOTAL:     30.21"));
	}
}
