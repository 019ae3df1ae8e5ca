/*
 * Turns a sales document (customer data, document data and article lines) into one printable text
 * string, split into pages for either a narrow layout or a wide layout that carries printer
 * control characters. getDocument drives the whole process: it refills the static character tables
 * and the static per-rate tax map, works out how many pages the lines need, and for each page
 * appends the company, document and customer headers, that page's slice of lines with optional lot
 * rows, an escape chosen from the lines left on the paper, and on the last page the tax table and
 * totals. Templates are strings whose delimited tokens are filled from Hashtables, either by plain
 * replacement or as fixed-width columns whose width is written inside the token.
 * buildSpecialChars, buildEscapeChars and buildTaxes(EntityResult, ...) must run before the
 * helpers that read specialChars, escChars or docTaxes.
 */
package com.brivivik.cocosales.util.print.format;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.brivivik.cocosales.util.print.IReceiptFormat;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class ReceiptFormat implements IReceiptFormat {

	private static int numLinesPaper = 47;
	private static int headerNumLines = 2;
	private static int offset = 2;

	private static SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
	protected static SimpleDateFormat sdfAndroid5Fallback = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);
	/**
	 * The only date format used in the shown code: formatDate writes document dates with this
	 * pattern.
	 */
	private static SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
	private static SimpleDateFormat sdfFormattedWithHour = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.ENGLISH);

	// --------------------------- DOCUMENTOS --------------------------------//

	private static String horizontalLine = "------------------------------------------------------------\n";
	private static String termHorizontalLine = "------------------------------------------------\n";

	private static String smallHorizontalLine = "                 -------------------------------------------\n";
	private static String termsmallHorizontalLine = "     -------------------------------------------\n";

	private static String breakLine = "\n";

	private static String headerLine0 = "\n\n\n";
	private static String headerEjercicioInfoLine1 = "#ejercicios.ejercicio# \t \n";
	private static String headerEjercicioInfoLine2 = "#ejercicios.direccion# \t\t\t TEL:#ejercicios.tlf# \t\t\t CIF:#ejercicio.cif# \n";

	private static String companyInfoLine1 = "#company.name#\n";
	private static String companyInfoLine2 = "CIF:#company.cif#\n";
	private static String companyInfoLine3 = "#company.dir#\n";

	private static String headerDocInfoLine1 = "#documentos.tipodocumento#:#documentos.codex#  FECHA:#documentos.fecha#  PG:#documentos.pagina#\n";
	private static String headerDocInfoLine2 = "CLIENTE: #clientes.nomcom# \n";
	private static String headerDocInfoLine3 = "         #clientes.nomfis# \n";
	private static String headerDocInfoLine4 = "DIRECCION: #clientes.direccion# \n";
	private static String headerDocInfoLine5 = "POBLACION: #clientes.poblacion# \n";
	private static String headerDocInfoLine6 = "COD. CLIENTE: #clientes.codex#   CIF: #clientes.cif# \n";

	private static String linesDocHeader = "DESCRIPCION                   CAJAS     UDS     PVP IMPORTE\n";
	private static String termlinesDocHeader = "DESCRIPCION              CJS   UDS   PVP IMPORTE\n";
	/**
	 * Row templates hold their items between runs of five delimiters. Each item is a delimiter,
	 * the prefix and key, a delimiter, a two-digit column width and a delimiter. For example,
	 * #lineas.cajas#05# is filled by replaceLineinTemplate and padded or cut to exactly 5
	 * characters. The widths add up to 59 here and to 48 in the term row.
	 */
	private static String linesDocRow = "#####lineas.articulo#30##lineas.cajas#05##lineas.uds#08##lineas.pvp#08##lineas.total#08#####";
	private static String termlinesDocRow = "#####lineas.articulo#24##lineas.cajas#04##lineas.uds#06##lineas.pvp#06##lineas.total#08#####";
	/**
	 * Appended under a line only when its lote is non-empty, through a separate
	 * replaceLineinTemplate call with @ as the delimiter. The lot is left-aligned and cut to 45
	 * characters.
	 */
	private static String lotesDocRow = "  ===>  Lote:  @lineas.lote@45@";

	private static String taxesDocHeader = "                          TIPO      BASE     I.V.A    EQV\n";
	private static String termtaxesDocHeader = "              TIPO      BASE     I.V.A    EQV\n";
	/**
	 * Uses the same item syntax with % delimiters and is filled once per tax rate group with two
	 * decimals. Columns are 30+10+10+7 wide, or 18+10+10+7 in the term row.
	 */
	private static String taxesDocRow = "%%%%%taxes.type%30%%taxes.base%10%%taxes.tax%10%%taxes.eqv%07%%%%%";
	private static String termtaxesDocRow = "%%%%%taxes.type%18%%taxes.base%10%%taxes.tax%10%%taxes.eqv%07%%%%%";

	/**
	 * Filled from the totals of caculateTaxes; replaceLineinTemplate appends the newline this row
	 * lacks.
	 */
	private static String taxesTotalRow = "                 BASE: %total.base%08% IVA: %total.tax%07% EQV: %total.eqv%07%";
	private static String termtaxesTotalRow = "     BASE: %total.base%08% IVA: %total.tax%07% EQV: %total.eqv%07%";
	private static String footerTotalRow = "             TOTAL: %total.total%09%\n ";
	private static String termfooterTotalRow = "                             TOTAL: %total.total%09%\n ";

	private static String footerDocTotalHeader = "                                                    TOTAL\n";
	private static String footerDocTotalHorizontalLine = "                                   -----\n";
	private static String footerDocTotalLine = "                              #documentos.total#\n";


	/**
	 * Maps each tax rate (the parsed tipo of a line, as a Double) to a Hashtable holding type,
	 * base, tax and eqv. getDocument rebuilds it on every call, and buildDocTaxes, caculateTaxes
	 * and buildTaxes(String) read it, so it must be filled first.
	 */
	public static HashMap <Object, Hashtable> docTaxes = null;
	//Special chars to Ascii
	private static Hashtable<Character, Character> specialChars;
	/**
	 * Filled by buildEscapeChars and keyed by the uppercase hexadecimal text of a count of lines,
	 * which is how getDocument looks entries up.
	 */
	public static HashMap <String, String> escChars = null;


	/**
	 * Fills the three company lines from the keys name, cif and dir. The narrow layout is reduced
	 * to ASCII-only characters and gets an extra newline. The wide layout keeps its characters and
	 * is wrapped in the control codes noted below. replaceSpecialChars needs buildSpecialChars to
	 * have run.
	 */
	public static String buildCompanyHeader(Hashtable companyData, boolean term){
		String finalHeader = "";
		String header = companyInfoLine1 + companyInfoLine2  + companyInfoLine3;
		finalHeader = replaceDatainTemplate("company.", companyData, header, "#");
		if (term){
			finalHeader = finalHeader + "";
			finalHeader = replaceSpecialChars(finalHeader + "\n");
		}else{
			String data = finalHeader;
			finalHeader = "" + (char)14; //Doble ancho
			finalHeader = finalHeader + (char)27 + "E"; //Negrita
			finalHeader = finalHeader + data;
			finalHeader = finalHeader + (char)27 + "F"; //desnegrita
			finalHeader = finalHeader + (char)20; // normal
		}
		return finalHeader;
	}


	/**
	 * Only the first document line is used, filled from documentos. keys such as tipodocumento,
	 * codex, fecha and pagina. The date is formatted only on page 1 and written back into docData,
	 * so later pages reuse the formatted text instead of parsing it again.
	 */
	public static String buildDocHeader(Hashtable docData, int numPage) {
		String header = headerDocInfoLine1;

		if (numPage == 1 && docData.containsKey("fecha")){
			String formattedDate = formatDate(docData.get("fecha").toString());
			docData.put("fecha", formattedDate);
		}
		header = replaceDatainTemplate("documentos.", docData, header, "#");
		return header;
	}

	/**
	 * Each entry is ESC, the letter a and one count byte. getDocument turns a count of lines into
	 * uppercase hexadecimal text and looks it up here; for example, 12 becomes C. Keys run from 1
	 * to 9, A to F, and 10 to 17.
	 */
	public static void  buildEscapeChars(){
		escChars = new HashMap<String, String>();
		escChars.put("1", (char)27 + "a" + (char)1);
		escChars.put("2", (char)27 + "a" + (char)2);
		escChars.put("3", (char)27 + "a" + (char)3);
		escChars.put("4", (char)27 + "a" + (char)4);
		escChars.put("5", (char)27 + "a" + (char)5);
		escChars.put("6", (char)27 + "a" + (char)6);
		escChars.put("7", (char)27 + "a" + (char)7);
		escChars.put("8", (char)27 + "a" + (char)8);
		escChars.put("9", (char)27 + "a" + (char)9);
		escChars.put("A", (char)27 + "a" + (char)16);
		escChars.put("B", (char)27 + "a" + (char)11);
		escChars.put("C", (char)27 + "a" + (char)12);
		escChars.put("D", (char)27 + "a" + (char)19);
		escChars.put("E", (char)27 + "a" + (char)14);
		escChars.put("F", (char)27 + "a" + (char)15);
		escChars.put("10", (char)27 + "a" + (char)16);
		escChars.put("11", (char)27 + "a" + (char)17);
		escChars.put("12", (char)27 + "a" + (char)18);
		escChars.put("13", (char)27 + "a" + (char)19);
		escChars.put("14", (char)27 + "a" + (char)20);
		escChars.put("15", (char)27 + "a" + (char)21);
		escChars.put("16", (char)27 + "a" + (char)22);
		escChars.put("17", (char)27 + "a" + (char)23);
	}

	/**
	 * Maps accented vowels, N and C with tilde or cedilla, the two ordinal indicators and the
	 * middle dot to plain ASCII characters. getDocument rebuilds this table on every call, and it
	 * must exist before replaceSpecialChars runs.
	 */
	public static void  buildSpecialChars(){
		specialChars = new Hashtable<Character, Character>();
		specialChars.put(("\u00ba").charAt(0), ("-").charAt(0));
		specialChars.put(("\u00aa").charAt(0), ("-").charAt(0));

		specialChars.put(("\u00d1").charAt(0), ("N").charAt(0));
		specialChars.put(("\u00f1").charAt(0), ("n").charAt(0));
		specialChars.put(("\u00e7").charAt(0), ("c").charAt(0));
		specialChars.put(("\u00c7").charAt(0), ("C").charAt(0));
		specialChars.put(("\u00e1").charAt(0), ("a").charAt(0));
		specialChars.put(("\u00e9").charAt(0), ("e").charAt(0));
		specialChars.put(("\u00ed").charAt(0), ("i").charAt(0));
		specialChars.put(("\u00f3").charAt(0), ("o").charAt(0));
		specialChars.put(("\u00fa").charAt(0), ("u").charAt(0));
		specialChars.put(("\u00c1").charAt(0), ("A").charAt(0));
		specialChars.put(("\u00c9").charAt(0), ("E").charAt(0));
		specialChars.put(("\u00cd").charAt(0), ("I").charAt(0));
		specialChars.put(("\u00d3").charAt(0), ("O").charAt(0));
		specialChars.put(("\u00da").charAt(0), ("U").charAt(0));
		specialChars.put(("\u00b7").charAt(0), (".").charAt(0));

	}

	/**
	 * Copies source one character at a time and swaps any character found in the map; for example,
	 * an n with tilde becomes n and an ordinal sign becomes a dash. The do-while reads charAt(0)
	 * before checking the length, so source must not be empty, and specialChars must already be
	 * built.
	 */
	public static String replaceSpecialChars(String source){
		int i = 0;
		String newString = "";
		do{
			if (specialChars.get(source.charAt(i)) != null){
				newString = newString + ((Character)specialChars.get(source.charAt(i))).toString();
			}
			else{
				newString = newString + source.charAt(i);
			}
			i++;
		}while(i < source.length());
		return newString;
	}


	/**
	 * Fills the five customer lines from clientes. keys (nomcom, nomfis, direccion, poblacion,
	 * codex, cif) and strips accents. Tokens whose key is absent from clientData stay in the text
	 * as written.
	 */
	public static String buildCustomerHeader(Hashtable clientData) {
		String header =  headerDocInfoLine2 + headerDocInfoLine3 + 	headerDocInfoLine4 + headerDocInfoLine5 + headerDocInfoLine6;
		header = replaceDatainTemplate("clientes.", clientData, header, "#");
		return replaceSpecialChars(header);
	}

	/**
	 * Returns a new EntityResult whose rows carry an added cajas value. Utils.registerSellingUnits
	 * is called for each article before Data.SellUnits is read. The first unit with unidadventa C
	 * gives the box factor; if no such unit exists or its factor does not parse, the factor stays
	 * 1. Example: uds 24 with factor 6 gives cajas 4.0, and 10 units with no box unit give 10.0.
	 */
	protected static EntityResult addBoxesToLines(EntityResult result, WeakReference<Context> context){
		EntityResult r = new EntityResult();
		for (int i=0; i<result.calculateRecordNumber(); i++){

			Hashtable rowData = result.getRecordValues(i);
			String articleCode = rowData.get("codarticulo").toString();
			Utils.registerSellingUnits(articleCode, context);
			double uds = (Double.parseDouble(rowData.get("uds").toString()));
			double boxUds = 1.0d;
			EntityResult sellUnits = Data.SellUnits.getSellUnits(articleCode);
			for (int j=0; j<sellUnits.calculateRecordNumber(); j++){
				Hashtable row = sellUnits.getRecordValues(j);
				if (row.containsKey("unidadventa") && row.get("unidadventa").equals("C")){
					try{
						boxUds = Double.parseDouble(row.get("factor").toString());
					}catch(Exception e){
						boxUds = 1.0d;
					}
					break;
				}
			}
			rowData.put("cajas", uds/boxUds);
			r.addRecord(rowData, i);
		}
		return r;
	}

	/**
	 * Builds the lines block: a rule, the column header, a rule, then one row per record, plus a
	 * lot row for each record with a non-empty lote.
	 */
	protected static String buildDocLines(EntityResult lines, boolean term) {
		StringBuffer sb = new StringBuffer();
		if (term){
			sb.append(termHorizontalLine);
			sb.append(termlinesDocHeader);
			sb.append(termHorizontalLine);
			sb.append(termlinesDocRow);
		}
		else{
			sb.append(horizontalLine);
			sb.append(linesDocHeader);
			sb.append(horizontalLine);
			sb.append(linesDocRow);
		}

		StringBuffer sbLotes = new StringBuffer();
		sbLotes.append(lotesDocRow);

		String result = sb.toString();
		// Cuts the row items out of the template. init lands after the first four of the leading
		// five delimiters, and end lands on the last four of the trailing five. So sLines holds
		// the run of #key#NN# items, and the rest of the template closes up into an eight-#
		// placeholder that the filled rows later replace.
		int init = result.indexOf("####") + 4;
		int end = result.lastIndexOf("####");
		String sLines = result.substring(init,end);
		result = result.substring(0, init) + result.substring(end, result.length());
		String docLines = "";

		for (int i=0; i<lines.calculateRecordNumber(); i++){
			Hashtable rowData = lines.getRecordValues(i);
			//Replace total
			double total = Double.parseDouble(rowData.get("uds").toString()) * Double.parseDouble(rowData.get("pvp").toString());
			rowData.put("total", String.valueOf(Utils.round(total, 2)));
			// Passing -1 decimals means no DecimalFormat is used, so values print through their
			// own toString. For example, cajas 2.5 in a 5-wide column becomes two spaces followed
			// by 2.5.
			docLines = docLines + replaceLineinTemplate("lineas.", rowData, new String(sLines), "#",-1);
			try{
				// A missing lote key throws here and is caught, so that line is printed without a
				// lot row.
				if (!rowData.get("lote").toString().equals("")){
					String sLotes = new String (sbLotes.toString());
					docLines = docLines + replaceLineinTemplate("lineas.", rowData, sLotes, "@", -1);
				}
			}catch(Exception e){
				//no lotes
				e.printStackTrace();
			}
		}

		result = result.replaceAll("########", docLines);
		return result;

	}

	/**
	 * Does the same cut-and-fill as buildDocLines with % delimiters, writing one row per tax rate
	 * in docTaxes in HashMap iteration order, with two decimals. Each group key and size is also
	 * printed to standard error.
	 */
	protected static String buildDocTaxes(boolean term) {
		StringBuffer sb = new StringBuffer();
		if (term){
			sb.append(termsmallHorizontalLine);
			sb.append(termtaxesDocHeader);
			sb.append(termsmallHorizontalLine);
			sb.append(termtaxesDocRow);
		}
		else{
			sb.append(smallHorizontalLine);
			sb.append(taxesDocHeader);
			sb.append(smallHorizontalLine);
			sb.append(taxesDocRow);
		}
		String result = sb.toString();
		int init = result.indexOf("%%%%") + 4;
		int end = result.lastIndexOf("%%%%");
		String sTaxes = result.substring(init,end);
		result = result.substring(0, init) + result.substring(end, result.length());
		String docTaxes = "";

	    Iterator<Map.Entry<Object,Hashtable>> it = ReceiptFormat.docTaxes.entrySet().iterator();
	    while (it.hasNext()) {
		     Map.Entry<Object,Hashtable> pairs = (Map.Entry<Object,Hashtable>)it.next();
		     Object group = pairs.getKey();
		     Hashtable values = pairs.getValue();
		     System.err.print(group);
		     System.err.print(values.size());
		     docTaxes = docTaxes + replaceLineinTemplate("taxes.", values, new String(sTaxes), "%",2);
	    }

		result = result.replaceAll("%%%%%%%%", docTaxes);
		return result;

	}

	/**
	 * Fills the base, tax and eqv totals row under a short rule with two decimals each; for
	 * example, a base of 25.65 is right-aligned in 8 columns.
	 */
	protected static String buildTaxesFooter(Hashtable<String, Double> taxesTotal, boolean term) {
		StringBuffer sbFooter = new StringBuffer();
		if (term){
			sbFooter.append(termsmallHorizontalLine);
			sbFooter.append(termtaxesTotalRow);
		}
		else{
			sbFooter.append(smallHorizontalLine);
			sbFooter.append(taxesTotalRow);
		}

		String result = sbFooter.toString();

		result = replaceLineinTemplate("total.", taxesTotal, new String(result), "%",2);
		return result;
	}

	/**
	 * Fills only the grand total line. The wide layout wraps it in the same double-width and bold
	 * codes as buildCompanyHeader, while the narrow layout adds newlines instead.
	 */
	protected static String buildTotalFooter(Hashtable<String, Double> taxesTotal, boolean term) {
		StringBuffer sbFooter = new StringBuffer();
		StringBuffer sbFooterTotal = new StringBuffer();
		if (term){
			sbFooter.append(termsmallHorizontalLine);
			sbFooterTotal.append(termfooterTotalRow);
		}
		else{
			sbFooter.append(smallHorizontalLine);
			sbFooterTotal.append(footerTotalRow);
		}

		String resultFooter = sbFooter.toString();
		String resultFooterTotal = sbFooterTotal.toString();

		resultFooterTotal = replaceLineinTemplate("total.", taxesTotal, new String(resultFooterTotal), "%",2);
		String result;
		if (term){
			result = "";
			result = result + resultFooter + "\n";
			result = result + resultFooterTotal + "\n";
		}
		else{
			result = "";
			result = result + resultFooter;
			result = result + (char)14 + (char)27 + "E"; //Doble ancho
			result = result + resultFooterTotal;
			result = result + (char)27 + "F"; //desnegrita
			result = result + (char)20;
		}
		return result;
	}

	// Each line with a lot takes one extra printed line
	public static int calculateNumLines(EntityResult lines){
		int result = 0;
		for (int i=0; i<lines.calculateRecordNumber(); i++){
			result++;
			Hashtable rowData = lines.getRecordValues(i);
			String lotes = "";
			try{
				lotes = rowData.get("lote").toString();
			}catch(Exception e){
				e.printStackTrace();
			}
			if (!lotes.equals("")){
				result++;
			}
		}
		return result;
	}

	/**
	 * Builds every page of one document into a single string. The template name picks the layout,
	 * the client's recargo and dto feed the tax calculation, and docData receives pagina and a
	 * formatted fecha.
	 */
	@Override
	/**
	 * @param templateFile 	Name of the document's xml template
	 * @param ejercicioData 	Hashtable with the ejercicio's data
	 * @param clientData 	Hashtable with the client's data
	 * @param docData 		Hashtable with the doc's data
	 * @param lines 		EntityResult with the document lines
	 * @param preferencias	SharedPreferences with the print settings
	 */
	public String getDocument(String templateFile, Hashtable ejercicioData, Hashtable<Object, Object> clientData, Hashtable<Object, Object> docData, EntityResult lines, SharedPreferences preferencias, WeakReference<Context> context, int numberOfCopies){
		boolean recargo = false;
		boolean printLotes = false;

		try{
			 // Stays false when the key is missing or its value is anything but 1.
			 recargo = clientData.get("recargo").toString().equals("1");
		}catch(Exception e){
			//Sin recargo
		}
		// A missing or unparsable dto leaves the global discount at 0, which buildTaxes then
		// skips.
		double globalDiscount = 0.0d;
		try{
			 globalDiscount = Double.parseDouble(clientData.get("dto").toString());
		}catch(Exception e){
			//Sin descuento
		}


		printLotes = preferencias.getBoolean("PERMITIR_LOTES", SyncDownSettings.DEFAULT_PERMITIR_LOTES);
		boolean printTaxData = preferencias.getBoolean("IMPRIMIR_DATOS_FISCALES", SyncDownSettings.DEFAULT_IMPRIMIR_DATOS_FISCALES);

		// The company data arrives as one string, split on | inside the page loop into cif, then
		// address, then name.
		String fiscalData = preferencias.getString("DATOS_FISCALES", "");

		String finalData = "";
	    // These calls refill the static tables read by replaceSpecialChars and by the escape
	    // lookup further down. buildTaxes must return a map before docTaxes is sized on the next
	    // lines.
	    buildSpecialChars();
	    buildEscapeChars();
		docTaxes = buildTaxes(lines,recargo, globalDiscount);
		boolean term = templateFile.equals("termica.xml");
		// The tax table and totals take one row per tax rate plus 7 fixed lines. Lines per page
		// are 47 minus fixed amounts: 26 when company data is printed and 29 when it is not.
		int numLinesTaxesAndTotal = docTaxes.entrySet().size() + 7;
		int maxNumLinesPerPage = 47 - (printTaxData?4:1) - 5 - 3 - 9;
		int totalLinasDocum = calculateNumLines(lines);
		// Unless printLotes is set, pages are counted in printed lines. For example, 30 printed
		// lines at 26 per page give one full page and 4 lines on the last.
		int numLinesLastPage = totalLinasDocum % maxNumLinesPerPage;
		float fullPages = totalLinasDocum / maxNumLinesPerPage;
		// With lots allowed, each page takes half the limit in records (13 of 26), so even if
		// every record has a lot row the page holds 26 printed lines. The last page is then
		// measured from the records left after the full record pages.
		if (printLotes){
			int recordsPerPage = (int)(maxNumLinesPerPage / 2d);
			int fullRecordPages = lines.calculateRecordNumber() / recordsPerPage;
			EntityResult lastLines = new EntityResult();
			int n = 0;
			for (int r = fullRecordPages * recordsPerPage; r < lines.calculateRecordNumber(); r++){
				lastLines.addRecord(lines.getRecordValues(r), n);
				n++;
			}
			numLinesLastPage = calculateNumLines(lastLines);
			fullPages = fullRecordPages;
		}

		int totalPages;

		//Si se ajusta en la ultima con maximo
		if (numLinesLastPage + numLinesTaxesAndTotal <= maxNumLinesPerPage){
			 totalPages = Math.round(fullPages) + 1;
		}
		else{
			totalPages = Math.round(fullPages) + 2;
		}

		for (int numPage=0; numPage<totalPages; numPage++){
			int currentPage = numPage + 1;
			// Set before buildDocHeader runs so that the page number token gets filled.
			docData.put("pagina", currentPage);

			finalData = finalData + addBreakLines(1, term);
			//1.1 - Datos fiscales
			if (printTaxData){
				//Get individual fields
				StringTokenizer st = new StringTokenizer(fiscalData,"|");
				Hashtable nonFiscalData = new Hashtable();
				int counter = 0;
				// Each company field is cut to 25 characters, or 45 in the narrow layout; any
				// tokens after the third are ignored.
				int maxLength = 25;
				if (term){
					maxLength = 45;
				}
				while (st.hasMoreTokens()){
					String row = st.nextToken();
					if (row.length() > maxLength){
						row = row.substring(0,maxLength);
					}
					if (counter == 0){
						nonFiscalData.put("cif", row);
					}
					else if (counter == 1){
						nonFiscalData.put("dir", row);
					}
					else if (counter == 2){
						nonFiscalData.put("name", row);
					}
					counter++;
				}

				finalData = finalData + buildCompanyHeader(nonFiscalData, term);
			}
			finalData = finalData + buildDocHeader(docData,currentPage);
			finalData =  finalData + buildCustomerHeader(clientData);
			// Runs again on every page over all records, and lines is replaced by the copy that
			// carries cajas.
			lines = addBoxesToLines(lines, context);

			EntityResult docLines = new EntityResult();
		    // The record range for this page runs from i to j inclusive: numPage times the
		    // per-page count, with j clipped to the last record. On an extra totals page i is
		    // already past the end, so no lines are added.
		    int i = (numPage) * maxNumLinesPerPage;
		    if (printLotes){
		    	i = ((int)(maxNumLinesPerPage / 2d)) * numPage;
		    }
		    int j = (numPage + 1)*maxNumLinesPerPage - 1;
		    if (printLotes){
		    	j = ((int)(maxNumLinesPerPage / 2d)) * (numPage + 1) - 1;
		    }
		    if (j >= lines.calculateRecordNumber()){
		    	j = lines.calculateRecordNumber() - 1;
		    }


			int k = 0;
		    if (i < lines.calculateRecordNumber()){
			    for (int index=i; index<=j; index++){
			    	docLines.addRecord(lines.getRecordValues(index), k);
			    	k++;
			    }
		    }

			finalData = finalData + buildDocLines(docLines, term);

			//Lineas que le quedan al papel
			int realNumLines = calculateNumLines(docLines);
			int linesLeft = 0;
			if (realNumLines <= maxNumLinesPerPage){
				linesLeft = maxNumLinesPerPage - realNumLines;
				if (linesLeft >= numLinesTaxesAndTotal){
					linesLeft = linesLeft - numLinesTaxesAndTotal;
				}
			}
			else{
				linesLeft = maxNumLinesPerPage - numLinesLastPage;
				if (linesLeft <= numLinesTaxesAndTotal){
					linesLeft = linesLeft + numLinesTaxesAndTotal;
				}
				else{
					linesLeft = linesLeft - numLinesTaxesAndTotal;
				}
			}

			calculateNumLines(docLines);
			// Only the wide layout emits these escapes. The count picks an entry from escChars by
			// its uppercase hex text; for example, 12 gives C. Counts of 10 and 13 are sent as two
			// escapes whose counts add up to them (9+1 and 9+4).
			if (linesLeft > 0 && !term){
				if (linesLeft == 10){
					finalData = finalData + (char)27 + "a" + (char)9;
					finalData = finalData + (char)27 + "a" + (char)1;
				}
				else if (linesLeft == 13){
					finalData = finalData + (char)27 + "a" + (char)9;
					finalData = finalData + (char)27 + "a" + (char)4;
				}
				else{
					String sLinesLeft = Integer.toHexString(linesLeft);
					String escapeChar = escChars.get(sLinesLeft.toUpperCase());
					finalData = finalData + escapeChar;
				}
			}

			// Only the last page carries the tax table and totals, and caculateTaxes reads the
			// docTaxes filled at the start. Other pages end with 9 newlines and the last page with
			// 7; the narrow layout gets a single newline in both cases.
			if (numPage == totalPages -1 ){
				finalData = finalData + buildDocTaxes(term);
				Hashtable taxTotal = caculateTaxes();
				finalData = finalData + buildTaxesFooter(taxTotal, term);
				finalData = finalData + buildTotalFooter(taxTotal, term);
				finalData = finalData + addBreakLines(7,term);
			}
			else{
				finalData = finalData + addBreakLines(9,term);
			}
		}

		return finalData;
	}

	@Override
	public String getTemplate() {
		// Returns an empty template, since this format builds its layout from the static strings
		// above.
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	/**
	 * Groups the lines by tax rate. Each line's base is pvp reduced by the line's own dto percent,
	 * times uds, then reduced by the global discount. Tax and eqv are percentages of that base,
	 * with eqv applied only when recargo is set, and each step goes through Utils.round to two
	 * places. Returns null as soon as a row lacks tipo, dto, pvp, uds or recargo.
	 */
	protected static HashMap <Object, Hashtable> buildTaxes(EntityResult lines, boolean recargo, double descuento){
		HashMap <Object, Hashtable> docTaxes = new HashMap <Object, Hashtable>();
		for (int i=0; i<lines.calculateRecordNumber(); i++){
			Hashtable rowData = lines.getRecordValues(i);

			if (rowData.get("tipo") == null ||
				rowData.get("dto") == null ||
				rowData.get("pvp") == null ||
				rowData.get("uds") == null ||
				rowData.get("recargo") == null){
				return null;
			}

			double tax = Double.valueOf(rowData.get("tipo").toString()).doubleValue();
			double dto = Double.valueOf(rowData.get("dto").toString()).doubleValue();
			double pvp = Double.valueOf(rowData.get("pvp").toString()).doubleValue();
			double uds = Double.valueOf(rowData.get("uds").toString()).doubleValue();
			double req = 0;
			if (recargo){
				req = Double.valueOf(rowData.get("recargo").toString()).doubleValue();
			}

			// Example: pvp 10, dto 10 and uds 3 give 27. A global discount of 5 gives 25.65, tipo
			// 21 gives 21% of 25.65 (about 5.39), and recargo 5.2 gives about 1.33.
			double base = Utils.round(pvp * (1-(dto/100.0d)) * uds, 2);

			//DESCUENTO GLOBAL
			if (Math.abs(descuento) > 0.0d){
				base = Utils.round(base * (1-(descuento/100.0d)), 2);
			}

			double taxcal = Utils.round(tax/100.0d * base, 2);
			double eqv = Utils.round(base * (req/100.0d), 2);
			Hashtable values = null;

			// Keys are the parsed Double rate, so lines with tipo 21 and 21.0 share a group. A
			// rate seen for the first time starts a Hashtable with type set to it.
			if (docTaxes.containsKey(tax)){
				values = (Hashtable)docTaxes.get(tax);
			}
			else{
				values = new Hashtable();
				values.put("type", tax);
			}

			// Amounts are summed per rate, and the sums are not rounded again.
			if (values.get("base") == null){
				values.put("base", base);
			}else{
				values.put("base", base + Double.valueOf(values.get("base").toString()).doubleValue());
			}
			if (values.get("tax") == null){
				values.put("tax", taxcal);
			}else{
				values.put("tax", taxcal + Double.valueOf(values.get("tax").toString()).doubleValue());
			}
			if (values.get("eqv") == null){
				values.put("eqv", eqv);
			}else{
				values.put("eqv", eqv + Double.valueOf(values.get("eqv").toString()).doubleValue());
			}
			docTaxes.put(tax, values);

		}
		return docTaxes;
	}

	/**
	 * Sums base, tax and eqv over all rate groups and adds all three into total, which starts at 0
	 * so the key exists even with no lines. The Double casts rely on buildTaxes storing the
	 * amounts as doubles. Example: groups with base 100, tax 21, eqv 0 and base 50, tax 5, eqv 0
	 * give base 150, tax 26, eqv 0 and total 176.
	 */
	protected static Hashtable caculateTaxes(){
		Hashtable totalTaxes = new Hashtable();
		totalTaxes.put("total", Double.valueOf("0.0").doubleValue());
	    Iterator<Map.Entry<Object,Hashtable>> it = ReceiptFormat.docTaxes.entrySet().iterator();
	    while (it.hasNext()) {
		     Map.Entry<Object,Hashtable> pairs = (Map.Entry<Object,Hashtable>)it.next();

		     Object group = pairs.getKey();
		     Hashtable values = pairs.getValue();
		     if (values.get("base") != null){
		    	 if (totalTaxes.containsKey("base")){
		    		 totalTaxes.put("base", (Double)totalTaxes.get("base") + (Double)values.get("base"));
		    	 }
		    	 else{
		    		 totalTaxes.put("base", (Double)values.get("base"));
		    	 }
		    	 totalTaxes.put("total", (Double)totalTaxes.get("total") + (Double)values.get("base"));
		     }
		     if (values.get("tax") != null){
		    	 if (totalTaxes.containsKey("tax")){
		    		 totalTaxes.put("tax", (Double)totalTaxes.get("tax")+ (Double)values.get("tax"));
		    	 }
		    	 else{
		    		 totalTaxes.put("tax", (Double)values.get("tax"));
		    	 }
		    	 totalTaxes.put("total", (Double)totalTaxes.get("total") + (Double)values.get("tax"));
		     }

		     if (values.get("eqv") != null){
		    	 if (totalTaxes.containsKey("eqv")){
		    		 totalTaxes.put("eqv", (Double)totalTaxes.get("eqv") + (Double)values.get("eqv"));
		    	 }
		    	 else{
		    		 totalTaxes.put("eqv", (Double)values.get("eqv"));
		    	 }
		    	 totalTaxes.put("total", (Double)totalTaxes.get("total") + (Double)values.get("eqv"));
		     }
	    }
	    return totalTaxes;

	}


	/**
	 * Each pass inserts a newline at offset maxNumLinesPaper of a buffer that starts empty.
	 * StringBuffer.insert accepts offsets only up to the buffer's current length.
	 */
	protected static String insertBreakLines(int numLines, int maxNumLinesPaper){
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<numLines; i++){
			sb.insert(maxNumLinesPaper, breakLine);
		}
		return sb.toString();
	}

	/**
	 * The narrow layout always gets a single newline, whatever numLines is.
	 */
	protected static String addBreakLines(int numLines, boolean term){
		if (term) return "\n";
		else{
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<numLines; i++){
				sb.append(breakLine);
			}
			return sb.toString();
		}
	}

	/**
	 * Replaces every token made of the delimiter, the prefix and key, and the delimiter with the
	 * value's text, or with nothing when the value is null. The pattern goes through
	 * String.replaceAll, so it is read as a regular expression in which each dot matches any
	 * character.
	 */
	protected static String replaceDatainTemplate(String token, Hashtable dataTable, String template, String delim){
		Enumeration e = dataTable.keys();
		String key;
		while (e.hasMoreElements()){
			key = ((Object)e.nextElement()).toString();
			template = template.replaceAll(delim + token + key + delim, dataTable.get(key) != null?dataTable.get(key).toString():"");
		}
		return template;
	}


	/**
	 * Fills fixed-width items made of a delimiter, the prefix and key, a delimiter, two digits and
	 * a delimiter. The digits set the width. The value is formatted with the given number of
	 * decimals when that is positive, right-aligned, or left-aligned with accents removed for
	 * articulo and lote, and then cut to exactly that width. A newline is always appended.
	 */
	protected static String replaceLineinTemplate(String token, Hashtable dataTable, String template, String delim, int decimals){
		try{
			String key;
			//Construct format
			String format = "#,###,##0.";
			DecimalFormat formatter = null;
			// With decimals 2 the pattern is #,###,##0.00, so amounts print with grouping
			// separators and two decimals as the default locale writes them.
			if (decimals > 0){
				for (int i=0; i<decimals; i++){
					format = format + "0";
				}
				formatter = new DecimalFormat(format);
			}


			Enumeration e = dataTable.keys();
			while (e.hasMoreElements()){
				key = ((Object)e.nextElement()).toString();

				//Find the token and read its two-digit padding
				String detectToken = delim + token + key + delim;
				int tokenInitPos = template.indexOf(detectToken);
				if (tokenInitPos < 0) {
					continue;
				}
				int extendedTokenPos = tokenInitPos + detectToken.length() + 2;
				String extendedToken = template.substring(tokenInitPos + detectToken.length(), extendedTokenPos);
				// Example: #lineas.uds#08# gives detectToken #lineas.uds#, extendedToken 08 and a
				// pad of 8.
				int pad = Integer.parseInt(extendedToken);
				String realTokenName = detectToken + extendedToken + delim;

				String replaceWith = "";
				if (formatter != null){
					replaceWith = dataTable.get(key)!=null?formatter.format(dataTable.get(key)):"";
				}
				else{
					replaceWith = dataTable.get(key)!=null?dataTable.get(key).toString():"";
				}
				String padd = "%1$";
				if (key.equals("articulo") || key.equals("lote")){
					padd = "%1$-";
					if (!replaceWith.equals("")){
						replaceWith = replaceSpecialChars(replaceWith);
					}
				}

				String finalReplaceWith = String.format(padd + pad + "s", replaceWith);
				// substring(0, pad) drops anything beyond the width; for example, a 40-character
				// article name keeps its first 30 characters in the wide row. Every copy of the
				// token with that same width is replaced.
				template = template.replaceAll(realTokenName, finalReplaceWith.substring(0, pad));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return template + "\n";
	}

	/**
	 * Fills the ejercicios. tokens of a template supplied by the caller.
	 */
	protected static String buildHeaderEjer(String ejercicioTemplate, Hashtable ejercicioData){
		String result = replaceDatainTemplate("ejercicios.", ejercicioData, ejercicioTemplate, "#");
		return result;
	}

	protected static String buildHeaderCliente(String docTemplate, Hashtable docData){
		String result = replaceDatainTemplate("clientes.", docData, docTemplate, "#");
		return result;
	}

	/**
	 * Unlike buildDocHeader, this method formats fecha on every call and stores the result back in
	 * docData.
	 */
	protected static String buildHeaderDoc(String docTemplate, Hashtable docData){
		if (docData.containsKey("fecha")){
			String formattedDate = formatDate(docData.get("fecha").toString());
			docData.put("fecha", formattedDate);
		}
		String result = replaceDatainTemplate("documentos.", docData, docTemplate, "#");
		return result;
	}

	/**
	 * Does the same cut-and-fill as buildDocLines on a template supplied by the caller, without
	 * lot rows.
	 */
	protected static String buildLines(String template, EntityResult lines) {
		String result = "";
		int init = template.indexOf("####") + 4;
		int end = template.lastIndexOf("####");
		String sLines = template.substring(init,end);
		result = template.substring(0, init) + template.substring(end, template.length());
		String docLines = "";

		for (int i=0; i<lines.calculateRecordNumber(); i++){
			Hashtable rowData = lines.getRecordValues(i);
			//Replace total
			double total = Double.parseDouble(rowData.get("uds").toString()) * Double.parseDouble(rowData.get("pvp").toString());
			rowData.put("total", String.valueOf(Utils.round( total,2 )) );
			docLines = docLines + replaceLineinTemplate("lineas.", rowData, new String(sLines), "#",-1);
		}

		result = result.replaceAll("########", docLines);
		return result;
	}

	/**
	 * This overload renders rather than computes: it fills a caller-supplied template from the
	 * static docTaxes, which buildTaxes(EntityResult, ...) must have filled.
	 */
	protected static String buildTaxes(String template) {
		String result = "";
		int init = template.indexOf("%%%%") + 4;
		int end = template.lastIndexOf("%%%%");
		String sTaxes = template.substring(init,end);
		result = template.substring(0, init) + template.substring(end, template.length());
		String docTaxes = "";

	    Iterator<Map.Entry<Object,Hashtable>> it = ReceiptFormat.docTaxes.entrySet().iterator();
	    while (it.hasNext()) {
		     Map.Entry<Object,Hashtable> pairs = (Map.Entry<Object,Hashtable>)it.next();
		     Object group = pairs.getKey();
		     Hashtable values = pairs.getValue();
		     System.err.print(group);
		     System.err.print(values.size());
		     docTaxes = docTaxes + replaceLineinTemplate("taxes.", values, new String(sTaxes), "%",2);
	    }

		result = result.replaceAll("%%%%%%%%", docTaxes);
		return result;
	}

	/**
	 * Sums uds times pvp over all lines without rounding each product, rounds the sum, and fills
	 * the lineas.total token; dto is not applied.
	 */
	protected static String buildFooterDoc(String template, EntityResult lines) {
		double total = 0;
		for (int i=0; i<lines.calculateRecordNumber(); i++){
			Hashtable rowData = lines.getRecordValues(i);
			total += (Double.parseDouble(rowData.get("uds").toString()) * Double.parseDouble(rowData.get("pvp").toString()));
		}
		Hashtable footerData = new Hashtable();
		footerData.put("total", Utils.round(total, 2));
		String result = replaceDatainTemplate("lineas.", footerData, template, "#");
		return result;
	}

	/**
	 * Reads the date with Utils.SDF_DB and writes it as dd/MM/yy; any parse failure gives an empty
	 * string.
	 */
	protected static String formatDate(String date){
		String result = "";
		try{
			Date newDate = Utils.SDF_DB.parse(date);
			result = sdfFormatted.format(newDate);
		}catch(Exception e){
		}
		return result;
	}

	/**
	 * Keeps ASCII characters and writes every other character as a backslash, the letter u and
	 * four lowercase hexadecimal digits; for example, the character with code 241 becomes that
	 * prefix followed by 00f1.
	 */
	public static String escapeUnicode(String input) {
	    StringBuilder b = new StringBuilder(input.length());
	    Formatter f = new Formatter(b);
	    for (char c : input.toCharArray()) {
	        if (c < 128) {
	            b.append(c);
	        } else {
	            f.format("\\u%04x", (int) c);
	        }
	    }
	    return b.toString();
	}

}
