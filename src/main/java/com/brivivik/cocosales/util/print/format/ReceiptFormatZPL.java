/*
 * Renders one sales document as ZPL text for a label 500 dots wide: a header with store fiscal
 * data, document and client fields and column headings, one row per line item (plus a lot row when
 * lots are enabled), and a footer with a row per tax rate, the summed base, tax and eqv, and the
 * grand total. getDocument drives the work: it rebuilds the character tables, adds box counts to
 * the lines, lays items out below y=420, groups them with buildTaxes into the static docTaxes and
 * only then calls caculateTaxes, which reads that field. The label length and the footer origin
 * are both derived from the item count.
 */
package com.brivivik.cocosales.util.print.format;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.brivivik.cocosales.util.print.IReceiptFormat;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class ReceiptFormatZPL implements IReceiptFormat {
    private static SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
    protected static SimpleDateFormat sdfAndroid5Fallback = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);
    /**
     * The only date format formatDate writes: day/month/two-digit year.
     */
    private static SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
    private static SimpleDateFormat sdfFormattedWithHour = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.ENGLISH);

    /**
     * Tax groups keyed by rate, written by getDocument from buildTaxes and read by caculateTaxes;
     * it must be assigned before caculateTaxes runs.
     */
    public static HashMap<Object, Hashtable> docTaxes = null;

    public static HashMap<String, String> escChars = null;

    /**
     * Rebuilds the table on every call. Keys are the hexadecimal strings "1" to "F" and "10" to
     * "17", and each value is ESC, the letter a and one char whose code equals the key read as
     * hex, e.g. "A" gives 10 and "10" gives 16.
     */
    public static void buildEscapeChars() {
        escChars = new HashMap<String, String>();
        escChars.put("1", "" + ((char) 0x1b) + "a" + ((char) 1));
        escChars.put("2", "" + ((char) 0x1b) + "a" + ((char) 2));
        escChars.put("3", "" + ((char) 0x1b) + "a" + ((char) 3));
        escChars.put("4", "" + ((char) 0x1b) + "a" + ((char) 4));
        escChars.put("5", "" + ((char) 0x1b) + "a" + ((char) 5));
        escChars.put("6", "" + ((char) 0x1b) + "a" + ((char) 6));
        escChars.put("7", "" + ((char) 0x1b) + "a" + ((char) 7));
        escChars.put("8", "" + ((char) 0x1b) + "a" + ((char) 8));
        escChars.put("9", "" + ((char) 0x1b) + "a" + ((char) 9));
        escChars.put("A", "" + ((char) 0x1b) + "a" + ((char) 10));
        escChars.put("B", "" + ((char) 0x1b) + "a" + ((char) 11));
        escChars.put("C", "" + ((char) 0x1b) + "a" + ((char) 12));
        escChars.put("D", "" + ((char) 0x1b) + "a" + ((char) 13));
        escChars.put("E", "" + ((char) 0x1b) + "a" + ((char) 14));
        escChars.put("F", "" + ((char) 0x1b) + "a" + ((char) 15));
        escChars.put("10", "" + ((char) 0x1b) + "a" + ((char) 16));
        escChars.put("11", "" + ((char) 0x1b) + "a" + ((char) 17));
        escChars.put("12", "" + ((char) 0x1b) + "a" + ((char) 18));
        escChars.put("13", "" + ((char) 0x1b) + "a" + ((char) 19));
        escChars.put("14", "" + ((char) 0x1b) + "a" + ((char) 20));
        escChars.put("15", "" + ((char) 0x1b) + "a" + ((char) 21));
        escChars.put("16", "" + ((char) 0x1b) + "a" + ((char) 22));
        escChars.put("17", "" + ((char) 0x1b) + "a" + ((char) 23));
    }

    /**
     * Filled by buildSpecialChars; replaceSpecialChars needs it built first or its lookup throws
     * NullPointerException.
     */
    private static Hashtable<Character, Character> specialChars;

    /**
     * Maps Spanish accented vowels, ñ, ç, the ordinal marks and the middle dot to plain ASCII;
     * upper- and lower-case forms are listed separately.
     */
    public static void buildSpecialChars() {
        specialChars = new Hashtable<Character, Character>();
        specialChars.put("º".charAt(0), "-".charAt(0));
        specialChars.put("ª".charAt(0), "-".charAt(0));
        specialChars.put("Ñ".charAt(0), "N".charAt(0));
        specialChars.put("ñ".charAt(0), "n".charAt(0));
        specialChars.put("ç".charAt(0), "c".charAt(0));
        specialChars.put("Ç".charAt(0), "C".charAt(0));
        specialChars.put("á".charAt(0), "a".charAt(0));
        specialChars.put("é".charAt(0), "e".charAt(0));
        specialChars.put("í".charAt(0), "i".charAt(0));
        specialChars.put("ó".charAt(0), "o".charAt(0));
        specialChars.put("ú".charAt(0), "u".charAt(0));
        specialChars.put("Á".charAt(0), "A".charAt(0));
        specialChars.put("É".charAt(0), "E".charAt(0));
        specialChars.put("Í".charAt(0), "I".charAt(0));
        specialChars.put("Ó".charAt(0), "O".charAt(0));
        specialChars.put("Ú".charAt(0), "U".charAt(0));
        specialChars.put("·".charAt(0), ".".charAt(0));
    }

    /**
     * This layout has no template text and returns an empty string.
     */
    @Override
	public String getTemplate() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

    /**
     * Walks the text one char at a time, swapping each mapped char and keeping the rest, e.g.
     * "Ñandú·1" becomes "Nandu.1". A null text throws NullPointerException.
     */
    public static String replaceSpecialChars(String text) {
        String answ = "";
        int currentCharPos = 0;
        while (currentCharPos < text.length()) {
            if (specialChars.get(text.charAt(currentCharPos)) != null)
                answ += specialChars.get(text.charAt(currentCharPos)).toString();
            else
                answ += text.charAt(currentCharPos);
            currentCharPos++;
        }
        return answ;
    }

    /**
     * Returns a new result holding each input line with an added "cajas" entry: units divided by
     * the factor of the article's first sell unit marked "C". Without such a unit, or when its
     * factor does not parse, the factor stays 1 and cajas equals uds; e.g. uds 24 with factor 12
     * gives 2.0. A factor of 0 yields Infinity rather than an error.
     */
    protected static EntityResult addBoxesToLines(EntityResult lines, WeakReference<Context> context) {
        EntityResult linesWithBoxes = new EntityResult();
        for (int i = 0; i < lines.calculateRecordNumber(); i++) {
            Hashtable<Object, Object> currentLine = lines.getRecordValues(i);
            String codArticulo = currentLine.get("codarticulo").toString();
            // Called for every line before Data.SellUnits is queried for that article.
            Utils.registerSellingUnits(codArticulo, context);
            double uds = Double.parseDouble(currentLine.get("uds").toString());
            EntityResult sellunits = Data.SellUnits.getSellUnits(codArticulo);
            double factor = 1d;
            int u = 0;
            while (u < sellunits.calculateRecordNumber()) {
                Hashtable<Object, Object> cuRate = sellunits.getRecordValues(u);
                if (cuRate.containsKey("unidadventa") && cuRate.get("unidadventa").equals("C")) {
                    try {
                        factor = Double.parseDouble(cuRate.get("factor").toString());
                    } catch (Exception e) {
                    }
                    // The loop stops at the first "C" unit even when its factor failed to parse.
                    break;
                }
                u++;
            }
            double nCajas = uds / factor;
            currentLine.put("cajas", nCajas);
            // Lines keep their original index in the new result.
            linesWithBoxes.addRecord(currentLine, i);
        }
        return linesWithBoxes;
    }

    /**
     * Returns the full ZPL text, or an empty string when anything inside the try throws, since the
     * exception is only logged. Missing document or client fields read before the try throw out of
     * this method instead.
     */
    @Override
    public String getDocument(String receipt, Hashtable extraInfo, Hashtable<Object, Object> datosCliente,
                              Hashtable<Object, Object> datosDoc, EntityResult lineas, SharedPreferences sharedPreferences,
                              WeakReference<Context> context, int iva) {
        // Both character tables are rebuilt on each call before any text is converted.
        buildEscapeChars();
        buildSpecialChars();
        lineas = addBoxesToLines(lineas, context);
        String answ = "";
        boolean permitirLotes = sharedPreferences.getBoolean("PERMITIR_LOTES", SyncDownSettings.DEFAULT_PERMITIR_LOTES);
        boolean imprimirDatosFiscales = sharedPreferences.getBoolean("IMPRIMIR_DATOS_FISCALES", SyncDownSettings.DEFAULT_IMPRIMIR_DATOS_FISCALES);
        // The stored value is split on a literal pipe; Pattern.quote is needed because a bare | is
        // regex alternation.
        String[] datosFiscales = sharedPreferences.getString("DATOS_FISCALES", "").split(Pattern.quote("|"));
        String nombreTienda = "";
        String cif = "";
        String direccion = "";
        // Fiscal data is used only with exactly three parts and printing enabled, read as
        // CIF|address|store name; e.g. "X|Y|Z" gives cif X, direccion Y and nombreTienda Z.
        // Otherwise all three stay empty. Only these three fields go through replaceSpecialChars.
        if (datosFiscales.length == 3 && imprimirDatosFiscales) {
            nombreTienda = ReceiptFormatZPL.replaceSpecialChars(datosFiscales[2]);
            cif = ReceiptFormatZPL.replaceSpecialChars(datosFiscales[0]);
            direccion = ReceiptFormatZPL.replaceSpecialChars(datosFiscales[1]);
        }
        String docType = datosDoc.get("tipodocumento").toString();
        String docName = datosDoc.get("codex").toString();
        String docDate = datosDoc.get("fecha").toString();
        // formatDate yields an empty string when the stored date does not parse.
        docDate = ReceiptFormatZPL.formatDate(docDate);
        String clientName = datosCliente.get("nomcom").toString();
        String clienteRSNombre = datosCliente.get("nomfis").toString();
        String clienteRSCIF = datosCliente.get("cif").toString();
        String clienteRSDomicilio = datosCliente.get("direccion").toString() + ", " + datosCliente.get("poblacion").toString() + ", CP:" + datosCliente.get("cpostal").toString();
        try {
            // Recargo applies only when the client's value is exactly "1".
            boolean hasRecargo = datosCliente.get("recargo").toString().equals("1");
            double dto = Double.parseDouble(datosCliente.get("dto").toString());
            // The "^LL%d" placeholder in the header is replaced with the label length; all other
            // header text, including any percent sign, is kept as is.
            String receiptHeader = "^XA" +
                    "^PON" +
                    "^PW500" +
                    "^MNN" +
                    "^LL%d" + // label length, filled in once the footer position is known
                    "^LH0,0" +
                    "\r\n^FO60,60" +
                    "\r\n^A0,N,50,50" +
                    "\r\n^FD" + nombreTienda + "^FS" +
                    "\r\n^FO60,105" +
                    "\r\n^A0,N,30,30" +
                    "\r\n^FDCIF:" + cif + "^FS" +
                    "\r\n^FO60,135" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FD" + direccion + "^FS" +
                    "\r\n^FO60,160" +
                    "\r\n^GB350,5,5,B,0^FS" +
                    "\r\n^FO60,190" +
                    "\r\n^A0,N,25,25" +
                    "\r\n^FD" + docType + ":^FS" +
                    "\r\n^FO225,190" +
                    "\r\n^A0,N,25,25" +
                    "\r\n^FD" + docName + "^FS" +
                    "\r\n^FO60,220" +
                    "\r\n^A0,N,25,25" +
                    "\r\n^FDFecha:^FS" +
                    "\r\n^FO225,220" +
                    "\r\n^A0,N,25,25" +
                    "\r\n^FD" + docDate + "^FS" +
                    "\r\n^FO60,250" +
                    "\r\n^A0,N,25,25" +
                    "\r\n^FD" + clientName + "^FS" +
                    "\r\n^FO60,280" +
                    "\r\n^A0,N,25,25" +
                    "\r\n^FD" + clienteRSNombre + "^FS" +
                    "\r\n^FO60,310" +
                    "\r\n^A0,N,25,25" +
                    "\r\n^FD" + clienteRSCIF + "^FS" +
                    "\r\n^FO60,340" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FD" + clienteRSDomicilio + "^FS" +
                    "\r\n^FO05,390" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDArticulo^FS" +
                    "\r\n^FO250,390" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDUd./Kg.^FS" +
                    "\r\n^FO320,390" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDPVP^FS" +
                    "\r\n^FO370,390" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDDto(%)^FS" +
                    "\r\n^FO420,390" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDTotal^FS" +
                    "\r\n^FO10,410" +
                    "\r\n^GB450,5,5,B,0^FS";
            // Moves the label home down to y=420, so item rows below use offsets from the end of
            // the header.
            String receiptContent = String.format("^LH0,%d", 420);
            // Each item takes 80 dots with lots (the item row plus a lot row 20 below it) and 30
            // without.
            int deltaNextLine = permitirLotes ? 80 : 30;
            for (int nLinea = 0; nLinea < lineas.calculateRecordNumber(); nLinea++) {
                // Vertical offset of the row: the third item without lots sits at 2 × 30 = 60.
                int currentX = nLinea * deltaNextLine;
                Hashtable nextLine = lineas.getRecordValues(nLinea);
                // Line total is uds × pvp less the line discount, rounded to 2 places: 3 × 2.50
                // with dto 10 gives 6.75. The client-wide dto used in buildTaxes is not applied
                // here.
                double totalLine = Utils.round(Double.parseDouble(nextLine.get("uds").toString())
                        * Double.parseDouble(nextLine.get("pvp").toString())
                        * (1.0 - Double.parseDouble(nextLine.get("dto").toString()) / 100.0), 2);
                String lineContent = "^FO05," + currentX +
                        "\r\n^A0,N,15,15" +
                        "\r\n^FD" + nextLine.get("articulo") + "^FS\r\n" +
                        "^FO260," + (currentX) +
                        "\r\n^A0,N,20,20" +
                        "\r\n^FD" + nextLine.get("uds") + "^FS\r\n" +
                        "^FO320," + (currentX) +
                        "\r\n^A0,N,20,20" +
                        "\r\n^FD" + nextLine.get("pvp") + "^FS\r\n" +
                        "^FO370," + (currentX) +
                        "\r\n^A0,N,15,15" +
                        "\r\n^FD" + nextLine.get("dto") + "^FS\r\n" +
                        "^FO420," + (currentX) +
                        "\r\n^A0,N,20,20" +
                        "\r\n^FD" + totalLine + "^FS\r\n";
                if (permitirLotes) {
                    currentX += 20;
                    lineContent += "^FO05," + currentX + "\r\n^A0,N,20,20" +
                            "\r\n^FD => Lote: " + nextLine.get("lote") + "^FS\r\n";
                }
                receiptContent += lineContent;
            }
            // Footer home sits one row gap after the last item: with two items and no lots, 420 +
            // 3 × 30 = 510.
            long footerHeightPos = 420 + ((long) (lineas.calculateRecordNumber() + 1) * deltaNextLine);
            // The whole footer is passed through String.format at the end
            String receiptFooter = "" +
                    "^LH0,%d" +
                    "\r\n^FO90,0" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDTipo^FS" +
                    "\r\n^FO150,0" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDBase^FS" +
                    "\r\n^FO210,0" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDIVA^FS" +
                    "\r\n^FO270,0" +
                    "\r\n^A0,N,20,20" +
                    "\r\n^FDEqv.^FS" +
                    "\r\n^FO90,20" +
                    "\r\n^GB250,5,5,B,0^FS";
            // Counts the printed tax rows so each gets its own 30-dot step below the column
            // headings.
            int itemHeigth = 0;
            // docTaxes must be set here before caculateTaxes, which reads it instead of taking a
            // parameter. If any line lacks tipo, dto, pvp, uds or recargo, buildTaxes returns
            // null, caculateTaxes then throws, and the catch leaves the result empty.
            docTaxes = ReceiptFormatZPL.buildTaxes(lineas, hasRecargo, dto);
            Hashtable docResume = ReceiptFormatZPL.caculateTaxes();
            // Rows follow HashMap iteration order, not ascending rate.
            Iterator<Map.Entry<Object, Hashtable>> iterator = docTaxes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, Hashtable> entry = iterator.next();
                Object key = entry.getKey();
                Hashtable vals = entry.getValue();
                int yPos = 30 + itemHeigth * 30;
                // type holds the Double rate, so 21 prints as 21.0; the doubled %% becomes a
                // single % once the footer goes through String.format.
                String line_tipo = vals.get("type").toString();
                String line_base = vals.get("base").toString();
                String line_iva = vals.get("tax").toString();
                String line_eqv = vals.get("eqv").toString();
                receiptFooter += "^FO90," + yPos +
                        "\r\n^A0,N,20,20" +
                        "\r\n^FD" + line_tipo + "%%^FS\r\n" +
                        "^FO150," + (yPos) +
                        "\r\n^A0,N,20,20" +
                        "\r\n^FD" + line_base + "^FS\r\n" +
                        "^FO210," + (yPos) +
                        "\r\n^A0,N,20,20" +
                        "\r\n^FD" + line_iva + "^FS\r\n" +
                        "^FO270," + (yPos) +
                        "\r\n^A0,N,20,20" +
                        "\r\n^FD" + line_eqv + "^FS\r\n";
                itemHeigth += 1;
            }
            // The summary rule goes one step below the last tax row, with its totals 15 dots
            // further down; the Total(IVA) line, its rule and the closing text use fixed offsets
            // 180, 230 and 250 whatever the number of rows.
            int ln_resume = (30 + itemHeigth * 30);
            receiptFooter += "^FO90," + ln_resume + "\r\n^GB250,5,5,B,0^FS" +
                    "^FO150," + (ln_resume + 15) +
                    "\r\n^A0,N,25,20" +
                    "\r\n^FD" + docResume.get("base") + "^FS\r\n" +
                    "^FO210," + (ln_resume + 15) +
                    "\r\n^A0,N,25,20" +
                    "\r\n^FD" + docResume.get("tax") + "^FS\r\n" +
                    "^FO270," + (ln_resume + 15) +
                    "\r\n^A0,N,25,20" +
                    "\r\n^FD" + docResume.get("eqv") + "^FS\r\n" +
                    "^FO30,180" +
                    "\r\n^A0,N,40,40" +
                    "\r\n^FDTotal(IVA):^FS" +
                    "\r\n^FO200,180" +
                    "\r\n^A0,N,40,40" +
                    "\r\n^FD " + docResume.get("total") + " Euros^FS" +
                    "\r\n^FO30,230" +
                    "\r\n^GB350,5,5,B,0^FS" +
                    "\r\n^FO30,250" +
                    "\r\n^A0,N,30,30" +
                    "\r\n^FDO noso queixo!^FS" +
                    "\r\n^XZ";
            // Fills the single %d in ^LH0,%d with the footer home; every other % in the footer
            // must already be doubled.
            receiptFooter = String.format(receiptFooter, footerHeightPos);

            // Label length is the footer home plus 400 dots, e.g. 510 + 400 = 910; the parts are
            // joined as header, items, footer.
            answ = String.format("%s%s%s", receiptHeader.replaceFirst(Pattern.quote("^LL%d"), "^LL" + (footerHeightPos + 400)), receiptContent, receiptFooter);
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
        return answ;
    }

    /**
     * Groups lines by tax rate tipo, keyed as a Double so "21" and "21.0" share a group. Per line:
     * base = round(pvp × (1 − dto/100) × uds, 2), then for a non-zero client dto round(base × (1 −
     * dto/100), 2); cuota = round(rate/100 × base, 2); eqv = round(base × recargo/100, 2), with
     * recargo 0 for clients without it. E.g. pvp 10, uds 2, line dto 0, client dto 5, rate 21
     * gives base 19.00 and cuota 3.99.
     */
    protected static HashMap<Object, Hashtable> buildTaxes(EntityResult lineas, boolean has_recargo, double dto) {
        HashMap<Object, Hashtable> totals = new HashMap<Object, Hashtable>();
        for (int i = 0; i < lineas.calculateRecordNumber(); i++) {
            Hashtable<Object, Object> line = lineas.getRecordValues(i);
            // One incomplete line discards all groups and returns null, not a partial map.
            if (line.get("tipo") == null || line.get("dto") == null || line.get("pvp") == null || line.get("uds") == null || line.get("recargo") == null) {
                totals = null;
                break;
            }
            double t = Double.valueOf(line.get("tipo").toString());
            double ldto = Double.valueOf(line.get("dto").toString());
            double lpvp = Double.valueOf(line.get("pvp").toString());
            double luds = Double.valueOf(line.get("uds").toString());
            double r = 0;
            // The line's recargo is read only for recargo clients, though it must be present on
            // every line for the check above to pass.
            if (has_recargo) {
                r = Double.valueOf(line.get("recargo").toString());
            }
            double d1 = ldto / 100;
            double base = lpvp * (1 - d1) * luds;
            base = Utils.round(base, 2);
            if (Math.abs(dto) > 0) {
                base = Utils.round(base * (1 - dto / 100), 2);
            }
            double cuota = Utils.round(t / 100 * base, 2);
            double r1 = r / 100;
            double eqv = Utils.round(base * r1, 2);
            Hashtable nt = null;
            if (totals.containsKey(t)) {
                nt = totals.get(t);
            } else {
                nt = new Hashtable();
                nt.put("type", t);
            }
            // Group sums add the already rounded line values and are not rounded again here.
            if (nt.get("base") == null) {
                nt.put("base", base);
            } else {
                nt.put("base", base + Double.valueOf(nt.get("base").toString()));
            }
            if (nt.get("tax") == null) {
                nt.put("tax", cuota);
            } else {
                nt.put("tax", cuota + Double.valueOf(nt.get("tax").toString()));
            }
            if (nt.get("eqv") == null) {
                nt.put("eqv", eqv);
            } else {
                nt.put("eqv", eqv + Double.valueOf(nt.get("eqv").toString()));
            }
            totals.put(t, nt);
        }
        return totals;
    }

    /**
     * Sums every group of the static docTaxes into base, tax, eqv and a grand total of all three.
     * base and total are rounded to 2 places after each addition; tax and eqv are not. With no
     * groups only total is present, at 0.0. The (double) casts rely on buildTaxes storing Double
     * values.
     */
    protected static Hashtable caculateTaxes() {
        Hashtable totals = new Hashtable();
        totals.put("total", 0.0);
        Iterator<Map.Entry<Object, Hashtable>> iterator = docTaxes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Hashtable> entry = iterator.next();
            Object key = entry.getKey();
            Hashtable vals = entry.getValue();
            if (vals.get("base") != null) {
                if (totals.containsKey("base")) {
                    double actual = (double) totals.get("base");
                    totals.put("base", Utils.round(actual + (double) vals.get("base"), 2));
                } else {
                    totals.put("base", Utils.round((double) vals.get("base"), 2));
                }
                totals.put("total", Utils.round((double) totals.get("total") + (double) vals.get("base"), 2));
            }
            if (vals.get("tax") != null) {
                if (totals.containsKey("tax")) {
                    double actual = (double) totals.get("tax");
                    totals.put("tax", actual + (double) vals.get("tax"));
                } else {
                    totals.put("tax", (double) vals.get("tax"));
                }
                totals.put("total", Utils.round((double) totals.get("total") + (double) vals.get("tax"), 2));
            }
            if (vals.get("eqv") != null) {
                if (totals.containsKey("eqv")) {
                    double actual = (double) totals.get("eqv");
                    totals.put("eqv", actual + (double) vals.get("eqv"));
                } else {
                    totals.put("eqv", (double) vals.get("eqv"));
                }
                totals.put("total", Utils.round((double) totals.get("total") + (double) vals.get("eqv"), 2));
            }
        }
        return totals;
    }

    /**
     * Parses with the database format Utils.SDF_DB and reformats as day/month/two-digit year; any
     * parse failure gives an empty string.
     */
    protected static String formatDate(String date) {
        String answ = "";
        try {
            Date formatedDate = Utils.SDF_DB.parse(date);
            answ = sdfFormatted.format(formatedDate);
        } catch (Exception e) {
        }
        return answ;
    }
}
