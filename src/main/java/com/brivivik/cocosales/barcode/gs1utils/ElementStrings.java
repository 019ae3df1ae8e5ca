/*
 * Turns a scanned or printed GS1 element string into a ParseResult. parse drops a three-character
 * symbology identifier and rewrites bracketed AIs into GS-separated form. It then walks the data:
 * find matches an AI at the current position, and the field ends after its fixed length or at the
 * next GS. check tests its digits, check digit or date, and the raw text is stored. The
 * ParseResult getters convert that text only when they are asked for it.
 */
package com.brivivik.cocosales.barcode.gs1utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Parser of GS1 element strings, as a scanner sends them (an optional symbology identifier such
 * as ]C1, variable-length fields ended by the FNC1 separator GS) or as printed, with the AIs in
 * brackets: "(01)08412345678905(17)261231(10)L42".
 */
public final class ElementStrings {

    /**
     * Group separator: it ends variable-length fields and takes the place of each bracket pair of
     * the printed form.
     */
    private static final char GS = '\u001D';

    private ElementStrings() {
    }

    /** What a parse found: the data of each identifier, and the first error, if any. */
    public static final class ParseResult {
        /**
         * Raw field text per AI; a repeated AI overwrites the earlier value.
         */
        private final Map<ApplicationIdentifier, String> values = new EnumMap<>(ApplicationIdentifier.class);
        /**
         * Holds a decimal count only for DECIMAL AIs, taken from the digit after the prefix;
         * getDecimal unboxes it, so call getDecimal only for such AIs.
         */
        private final Map<ApplicationIdentifier, Integer> decimals = new EnumMap<>(ApplicationIdentifier.class);
        /**
         * Stays null while parsing succeeds; the loop in parse stops as soon as it is set.
         */
        private String errorMessage;

        public String getString(ApplicationIdentifier ai) {
            return values.get(ai);
        }

        /** A DECIMAL field with its decimals applied, e.g. 3102 001250 gives 12.50. */
        public BigDecimal getDecimal(ApplicationIdentifier ai) {
            String value = values.get(ai);
            return value == null ? null : new BigDecimal(value).movePointLeft(decimals.get(ai));
        }

        /**
         * A YYMMDD field as a date. Day 00 stands for the last day of the month; the century puts
         * the year within 49 years before and 50 after this one.
         */
        public Date getDate(ApplicationIdentifier ai) {
            String value = values.get(ai);
            if (value == null) {
                return null;
            }
            // With this year 2025, "26" gives 2026, while "80" gives 2080, which is 55 years
            // ahead, so it becomes 1980.
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            int year = thisYear - thisYear % 100 + Integer.parseInt(value.substring(0, 2));
            if (year - thisYear >= 51) {
                year -= 100;
            } else if (thisYear - year > 49) {
                year += 100;
            }
            // Calendar months start at 0, so MM 01 becomes 0.
            int month = Integer.parseInt(value.substring(2, 4)) - 1;
            int day = Integer.parseInt(value.substring(4, 6));
            Calendar calendar = Calendar.getInstance();
            // Clearing zeroes the time fields, so the date falls at midnight.
            calendar.clear();
            // Setting day 1 first fixes the month, so getActualMaximum gives that month's length,
            // e.g. 31 for 261200.
            calendar.set(year, month, 1);
            calendar.set(Calendar.DAY_OF_MONTH, day == 0 ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
            return calendar.getTime();
        }

        /** The first problem found, or null when the whole string was read. */
        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public static ParseResult parse(String code) {
        ParseResult result = new ParseResult();
        if (code == null) {
            result.errorMessage = "No code";
            return result;
        }
        // A leading "]" marks a symbology identifier such as ]C1, and its three characters are
        // dropped.
        String data = code.startsWith("]") && code.length() >= 3 ? code.substring(3) : code;
        if (data.startsWith("(")) {
            // Each "(digits)" becomes GS plus the digits, and the leading GS is cut, so
            // "(17)261231(10)L42" becomes "17261231", GS, "10L42".
            data = data.replaceAll("\\((\\d+)\\)", GS + "$1").substring(1);
        }
        int position = 0;
        while (position < data.length() && result.errorMessage == null) {
            // GS before a fixed-length field, or a doubled GS, is simply skipped.
            if (data.charAt(position) == GS) {
                position++;
                continue;
            }
            ApplicationIdentifier ai = find(data, position);
            if (ai == null) {
                result.errorMessage = "Unknown application identifier at " + data.substring(position);
                break;
            }
            // For 3102 the AI takes four characters, so the data starts one character after the
            // prefix.
            int start = position + ai.aiLength();
            int end;
            if (ai.fixedLength) {
                end = start + ai.length;
            } else {
                // A variable field with no later GS runs to the end of the data.
                int separator = data.indexOf(GS, start);
                end = separator < 0 ? data.length() : separator;
            }
            // Rejects three cases: a fixed field cut short by the end of the data, a variable
            // field over its maximum (more than 20 characters for a lot), or an empty field.
            if (end > data.length() || end - start > ai.length || end == start) {
                result.errorMessage = "Wrong length of " + ai + " in " + code;
                break;
            }
            String value = data.substring(start, end);
            // A failed check is recorded, but the value is still stored; the loop then stops on
            // its next test.
            result.errorMessage = check(ai, value);
            result.values.put(ai, value);
            if (ai.type == ApplicationIdentifier.Type.DECIMAL) {
                result.decimals.put(ai, data.charAt(position + ai.prefix.length()) - '0');
            }
            position = end;
        }
        return result;
    }

    /**
     * Enum order decides the match. A DECIMAL AI also needs a digit after its prefix, and the
     * whole AI must fit within the data.
     */
    private static ApplicationIdentifier find(String data, int position) {
        for (ApplicationIdentifier ai : ApplicationIdentifier.values()) {
            if (data.startsWith(ai.prefix, position) && data.length() >= position + ai.aiLength()
                    && (ai.type != ApplicationIdentifier.Type.DECIMAL || Character.isDigit(data.charAt(position + ai.prefix.length())))) {
                return ai;
            }
        }
        return null;
    }

    private static String check(ApplicationIdentifier ai, String value) {
        // TEXT fields accept any characters; every other type must be digits only.
        if (ai.type != ApplicationIdentifier.Type.TEXT && !Internals.isDigits(value)) {
            return ai + " must be digits: " + value;
        }
        if (ai.type == ApplicationIdentifier.Type.GTIN && !CheckDigit.isValid(value)) {
            return "Wrong check digit in GTIN " + value;
        }
        if (ai.type == ApplicationIdentifier.Type.DATE) {
            int month = Integer.parseInt(value.substring(2, 4));
            int day = Integer.parseInt(value.substring(4, 6));
            // Only the month and the day's upper bound are checked. Day 00 passes, since getDate
            // reads it as the last day of the month.
            if (month < 1 || month > 12 || day > 31) {
                return "Wrong date in " + ai + ": " + value;
            }
        }
        return null;
    }
}
