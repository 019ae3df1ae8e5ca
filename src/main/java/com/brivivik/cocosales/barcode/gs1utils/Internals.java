package com.brivivik.cocosales.barcode.gs1utils;

/**
 * Format checks shared by the GS1 keys.
 */
final class Internals {

    private Internals() {
    }

    static boolean isDigits(final String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the value when it is made of exactly length digits; otherwise throws an
     * IllegalArgumentException that names the key.
     */
    static String validateFormat(final String name, final int length, final String value) {
        if (!isDigits(value) || value.length() != length) {
            throw new IllegalArgumentException(name + " must be " + length + " digits: " + value);
        }
        return value;
    }
}
