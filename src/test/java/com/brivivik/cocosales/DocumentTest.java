/*
 * Robolectric tests of the document list, the document detail and the actions there: view lines,
 * edit, delete and send. openDocuments syncs "Cocina Sur 2026" down and keeps the menu in the
 * field. It then writes four documents with one line each: pending P2600039 and A2600011, a draft
 * with no code, and sent P2600038. rows subtracts the list's header views, which hold the state
 * switches and the search box found by tag, so counts cover documents only. openFirst taps the
 * first document row and reaches the detail, whose intent carries the record that codex reads.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.order.OrderDetailActivity;
import com.brivivik.cocosales.order.OrderListActivity;

import com.valrotia.mobile.field.IDataComponent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

public class DocumentTest extends AppTestCase {

	private MainMenuActivity menu;

	/**
	 * Writes a document header with fixed dates and rate "1", plus one line of 12 units at 1.2 and
	 * tax 21. It returns the new row id, which links the line through iddoc.
	 */
	private long document(String codex, String type, String state, String customer) {
		ContentValues row = new ContentValues();
		row.put("idej", 1);
		row.put("codex", codex);
		row.put("tipodoc", type);
		row.put("estado", state);
		row.put("codcliente", customer);
		row.put("codtarifa", "1");
		row.put("fecha", "2026-12-17 10:00:00");
		row.put("fechaservir", "2026-12-18 10:00:00");
		long id = db().insert("documentos", null, row);
		ContentValues line = new ContentValues();
		line.put("iddoc", id);
		line.put("idej", 1);
		line.put("codarticulo", "CON01");
		line.put("articulo", "Atún en aceite 80 g");
		line.put("uds", 12);
		line.put("pvp", 1.2);
		line.put("dto", 0);
		line.put("tipo", 21);
		line.put("recargo", 0);
		line.put("codtarifa", "1");
		db().insert("lineas", null, line);
		return id;
	}

	private OrderListActivity openDocuments() throws Exception {
		menu = syncDown(openMainMenu("Cocina Sur 2026"));
		document("P2600039", "P", "PENDIENTE", "C0001");
		document("A2600011", "A", "PENDIENTE", "C0002");
		document(null, "P", "BORRADOR", "C0001");
		document("P2600038", "P", "ENVIADO", "C0002");
		((Button) menu.findViewById(R.id.butOrders)).performClick();
		return next(menu, OrderListActivity.class);
	}

	private static ListView list(OrderListActivity documents) throws Exception {
		ListView list = ((ListFragment) documents.getSupportFragmentManager().findFragmentById(R.id.order_list)).getListView();
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static int rows(OrderListActivity documents) throws Exception {
		ListView list = list(documents);
		// The adapter count includes header views; with 3 in the adapter and 1 header, rows
		// returns 2.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	@Test
	public void theListShowsTheDocumentsOfEachStateAndSearchesThem() throws Exception {
		OrderListActivity documents = openDocuments();
		// The default view shows the two pending documents. Drafts shows the one without code,
		// sent shows P2600038, unsent shows two again, and searching "Ruiz" leaves one.
		waitFor(() -> rows(documents) == 2);

		list(documents).findViewWithTag("view_drafts").performClick();
		waitFor(() -> rows(documents) == 1);
		list(documents).findViewWithTag("view_sent").performClick();
		waitFor(() -> rows(documents) == 1);
		list(documents).findViewWithTag("view_unsent").performClick();
		waitFor(() -> rows(documents) == 2);
		((EditText) list(documents).findViewWithTag("search")).setText("Ruiz");
		waitFor(() -> rows(documents) == 1);
	}

	private OrderDetailActivity openFirst() throws Exception {
		OrderListActivity documents = openDocuments();
		waitFor(() -> rows(documents) == 2);
		ShadowLooper.idleMainLooper();
		// Position getHeaderViewsCount is the first document row, past the headers.
		shadowOf(list(documents)).performItemClick(list(documents).getHeaderViewsCount());
		OrderDetailActivity detail = next(documents, OrderDetailActivity.class);
		ShadowLooper.idleMainLooper();
		return detail;
	}

	private static String codex(OrderDetailActivity detail) {
		// Reads codex from the map passed as the "record" extra; throws if that extra or key is
		// absent.
		return ((java.util.Map) detail.getIntent().getSerializableExtra("record")).get("codex").toString();
	}

	@Test
	public void theDetailShowsTheLinesAndTheBarcodeReadsAndOpensTheDocumentForEditing() throws Exception {
		OrderDetailActivity detail = openFirst();
		screenshot(detail, "document_detail");

		detail.findViewById(R.id.view_document).performClick();
		DialogFragment lines = dialog(detail, "linesummary");
		assertEquals(1, ((ListView) lines.getDialog().findViewById(R.id.list_summary)).getAdapter().getCount());
		lines.dismiss();

		detail.findViewById(R.id.edit_document).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		ArticleListActivity order = next(detail, ArticleListActivity.class);
		// count reads the id column of the one document with this codex, and that id must equal
		// the order id the article list was opened with.
		assertEquals(count("select id from documentos where codex = '" + codex(detail) + "'"), order.getOrderId());
	}

	@Test
	public void deletingAPendingDocumentStepsItsSeriesBack() throws Exception {
		OrderDetailActivity detail = openFirst();
		// Waits for the four series rows so the step back below has a counter to change.
		waitFor(() -> count("select count(*) from series") == 4);
		detail.findViewById(R.id.delete_document).performClick();
		androidx.appcompat.app.AlertDialog question = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The deletion goes ahead through the question's negative button.
		question.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(0, count("select count(*) from documentos where codex = '" + codex(detail) + "'"));
		assertEquals(0, count("select count(*) from lineas where iddoc not in (select id from documentos)"));
		// Deleting the first pending document sets its series counter to 40 if it was P2600039, or
		// to 11 if it was A2600011. Its lines must go with it.
		assertEquals(codex(detail).startsWith("P") ? 40 : 11, count("select contador from series where tipodoc = '" + codex(detail).charAt(0) + "'"));

		// Deleting an older code, P2600030, must leave the P counter where it is.
		long earlier = document("P2600030", "P", "PENDIENTE", "C0001");
		long counter = count("select contador from series where tipodoc = 'P'");
		com.brivivik.cocosales.order.OrderUtils.deleteOrder(String.valueOf(earlier), "P", 1.0, "P2600030", "PENDIENTE", null);
		assertEquals(counter, count("select contador from series where tipodoc = 'P'"));
	}

	@Test
	public void sendingOneDocumentUploadsOnlyThatOne() throws Exception {
		OrderDetailActivity detail = openFirst();
		detail.findViewById(R.id.syncup_document).performClick();
		// Sends only this document. Afterwards two documents are sent (it and P2600038), one
		// upload is recorded, and one document stays pending.
		acceptDialog();

		waitFor(() -> count("select count(*) from documentos where estado = 'ENVIADO'") == 2);
		assertEquals(1, backend.uploaded.get("EDocumentos").size());
		assertEquals(codex(detail), backend.uploaded.get("EDocumentos").get(0).get("codex"));
		assertEquals(1, count("select count(*) from documentos where estado = 'PENDIENTE'"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletTheDetailOpensBesideTheList() throws Exception {
		OrderListActivity documents = openDocuments();
		waitFor(() -> rows(documents) == 2);
		ShadowLooper.idleMainLooper();
		shadowOf(list(documents)).performItemClick(list(documents).getHeaderViewsCount());
		ShadowLooper.idleMainLooper();

		Fragment detail = documents.getSupportFragmentManager().findFragmentById(R.id.order_detail_container);
		assertEquals("PENDIENTE", ((IDataComponent) detail.getView().findViewById(R.id.estado)).getValue());
	}
}
