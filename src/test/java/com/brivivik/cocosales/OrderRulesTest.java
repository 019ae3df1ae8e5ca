/*
 * Direct tests of OrderUtils and OrderTaxes: line amounts with compound discounts, tax totals
 * grouped by rate with header and payment discounts, a document total read from the database,
 * price and discount choice, and finishing an invoice. Each test first creates a LoginActivity. It
 * then writes rows through insert, which stores every value as text, and calls the rules with
 * worked figures.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.brivivik.cocosales.model.Article;
import com.brivivik.cocosales.model.PriceRateDiscount;
import com.brivivik.cocosales.order.OrderTaxes;
import com.brivivik.cocosales.order.OrderUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The price, discount, tax and total rules that order entry rests on. */
public class OrderRulesTest extends AppTestCase {

	@Before
	public void startApp() {
		Robolectric.buildActivity(LoginActivity.class).create();
	}

	private static void insert(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			// Takes column and value in pairs and stores each value as its String.valueOf text. An
			// odd-length argument list throws ArrayIndexOutOfBoundsException.
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		db().insert(table, null, values);
	}

	@Test
	public void discountsCompoundOnTheUnitPriceRoundedToFourDecimals() {
		// 7 x 1.235 = 8.645 less 10% is 7.7805, giving 7.78 at two decimals and 7.7805 at four. 10
		// x 10 = 100 less 10% is 90, and a further 5% gives 85.5, so the two discounts compound.
		assertEquals(7.78, OrderUtils.calculateBrutoLinea(7, 1.235, 10, 0, 2), 0);
		assertEquals(7.7805, OrderUtils.calculateBrutoLinea(7, 1.235, 10, 0, 4), 0);
		assertEquals(85.5, OrderUtils.calculateBrutoLinea(10, 10, 10, 5, 2), 0);
	}

	@Test
	public void totalsGroupTaxesByRateAndApplyTheHeaderDiscountToEachBase() {
		OrderTaxes taxes = new OrderTaxes();
		taxes.addLine(21, 5.2, 100, 21, 5.2);
		taxes.addLine(10, 1.4, 50, 5, 0.7);
		taxes.addLine(21, 5.2, 20, 4.2, 1.04);
		assertEquals(170, taxes.getTotalBase(), 0);
		assertEquals(120 * 0.21 + 5, taxes.getTotalTax(), 0.001);

		// 5% off each base gives 114 and 47.5. Tax becomes 23.94 + 4.75, and the surcharges 5.2%
		// of 114 = 5.93 and 1.4% of 47.5 = 0.67 are worked out again from the new bases.
		taxes.addBaseDtoHeader(5);
		assertEquals(161.5, taxes.getTotalBase(), 0.001);
		assertEquals(114 * 0.21 + 47.5 * 0.10, taxes.getTotalTax(), 0.001);
		assertEquals(161.5 + 23.94 + 4.75 + 5.93 + 0.67, taxes.getTotalWithTaxes(), 0.001);
	}

	@Test
	public void theHeaderAndPaymentDiscountsKeepTheTotalBaseToTwoDecimals() {
		OrderTaxes taxes = new OrderTaxes();
		// Bases 100.1 and 50.2 less 10% are 90.09 and 45.18, totalling 135.27. A further 3% gives
		// 131.2119, kept as 131.21.
		taxes.addLine(21, 5.2, 100.1, 21.02, 5.21);
		taxes.addLine(10, 1.4, 50.2, 5.02, 0.7);
		taxes.addBaseDtoHeader(10);
		assertEquals(135.27, taxes.getTotalBase(), 0);
		taxes.addDtoPPago(3);
		assertEquals(131.21, taxes.getTotalBase(), 0);
	}

