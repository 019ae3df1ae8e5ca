/*
 * Robolectric tests of the customer list, the customer detail and the new-customer dialog, all for
 * company "Cocina Sur 2026" after a sync down. openCustomers opens the main menu, syncs it and
 * runs an optional hook before tapping the customers button. Rows and preferences written in the
 * hook are therefore in place when the list first loads. openFirstCustomer waits for the two
 * synced customers, drains the looper so rows are bound, and taps the first one. Tests compare
 * what the screens show with SQL run through db, count and stringOf on the same database. Some
 * tests change tables after a screen is open and wait for it to catch up.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.components.AddCustomerFragmentDialog;
import com.brivivik.cocosales.customer.CustomerDetailActivity;
import com.brivivik.cocosales.customer.CustomerListActivity;
import com.brivivik.cocosales.util.Utils;

import com.valrotia.mobile.field.DataField;
import com.valrotia.mobile.field.IDataComponent;
import com.valrotia.mobile.field.ReferenceComboDataField;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

public class CustomerTest extends AppTestCase {

	private CustomerListActivity openCustomers() throws Exception {
		return openCustomers(() -> { });
	}

	/** The same, running beforeList once the data is synced down. */
	private CustomerListActivity openCustomers(Runnable beforeList) throws Exception {
		MainMenuActivity menu = openMainMenu("Cocina Sur 2026");
		menu = syncDown(menu);
		// Runs after syncDown and before the list opens, so whatever it writes is part of the
		// list's first load.
		beforeList.run();
		((Button) menu.findViewById(R.id.butCustomers)).performClick();
		return next(menu, CustomerListActivity.class);
	}

	private static RecyclerView list(CustomerListActivity customers) {
		return customers.findViewById(R.id.rv_customer_list);
	}

	@Test
	public void theListShowsTheCompanyCustomersAndSearchesThem() throws Exception {
		CustomerListActivity customers = openCustomers();
		// The synced data holds two customers; the search text "ruiz" leaves one of them.
		waitFor(() -> list(customers).getAdapter().getItemCount() == 2);

		((EditText) customers.findViewById(R.id.et_search)).setText("ruiz");
		waitFor(() -> list(customers).getAdapter().getItemCount() == 1);
	}

	/** Picks a group in the drawer and checks that its groups can be seen over the list. */
	private static void pickGroup(CustomerListActivity customers, String group) {
		// pickInDrawer returns the drawer's group list, whose height and background are then
		// checked.
		ListView groups = pickInDrawer(customers.findViewById(R.id.sliding_drawer), group);
		assertTrue(groups.getHeight() > 0 && groups.getBackground() != null);
	}

	@Test
	public void theGroupDrawerFiltersTheListByOneGroupAfterAnother() throws Exception {
		CustomerListActivity customers = openCustomers();
		// C0002 gets a comma-separated list of two group ids; the filters below must find it
		// through one entry of that list.
		db().execSQL("update clientes set idgrupo = 'G2,G12' where codex = 'C0002'");
		waitFor(() -> list(customers).getAdapter().getItemCount() == 2);
		// The drawer's group list is expected to hold three entries for the synced data.
		assertEquals(3, ((ListView) customers.findViewById(R.id.list_customer_group)).getAdapter().getCount());

		pickGroup(customers, "Restaurantes");
		waitFor(() -> list(customers).getAdapter().getItemCount() == 1);
		screenshot(customers, "customer_groups");
		pickGroup(customers, "Tiendas");
		// The wait needs both one remaining row and that row's codex being "C0002", so a single
		// wrong customer does not pass.
		waitFor(() -> list(customers).getAdapter().getItemCount() == 1
				&& "C0002".equals(((TextView) list(customers).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.codex)).getText().toString()));
	}

	@Test
	public void aCustomerWithADocumentSentTodayKeepsTheTodayIcon() throws Exception {
		// Sets the app clock to the real time so that "today" in the app matches the date written
		// with new Date() in the hook.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		CustomerListActivity customers = openCustomers(() -> {
			// Turns on the today notice and adds a sent order for C0001 dated now, before the list
			// loads.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("MOSTRAR_AVISO_DOCUMENTOS_HOY", true).commit();
			db().execSQL("insert into documentos (idej, codex, tipodoc, estado, codcliente, fecha) values (1, 'P2600041', 'P', 'ENVIADO', 'C0001', ?)",
					new Object[]{Utils.SDF_DB.format(new Date())});
		});
		waitFor(() -> list(customers).getAdapter().getItemCount() == 2);
		ShadowLooper.idleMainLooper();

		// The first row must show the today icon and the second must keep it hidden.
		assertEquals(View.VISIBLE, list(customers).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.added_to_cart).getVisibility());
		assertEquals(View.INVISIBLE, list(customers).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.added_to_cart).getVisibility());
	}

	private CustomerDetailActivity openFirstCustomer() throws Exception {
		return openFirstCustomer(openCustomers());
	}

	private CustomerDetailActivity openFirstCustomer(CustomerListActivity customers) throws Exception {
		waitFor(() -> list(customers).getAdapter().getItemCount() == 2);
		ShadowLooper.idleMainLooper();
		list(customers).findViewHolderForAdapterPosition(0).itemView.performClick();
		CustomerDetailActivity detail = next(customers, CustomerDetailActivity.class);
		ShadowLooper.idleMainLooper();
		return detail;
	}

	@Test
	public void aTapOpensTheCustomerDetail() throws Exception {
		CustomerListActivity customers = openCustomers(() -> db().execSQL("insert into cobros (idej, fecha, importe, estado, codfp, codcliente, doc)"
				+ " values (1, '2026-12-17 09:00:00', 65, 'PENDIENTE', 'CON', 'C0001', 'REC-1')"));
		// The two delegations are inserted after the list opened but before the detail opens, so
		// the detail's delegation list must hold both.
		for (String delegation : new String[]{"D1", "D2"}) {
			ContentValues row = new ContentValues();
			row.put("idej", 1);
			row.put("codcliente", "C0001");
			row.put("codex", delegation);
			row.put("nomcom", "Bar La Plaza " + delegation);
			db().insert("delegaciones", null, row);
		}
		waitFor(() -> list(customers).getAdapter().getItemCount() == 2);
		ShadowLooper.idleMainLooper();
		// The list's pending column must read "55.5", and the detail below shows the same figure
		// with a euro sign.
		assertEquals("55.5", ((TextView) list(customers).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pendiente)).getText().toString());
		CustomerDetailActivity detail = openFirstCustomer(customers);

		screenshot(detail, "customer_detail");
		// The detail shows the name through the view tagged "nomcom"; it is expected to have two
		// rate buttons, three document buttons and two delegations.
		assertEquals("Bar La Plaza", ((IDataComponent) detail.findViewById(android.R.id.content).findViewWithTag("nomcom")).getValue());
		assertEquals("55.5€", ((IDataComponent) detail.findViewById(R.id.pendiente)).getValue().toString());
		RadioGroup rates = detail.findViewById(R.id.customer_tarifas_radiogroup);
		assertEquals(2, rates.getChildCount());
		LinearLayout documents = detail.findViewById(R.id.customer_doc_button_panel);
		assertEquals(3, documents.getChildCount());
		assertEquals(2, ((ListView) detail.findViewById(R.id.list_delegations)).getAdapter().getCount());
	}

	@Test
	public void aNewCustomerIsStoredPendingWithACodeFromSeriesC() throws Exception {
		CustomerListActivity customers = openCustomers();
		// Fills the name and rate of a new customer, then saves it with the positive button.
		AddCustomerFragmentDialog dialog = openNewCustomer(customers);
		View panel = dialog.getDialog().findViewById(android.R.id.content);
		((TextView) ((DataField) panel.findViewWithTag("nomcom")).getDataField()).setText("Casa Nueva");
		ReferenceComboDataField rate = (ReferenceComboDataField) panel.findViewWithTag("codtarifa");
		// fill loads the rate choices; the spinner adapter appears later, hence the wait.
		rate.fill();
		waitFor(() -> ((Spinner) rate.getDataField()).getAdapter() != null);
		Spinner rates = (Spinner) rate.getDataField();
		// Selects the rate whose map entry "codex" is "2"; if none matches, the spinner keeps its
		// current selection and the rate check below fails.
		for (int i = 0; i < rates.getAdapter().getCount(); i++) {
			if ("2".equals(((java.util.Map) rates.getAdapter().getItem(i)).get("codex"))) {
				rates.setSelection(i);
			}
		}
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The new customer must be stored as PENDIENTE with code C0003. Afterwards the series C
		// counter reads 4, one past the number just used.
		assertEquals("C0003", stringOf("select codex from clientes where nomcom = 'Casa Nueva' and estado = 'PENDIENTE' and idej = 1"));
		assertEquals("2", stringOf("select codtarifa from clientes where nomcom = 'Casa Nueva'"));
		assertEquals(4, count("select contador from series where tipodoc = 'C' and idej = 1"));
	}

	@Test
	public void aNewCustomerWithoutNameIsRefused() throws Exception {
		AddCustomerFragmentDialog dialog = openNewCustomer(openCustomers());
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(2, count("select count(*) from clientes"));
	}

	private static AddCustomerFragmentDialog openNewCustomer(CustomerListActivity customers) throws Exception {
		Button add = customers.findViewById(R.id.butAdd);
		// The visibility check fails on a hidden add button before the dialog lookup can fail in a
		// less clear way.
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		return (AddCustomerFragmentDialog) dialog(customers, "add_customer");
	}

	@Test
	public void theDocumentsButtonListsTheCustomerDocuments() throws Exception {
		CustomerDetailActivity detail = openFirstCustomer();
		// A sent document for C0001 is written after the detail is open; the documents button must
		// then list exactly it.
		ContentValues document = new ContentValues();
		document.put("idej", 1);
		document.put("codex", "P2600040");
		document.put("tipodoc", "P");
		document.put("estado", "ENVIADO");
		document.put("codcliente", "C0001");
		document.put("fecha", "2026-12-01 09:00:00");
		db().insert("documentos", null, document);
		((Button) detail.findViewById(R.id.butDocs)).performClick();

		ListView documents = dialog(detail, "contextual_docs").getDialog().findViewById(R.id.list_summary);
		assertEquals(1, documents.getAdapter().getCount());
	}

}
