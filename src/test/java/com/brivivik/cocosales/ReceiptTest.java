/*
 * Builds receipt text straight from OrderUtils.getPrintingTemplate, with no printer, for one
 * invoice under different templates. The receipt helper sets the template on document type F and
 * inserts a pending invoice for C0002 with two lines. It returns the text that would be printed,
 * and each test checks line layout, tax groups and totals.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.brivivik.cocosales.order.OrderUtils;

import org.junit.Test;

import java.lang.ref.WeakReference;

/** Receipts as each template lays them out: customer, lines, taxes and totals. */
public class ReceiptTest extends AppTestCase {

	private String receipt(MainMenuActivity menu, String template) {
		db().execSQL("update tiposdocumentos set plantilla = ? where codex = 'F'", new Object[]{template});
		ContentValues row = new ContentValues();
		row.put("idej", 1);
		row.put("codex", "F2600007");
		row.put("tipodoc", "F");
		row.put("estado", "PENDIENTE");
		row.put("codcliente", "C0002");
		row.put("codtarifa", "2");
		row.put("fpago", "T30");
		row.put("dto", 0);
		row.put("fecha", "2026-12-17 10:00:00");
		row.put("fechaservir", "2026-12-18 10:00:00");
		long id = db().insert("documentos", null, row);
		// Each row holds article, units, price, line discount, tax rate, surcharge rate and tax
		// type code, cast back to their types when put into ContentValues.
		Object[][] lines = {{"CON01", 24, 1.05, 0, 21, 5.2, "G"}, {"ACE01", 2, 5.9, 10, 10, 1.4, "R"}};
		for (Object[] l : lines) {
			ContentValues line = new ContentValues();
			line.put("iddoc", id);
			line.put("idej", 1);
			line.put("codarticulo", (String) l[0]);
			line.put("coduv", "U");
			line.put("uds", (Integer) l[1]);
			line.put("pvp", (Double) l[2]);
			line.put("dto", (Integer) l[3]);
			line.put("tipo", (Integer) l[4]);
			line.put("recargo", (Double) l[5]);
			line.put("codtipoimp", (String) l[6]);
			line.put("codtarifa", "2");
			db().insert("lineas", null, line);
		}
		// The document id is passed as text, and the menu activity serves as context through a
		// weak reference.
		return OrderUtils.getPrintingTemplate(String.valueOf(id), new WeakReference<Context>(menu));
	}

	@Test
	public void theDefaultReceiptShowsTheCompanyCountsBoxesAndGroupsTaxesAndSurchargeByRateAfterTheCustomerDiscount() throws Exception {
		String receipt = receipt(syncDown(openMainMenu("Cocina Sur 2026")), "");

		assertTrue(receipt, receipt.contains("Cocina Sur S.L.\nCIF:B11111111\nCalle Mayor 1, Sevilla"));
		// CON01 gives 24 × 1.05 = 25.2, and the 5 percent customer discount brings the base to
		// 23.94 with 5.03 tax and 1.24 surcharge. ACE01 gives 2 × 5.9 = 11.8, less 10 percent is
		// 10.62, less 5 percent is 10.09, with 1.01 tax and 0.14 surcharge.
		assertTrue(receipt, receipt.contains("Atun en aceite 80 g             2.0      24    1.05    25.2"));
		assertTrue(receipt, receipt.contains("Aceite de oliva virgen 1 l      2.0       2     5.9    11.8"));
		assertTrue(receipt, receipt.contains("10.00     10.09      1.01   0.14"));
		assertTrue(receipt, receipt.contains("21.00     23.94      5.03   1.24"));
		// Bases 23.94 + 10.09 = 34.03, taxes 5.03 + 1.01 = 6.04 and surcharges 1.24 + 0.14 = 1.38,
		// giving a total of 41.45.
		assertTrue(receipt, receipt.contains("BASE:    34.03 IVA:    6.04 EQV:    1.38"));
		assertTrue(receipt, receipt.contains("TOTAL:     41.45"));
	}

	@Test
	public void theMarabansReceiptShowsEachLineDiscountAndThePaymentMethod() throws Exception {
		String receipt = receipt(syncDown(openMainMenu("Cocina Sur 2026")), "marabans.template");

		// This layout shows each line after its own discount, 11.8 less 10 percent = 10.62, and
		// prints the document's payment method, T30.
		assertTrue(receipt, receipt.contains("Aceite de oliva virgen 1 l                                 2       5.9    10     10.62"));
		assertTrue(receipt, receipt.contains("Forma de pago: T30"));
		assertTrue(receipt, receipt.contains("TOTAL:     41.45"));
	}
}
