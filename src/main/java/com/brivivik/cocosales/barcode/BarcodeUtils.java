/*
 * Matches a scanned barcode against a list of masks and pulls the product code, lot, expiry date
 * and weight from the positions that the mask's marker characters occupy. parseMask keeps a mask
 * when its length fits or when it has the '!' cut marker, then compares the first letter of the
 * mask as a fixed character. Next, the get*Mask helpers find each marker's run and
 * indexesOfPatternInString turns that run into start and end indexes, which are cut from the
 * barcode. Results go into a map whose RESULT_CODE becomes 500 on an invalid date or weight, and
 * the mask giving the most keys wins.
 */
package com.brivivik.cocosales.barcode;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarcodeUtils {

  /**
   * # := Cdar
   * * := Lote
   * $ := Entero p.Precio
   * % := Decimal p.Precio
   * @ := Entero p.Peso
   * & := Decimal p.Peso
   * ª := Fcad Anio (2)
   * º := Fcad Mes (2)
   * ^ := Fcad Dia (2)
   * ! := Recorta el codigo hasta esta posicion
   */

  static private Pattern pattern_az_AZ = Pattern.compile("[a-zA-Z]");
  /**
   * Shared by every call; strict parsing is switched on just before each use so that impossible
   * month or day values throw.
   */
  static private SimpleDateFormat sdfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");

  /**
   * Each mask builds its own map, starting with RESULT_CODE 200, and adds cdar, lote, fcad and
   * weight only when the mask holds their markers. Example: mask P####@@&&& and barcode P123401250
   * have equal length and matching P, giving cdar 1234, weight 01.250 = 1.25 and three keys.
   * Returns an empty map with no RESULT_CODE when no mask qualifies.
   */
  static public Map<String,Object> parseMask(String barcodeStr, String[] masks) {

    Map<String,Object> matchMask = new HashMap<String,Object>();
    int maxMaskCharsCount = 0;

    for (int m = 0; m < masks.length; ++m) {

      Map<String,Object> l = new HashMap<String,Object>();
      l.put("RESULT_CODE", 200);

      String mask = masks[m];
      String localBarcodeStr = barcodeStr;
      // 33 is the character code of '!', so this is the position where the mask says to cut the
      // barcode.
      int posChar21 = (mask.indexOf(33));

      if (posChar21 >= 0)
      {
        // A barcode no longer than the cut position cannot supply characters up to '!', so the
        // mask is skipped; otherwise the barcode is trimmed to the characters through that
        // position.
        if (localBarcodeStr.length() <= posChar21)
        {
          continue;
        }
        localBarcodeStr = localBarcodeStr.substring(0, (posChar21 + 1));
      }

      if (
        ((mask.length())==(localBarcodeStr.length())) ||
        (posChar21 != -1)
      )
      {
        // With a cut marker this passes only when '!' is the mask's last character, because only
        // then does the trimmed barcode reach the mask's length. For example, mask ####! and
        // barcode 12345678 trim to 12345 and give cdar 1234. This keeps every marker index below
        // inside the barcode.
        if (
          (posChar21 < 0) ||
          (localBarcodeStr.length() >= mask.length())
        )
        {
          //Realizar el chequeo de posiciones Fijas
          int posFixedChar = posFixedCharInMask(mask);
          // Only the first ASCII letter of the mask is compared; digits and marker characters are
          // not checked, and a mask with no letters passes.
          if (
            (posFixedChar < 0) ||
            (mask.charAt(posFixedChar) == localBarcodeStr.charAt(posFixedChar))
          )
          {
            String tmpStr = "";
            /* ************************************** * */
            /* ******************* * CDAR * ****************** * */
            /* ************************************** * */
            tmpStr = getCodarMask(mask);
            if (tmpStr != null)
            {
              int[] portionLimits = indexesOfPatternInString(tmpStr, mask);
              if (portionLimits[0] >= 0)
              {
                l.put("cdar", localBarcodeStr.substring(portionLimits[0], portionLimits[1]));
              }
            }
            /* ************************************** * */
            /* ******************* * LOTE * ****************** * */
            /* ************************************** * */
            tmpStr = getLoteMask(mask);
            if (tmpStr != null)
            {
              int[] portionLimits = indexesOfPatternInString(tmpStr, mask);
              if (portionLimits[0] >= 0)
              {
                l.put("lote", localBarcodeStr.substring(portionLimits[0], portionLimits[1]));
              }
            }
            /* ************************************** * */
            /* ******** * FCAD * ********* * */
            /* * Recupera el Codigo y la Fecha de Caducidad * */
            /* ************************************** * */

            String fcadAny = null;
            String fcadDia = null;
            String fcadMes = null;

            String fcadAnyParcial = getFcadYearPartMask(mask);
            String fcadMesParcial = getFcadMonthPartMask(mask);
            String fcadDiaParcial = getFcadDayPartMask(mask);

            // All three date markers must be present; the two-digit year gets a 20 prefix, forming
            // a yyyy-MM-dd string.
            if ((fcadAnyParcial != null) && (fcadMesParcial != null) && (fcadDiaParcial != null))
            {

              int[] portionLimits = indexesOfPatternInString(fcadAnyParcial, mask);
              if (portionLimits[0] >= 0)
              {
                fcadAny = "20" + localBarcodeStr.substring(portionLimits[0], portionLimits[1]);
              }

              portionLimits = indexesOfPatternInString(fcadMesParcial, mask);
              if (portionLimits[0] >= 0)
              {
                fcadMes = localBarcodeStr.substring(portionLimits[0], portionLimits[1]);
              }

              portionLimits = indexesOfPatternInString(fcadDiaParcial, mask);
              if (portionLimits[0] >= 0)
              {
                fcadDia = localBarcodeStr.substring(portionLimits[0], portionLimits[1]);
              }

              if ((fcadAny != null) && (fcadMes != null) && (fcadDia != null))
              {
                String fcadTmp = fcadAny + "-" + fcadMes + "-" + fcadDia;
                // fcad is stored even when the date then fails to parse, so callers must read
                // RESULT_CODE to know whether it is valid.
                l.put("fcad", fcadTmp);

                try {
                  // Setear la instancia
                  sdfyyyyMMdd.setLenient(false);
                  sdfyyyyMMdd.parse(fcadTmp);
                }
                catch (Exception e) {
                  l.put("RESULT_CODE", 500);
                }
              }
            }
            /* ************************************** * */
            /* ********* * PESO * ********** * */
            /* ************************************** * */
            String pesoEntero = "";
            String pesoDecimal = "";

            tmpStr = getWeightEntirePartMask(mask);

            if (tmpStr != null)
            {
              int[] portionLimits = indexesOfPatternInString(tmpStr, mask);
              if (portionLimits[0] >= 0)
              {
                pesoEntero = localBarcodeStr.substring(portionLimits[0], portionLimits[1]);
              }
            }

            tmpStr = getWeightDecimalPartMask(mask);

            if (tmpStr != null)
            {
              int[] portionLimits = indexesOfPatternInString(tmpStr, mask);
              if (portionLimits[0] >= 0)
              {
                pesoDecimal = localBarcodeStr.substring(portionLimits[0], portionLimits[1]);
              }
            }

            // A missing part defaults to 0, so a mask with only @@ over digits 07 gives 7.0;
            // non-numeric characters make Double.valueOf throw and set RESULT_CODE to 500.
            if ((pesoEntero.length() != 0) || (pesoDecimal.length() != 0))
            {
              if (pesoEntero.length() == 0)
              {
                pesoEntero = "0";
              }
              if (pesoDecimal.length() == 0)
              {
                pesoDecimal = "0";
              }

              try {
                l.put("weight", Double.valueOf((pesoEntero + "." + pesoDecimal)));
              }
              catch (NumberFormatException e) {
                l.put("RESULT_CODE", 500);
              }
            }

            // The size counts RESULT_CODE too, so it is at least 1; because the test is >=, a
            // later mask that ties on key count replaces an earlier one.
            int maskResultCharsCount = l.size();
            if ((maskResultCharsCount > 0) && (maskResultCharsCount >= maxMaskCharsCount))
            {
              matchMask = l;
              maxMaskCharsCount = maskResultCharsCount;
            }
          }
        }
      }
    }

    return matchMask;
  }

  /**
   * Returns the index of the first ASCII letter in the mask, or -1 when there is none.
   */
  static private int posFixedCharInMask(String Mask) {

    Matcher macherAZ = pattern_az_AZ.matcher(Mask);
    if (macherAZ.find()) {
      return macherAZ.start();
    }

    return -1;
  }

  /**
   * Gives the first occurrence of needle as start and exclusive end, or -1,-1 for a null or empty
   * needle or no match; callers pass runs cut from the same mask, so a match is found.
   */
  static private int[] indexesOfPatternInString(String needle, String haystack) {

    int[] indexesOfString = {-1, -1};

    if (needle != null && needle.length() != 0)
    {
      if (haystack.indexOf(needle) != -1)
      {
        indexesOfString[0] = haystack.indexOf(needle);
        indexesOfString[1] = indexesOfString[0] + needle.length();
      }
    }

    return indexesOfString;
  }

  /**
   * Takes the span from the first # to the last # inclusive, so anything between two separate #
   * groups joins the span; returns null when there is no #. The other get*Mask helpers do the same
   * for their own marker.
   */
  static private String getCodarMask(String Mask) {

    int pos = Mask.indexOf("#");
    if (pos >= 0)
    {
      return Mask.substring(Mask.indexOf("#"), Mask.lastIndexOf("#") + 1);
    }
    else
    {
      return null;
    }
  }

  static private String getLoteMask(String Mask) {

    String retorno = null;
    int pos = Mask.indexOf("*");
    if (pos >= 0)
    {
      retorno = Mask.substring(Mask.indexOf("*"), Mask.lastIndexOf("*") + 1);
    }

    return retorno;
  }

  static private String getPriceEntirePartMask(String Mask) {

    String retorno = null;
    int pos = Mask.indexOf("$");
    if (pos >= 0)
    {
      retorno = Mask.substring(Mask.indexOf("$"), Mask.lastIndexOf("$") + 1);
    }

    return retorno;
  }

  static private String getPriceDecimalPartMask(String Mask) {

    String retorno = null;
    int pos = Mask.indexOf("%");
    if (pos >= 0)
    {
      retorno = Mask.substring(Mask.indexOf("%"), Mask.lastIndexOf("%") + 1);
    }

    return retorno;
  }

  static private String getWeightEntirePartMask(String Mask) {

    String retorno = null;
    int pos = Mask.indexOf("@");
    if (pos >= 0)
    {
      retorno = Mask.substring(Mask.indexOf("@"), Mask.lastIndexOf("@") + 1);
    }

    return retorno;
  }

  static private String getWeightDecimalPartMask(String Mask) {

    String retorno = null;
    int pos = Mask.indexOf("&");
    if (pos >= 0)
    {
      retorno = Mask.substring(Mask.indexOf("&"), Mask.lastIndexOf("&") + 1);
    }

    return retorno;
  }

  static private String getFcadYearPartMask(String Mask) {

    String retorno = null;
    int pos = Mask.indexOf("ª");
    if (pos >= 0)
    {
      retorno = Mask.substring(Mask.indexOf("ª"), Mask.lastIndexOf("ª") + 1);
    }

    return retorno;
  }

  static private String getFcadMonthPartMask(String Mask) {

    String retorno = null;
    int pos = Mask.indexOf("º");
    if (pos >= 0)
    {
      retorno = Mask.substring(Mask.indexOf("º"), Mask.lastIndexOf("º") + 1);
    }

    return retorno;
  }

  static private String getFcadDayPartMask(String Mask) {

    String retorno = null;
    int pos = Mask.indexOf("^");
    if (pos >= 0)
    {
      retorno = Mask.substring(Mask.indexOf("^"), Mask.lastIndexOf("^") + 1);
    }

    return retorno;
  }
}