	@Test
	public void aDocumentTotalTakesItsLinesTaxesAndHeaderDiscount() {
		insert("documentos", "id", 7, "idej", 1, "dto", 10);
		insert("lineas", "iddoc", 7, "uds", 2, "pvp", 6.5, "dto", 0, "dto2", 0, "tipo", 10, "recargo", 0);
		insert("lineas", "iddoc", 7, "uds", 12, "pvp", 1.2, "dto", 50, "dto2", 0, "tipo", 21, "recargo", 5.2);

		OrderTaxes taxes = OrderUtils.calculateTotalOrder(7);
		assertEquals(11.7 + 6.48, taxes.getTotalBase(), 0.001);
		assertEquals(Math.round((11.7 + 1.17 + 6.48 + 1.36 + 0.34) * 100) / 100.0, taxes.getTotalWithTaxes(), 0.001);
	}

	@Test
	public void aSpecialPriceOrDiscountAppliesOnlyToASingleMatchAndMarksTheRateE() {
		// Rate 1 prices A1 at 10 and rate 2 at 9; asking with rate "2" must give 9 with rate "2".
		insert("tarifas_articulos", "idej", 1, "codtarifa", "1", "codarticulo", "A1", "pvp", 10);
		insert("tarifas_articulos", "idej", 1, "codtarifa", "2", "codarticulo", "A1", "pvp", 9);
		Article article = new Article(1, 1.0, "A1", "Artículo", "G", "IVA", 21, 10, "", 0, "F", "", "U", null, "", "", "1", 0);

		PriceRateDiscount byRate = OrderUtils.getPriceConditions(article, "C1", null, "2", 0, 1, null);
		assertEquals(9.0, byRate.getPrice(), 0);
		assertEquals("2", byRate.getRate());

		// A customer discount with empty delegation keeps the rate-1 price of 10, adds 7.5% and
		// marks the rate "E".
		insert("descuentosespeciales", "idej", 1, "codcliente", "C1", "coddele", "", "codarticulo", "A1", "dto", 7.5);
		PriceRateDiscount discounted = OrderUtils.getPriceConditions(article, "C1", null, "1", 0, 1, null);
		assertEquals(10.0, discounted.getPrice(), 0);
		assertEquals(7.5, discounted.getDiscount(), 0);
		assertEquals("E", discounted.getRate());

		// Two delegation prices for C1: with no delegation neither applies and the price stays 10.
		// With D2 the price is 7, and with a final argument of "2" it is 9, the rate-2 price.
		insert("preciosespeciales", "idej", 1, "codcliente", "C1", "coddele", "D1", "codarticulo", "A1", "pvp", 8);
		insert("preciosespeciales", "idej", 1, "codcliente", "C1", "coddele", "D2", "codarticulo", "A1", "pvp", 7);
		assertEquals(10.0, OrderUtils.getPriceConditions(article, "C1", null, "1", 0, 1, null).getPrice(), 0);
		assertEquals(7.0, OrderUtils.getPriceConditions(article, "C1", "D2", "1", 0, 1, null).getPrice(), 0);
		assertEquals(9.0, OrderUtils.getPriceConditions(article, "C1", "D2", "1", 0, 1, "2").getPrice(), 0);
	}

	@Test
	public void finishingAgainAnInvoiceOfCompany330KeepsItsReceivable() {
		// Company 330 is set in preferences and an invoice F0007 is written for it. Finishing it
		// must leave exactly one receivable whose documento is "FF0007", the type followed by the
		// code.
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putFloat("IDEJ", 330f).commit();
		insert("documentos", "id", 8, "idej", 330, "tipodoc", "F", "codex", "F0007", "codcliente", "C1", "fpago", "V00", "fecha", "2026-12-17 10:00:00");
		insert("lineas", "iddoc", 8, "uds", 2, "pvp", 10, "dto", 0, "dto2", 0, "tipo", 21, "recargo", 0);

		OrderUtils.finishDocument(8, new java.lang.ref.WeakReference<>(org.robolectric.RuntimeEnvironment.getApplication()));
		assertEquals(1, count("select count(*) from cartera where documento = 'FF0007'"));
	}
}
