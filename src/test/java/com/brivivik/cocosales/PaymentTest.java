/*
 * Tests collecting customer debts and handling the resulting payments. It covers paying debts from
 * the customer screen, keeping outstanding amounts in line with pending payments, and sending or
 * deleting payments. It also covers the two-pane tablet layout and the daily summary with its
 * liquidation. Several tests insert payments straight into cobros and cobrosdocumentos through
 * payment(), then open screens and compare the database and the backend's uploads with expected
 * counts and amounts. List rows are created through Robolectric's shadows before they are read or
 * clicked.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.brivivik.cocosales.components.CalcField;
import com.brivivik.cocosales.customer.CustomerDetailActivity;
import com.brivivik.cocosales.payment.PaymentDetailActivity;
import com.brivivik.cocosales.payment.PaymentListActivity;
import com.brivivik.cocosales.payment.PaymentSummary;
import com.valrotia.mobile.field.IDataComponent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

public class PaymentTest extends AppTestCase {

	/**
	 * Robolectric does not lay out list rows on its own; populateItems creates them so getChildAt
	 * returns the debt rows.
	 */
	private static ListView debtList(DialogFragment debts) {
		ListView list = debts.getDialog().findViewById(R.id.list_summary);
		shadowOf(list).populateItems();
		return list;
	}

	/** Opens Bar La Plaza's debts, pays the first one in full and picks the payment method. */
	private static DialogFragment pay(CustomerDetailActivity detail) throws Exception {
		((Button) detail.findViewById(R.id.butDebts)).performClick();
		// The payment button is pressed before the list is read, then the first row's checkbox
		// selects that debt and the positive button confirms.
		DialogFragment debts = dialog(detail, "contextual_debts");
		debts.getDialog().findViewById(R.id.butPayment).performClick();
		((CheckBox) debtList(debts).getChildAt(0).findViewById(R.id.select_for_payment)).setChecked(true);
		((AlertDialog) debts.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The debts dialog is returned to the caller; the payment method dialog is the next one
		// opened.
		return debts;
	}

	@Test
	public void theDebtsArePaidWithAPaymentMethodAndBecomeAPendingPayment() throws Exception {
		CustomerDetailActivity detail = openCustomer();
		DialogFragment debts = pay(detail);
		DialogFragment method = dialog(detail, "paymentMethod");
		ListView methods = method.getDialog().findViewById(R.id.payment_method_list);
		shadowOf(methods).populateItems();
		// Clicking a method's code selects it; the receipt number is typed before confirming.
		methods.getChildAt(0).findViewById(R.id.text_codex).performClick();
		((TextView) method.getDialog().findViewById(R.id.num_doc_cobro)).setText("REC-1");
		((AlertDialog) method.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Expects one pending payment for C0001 with document REC-1, linked to exactly one debt.
		assertEquals(1, count("select count(*) from cobros where estado = 'PENDIENTE' and codcliente = 'C0001' and doc = 'REC-1'"));
		assertEquals(1, count("select count(*) from cobrosdocumentos"));
		String paid = stringOf("select documento || '=' || importe from cobrosdocumentos");
		// Row order is not fixed, so either debt paid in full is accepted.
		assertEquals(true, paid.equals("F26/00005=80.5") || paid.equals("F26/00006=40.0"));
	}

	@Test
	public void debtsAreNotRefreshedWhilePaymentsArePendingAndAPaymentCannotExceedTheDebt() throws Exception {
		CustomerDetailActivity detail = openCustomer();
		// Adds a pending payment of 5 against F26/00006, then sets that debt's outstanding amount
		// to 30 locally.
		payment("REC-6", "CON", 5, "2026-12-17 09:00:00");
		db().execSQL("update cartera set pendiente = 30 where documento = 'F26/00006'");
		((Button) detail.findViewById(R.id.butDebts)).performClick();
		DialogFragment debts = dialog(detail, "contextual_debts");
		// Refresh is pressed while a payment is pending; the sleep gives any background work time
		// before idling, and the outstanding amount must still be 30.
		debts.getDialog().findViewById(R.id.butRefresh).performClick();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(30, count("select pendiente from cartera where documento = 'F26/00006'"));

		debts.getDialog().findViewById(R.id.butPayment).performClick();
		ListView list = debtList(debts);
		// Row order is not fixed, so the F26/00006 row is located by its document text.
		int row = "F26/00006".equals(((TextView) list.getChildAt(0).findViewById(R.id.document)).getText().toString()) ? 0 : 1;
		CalcField outstanding = list.getChildAt(row).findViewById(R.id.outstanding);
		// The shown outstanding amount is 30 less the pending 5, that is 25.0.
		assertEquals("25.0", ((TextView) outstanding.getDataField()).getText().toString());
		outstanding.getCalcButton().performClick();
		DialogFragment calc = dialog(detail, "calc");
		// Typing 40 exceeds the 25 owed, so the field keeps 25.0.
		type(calc.getView(), R.id.num_C, R.id.num_4, R.id.num_0);
		assertEquals("25.0", ((TextView) outstanding.getDataField()).getText().toString());
		outstanding.getCalcButton().performClick();
		// Typing 10 is accepted and the field then shows 15.0, that is 25 less 10.
		type(dialog(detail, "calc").getView(), R.id.num_C, R.id.num_1, R.id.num_0);
		assertEquals("15.0", ((TextView) outstanding.getDataField()).getText().toString());
	}

	private static void payment(String doc, String method, double amount, String date) {
		// Inserts a pending payment for C0001 and links it to the debt whose document ends in
		// doc's last character, so REC-6 goes to F26/00006. The link uses the highest cobros id,
		// so it relies on this insert being the latest.
		db().execSQL("insert into cobros (idej, fecha, importe, estado, codfp, codcliente, doc) values (1, ?, ?, 'PENDIENTE', ?, 'C0001', ?)",
				new Object[]{date, amount, method, doc});
		db().execSQL("insert into cobrosdocumentos (idej, cobro, documento, importe) values (1, (select max(id) from cobros), ?, ?)",
				new Object[]{"F26/0000" + doc.charAt(doc.length() - 1), amount});
	}

	private PaymentListActivity openPayments() throws Exception {
		// Opens and syncs the menu, then inserts three payments dated now so they count as the
		// day's payments in the summary.
		MainMenuActivity menu = syncDown(openMainMenu("Cocina Sur 2026"));
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		payment("REC-5", "CON", 145.3, today);
		payment("REC-6", "T30", 20, today);
		payment("REC-7", "CON", 20.15, today);
		((Button) menu.findViewById(R.id.butPayments)).performClick();
		// next returns the activity started by the menu's payments button.
		return next(menu, PaymentListActivity.class);
	}

	private static ListView list(PaymentListActivity payments) throws Exception {
		ListView list = ((ListFragment) payments.getSupportFragmentManager().findFragmentById(R.id.payment_list)).getListView();
		// Waits until the three payments are listed, not counting header rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 3);
		return list;
	}

	@Test
	public void theListSendsEveryPendingPayment() throws Exception {
		PaymentListActivity payments = openPayments();
		// The list's send control, once confirmed, sends every pending payment.
		list(payments).findViewWithTag("send").performClick();
		acceptDialog();

		// All three become ENVIADO and the backend receives three ECobros records.
		waitFor(() -> count("select count(*) from cobros where estado = 'ENVIADO'") == 3);
		assertEquals(3, backend.uploaded.get("ECobros").size());
	}

	@Test
	public void theDetailShowsTheLinkedDocumentAndSendsOnlyThatPayment() throws Exception {
		PaymentListActivity payments = openPayments();
		// Clicks the first payment row, whose position is offset by the header count.
		shadowOf(list(payments)).performItemClick(list(payments).getHeaderViewsCount());
		PaymentDetailActivity detail = next(payments, PaymentDetailActivity.class);
		ShadowLooper.idleMainLooper();
		ListView documents = detail.findViewById(R.id.list_summary);
		// The detail lists one linked document, since payment() links each payment to one debt.
		assertEquals(1, documents.getAdapter().getCount());

		detail.findViewById(R.id.syncup_payment).performClick();
		acceptDialog();
		waitFor(() -> count("select count(*) from cobros where estado = 'ENVIADO'") == 1);
		// Only the shown payment is sent: one ENVIADO row and one uploaded record.
		assertEquals(1, backend.uploaded.get("ECobros").size());
	}

	@Test
	public void theDetailDeletesThePaymentWithItsDocuments() throws Exception {
		PaymentListActivity payments = openPayments();
		shadowOf(list(payments)).performItemClick(list(payments).getHeaderViewsCount());
		PaymentDetailActivity detail = next(payments, PaymentDetailActivity.class);
		ShadowLooper.idleMainLooper();
		detail.findViewById(R.id.delete_payment).performClick();
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Of three payments and three links, two of each remain.
		assertEquals(2, count("select count(*) from cobros"));
		assertEquals(2, count("select count(*) from cobrosdocumentos"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletThePaymentDetailOpensBesideTheList() throws Exception {
		// With the xlarge-land qualifiers, the detail opens as a fragment inside the list activity
		// instead of a new activity.
		PaymentListActivity payments = openPayments();
		shadowOf(list(payments)).performItemClick(list(payments).getHeaderViewsCount());
		ShadowLooper.idleMainLooper();

		Fragment detail = payments.getSupportFragmentManager().findFragmentById(R.id.payment_detail_container);
		assertEquals("PENDIENTE", ((IDataComponent) detail.getView().findViewById(R.id.state)).getValue());
		// The first back press removes the detail fragment; the second finishes the activity.
		payments.getOnBackPressedDispatcher().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(null, payments.getSupportFragmentManager().findFragmentById(R.id.payment_detail_container));
		payments.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(payments.isFinishing());
	}

	@Test
	public void theSummarySumsTheDaysPaymentsByMethodAndLiquidatesThem() throws Exception {
		PaymentListActivity payments = openPayments();
		list(payments).findViewWithTag("view_payment_summary").performClick();
		PaymentSummary summary = next(payments, PaymentSummary.class);
		ListView byMethod = summary.findViewById(R.id.list_summary);
		// Two rows, one per method: the cash payments 145.3 and 20.15 sum to 165.45, and the T30
		// payment is 20.0.
		assertEquals(2, byMethod.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			java.util.Map<Object, Object> row = (java.util.Map<Object, Object>) byMethod.getAdapter().getItem(i);
			// Each row is matched by its method name rather than by position.
			assertEquals("Contado".equals(row.get("denofp")) ? "165.45" : "20.0", row.get("importe"));
		}

		summary.findViewById(R.id.but_create_liquidation).performClick();
		acceptDialog();
		// The liquidation holds the day's total, 165.45 + 20.0 = 185.45, rounded to cents for the
		// comparison, and links all three payments; the summary list is empty afterwards.
		assertEquals(1, count("select count(*) from liquidaciones where round(importe, 2) = 185.45"));
		assertEquals(3, count("select count(*) from cobros where idliquidacion = (select id from liquidaciones)"));
		assertEquals(0, byMethod.getAdapter().getCount());
	}
}
