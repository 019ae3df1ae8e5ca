package com.brivivik.cocosales.barcode.gs1utils;

/**
 * The GS1 mod-10 check digit: from the right, the digits before the check digit are weighted
 * 3, 1, 3, ... and the check digit brings the sum to a multiple of ten.
 */
public final class CheckDigit {

    private CheckDigit() {
    }

    /** Check digit for the digits that precede it. */
    static int calculate(final String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10;
    }

    /** Whether the last digit of a digit string is the check digit of the others. */
    public static boolean isValid(final String digits) {
        if (!Internals.isDigits(digits) || digits.length() < 2) {
            return false;
        }
        int last = digits.length() - 1;
        return calculate(digits.substring(0, last)) == digits.charAt(last) - '0';
    }

    /** Returns the digits when their check digit is right; otherwise throws. */
    public static String validate(final String digits) {
        if (!isValid(digits)) {
            throw new IllegalArgumentException("Wrong check digit: " + digits);
        }
        return digits;
    }
}
