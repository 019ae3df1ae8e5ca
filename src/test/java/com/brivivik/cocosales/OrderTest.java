/*
 * Drives the order-taking screens end to end under Robolectric. Each test opens a customer through
 * the AppTestCase helpers and starts a document of a given type. It then clicks buttons, types
 * into calculator dialogs and checks the resulting rows in the local documentos and lineas tables.
 * Dialogs are found by their fragment tags. Background work is awaited by polling with waitFor or
 * by idling the main looper before asserting.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.components.LineDiscountField;
import com.brivivik.cocosales.customer.CustomerDetailActivity;
import com.brivivik.cocosales.customer.CustomerListActivity;

import com.valrotia.mobile.field.DataField;
import com.valrotia.mobile.field.ReferenceComboDataField;

import org.junit.Test;

import java.util.Calendar;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends AppTestCase {

	@Test
	public void aDocumentTypeButtonOpensTheOrderScreen() throws Exception {
		// Starts a type P document for the opened customer; idling the main looper afterwards lets
		// posted work run before the pager is inspected.
		ArticleListActivity order = startDocument(openCustomer(), "P");
		ShadowLooper.idleMainLooper();
		screenshot(order, "order");
		ViewPager pages = order.findViewById(R.id.viewPager);
		// The order screen offers three pages; later tests reach the article list at index 1
		// through page(order, 1, ...).
		assertEquals(3, pages.getAdapter().getCount());
	}

	/** Names the contact and picks a rate in the contact dialog, then accepts it. */
	private static void answerContact(CustomerDetailActivity detail) throws Exception {
		// The contact dialog is found by its tag; its view does not exist straight away, so the
		// test polls for it before reading fields.
		DialogFragment contact = dialog(detail, "obs");
		waitFor(() -> contact.getView() != null);
		View panel = contact.getView();
		((TextView) ((DataField) panel.findViewWithTag("description_contact")).getDataField()).setText("Ana");
		ReferenceComboDataField rates = panel.findViewById(R.id.rate_combo);
		// The rate combo loads its choices only when filled, and its spinner has no adapter until
		// that load ends, hence the wait before selecting the first rate.
		rates.fill();
		waitFor(() -> ((Spinner) rates.getDataField()).getAdapter() != null);
		((Spinner) rates.getDataField()).setSelection(0);
		type(panel);
	}

	@Test
	public void aCustomerWithDelegationsNeedsOneChosenAndOneWithContactsIsAskedForTheContact() throws Exception {
		// Seeds two delegations and one contact for customer C0001 before the screen opens, so the
		// order button must ask for both a delegation and a contact.
		CustomerDetailActivity detail = openCustomer(() -> {
			db().execSQL("insert into delegaciones (idej, codcliente, codex, nomcom) values (1, 'C0001', 'D1', 'Triana')");
			db().execSQL("insert into delegaciones (idej, codcliente, codex, nomcom) values (1, 'C0001', 'D2', 'Nervión')");
			db().execSQL("insert into contactos (idej, codex, nombre) values (1, 'C0001', 'Ana')");
		});
		LinearLayout buttons = detail.findViewById(R.id.customer_doc_button_panel);
		// The order button is taken to be the last child of the document button panel.
		View pedido = buttons.getChildAt(buttons.getChildCount() - 1);
		// First attempt with no delegation selected: after the contact is answered, the screen
		// only shows the empty-delegation toast and starts nothing.
		pedido.performClick();
		answerContact(detail);
		waitFor(() -> detail.getString(R.string.delegation_empty_warning).equals(ShadowToast.getTextOfLatestToast()));

		ListView delegations = detail.findViewById(R.id.list_delegations);
		// Building the second row through the adapter and clicking it selects the delegation at
		// index 1, which the intent then carries as D2.
		delegations.getAdapter().getView(1, null, delegations).performClick();
		pedido.performClick();
		answerContact(detail);
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The started intent carries the chosen delegation code and the contact name as extras.
		Intent order = shadowOf(detail).getNextStartedActivity();
		assertEquals("D2", order.getStringExtra("codDele"));
		assertEquals("Ana", order.getStringExtra("descripcion"));
	}

	@Test
	public void afterTheContactDialogIsCancelledAnotherDocumentTypeStartsItsOwnType() throws Exception {
		// Only a contact is seeded here, so the flow asks for the contact but needs no delegation.
		CustomerDetailActivity detail = openCustomer(() -> db().execSQL("insert into contactos (idej, codex, nombre) values (1, 'C0001', 'Ana')"));
		documentButton(detail, "P").performClick();
		DialogFragment contact = dialog(detail, "obs");
		waitFor(() -> contact.getView() != null);
		// Cancels the contact dialog of the P document, then idles so the dismissal is processed
		// before another button is pressed.
		contact.getView().findViewById(R.id.but_cancel).performClick();
		ShadowLooper.idleMainLooper();

		documentButton(detail, "A").performClick();
		answerContact(detail);
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The docType must be A, the type of the button clicked second, not the P of the cancelled
		// attempt.
		assertEquals("A", shadowOf(detail).getNextStartedActivity().getStringExtra("docType"));
	}

	@Test
	public void anArticleTappedAndAcceptedBecomesALineOfADraftDocument() throws Exception {
		ArticleListActivity order = startDocument(openCustomer(), "P");
		// Adds the first article; the line is written in the background, so its count is polled.
		addArticle(order, 0);

		waitFor(() -> count("select count(*) from lineas") == 1);
		// Adding the first line also created a draft document of type P for the customer.
		assertEquals(1, count("select count(*) from documentos where estado = 'BORRADOR' and codcliente = 'C0001' and tipodoc = 'P'"));
		screenshot(order, "order_line");
	}

	@Test
	public void aLineDiscountAboveTheArticleMaximumIsRefusedAndOneBelowIsKept() throws Exception {
		ArticleListActivity order = startDocument(openCustomer(), "P");
		addArticle(order, 0);
		RecyclerView lines = linesPage(order);
		screenshot(order, "order_lines");
		View line = lines.findViewHolderForAdapterPosition(0).itemView;
		LineDiscountField discount = line.findViewById(R.id.discount);

		((ViewGroup) ((ViewGroup) discount.getChildAt(1))).getChildAt(0).performClick();
		DialogFragment dialog = dialog(order, "discount");
		// Clearing and typing 20 is refused: the dialog stays open and the line's discount stays
		// unset, read as 0 through ifnull.
		type(dialog.getDialog().findViewById(R.id.result).getRootView(), R.id.num_C, R.id.num_2, R.id.num_0);
		assertTrue(dialog.getDialog().isShowing());
		assertEquals(0.0, doubleOf("select ifnull(dto, 0) from lineas"), 0);

		// Typing 5 in the same dialog is within the maximum, so it is stored on the line.
		type(dialog.getDialog().findViewById(R.id.result).getRootView(), R.id.num_C, R.id.num_5);
		assertEquals(5.0, doubleOf("select dto from lineas"), 0);
	}

	@Test
	public void finishingGivesTheDocumentItsCodeAndReturnsToTheCustomers() throws Exception {
		ArticleListActivity order = startDocument(openCustomer(), "P");
		addArticle(order, 0);
		linesPage(order);
		((View) order.findViewById(R.id.rv_lines_list).getRootView().findViewWithTag("finishdoc")).performClick();
		acceptDialog();

		// The finished document is pending and carries the code P2600041, and the series counter
		// for type P in exercise 1 reads 42.
		assertEquals("P2600041", stringOf("select codex from documentos where estado = 'PENDIENTE'"));
		assertEquals(42, count("select contador from series where tipodoc = 'P' and idej = 1"));
		// Finishing sends the user back to the customer list.
		assertEquals(CustomerListActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theHeaderKeepsFooterDiscountServiceDateOrderNumberNotesAndPaymentMethod() throws Exception {
		ArticleListActivity order = startDocument(openCustomer(), "P");
		addArticle(order, 0);
		View root = linesPage(order).getRootView();

		// The footer discount of 4 is stored on the document row, not on a line.
		firstButton(root.findViewWithTag("discount")).performClick();
		type(dialog(order, "discount").getDialog().findViewById(R.id.result).getRootView(), R.id.num_C, R.id.num_4);
		assertEquals(4.0, doubleOf("select dto from documentos"), 0);

		firstButton(root.findViewWithTag("fechaservir")).performClick();
		DatePickerDialog picker = (DatePickerDialog) dialog(order, "datepicker").getDialog();
		picker.updateDate(2026, Calendar.DECEMBER, 24);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The service date is stored as a longer date-time string, so only its date prefix is
		// compared.
		assertTrue(stringOf("select fechaservir from documentos").startsWith("2026-12-24"));

		((EditText) root.findViewWithTag("num_pedido")).setText("PO-77");
		assertEquals("PO-77", stringOf("select num_pedido from documentos"));

		((Button) root.findViewWithTag("butobs")).performClick();
		View obs = dialog(order, "obs").getDialog().findViewById(R.id.obs_text).getRootView();
		((TextView) obs.findViewById(R.id.obs_text)).setText("Sin gluten");
		ReferenceComboDataField methods = obs.findViewById(R.id.fpago_combo);
		methods.fill();
		Spinner methodList = (Spinner) methods.getDataField();
		waitFor(() -> methodList.getAdapter() != null);
		// Assumes two payment methods: T30's index is 0 when the first row's codex is T30,
		// otherwise 1.
		int t30 = "T30".equals(((java.util.Map) methodList.getAdapter().getItem(0)).get("codex")) ? 0 : 1;
		methodList.setSelection(t30, false);
		waitFor(() -> methodList.getSelectedView() != null);
		// what the framework does when the user picks a row (Robolectric's spinner passes no view)
		methodList.getOnItemSelectedListener().onItemSelected(methodList, methodList.getSelectedView(), t30, t30);
		// The selection listener copies the chosen method's code into fpago_codex before the
		// dialog is accepted.
		assertEquals("T30", ((TextView) obs.findViewById(R.id.fpago_codex)).getText().toString());
		type(obs);
		// Accepting the notes dialog saves both the notes text and the payment method on the
		// document.
		assertEquals("Sin gluten", stringOf("select obs from documentos"));
		assertEquals("T30", stringOf("select fpago from documentos"));
	}

	@Test
	public void theFloatingButtonAddsEveryCheckedArticleWithOneUnit() throws Exception {
		ArticleListActivity order = startDocument(openCustomer(), "P");
		RecyclerView articles = page(order, 1, R.id.rv_article_list);
		// Waits until all four articles are bound, then idles so the view holders exist before
		// their buttons are clicked.
		waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getItemCount() == 4);
		ShadowLooper.idleMainLooper();
		// Marks the rows at positions 0 and 2; the floating button then adds only the marked
		// articles.
		articles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_to_order).performClick();
		articles.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.add_to_order).performClick();
		((View) articles.getParent()).findViewById(R.id.but_add_selected_to_order).performClick();
		ShadowLooper.idleMainLooper();

		// Two lines of one unit each, one of them for CON01, the article at position 2.
		assertEquals(2, count("select count(*) from lineas where uds = 1"));
		assertEquals(1, count("select count(*) from lineas where codarticulo = 'CON01'"));
	}

	@Test
	public void pricesComeFromTheRateOrTheSpecialPriceAndALineBeyondTheStockIsWarned() throws Exception {
		ArticleListActivity order = startDocument(openCustomer(), "P");
		addArticle(order, 1);
		// The article at position 1 gets price 22.0 from rate E; the one at position 2 gets 1.2
		// under rate code 1, which the test name ties to the rate or a special price.
		assertEquals("22.0|E", stringOf("select pvp || '|' || codtarifa from lineas where codarticulo = 'ACE02'"));
		addArticle(order, 2);
		assertEquals("1.2|1", stringOf("select pvp || '|' || codtarifa from lineas where codarticulo = 'CON01'"));

		addArticle(order, 3);
		// The article at position 3 goes beyond its stock, so the latest dialog is the no-stock
		// warning.
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(order.getString(R.string.no_stock_warning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
	}

	private static View line(ArticleListActivity order) throws Exception {
		// Looks the row up again on each call rather than keeping it, so each step reads the first
		// row as currently bound.
		return linesPage(order).findViewHolderForAdapterPosition(0).itemView;
	}

	@Test
	public void aLineKeepsItsQuantityPriceAndNotesAndCanBeDeleted() throws Exception {
		ArticleListActivity order = startDocument(openCustomer(), "P");
		addArticle(order, 0);

		// The quantity button opens the calculator; C clears it, then 3 is typed and saved as the
		// line's units.
		firstButton(line(order).findViewById(R.id.uds)).performClick();
		DialogFragment calculator = dialog(order, "calculator");
		waitFor(() -> calculator.getView() != null);
		type(calculator.getView(), R.id.num_C, R.id.num_3);
		assertEquals(3.0, doubleOf("select uds from lineas"), 0);

		firstButton(line(order).findViewById(R.id.pvp)).performClick();
		DialogFragment price = dialog(order, "price");
		waitFor(() -> price.getView() != null);
		type(price.getView(), R.id.num_C, R.id.num_7);
		assertEquals(7.0, doubleOf("select pvp from lineas"), 0);
		// Reopening the price dialog and typing 8 without C gives 8, not 78, so a new entry
		// replaces the shown price.
		firstButton(line(order).findViewById(R.id.pvp)).performClick();
		DialogFragment newPrice = dialog(order, "price");
		waitFor(() -> newPrice.getView() != null);
		type(newPrice.getView(), R.id.num_8);
		assertEquals(8.0, doubleOf("select pvp from lineas"), 0);

		firstButton(line(order).findViewById(R.id.butObs)).performClick();
		View obs = dialog(order, "obs").getDialog().findViewById(R.id.obs_text).getRootView();
		((TextView) obs.findViewById(R.id.obs_text)).setText("Sin sal");
		type(obs);
		assertEquals("Sin sal", stringOf("select obs from lineas"));

		// Removing the row asks for confirmation; once accepted, the line is deleted.
		line(order).findViewById(R.id.removerow).performClick();
		acceptDialog();
		assertEquals(0, count("select count(*) from lineas"));
	}

	private static double doubleOf(String sql) {
		// Parses the single value the query returns; a null result makes parseDouble throw, which
		// is why the refused-discount check wraps dto in ifnull.
		return Double.parseDouble(stringOf(sql));
	}

}
