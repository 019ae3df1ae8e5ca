/*
 * Maps template file names to receipt layouts, filling the table lazily on the first lookup.
 */
package com.brivivik.cocosales.util.print;

import com.brivivik.cocosales.util.print.format.ReceiptFormat;
import com.brivivik.cocosales.util.print.format.ReceiptFormatMarabans;
import com.brivivik.cocosales.util.print.format.ReceiptFormatRivadullaMatricial;
import com.brivivik.cocosales.util.print.format.ReceiptFormatZPL;

import java.util.HashMap;

public class ReceiptManager {
    private static HashMap<String, IReceiptFormat> receipts = new HashMap<String, IReceiptFormat>();

    private static void initialize() {
        receipts.put(null, new ReceiptFormat());
        receipts.put("", new ReceiptFormat());
        receipts.put("bama.template", new ReceiptFormatZPL());
        receipts.put("marabans.template", new ReceiptFormatMarabans());
        receipts.put("rivadulla.template", new ReceiptFormatRivadullaMatricial());
    }

    /**
     * Null and the empty string both select the default ReceiptFormat, since HashMap allows a null
     * key. Any other name not in the table returns null, so callers get no layout for an unknown
     * template.
     */
    public static IReceiptFormat getInstance(String template) {
        if (receipts.isEmpty()) {
            initialize();
        }
        return receipts.get(template);
    }
}
