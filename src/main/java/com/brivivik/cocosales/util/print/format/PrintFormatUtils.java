/*
 * Builds byte payloads from bitmaps and from text. decodeBitmap reduces a Bitmap to one '0'/'1'
 * character per pixel, padded per row to whole bytes. binaryListToHexStringList then turns each
 * 8-character group into two hex digits using myBinaryStrToHexString. hexList2Byte parses every
 * hex string with hexStringToBytes and joins the pieces in order with sysCopy, placing a fixed
 * header with width and height fields in front of the rows. stringConverTextToHex is separate and
 * rewrites characters as underscore-prefixed hex codes. Every method is static and writes no
 * shared state; hexStr and binaryArray are read-only lookup tables whose indexes must stay
 * aligned.
 */
package com.brivivik.cocosales.util.print.format;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PrintFormatUtils {
    public static final byte[] UNICODE_TEXT = new byte[]{0x23, 0x23, 0x23,
            0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23,
            0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23,
            0x23, 0x23, 0x23, 0x23, 0x23, 0x23, 0x23};
    /**
     * Hex digits in value order, so the digit at index i stands for the nibble value i.
     * myBinaryStrToHexString relies on that order, and charToByte uses the same literal.
     */
    private static String hexStr = "0123456789ABCDEF";
    /**
     * Four-bit binary spellings in the same order as hexStr, so binaryArray[i] and
     * hexStr.charAt(i) name the same value; for example, index 10 pairs "1010" with 'A'.
     * Reordering either table silently changes every bitmap byte produced by
     * myBinaryStrToHexString.
     */
    private static String[] binaryArray = {"0000", "0001", "0010", "0011",
            "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011",
            "1100", "1101", "1110", "1111"};



    /**
     * Rewrites text one char at a time. Each letter that has a case becomes its encoded bytes as
     * underscore-prefixed hex pairs: a Latin letter gives one pair, such as 'A' -> "_41", and a
     * Cyrillic letter gives two, such as 'а' -> "_D0_B0". So "Ab 1" becomes "_41_62 1". A null
     * text throws NullPointerException at text.length(), and an empty text returns "".
     */
    public static String stringConverTextToHex(String text){
        String target= "";
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Lookup is by exact char value, so letters with no case here fall through to default
            // unchanged. These include the Latin Q, W, X, q, w and x.
            switch (ch) {
                case 'R':
                    target += "_52";
                    break;
                case 'P':
                    target += "_50";
                    break;
                case 'S':
                    target += "_53";
                    break;
                case 'T':
                    target += "_54";
                    break;
                case 'V':
                    target += "_56";
                    break;
                case 'U':
                    target += "_55";
                    break;
                case 'A':
                    target += "_41";
                    break;
                case 'B':
                    target += "_42";
                    break;
                case 'C':
                    target += "_43";
                    break;
                case 'D':
                    target += "_44";
                    break;
                case 'E':
                    target += "_45";
                    break;
                case 'F':
                    target += "_46";
                    break;
                case 'G':
                    target += "_47";
                    break;
                case 'H':
                    target += "_48";
                    break;
                case 'I':
                    target += "_49";
                    break;
                case 'J':
                    target += "_4A";
                    break;
                case 'K':
                    target += "_4B";
                    break;
                case 'L':
                    target += "_4C";
                    break;
                case 'M':
                    target += "_4D";
                    break;
                case 'N':
                    target += "_4E";
                    break;
                case 'O':
                    target += "_4F";
                    break;
                case 'a':
                    target += "_61";
                    break;
                case 'b':
                    target += "_62";
                    break;
                case 'c':
                    target += "_63";
                    break;
                case 'd':
                    target += "_64";
                    break;
                case 'e':
                    target += "_65";
                    break;
                case 'f':
                    target += "_66";
                    break;
                case 'g':
                    target += "_67";
                    break;
                case 'h':
                    target += "_68";
                    break;
                case 'i':
                    target += "_69";
                    break;
                case 'j':
                    target += "_6A";
                    break;
                case 'k':
                    target += "_6B";
                    break;
                case 'l':
                    target += "_6C";
                    break;
                case 'm':
                    target += "_6D";
                    break;
                case 'n':
                    target += "_6E";
                    break;
                case 'o':
                    target += "_6F";
                    break;
                case 'p':
                    target += "_70";
                    break;
                case 'r':
                    target += "_72";
                    break;
                case 's':
                    target += "_73";
                    break;
                case 't':
                    target += "_74";
                    break;
                case 'v':
                    target += "_76";
                    break;
                case 'u':
                    target += "_75";
                    break;
                case 'Y':
                    target += "_59";
                    break;
                case 'Z':
                    target += "_5A";
                    break;
                case 'y':
                    target += "_79";
                    break;
                case 'z':
                    target += "_7A";
                    break;

                // A space is kept as a bare space with no underscore prefix. It is the only case
                // that does not add a hex code.
                case ' ':
                    target += " ";
                    break;

                // The Cyrillic cases write two hex pairs per char, a lead byte followed by a
                // second byte. For example, 'А' -> "_D0_90" and 'р' -> "_D1_80", so the prefix
                // changes from D0 to D1 partway through the lowercase letters.
                case 'А':
                    target += "_D0_90";
                    break;
                case 'Б':
                    target += "_D0_91";
                    break;
                case 'В':
                    target += "_D0_92";
                    break;
                case 'Г':
                    target += "_D0_93";
                    break;
                case 'Д':
                    target += "_D0_94";
                    break;
                case 'Е':
                    target += "_D0_95";
                    break;
                case '\u0400':
                    target += "_D0_80";
                    break;
                case 'Ж':
                    target += "_D0_96";
                    break;
                case 'З':
                    target += "_D0_97";
                    break;
                case 'И':
                    target += "_D0_98";
                    break;
                case 'Й':
                    target += "_D0_99";
                    break;
                case 'К':
                    target += "_D0_9A";
                    break;
                case 'Л':
                    target += "_D0_9B";
                    break;
                case 'М':
                    target += "_D0_9C";
                    break;
                case 'Н':
                    target += "_D0_9D";
                    break;
                case 'О':
                    target += "_D0_9E";
                    break;
                case 'П':
                    target += "_D0_9F";
                    break;
                case 'Р':
                    target += "_D0_A0";
                    break;
                case 'С':
                    target += "_D0_A1";
                    break;
                case 'Т':
                    target += "_D0_A2";
                    break;
                case 'У':
                    target += "_D0_A3";
                    break;
                case 'Ф':
                    target += "_D0_A4";
                    break;
                case 'Х':
                    target += "_D0_A5";
                    break;
                case 'Ц':
                    target += "_D0_A6";
                    break;
                case 'Ч':
                    target += "_D0_A7";
                    break;
                case 'Ш':
                    target += "_D0_A8";
                    break;
                case 'Щ':
                    target += "_D0_A9";
                    break;
                case 'Ъ':
                    target += "_D0_AA";
                    break;
                case 'Ы':
                    target += "_D0_AB";
                    break;
                case 'Ь':
                    target += "_D0_AC";
                    break;
                case 'Э':
                    target += "_D0_AD";
                    break;
                case 'Ю':
                    target += "_D0_AE";
                    break;
                case 'Я':
                    target += "_D0_AF";
                    break;
                case 'а':
                    target += "_D0_B0";
                    break;
                case 'б':
                    target += "_D0_B1";
                    break;
                case 'в':
                    target += "_D0_B2";
                    break;
                case 'г':
                    target += "_D0_B3";
                    break;
                case 'д':
                    target += "_D0_B4";
                    break;
                case 'е':
                    target += "_D0_B5";
                    break;
                case 'ж':
                    target += "_D0_B6";
                    break;
                case 'з':
                    target += "_D0_B7";
                    break;
                case 'и':
                    target += "_D0_B8";
                    break;
                case 'й':
                    target += "_D0_B9";
                    break;
                case 'к':
                    target += "_D0_BA";
                    break;
                case 'л':
                    target += "_D0_BB";
                    break;
                case 'м':
                    target += "_D0_BC";
                    break;
                case 'н':
                    target += "_D0_BD";
                    break;
                case 'о':
                    target += "_D0_BE";
                    break;
                case 'п':
                    target += "_D0_BF";
                    break;
                case 'р':
                    target += "_D1_80";
                    break;
                case 'с':
                    target += "_D1_81";
                    break;
                case 'т':
                    target += "_D1_82";
                    break;
                case 'у':
                    target += "_D1_83";
                    break;
                case 'ф':
                    target += "_D1_84";
                    break;
                case 'х':
                    target += "_D1_85";
                    break;
                case 'ц':
                    target += "_D1_86";
                    break;
                case 'ч':
                    target += "_D1_87";
                    break;
                case 'ш':
                    target += "_D1_88";
                    break;
                case 'щ':
                    target += "_D1_89";
                    break;
                case 'ъ':
                    target += "_D1_8A";
                    break;
                case 'ы':
                    target += "_D1_8B";
                    break;
                case 'ь':
                    target += "_D1_8C";
                    break;
                case 'э':
                    target += "_D1_8D";
                    break;
                case 'ю':
                    target += "_D1_8E";
                    break;
                case 'я':
                    target += "_D1_8F";
                    break;
                case '\u0450':
                    target += "_D1_90";
                    break;
                case 'ђ':
                    target += "_D1_92";
                    break;
                case 'ѓ':
                    target += "_D1_93";
                    break;
                case 'є':
                    target += "_D1_94";
                    break;
                case 'ѕ':
                    target += "_D1_95";
                    break;
                case 'і':
                    target += "_D1_96";
                    break;
                case 'ї':
                    target += "_D1_97";
                    break;
                case 'ј':
                    target += "_D1_98";
                    break;
                case 'љ':
                    target += "_D1_99";
                    break;
                case 'њ':
                    target += "_D1_9A";
                    break;
                case 'ћ':
                    target += "_D1_9B";
                    break;
                case 'ќ':
                    target += "_D1_9C";
                    break;
                case 'ѝ':
                    target += "_D1_9D";
                    break;
                case 'ў':
                    target += "_D1_9E";
                    break;
                case 'џ':
                    target += "_D1_9F";
                    break;
                case 'Ѓ':
                    target += "_D0_83";
                    break;
                case 'Є':
                    target += "_D0_84";
                    break;
                case 'Ѕ':
                    target += "_D0_85";
                    break;
                case 'Ї':
                    target += "_D0_87";
                    break;
                case 'І':
                    target += "_D0_86";
                    break;
                case 'Ј':
                    target += "_D0_88";
                    break;
                case 'Љ':
                    target += "_D0_89";
                    break;
                case 'Њ':
                    target += "_D0_8A";
                    break;
                case 'Ћ':
                    target += "_D0_8B";
                    break;
                case 'Ќ':
                    target += "_D0_8C";
                    break;
                case 'Ѝ':
                    target += "_D0_8D";
                    break;
                case 'Ў':
                    target += "_D0_8E";
                    break;
                case 'Џ':
                    target += "_D0_8F";
                    break;
                case 'Ђ':
                    target += "_D0_82";
                    break;
                // Extended Cyrillic letters from this point use the D2 and D3 lead bytes. Examples
                // are 'Ґ' -> "_D2_90" and 'Ӏ' -> "_D3_80".
                case '\u048a':
                    target += "_D2_8A";
                    break;
                case '\u048b':
                    target += "_D2_8B";
                    break;
                case '\u048c':
                    target += "_D2_8C";
                    break;
                case '\u048d':
                    target += "_D2_8D";
                    break;
                case '\u048e':
                    target += "_D2_8E";
                    break;
                case '\u048f':
                    target += "_D2_8F";
                    break;
                case 'Ґ':
                    target += "_D2_90";
                    break;
                case 'ґ':
                    target += "_D2_91";
                    break;
                case 'Ғ':
                    target += "_D2_92";
                    break;
                case 'ғ':
                    target += "_D2_93";
                    break;
                case 'Ҕ':
                    target += "_D2_94";
                    break;
                case 'ҕ':
                    target += "_D2_95";
                    break;
                case 'Җ':
                    target += "_D2_96";
                    break;
                case 'җ':
                    target += "_D2_97";
                    break;
                case 'Ҙ':
                    target += "_D2_98";
                    break;
                case 'ҙ':
                    target += "_D2_99";
                    break;
                case 'Қ':
                    target += "_D2_9A";
                    break;
                case 'қ':
                    target += "_D2_9B";
                    break;
                case 'Ҝ':
                    target += "_D2_9C";
                    break;
                case 'ҝ':
                    target += "_D2_9D";
                    break;
                case 'Ҟ':
                    target += "_D2_9E";
                    break;
                case 'ҟ':
                    target += "_D2_9F";
                    break;
                case 'Ҡ':
                    target += "_D2_A0";
                    break;
                case 'ҡ':
                    target += "_D2_A1";
                    break;
                case 'Ң':
                    target += "_D2_A2";
                    break;
                case 'ң':
                    target += "_D2_A3";
                    break;
                case 'Ҥ':
                    target += "_D2_A4";
                    break;
                case 'ҥ':
                    target += "_D2_A5";
                    break;
                case 'Ҧ':
                    target += "_D2_A6";
                    break;
                case 'ҧ':
                    target += "_D2_A7";
                    break;
                case 'Ҩ':
                    target += "_D2_A8";
                    break;
                case 'ҩ':
                    target += "_D2_A9";
                    break;
                case 'Ҫ':
                    target += "_D2_AA";
                    break;
                case 'ҫ':
                    target += "_D2_AB";
                    break;
                case 'Ҭ':
                    target += "_D2_AC";
                    break;
                case 'ҭ':
                    target += "_D2_AD";
                    break;
                case 'Ү':
                    target += "_D2_AE";
                    break;
                case 'ү':
                    target += "_D2_AF";
                    break;
                case 'Ұ':
                    target += "_D2_B0";
                    break;
                case 'ұ':
                    target += "_D2_B1";
                    break;
                case 'Ҳ':
                    target += "_D2_B2";
                    break;
                case 'ҳ':
                    target += "_D2_B3";
                    break;
                case 'Ҵ':
                    target += "_D2_B4";
                    break;
                case 'ҵ':
                    target += "_D2_B5";
                    break;
                case 'Ҷ':
                    target += "_D2_B6";
                    break;
                case 'ҷ':
                    target += "_D2_B7";
                    break;
                case 'Ҹ':
                    target += "_D2_B8";
                    break;
                case 'ҹ':
                    target += "_D2_B9";
                    break;
                case 'Һ':
                    target += "_D2_BA";
                    break;
                case 'һ':
                    target += "_D2_BB";
                    break;
                case 'Ҽ':
                    target += "_D2_BC";
                    break;
                case 'ҽ':
                    target += "_D2_BD";
                    break;
                case 'Ҿ':
                    target += "_D2_BE";
                    break;
                case 'ҿ':
                    target += "_D2_BF";
                    break;
                case 'Ӏ':
                    target += "_D3_80";
                    break;
                case 'Ӂ':
                    target += "_D3_81";
                    break;
                case 'ӂ':
                    target += "_D3_82";
                    break;
                case 'Ӄ':
                    target += "_D3_83";
                    break;
                case 'ӄ':
                    target += "_D3_84";
                    break;
                case 'Ӆ':
                    target += "_D3_85";
                    break;
                case 'ӆ':
                    target += "_D3_86";
                    break;
                case 'Ӈ':
                    target += "_D3_87";
                    break;
                case 'ӈ':
                    target += "_D3_88";
                    break;
                case 'Ӊ':
                    target += "_D3_89";
                    break;
                case 'ӊ':
                    target += "_D3_8A";
                    break;
                case 'Ӌ':
                    target += "_D3_8B";
                    break;
                case 'ӌ':
                    target += "_D3_8C";
                    break;
                case 'Ӎ':
                    target += "_D3_8D";
                    break;
                case 'ӎ':
                    target += "_D3_8E";
                    break;
                case 'Ӑ':
                    target += "_D3_90";
                    break;
                case 'ӑ':
                    target += "_D3_91";
                    break;
                case 'Ӓ':
                    target += "_D3_92";
                    break;
                case 'ӓ':
                    target += "_D3_93";
                    break;
                case 'Ӕ':
                    target += "_D3_94";
                    break;
                case 'ӕ':
                    target += "_D3_95";
                    break;
                case 'Ӗ':
                    target += "_D3_96";
                    break;
                case 'ӗ':
                    target += "_D3_97";
                    break;
                case 'Ә':
                    target += "_D3_98";
                    break;
                case 'ә':
                    target += "_D3_99";
                    break;
                case 'Ӛ':
                    target += "_D3_9A";
                    break;
                case 'ӛ':
                    target += "_D3_9B";
                    break;
                case 'Ӝ':
                    target += "_D3_9C";
                    break;
                case 'ӝ':
                    target += "_D3_9D";
                    break;
                case 'Ӟ':
                    target += "_D3_9E";
                    break;
                case 'ӟ':
                    target += "_D3_9F";
                    break;
                case 'Ӡ':
                    target += "_D3_A0";
                    break;
                case 'ӡ':
                    target += "_D3_A1";
                    break;
                case 'Ӣ':
                    target += "_D3_A2";
                    break;
                case 'ӣ':
                    target += "_D3_A3";
                    break;
                case 'Ӥ':
                    target += "_D3_A4";
                    break;
                case 'ӥ':
                    target += "_D3_A5";
                    break;
                case 'Ӧ':
                    target += "_D3_A6";
                    break;
                case 'ӧ':
                    target += "_D3_A7";
                    break;
                case 'Ө':
                    target += "_D3_A8";
                    break;
                case 'ө':
                    target += "_D3_A9";
                    break;
                case 'Ӫ':
                    target += "_D3_AA";
                    break;
                case 'ӫ':
                    target += "_D3_AB";
                    break;
                case 'Ӭ':
                    target += "_D3_AC";
                    break;
                case 'ӭ':
                    target += "_D3_AD";
                    break;
                case 'Ӯ':
                    target += "_D3_AE";
                    break;
                case 'ӯ':
                    target += "_D3_AF";
                    break;
                case 'Ӱ':
                    target += "_D3_B0";
                    break;
                case 'ӱ':
                    target += "_D3_B1";
                    break;
                case 'Ӳ':
                    target += "_D3_B2";
                    break;
                case 'ӳ':
                    target += "_D3_B3";
                    break;
                case 'Ӵ':
                    target += "_D3_B4";
                    break;
                case 'ӵ':
                    target += "_D3_B5";
                    break;
                case 'Ӷ':
                    target += "_D3_B6";
                    break;
                case 'ӷ':
                    target += "_D3_B7";
                    break;
                case 'Ӹ':
                    target += "_D3_B8";
                    break;
                case 'ӹ':
                    target += "_D3_B9";
                    break;
                // Digits, punctuation and any char without a case are appended as they are. The
                // output can therefore mix raw characters with hex codes.
                default:
                    target += ch;
            }
        }

        return target;
    }

    /**
     * @param bmp 这里填入原来的Bitmap
     *            对bitmap 进行处理 其次
     * @return 打印位图的指令字节，宽或高超出范围时返回 null
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        // Width and height are read once and drive every later size. The header below allows at
        // most 255 rows and at most 255 bytes per row.
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        //fullBytes代表bmpWidth中完整8位的个数   remainder代表bmpwidth模八的余数
        int fullBytes = bmpWidth / 8, remainder = bmpWidth % 8;
        List<String> bmpAllData = new ArrayList<>();
        // The padding string is built once before the row loop and reused for every row. For width
        // 100 it is "0000", that is 8 - 4 zeros.
        String tail = "";// 用来计算bmpWidth 到底不是8的倍数 就自动补零
        if (remainder > 0) {
            for (int p = 0; p < 8 - remainder; p++) {
                tail += "0";
            }
        }
        // Rows are visited top to bottom, and bmpAllData ends up with exactly bmpHeight strings in
        // that order.
        for (int i = 0; i < bmpHeight; i++) {
            //循环bitmap的高度
            StringBuffer sb = new StringBuffer();
            // Pixels go left to right, so the leftmost pixel of each group of 8 becomes the most
            // significant bit of its byte.
            for (int j = 0; j < bmpWidth; j++) {
                //循环bitmap的宽度
                // 获取到该像素
                int pix = bmp.getPixel(j, i);
                // Only the red, green and blue bytes of the packed color int are read; the alpha
                // bits above bit 23 are ignored. A transparent pixel is therefore judged only by
                // its color channels.
                int R = (pix >> 16) & 0xFF;
                int G = (pix >> 8) & 0xFF;
                int B = pix & 0xFF;
                // 三个颜色都大于160 视为白色(0)，否则视为黑色(1)
                if (!(R > 160 && G > 160 && B > 160)) {
                    sb.append("1");
                } else {
                    sb.append("0");
                }
                //先不着急变二进制数
            }
            // Padding keeps each row length a multiple of 8. binaryListToHexStringList slices
            // exactly 8 characters at a time, and a short last slice would throw
            // StringIndexOutOfBoundsException.
            if (remainder > 0) {
                sb.append(tail); // 这样形成一个line。
            }
            bmpAllData.add(sb.toString());
        }
        //现在就得到了bmp 的所有数据 String hex="",最后再转换十六进制
        List<String> bmpAllHexData = binaryListToHexStringList(bmpAllData);
        //每行的二进制字符串按8位一组转成十六进制字符串
        //现在还差三个硬编码
        String HardHead = "1D763000";
        // The width field counts bytes, not pixels. Width 100 gives 13, written by toHexString as
        // "d"; after padding and the "00" below the field reads "0d00".
        String xH = Integer.toHexString(remainder != 0 ? fullBytes + 1 : fullBytes); // 应该是（Math.ceil(bmpWidth/8.0)）
        // More than two hex digits means more than 255 bytes per row, which is wider than 2040
        // pixels. The method then returns null and discards the already converted rows, so callers
        // must check for null.
        if (xH.length() > 2) {
            Log.e("decodeBitmap error", " width is too large");
            return null;
        } else if (xH.length() == 1) {
            // The field is padded to two digits so the header keeps an even length. A lone digit
            // would pair with the next field's first digit when parsed, shifting the rest of the
            // header.
            xH = "0" + xH;
        }
        // A zero high byte is appended after the low byte, making each size field 16 bits, low
        // byte first. The checks above make sure the high byte is always zero.
        xH += "00";
        // Height is counted in rows. For example, 50 rows gives "32" and then "3200", and heights
        // over 255 fail the check below.
        String yH = Integer.toHexString(bmpHeight);
        if (yH.length() > 2) {
            Log.e("decodeBitmap error", " height is too large");
            return null;
        } else if (yH.length() == 1) {
            yH = "0" + yH;
        }
        yH += "00";
        List<String> bigList = new ArrayList<>();
        //这里新建一个大集合 集合第一装着三个硬编码  后脾气把拿到的全部数据集合也装进去
        bigList.add(HardHead + xH + yH);
        bigList.addAll(bmpAllHexData);
        // The result is 8 header bytes followed by bmpHeight rows of ceil(bmpWidth / 8) bytes. For
        // 100 x 50 that is 8 + 50 * 13 = 658 bytes.
        return hexList2Byte(bigList);
    }

    /**
     * @param binaryList 这里的list 是在上面decodeBitmap()方法里面或得到的存放着路bmp数据的集合
     *                   （会存放一个String,这个String转byte的时候应该按照8位转成二进制数）
     * @return 这是就把原rbg 转换成一个list<String>数据列表，
     * 其中string是一个16进制的字符串表示二进制数
     */
    public static List<String> binaryListToHexStringList(List<String> binaryList) {
        // The output list has one entry per input string, in the same order, so row order is kept.
        List<String> hexList = new ArrayList<>();
        for (String binaryStr : binaryList) {
            //每次循环一次  就弄出一个字符串添加到List<String>里面
            StringBuffer sb = new StringBuffer();
            // Every input string must have a length that is a multiple of 8, or substring throws
            // on the last slice. For example, "1010000011110000" becomes "A0F0", and an empty
            // string becomes "".
            for (int i = 0; i < binaryStr.length(); i = i + 8) {
                //我们按照byte 先转成二进制字符串
                String str = binaryStr.substring(i, i + 8);
                //再把这个字符串调用myBinaryStrToHexString()方法 转成十六进数 字符串添加到StringBuffer里面弄下一个字符串
                sb.append(myBinaryStrToHexString(str));
            }
            //将该list的8位二进制字符串变成一个十六进制的字符串String也就是一个line的数批量万了加入到一个大的集合中
            hexList.add(sb.toString());
        }
        return hexList;
    }

    /**
     * Turns the first 8 characters into two hex digits, high nibble first. For example, "10100011"
     * splits into "1010" and "0011" and gives "A3". The input must have at least 8 characters, and
     * any characters after the eighth are ignored.
     */
    public static String myBinaryStrToHexString(String binaryStr) {
        String hex = "";
        String f4 = binaryStr.substring(0, 4);
        String b4 = binaryStr.substring(4, 8);
        // This is a linear search over the 16 spellings. A half that is not a 4-character binary
        // string matches nothing and adds no digit, so the result is then shorter than two
        // characters.
        for (int i = 0; i < binaryArray.length; i++) {
            if (f4.equals(binaryArray[i]))
                hex += hexStr.substring(i, i + 1);
        }
        for (int i = 0; i < binaryArray.length; i++) {
            if (b4.equals(binaryArray[i]))
                hex += hexStr.substring(i, i + 1);
        }
        return hex;
    }

    /**
     * Parses each hex string separately and then concatenates the bytes in list order. An entry's
     * length only affects its own bytes, not the alignment of later entries.
     */
    public static byte[] hexList2Byte(List<String> list) {
        List<byte[]> commandList = new ArrayList<byte[]>();
        // The loop variable shadows the static hexStr table, so inside this loop hexStr is the
        // current list entry.
        for (String hexStr : list) {        //在这就地把String str 转成字节
            // A null or empty entry adds null to commandList here, and sysCopy then throws
            // NullPointerException when it reads that entry's length.
            commandList.add(hexStringToBytes(hexStr));
        }
        byte[] bytes = sysCopy(commandList);
        return bytes;
    }

    /**
     * Parses pairs of hex digits into bytes, high digit first. Null or an empty string returns
     * null instead of an empty array.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Uppercasing is needed because Integer.toHexString produces lowercase digits, such as "d"
        // in decodeBitmap's header. charToByte only recognizes uppercase.
        hexString = hexString.toUpperCase();
        // An odd-length string loses its last digit, because integer division drops the leftover
        // character.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // Example: "1D" gives 1 << 4 | 13 = 29 = 0x1D. If a character is not a hex digit,
            // charToByte returns -1: in the low position that sets every bit and yields 0xFF, and
            // in the high position it forces the top nibble to F.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Concatenates the arrays in list order into one new array. An empty list gives a zero-length
     * array, and a null element throws NullPointerException.
     */
    public static byte[] sysCopy(List<byte[]> srcArrays) {
        // The first pass only adds up lengths, so the destination can be allocated once at its
        // exact size.
        int len = 0;
        for (byte[] srcArray : srcArrays) {
            len += srcArray.length;
        }
        byte[] destArray = new byte[len];
        int destLen = 0;
        for (byte[] srcArray : srcArrays) {
            // destLen is the write offset and advances by each source length. Each piece therefore
            // starts right after the previous one, with no gaps or overlap.
            System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
            destLen += srcArray.length;
        }
        return destArray;
    }

    /**
     * Returns the position of c in the uppercase digit string, which equals its nibble value; for
     * example, 'C' gives 12. Any other character, including lowercase hex digits, gives -1.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
