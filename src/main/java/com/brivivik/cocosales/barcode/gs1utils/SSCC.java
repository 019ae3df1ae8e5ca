package com.brivivik.cocosales.barcode.gs1utils;

/**
 * SSCC length is fixed
 * SSCC checkdigit is validated
 */
public final class SSCC {
    public static final int LENGTH = 18;

    /**
     * Checks only the digits and the fixed length of 18. The check digit is not examined here.
     */
    public static boolean isSSCC(final String SSCC) {
        return Internals.isDigits(SSCC)
                && (SSCC.length() == LENGTH);
    }

    public static boolean isValid(final String SSCC) {
        return isSSCC(SSCC)
                && CheckDigit.isValid(SSCC);
    }

    /**
     * Validates the Format
     */
    public static String validateFormat(final String SSCC) {
        return Internals.validateFormat("SSCC", LENGTH, SSCC);
    }

    /**
     * Validates the Format and Check Digit
     */
    public static String validateFormatAndCheckDigit(final String SSCC) {
        // The check digit is verified only after the format passes.
        String d = validateFormat(SSCC);
        return CheckDigit.validate(d);
    }
}
