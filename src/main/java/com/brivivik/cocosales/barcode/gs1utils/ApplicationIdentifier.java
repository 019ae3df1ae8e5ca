package com.brivivik.cocosales.barcode.gs1utils;

/**
 * The GS1 application identifiers the app reads from a scanned element string: the AI prefix, the
 * length of its data (fixed, or the maximum of a variable field) and how the data is read.
 */
public enum ApplicationIdentifier {
    GTIN("01", 14, true, Type.GTIN),
    BATCH_OR_LOT_NUMBER("10", 20, false, Type.TEXT),
    BEST_BEFORE_DATE("15", 6, true, Type.DATE),
    EXPIRATION_DATE("17", 6, true, Type.DATE),
    /** 310n: the fourth digit n of the AI is the number of decimals of the six digits. */
    ITEM_NET_WEIGHT_KG("310", 6, true, Type.DECIMAL);

    enum Type { GTIN, TEXT, DATE, DECIMAL }

    final String prefix;
    final int length;
    final boolean fixedLength;
    final Type type;

    ApplicationIdentifier(String prefix, int length, boolean fixedLength, Type type) {
        this.prefix = prefix;
        this.length = length;
        this.fixedLength = fixedLength;
        this.type = type;
    }

    /** Length of the AI itself as written in the element string. */
    int aiLength() {
        return type == Type.DECIMAL ? prefix.length() + 1 : prefix.length();
    }
}
