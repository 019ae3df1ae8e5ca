/*
 * Checks barcode rules without starting the app: GS1 check digits and SSCC format, GS1 element
 * strings in scanned and printed form, and article code, lot and weight taken from barcode masks.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivivik.cocosales.barcode.BarcodeUtils;
import com.brivivik.cocosales.barcode.gs1utils.ApplicationIdentifier;
import com.brivivik.cocosales.barcode.gs1utils.CheckDigit;
import com.brivivik.cocosales.barcode.gs1utils.ElementStrings;
import com.brivivik.cocosales.barcode.gs1utils.SSCC;

import org.junit.Test;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Map;

/** The GS1 parsing and check-digit rules, and the barcode mask rules. */
public class BarcodeRulesTest {

	/**
	 * Formats in the default time zone, so dates compare as calendar days.
	 */
	private static String day(java.util.Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	@Test
	public void checkDigitsFollowTheGs1ModTenRule() {
		// For 08412345678905, the digits before the check, weighted 3 and 1 alternately from the
		// right, sum to 105, so the check digit is 10 - 5 = 5 and a final 4 fails.
		assertTrue(CheckDigit.isValid("08412345678905"));
		assertFalse(CheckDigit.isValid("08412345678904"));
		assertTrue(CheckDigit.isValid("106141411234567897"));
		assertEquals("106141411234567897", SSCC.validateFormatAndCheckDigit("106141411234567897"));
		assertThrows(() -> SSCC.validateFormatAndCheckDigit("106141411234567890"));
		assertThrows(() -> SSCC.validateFormat("10614141123456789"));
	}

	/**
	 * Passes only on IllegalArgumentException; other exceptions propagate, and a normal return
	 * fails.
	 */
	private static void assertThrows(Runnable code) {
		try {
			code.run();
		} catch (IllegalArgumentException expected) {
			return;
		}
		throw new AssertionError("no IllegalArgumentException");
	}

	@Test
	public void elementStringsAreReadAsScannedOrAsPrinted() {
		// ]C1 is the GS1-128 prefix; 3102 gives 001250 two decimals (12.50 kg); the group
		// separator ends the variable-length lot; best-before day 00 means the month's last day,
		// in leap 2028 the 29th.
		ElementStrings.ParseResult scanned = ElementStrings.parse("]C10108412345678905" + "3102001250" + "10AB-12\u001D" + "15280200");
		assertNull(scanned.getErrorMessage());
		assertEquals("08412345678905", scanned.getString(ApplicationIdentifier.GTIN));
		assertEquals(new BigDecimal("12.50"), scanned.getDecimal(ApplicationIdentifier.ITEM_NET_WEIGHT_KG));
		assertEquals("AB-12", scanned.getString(ApplicationIdentifier.BATCH_OR_LOT_NUMBER));
		assertEquals("2028-02-29", day(scanned.getDate(ApplicationIdentifier.BEST_BEFORE_DATE)));

		ElementStrings.ParseResult printed = ElementStrings.parse("(01)08412345678905(17)261231(10)L42");
		assertEquals("2026-12-31", day(printed.getDate(ApplicationIdentifier.EXPIRATION_DATE)));
		assertEquals("L42", printed.getString(ApplicationIdentifier.BATCH_OR_LOT_NUMBER));
	}

	@Test
	public void badElementStringsReportWhatIsWrong() {
		// Each input breaks one rule: a wrong GTIN check digit, month 13, the value after AI 99, a
		// cut-short GTIN; digits without an AI yield no GTIN.
		assertNotNull(ElementStrings.parse("0108412345678904").getErrorMessage());
		assertNotNull(ElementStrings.parse("0108412345678905" + "17261331").getErrorMessage());
		assertNotNull(ElementStrings.parse("0108412345678905" + "99XYZ").getErrorMessage());
		assertNotNull(ElementStrings.parse("01084123456789").getErrorMessage());
		assertNull(ElementStrings.parse("8412345678905").getString(ApplicationIdentifier.GTIN));
	}

	@Test
	public void masksTakeCodeLotAndWeightAndRespectTheirFixedLetters() {
		// A mask's first letter must match literally, # is the code and * the lot; by these values
		// @@ and &&& hold the weight's whole part and thousandths, so 01 and 500 give 1.5.
		String[] masks = {"L#####*****", "W#####@@&&&"};
		Map<String, Object> lot = BarcodeUtils.parseMask("LCON01L2601", masks);
		assertEquals("CON01", lot.get("cdar"));
		assertEquals("L2601", lot.get("lote"));
		assertNull(lot.get("weight"));

		Map<String, Object> weight = BarcodeUtils.parseMask("WACE0201500", masks);
		assertEquals("ACE02", weight.get("cdar"));
		assertEquals(1.5, (Double) weight.get("weight"), 0);
		assertEquals(200, weight.get("RESULT_CODE"));

		// A wrong fixed letter or a too-short code gives an empty map, not an error.
		assertTrue(BarcodeUtils.parseMask("XACE0201500", masks).isEmpty());
		assertTrue(BarcodeUtils.parseMask("12345", masks).isEmpty());
	}
}
