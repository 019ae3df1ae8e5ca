/*
 * Renders a sales document as fixed-width text paginated to a 47-line sheet. getDocument drives
 * the whole build: it computes per-rate tax totals into the static docTaxes and decides the page
 * count. For each page it then concatenates an optional fiscal company header, the document and
 * customer headers, a slice of the item lines and blank padding. The tax table, tax totals and
 * grand total are added on the last page only. Templates embed placeholders of the form
 * delimiter+prefix+key+delimiter, sometimes followed by a two-digit width and the delimiter again;
 * replaceDatainTemplate or replaceLineinTemplate fills them. buildSpecialChars must run before
 * replaceSpecialChars, and docTaxes must be set before the tax-table and total builders read it.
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
import java.util.regex.Matcher;

public class ReceiptFormatBama
		implements IReceiptFormat {
	
	private static int headerNumLines = 2;
	private static int offset = 2;
	private static int numLinesPaper = 47;
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
	protected static SimpleDateFormat sdfAndroid5Fallback = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);
	private static SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yy", Locale.ENGLISH);
	private static SimpleDateFormat sdfFormattedWithHour = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.ENGLISH);
	
	private static String horizontalLine = "------------------------------------------------------------\r\n";
	private static String termHorizontalLine = "------------------------------------------------\r\n";
	private static String smallHorizontalLine = "                 -------------------------------------------\r\n";
	private static String termsmallHorizontalLine = "     -------------------------------------------\r\n";
	private static String breakLine = "\r\n";
	
	private static String headerLine0 = "\r\n\r\n\r\n";
	private static String headerEjercicioInfoLine1 =  "#ejercicios.ejercicio# \t \r\n";
	private static String headerEjercicioInfoLine2 =  "#ejercicios.direccion# \t\t\t TEL:#ejercicios.tlf# \t\t\t CIF:#ejercicio.cif# \r\n";
	private static String companyInfoLine1 =  "#company.name#\r\n";
	private static String companyInfoLine2 =  "CIF:#company.cif#\r\n";
	private static String companyInfoLine3 =  "#company.dir#\r\n";
	private static String headerDocInfoLine1 =  "#documentos.tipodocumento#:#documentos.codex#  FECHA:#documentos.fecha#  PG:#documentos.pagina#\r\n";
	private static String headerDocInfoLine2 =  "CLIENTE: #clientes.nomcom# \r\n";
	private static String headerDocInfoLine3 =  "         #clientes.nomfis# \r\n";
	private static String headerDocInfoLine4 =  "DIRECCION: #clientes.direccion# \r\n";
	private static String headerDocInfoLine5 =  "POBLACION: #clientes.poblacion# \r\n";
	private static String headerDocInfoLine6 =  "COD. CLIENTE: #clientes.codex#   CIF: #clientes.cif# \r\n";
	private static String linesDocHeader = "DESCRIPCION                   CAJAS     UDS     PVP IMPORTE\r\n";
	private static String termlinesDocHeader = "DESCRIPCION            CJS   UDS   PVP IMPORTE\r\n";
	/**
	 * The five leading and five trailing #'s frame the single-row pattern so buildDocLines can cut
	 * it out. Each field is #lineas.key# followed by a two-digit width and a closing #, so
	 * #lineas.articulo#30# pads or truncates the article to 30 columns.
	 */
	private static String linesDocRow ="#####lineas.articulo#30##lineas.cajas#05##lineas.uds#08##lineas.pvp#08##lineas.total#08#####";
	private static String termlinesDocRow ="#####lineas.articulo#22##lineas.cajas#04##lineas.uds#06##lineas.pvp#06##lineas.total#08#####";
	/**
	 * Uses @ as delimiter so it is filled separately from the # item row, at width 45. It is
	 * emitted only for lines whose lote is non-empty.
	 */
	private static String lotesDocRow ="  ===>  Lote:  @lineas.lote@45@";
	private static String taxesDocHeader = "                          TIPO      BASE     I.V.A    EQV\r\n";
	private static String termtaxesDocHeader = "              TIPO      BASE     I.V.A    EQV\r\n";
	/**
	 * Same framing as the item rows but with %; these rows are filled with two-decimal formatting.
	 */
	private static String taxesDocRow ="%%%%%taxes.type%30%%taxes.base%10%%taxes.tax%10%%taxes.eqv%07%%%%%";
	private static String termtaxesDocRow ="%%%%%taxes.type%18%%taxes.base%10%%taxes.tax%10%%taxes.eqv%07%%%%%";
	private static String taxesTotalRow ="                BASE: %total.base%08% IVA: %total.tax%07% EQV: %total.eqv%07%";
	private static String termtaxesTotalRow ="  BASE: %total.base%08% IVA: %total.tax%07% EQV: %total.eqv%07%";
	private static String footerTotalRow = "      TOTAL: %total.total%13%\r\n ";
	private static String termfooterTotalRow = "  TOTAL:%total.total%13% Euros\r\n ";
	/**
	 * Per-rate tax totals keyed by the rate value. getDocument rebuilds it through buildTaxes, and
	 * buildDocTaxes, buildTaxes(String) and caculateTaxes read it afterwards. Being static, it is
	 * shared by every call.
	 */
	public static HashMap<Object, Hashtable> docTaxes=null;
	public static HashMap<String, String> escChars=null;
	
	/**
	 * Fills #company.name#, #company.cif# and #company.dir# from the keys name, cif and dir;
	 * placeholders whose key is absent stay in the text. The terminal path adds a blank line and
	 * replaces accented characters, so buildSpecialChars must have run first. The printer path
	 * instead wraps the text in fixed control characters.
	 */
	public static String buildCompanyHeader(Hashtable company, boolean forTerminal){
		String header = replaceDatainTemplate("company.", company, new StringBuffer().append(companyInfoLine1).append(companyInfoLine2).append(companyInfoLine3).toString(), "#");
		if (forTerminal){
			header = header + "\r\n";
			header = replaceSpecialChars(header);
		}else{
			header = "" + (char)14 + (char)27 + 'E' + header;
			header = header + (char)27 + 'F';
			header = header + (char)0x14;
		}
		return header;
	}
	
	public static String buildDocHeader(Hashtable documento, int page){
		// La fecha solo se formatea en la primera página; en las siguientes ya viene formateada
		if (page == 1 && documento.containsKey("fecha")){
			documento.put("fecha", formatDate(documento.get("fecha").toString()));
		}
		// Only the first document line is used (tipodocumento, codex, fecha, pagina); getDocument
		// sets pagina for each page.
		String header = replaceDatainTemplate("documentos.", documento, new StringBuffer().append(headerDocInfoLine1).toString(), "#");
		
		return header;
	}
	
	/**
	 * Rebuilds the static escChars map from scratch on every call.
	 */
	public static void buildEscapeChars(){
		escChars = new HashMap<String,String>();
		escChars.put("1", "" + (char)27 + (char)97 + (char)1);
		escChars.put("2", "" + (char)27 + (char)97 + (char)2);
		escChars.put("3", "" + (char)27 + (char)97 + (char)3);
		escChars.put("4", "" + (char)27 + (char)97 + (char)4);
		escChars.put("5", "" + (char)27 + (char)97 + (char)5);
		escChars.put("6", "" + (char)27 + (char)97 + (char)6);
		escChars.put("7", "" + (char)27 + (char)97 + (char)7);
		escChars.put("8", "" + (char)27 + (char)97 + (char)8);
		escChars.put("9", "" + (char)27 + (char)97 + (char)9);
		escChars.put("A", "" + (char)27 + (char)97 + (char)16);
		escChars.put("B", "" + (char)27 + (char)97 + (char)11);
		escChars.put("C", "" + (char)27 + (char)97 + (char)12);
		escChars.put("D", "" + (char)27 + (char)97 + (char)19);
		escChars.put("E", "" + (char)27 + (char)97 + (char)14);
		escChars.put("F", "" + (char)27 + (char)97 + (char)15);
		escChars.put("10", "" + (char)27 + (char)97 + (char)16);
		escChars.put("11", "" + (char)27 + (char)97 + (char)17);
		escChars.put("12", "" + (char)27 + (char)97 + (char)18);
		escChars.put("13", "" + (char)27 + (char)97 + (char)19);
		escChars.put("14", "" + (char)27 + (char)97 + (char)20);
		escChars.put("15", "" + (char)27 + (char)97 + (char)21);
		escChars.put("16", "" + (char)27 + (char)97 + "\\u0016");
		escChars.put("17", "" + (char)27 + (char)97 + "\\u0017");
		
	}
	/**
	 * Maps accented and ordinal characters to plain ASCII look-alikes. getDocument rebuilds the
	 * table on every call before any replaceSpecialChars use.
	 */
	public static void buildSpecialChars(){
		specialChars = new Hashtable<Character,Character>();
		specialChars.put("º".charAt(0),"-".charAt(0));
		specialChars.put("ª".charAt(0),"-".charAt(0));
		specialChars.put("Ñ".charAt(0),"N".charAt(0));
		specialChars.put("ñ".charAt(0),"n".charAt(0));
		specialChars.put("ç".charAt(0),"c".charAt(0));
		specialChars.put("Ç".charAt(0),"C".charAt(0));
		specialChars.put("á".charAt(0),"a".charAt(0));
		specialChars.put("é".charAt(0),"e".charAt(0));
		specialChars.put("í".charAt(0),"i".charAt(0));
		specialChars.put("ó".charAt(0),"o".charAt(0));
		specialChars.put("ú".charAt(0),"u".charAt(0));
		specialChars.put("Á".charAt(0),"A".charAt(0));
		specialChars.put("É".charAt(0),"E".charAt(0));
		specialChars.put("Í".charAt(0),"I".charAt(0));
		specialChars.put("Ó".charAt(0),"O".charAt(0));
		specialChars.put("Ú".charAt(0),"U".charAt(0));
		specialChars.put("·".charAt(0),".".charAt(0));		
	}
	private static Hashtable<Character,Character> specialChars;
	/**
	 * Walks the string one char at a time, substituting mapped characters and copying the rest.
	 * The do-while reads charAt(0) before testing the length, so the input must be non-empty, and
	 * specialChars must already be built. Example: "Año Peña" becomes "Ano Pena".
	 */
	public static String replaceSpecialChars(String toReplace){
		int i=0;
		String replaced="";
		do{
			if (specialChars.get(toReplace.charAt(i))!=null){
				replaced += specialChars.get(toReplace.charAt(i)).toString();
			}else{
				replaced += toReplace.charAt(i);
			}
			i++;
		}while(i < toReplace.length());
		return replaced;
	}
	/**
	 * Fills the five customer template lines from nomcom, nomfis, direccion, poblacion, codex and
	 * cif, then replaces accented characters.
	 */
	public static String buildCustomerHeader(Hashtable customer){
		String header = replaceDatainTemplate("clientes.", customer, new StringBuffer().append(headerDocInfoLine2).append(headerDocInfoLine3).append(headerDocInfoLine4).append(headerDocInfoLine5).append(headerDocInfoLine6).toString(), "#");
		header = replaceSpecialChars(header);
		return header;
	}
	/**
	 * Adds a cajas value to each line, using the article's selling units looked up through
	 * Data.SellUnits. Utils.registerSellingUnits is called for the same article code before each
	 * lookup. Each line keeps its index in the new result.
	 */
	protected static EntityResult addBoxesToLines(EntityResult toExp, WeakReference<Context> ctx){
		EntityResult expanded = new EntityResult();
		for (int i = 0;i <toExp.calculateRecordNumber();i++ ){
    		Hashtable<Object, Object> line = toExp.getRecordValues(i);
    		String selU = line.get("codarticulo").toString();
    		Utils.registerSellingUnits(selU,ctx);
    		double udsLinea = Double.parseDouble(line.get("uds").toString());
    		EntityResult unidades = Data.SellUnits.getSellUnits(selU);
    		// Cajas = unidades / factor de la unidad de venta "C"
    		double udsxC=1;
    		for(int j = 0; j <unidades.calculateRecordNumber(); j++){
    			Hashtable<Object, Object> unit = unidades.getRecordValues(j);
    			if (unit.containsKey("unidadventa")){
    				Object type = unit.get("unidadventa");
    				if (type.equals("C")){
    					try{
    						udsxC=Double.parseDouble(unit.get("factor").toString());
    					}catch(Exception e){    						
    					}
    					// Stops at the first C unit, so any later C unit is ignored.
    					break;
	    			}
		    	}
    		}
    		line.put("cajas", udsLinea/udsxC);
    		expanded.addRecord(line, i);
    	}		
		return expanded;
	}
	/**
	 * Builds the item table: heading block plus row template. It then cuts the row pattern out
	 * from between its #### frames, fills it once per line and splices the filled rows back where
	 * the frames meet. forTerminal picks the narrower layout.
	 */
	protected static String buildDocLines(EntityResult lines, boolean forTerminal){
		StringBuffer sLines= new StringBuffer();
		String toRet="";
		if (forTerminal){			
			sLines.append(termHorizontalLine);
			sLines.append(termlinesDocHeader);
			sLines.append(termHorizontalLine);
			sLines.append(termlinesDocRow);
		}else{
			sLines.append(horizontalLine);
			sLines.append(linesDocHeader);
			sLines.append(horizontalLine);
			sLines.append(linesDocRow);
		}
		StringBuffer sBLotes = new StringBuffer();
		sBLotes.append(lotesDocRow);
		String ticket = sLines.toString();
		// indexOf finds the first #### at the start of the row template, so j points inside the
		// five leading #'s and oneLine starts with #lineas.articulo#. lastIndexOf finds the last
		// four of the five trailing #'s, so oneLine ends with the closing # of #lineas.total#08#.
		int j = ticket.indexOf("####") + "####".length();
		int k = ticket.lastIndexOf("####");
		String oneLine  = ticket.substring(j, k);
		// Removing oneLine leaves both frames adjacent as ########, the marker that the filled
		// rows replace below.
		String rowlLines = ticket.substring(0, j) + ticket.substring(k, ticket.length());
		String newLines = "";
    	for(int i = 0; i <lines.calculateRecordNumber(); i++){
    		Hashtable<Object, Object> line = lines.getRecordValues(i);
    		// total is stored as the string of Utils.round(uds × pvp, 2). Decimals -1 means the
    		// line values are printed with toString, not a number pattern.
    		line.put("total", String.valueOf(Utils.round((Double.parseDouble(line.get("uds").toString()))*Double.parseDouble(line.get("pvp").toString()),2)));
    		toRet = new String(oneLine);
    		newLines += replaceLineinTemplate("lineas.", line, toRet, "#", -1);
    		try {
    			// A missing lote throws inside this try and is only logged, so that line gets no
    			// lot row.
    			if (!line.get("lote").toString().equals("")){
		    		toRet = new String(sBLotes.toString());
		    		newLines += replaceLineinTemplate("lineas.", line, toRet, "@", -1);
    			}
	    	} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	// quoteReplacement stops a $ or \ in article text from being read as a group reference by
    	// replaceAll.
    	rowlLines = rowlLines.replaceAll("########", Matcher.quoteReplacement(newLines));
		return rowlLines;
	}
	/**
	 * Uses the same cut-and-splice as buildDocLines, with % frames and one row per docTaxes entry
	 * at two decimals. Row order follows HashMap iteration order, which is unspecified.
	 */
	protected static String buildDocTaxes(boolean forTerminal){
		StringBuffer sLines= new StringBuffer();
		String toRet="";
		if (forTerminal){
			sLines.append(termsmallHorizontalLine);
			sLines.append(termtaxesDocHeader);
			sLines.append(termsmallHorizontalLine);
			sLines.append(termtaxesDocRow);
		}else{
			sLines.append(smallHorizontalLine);
			sLines.append(taxesDocHeader);
			sLines.append(smallHorizontalLine);
			sLines.append(taxesDocRow);
		}
		String ticket = sLines.toString();
		int j = ticket.indexOf("%%%%") + "%%%%".length();
		int k = ticket.lastIndexOf("%%%%");
		String oneLine  = ticket.substring(j, k);
		String rowlLines = ticket.substring(0, j) + ticket.substring(k, ticket.length());
		String newLines = "";
    	Iterator it = docTaxes.entrySet().iterator();
    	while(it.hasNext()){
	    	Map.Entry line = (Map.Entry)it.next();
	    	System.err.print(line.getKey());
	    	System.err.print(((Hashtable)line.getValue()).size());
    		toRet = new String(oneLine);
    		newLines += replaceLineinTemplate("taxes.", (Hashtable)line.getValue(), toRet, "%", 2);
    	}
    	rowlLines = rowlLines.replaceAll("%%%%%%%%", newLines);
		return rowlLines;
	}
	/**
	 * Fills the base, tax and eqv totals from the table built by caculateTaxes into a single row
	 * below a short separator.
	 */
	protected static String buildTaxesFooter(Hashtable<String, Double> taxes, boolean forTerminal){
		StringBuffer sLines= new StringBuffer();
		if (forTerminal){
			sLines.append(termsmallHorizontalLine);
			sLines.append(termtaxesTotalRow);
		}else{
			sLines.append(smallHorizontalLine);
			sLines.append(taxesTotalRow);
		}
		String ticket = sLines.toString();
		String toRet = new String(ticket);
    	return replaceLineinTemplate("total.", taxes, toRet, "%", 2);
	}
	/**
	 * Terminal layout: separator, blank line, TOTAL row, blank line. Printer layout: separator,
	 * then the TOTAL row wrapped in the same control characters buildCompanyHeader uses.
	 * replaceLineinTemplate also appends its own line break after the row.
	 */
	protected static String buildTotalFooter(Hashtable<String, Double> taxes, boolean forTerminal){
		StringBuffer sLines= new StringBuffer();
		String ticket = "";
		String toRet ="";
		if (forTerminal){
			sLines.append(termsmallHorizontalLine);
			ticket = sLines.toString();
			sLines = new StringBuffer();
			sLines.append("\r\n");
			sLines.append(termfooterTotalRow);
			sLines.append("\r\n");
		}else{
			sLines.append(smallHorizontalLine);
			ticket = sLines.toString();
			sLines = new StringBuffer();
			sLines.append("\r\n");
			sLines.append(footerTotalRow);
		}
		toRet = new String(sLines.toString());
    	toRet = replaceLineinTemplate("total.", taxes, toRet, "%", 2);
    	if (forTerminal){
	    	ticket+=toRet;
    	}else{
			ticket += "" + (char)14 + (char)27 + 'E';
			ticket += toRet;
			ticket += "" + (char)27 + 'F';
			ticket += (char)0x14;
    	}
		return ticket;
	}
	/**
	 * Counts printed rows: one per line, plus one more when its lote is non-empty. A missing lote
	 * is logged and counted as none. Three lines with one lot give 4.
	 */
	public static int calculateNumLines(EntityResult elines){
		int lines = 0;
    	for(int i = 0; i <elines.calculateRecordNumber(); i++){
    		lines++;
    		Hashtable<Object, Object> line = elines.getRecordValues(i);
    		String lote = "";
    		try{
    			lote = line.get("lote").toString();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		// Las líneas con lote ocupan una fila adicional
    		if (! lote.equals("")){
    			lines++;
    		}
    	}
    	return lines;
	}
	/**
	 * Builds every page in one string. The per-page row budget and the tax block size decide the
	 * page count and the padding, so all pages keep the same height.
	 */
	@Override
	public String getDocument(String template, Hashtable company, Hashtable<Object, Object> cliente, Hashtable<Object, Object> documento, EntityResult elines, SharedPreferences sp, WeakReference<Context> ctx, int numCopias) {
		boolean rc=false;
		try{
			// The surcharge applies only when the customer's recargo is exactly "1"; a missing key
			// leaves it off. Likewise a missing or unparsable customer dto leaves 0.
			rc = cliente.get("recargo").toString().equals("1");
		}catch(Exception e){}
		double dto=0;
		try{
			dto = Double.parseDouble(cliente.get("dto").toString());
		}catch(Exception e){}
		boolean lotes = sp.getBoolean("PERMITIR_LOTES", SyncDownSettings.DEFAULT_PERMITIR_LOTES);
		boolean datosFiscales = sp.getBoolean("IMPRIMIR_DATOS_FISCALES", SyncDownSettings.DEFAULT_IMPRIMIR_DATOS_FISCALES);
		String fiscales = sp.getString("DATOS_FISCALES", "");
		String finalTicket = "";
		StringTokenizer tDatosFiscales = null;
		buildSpecialChars();
		buildEscapeChars();
    	EntityResult lines = elines;
    	// Taxes come from the full, unpaginated lines, so the tax table covers the whole document.
    	docTaxes = buildTaxes(elines,rc, dto);
    	int numTaxes = docTaxes.entrySet().size();
    	// Tax block height: one row per rate plus 7 fixed lines.
    	int numTaxesLines= (numTaxes + 7);
    	// Item rows per page: the 47-line sheet minus the header block (4 with fiscal data, else
    	// 1), 5 customer lines, 3 table-heading lines and 9 bottom lines. That gives 26 rows with
    	// fiscal data and 29 without.
    	int pageNumlines = 47 - (datosFiscales ? 4 : 1) - 5- 3 - 9;
    	// With lots enabled every line is budgeted two rows; otherwise only lines that have a lot
    	// get the extra row.
    	int numLines = lotes ? 2*elines.calculateRecordNumber() : calculateNumLines(elines);
    	// toExclude is the row count of the last partial page. The int division below truncates
    	// before the float conversion, so numPages starts at the number of full pages.
    	int toExclude = numLines % pageNumlines;
    	float div1 = numLines/pageNumlines;
    	float f1 = Math.round(div1);
    	int numPages = (int) f1;
    	// Adds one page if the leftover rows and the tax block fit together, else two. With 30
    	// rows, 26 per page and 2 rates: 30/26 = 1, leftover 4, and 4 + 9 = 13 ≤ 26, so 2 pages.
    	if (toExclude +0+ numTaxesLines <= pageNumlines){
    		numPages++;
    	}else{
    		numPages+=2;
		}
    	
    	for (int m=0; m<numPages; m++){
    		documento.put("pagina",m+1);
    		finalTicket += addBreakLines(1,true);
    		if (datosFiscales){
    			int i=0;
    			// Formato: cif|direccion|nombre
    			Hashtable fdata= new Hashtable();
    			tDatosFiscales = new StringTokenizer(fiscales,"|");
    			while(tDatosFiscales.hasMoreTokens()){
    				String next = tDatosFiscales.nextToken();
    				// Each fiscal field is cut to 45 characters. StringTokenizer skips empty
    				// fields, so "A||C" yields cif A and dir C, and tokens past the third are
    				// ignored.
    				if (next.length()>45){
    					next=next.substring(0,45);
    				}
					if (i==0){
						fdata.put("cif", next);
        			}else if (i==1){
        				fdata.put("dir", next);
        			}else if (i==2){
        				fdata.put("name", next);
        			}
        			i++;
    			}
    			finalTicket+=buildCompanyHeader(fdata,true);
    		}
	    	finalTicket+=buildDocHeader(documento,m+1);
    		finalTicket+=buildCustomerHeader(cliente);
    		// Runs on every page over the previous page's result; cajas is recomputed from uds
    		// each time.
    		lines = addBoxesToLines(lines,ctx);
			EntityResult elines2= new EntityResult();
    		int start= 0;
    		// Slice of records for page m. With lots each record counts as two rows, so the bounds
    		// are halved: 26 rows per page gives records 0–12 on the first page and 13–25 on the
    		// second.
    		start=(m)*pageNumlines;
    		if (lotes){
    			start=((m)*pageNumlines)/2;
    		}
    		int end = (((m+1)*pageNumlines))-1;
    		if (lotes){
    			end=((((m+1)*pageNumlines)/2)-1);
    		}
    		// end is clamped to the last record. A page past the data, such as an extra tax-only
    		// page, gets an empty slice because start is not below the record count.
    		if (end>=lines.calculateRecordNumber()){
    			end=lines.calculateRecordNumber()-1;
    		}
    		int nuevoInd = 0;
    		if (start < lines.calculateRecordNumber()){
		    	for (int n=start; n<=end;n++){
		    		elines2.addRecord(lines.getRecordValues(n), nuevoInd);
		    		nuevoInd++;
		    	}
    		}
    		finalTicket+=buildDocLines( elines2, true);
    		int numLinesPage = calculateNumLines(elines2);
    		// Pads the page up to its row budget. On the last page the padding shrinks by the tax
    		// block when it fits, so the taxes land in the remaining space.
    		if (numLinesPage<=pageNumlines){
    			int numLinesPendientes = pageNumlines - numLinesPage;
		    	if (m+1 == numPages && numLinesPendientes >= numTaxesLines){
		    		numLinesPendientes -= numTaxesLines;
		    	}
		    	finalTicket+=addBreakLines(numLinesPendientes,false);
    		}else{
    			int numLinesPendientes = pageNumlines - toExclude;
    			if (numLinesPendientes <= numTaxesLines){
		    		numLinesPendientes += numTaxesLines;
		    	}else{
		    		numLinesPendientes -= numTaxesLines;
		    	}
    		}
			int calculateNumLines = calculateNumLines(elines2);
	    	// Only the last page carries the tax table, the tax totals and the total row, followed
	    	// by 7 blank lines. Other pages get 9 blank lines, matching the 9 subtracted in
	    	// pageNumlines.
	    	if (m+1 == numPages){
				finalTicket+=buildDocTaxes(true);
				int size = docTaxes.entrySet().size();
				Hashtable cTaxes = caculateTaxes();
				finalTicket+=buildTaxesFooter(cTaxes,true);
				finalTicket+=buildTotalFooter(cTaxes,true);
				finalTicket+=addBreakLines(7,false);
	    	}else{
	    		finalTicket+=addBreakLines(9,false);
	    	}
    	}
		return finalTicket;
	}
	
	/**
	 * Returns an empty string.
	 */
	@Override
	public String getTemplate() {
		StringBuffer sLines= new StringBuffer();
		return sLines.toString();
	}
		
	/**
	 * Groups lines by rate (tipo). base = pvp × (1 − line dto/100) × uds, then × (1 − customer
	 * dto/100) when that dto is non-zero, each step through Utils.round(…, 2). tax = base ×
	 * tipo/100, and eqv = base × recargo/100, with recargo used only when rc. Example: pvp 10, dto
	 * 10, uds 3 gives 27, customer dto 5 gives 25.65, and tipo 21 gives 5.3865 before rounding.
	 * Returns null if any line lacks tipo, dto, pvp, uds or recargo.
	 */
	protected static HashMap<Object,Hashtable> buildTaxes(EntityResult lines, boolean rc, double dto){
		HashMap<Object, Hashtable> taxes = new HashMap<Object,Hashtable>();
    	for(int i = 0; i <lines.calculateRecordNumber(); i++){
    		Hashtable<Object, Object> line = lines.getRecordValues(i);
    		if (line.get("tipo")== null || line.get("dto")== null || 
    				line.get("pvp")== null || line.get("uds")== null || 
    				line.get("recargo")== null)
    			{
    			taxes=null;
    			break;
    		}
    		double type = Double.valueOf(line.get("tipo").toString());
    		double linedto = Double.valueOf(line.get("dto").toString());
    		double pvp = Double.valueOf(line.get("pvp").toString());
    		double udlinea = Double.valueOf(line.get("uds").toString());
    		double recargo = rc ? Double.valueOf(line.get("recargo").toString()) : 0;
    		double base = Utils.round(pvp*(1-linedto/100)*udlinea,2);
    		if (Math.abs(dto)>0.0){
	    		base = Utils.round(base*(1-dto/100),2);
    		}
    		double iva = Utils.round(base*(type/100),2);
    		double eqv= Utils.round(base*(recargo/100), 2);
    		Hashtable currTaxes;
    		// The key is the boxed Double rate, so "21" and "21.0" both parse to 21.0 and share
    		// one entry.
    		if (taxes.containsKey(type)){
    			currTaxes = taxes.get(type);
    		}else{
    			currTaxes = new Hashtable();
    			currTaxes.put("type", type);
    		}
    		// base, tax and eqv are each summed across the lines of one rate with no further
    		// rounding.
    		if (currTaxes.get("base")==null){
	    		currTaxes.put("base", base);
    		}else{
    			double currBase = Double.valueOf(currTaxes.get("base").toString());
    			currTaxes.put("base", base+currBase);
    		}
    		if (currTaxes.get("tax")==null){
	    		currTaxes.put("tax", iva);
    		}else{
    			double currIva = Double.valueOf(currTaxes.get("tax").toString());
    			currTaxes.put("tax", iva+currIva);
    		}
    		if (currTaxes.get("eqv")==null){
	    		currTaxes.put("eqv", eqv);
    		}else{
    			double currEqv = Double.valueOf(currTaxes.get("eqv").toString());
    			currTaxes.put("eqv", eqv+currEqv);
    		}
    		taxes.put(type, currTaxes);
    	}
		return taxes;    	
	}
	
	/**
	 * The buffer starts empty, so position must not exceed its current length at each insert; with
	 * position 0 the result is numLines line breaks.
	 */
	protected static String insertBreakLines(int numLines, int position){
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<numLines;i++){
			sb.insert(position, breakLine);
		}
		return sb.toString();
	}

	/**
	 * isOneLine returns one line break and ignores numLines. Otherwise the result is numLines
	 * breaks, and zero or a negative count gives an empty string.
	 */
	protected static String addBreakLines(int numLines, boolean isOneLine){
		if (isOneLine){
			return "\r\n";
		}else{
			StringBuffer sb = new StringBuffer();
			for (int i=0;i<numLines;i++){
				sb.append(breakLine);
			}
			return sb.toString();
		}
	}

	
	
	
	/**
	 * Método que reemplaza los campos indicados en los datos especificados en la plantilla ticket
	 * 
	 * @param subword Nombre de los datos que se tienen que reemplazar en la plantilla.
	 * @param data Nombre de los datos
	 * @param template Plantilla de ticket
	 * 
	 * @return Plantilla ticket después de haber sido rellenada con los datos
	 */
	protected static String replaceDatainTemplate(String subword, Hashtable data, String template, String zDeleting) {
		Enumeration keys = data.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement().toString();
			// The search string is a regex, so the dot in the prefix matches any character.
			// quoteReplacement keeps the value literal, and a null value becomes empty. Keys
			// without a marker leave the template unchanged.
			String searchedString = zDeleting + subword + key+zDeleting;
				template = template.replaceAll(searchedString,  Matcher.quoteReplacement(data.get(key)!=null?data.get(key).toString():""));
		}
		return template;
	}	
	/**
	 * For each data key whose marker delim+prefix+key+delim appears, reads the two digits after it
	 * as the width and formats the value. It then replaces marker+width+delim with the value sized
	 * to exactly that width. Only the first occurrence's width is read, and replaceAll puts that
	 * same text in every copy.
	 */
	protected static String replaceLineinTemplate(String subword, Hashtable data, String template, String zDeleting, int decimals) {
		try{
		DecimalFormat formator = null;
		// A positive decimals value selects a grouped pattern with that many fixed decimals: 2
		// gives #,###,##0.00, so 1234.5 prints as 1,234.50 under an English default locale.
		// Otherwise values use toString.
		if (decimals>0){
			String zeros = "#,###,##0.";
			for (int i=0; i<decimals;i++){
				zeros+="0";
			}
			formator = new DecimalFormat(zeros);
		}
		Enumeration keys = data.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement().toString();
			String searchedString = zDeleting + subword + key+zDeleting;
			int pos = template.indexOf(searchedString);
			
			if (pos >= 0) {
				// Los dos caracteres tras el campo indican su ancho
				String longstring = template.substring(pos + searchedString.length(), pos + searchedString.length()+2);
				// A non-numeric width throws and is caught below, so the markers filled so far
				// stay filled and the rest stay unfilled.
				int longnum = Integer.valueOf(longstring);
				String fData = "";
				if (formator!=null){
					if (data.get(key)!=null){
						fData = formator.format(data.get(key));
					}
				}else{
					fData = data.get(key)!=null?data.get(key).toString():"";
				}
				String aForm = "%1$";
				// Article and lot text is left-aligned and has accented characters replaced; every
				// other value is right-aligned.
				if (key.equals("articulo") || key.equals("lote") ){
					aForm = "%1$-";
					fData = replaceSpecialChars(fData);
				}
				// Padding to longnum and then substring(0, longnum) fixes the width. At width 5,
				// 123456 becomes 12345 and 12 becomes "   12".
				template = template.replaceAll(searchedString+longstring+zDeleting,  String.format(aForm +longnum+ "s", (fData)).substring(0, longnum));
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
		// A line break is always appended, even when an exception stopped the filling.
		return template+"\r\n";
	}	
	protected static String buildHeaderEjer(String ticket, Hashtable ejercicio){
		// Rellenamos en la plantilla los datos específicos del ejercicio obtenidos
		return replaceDatainTemplate("ejercicios.", ejercicio, ticket, "#");
	}
	protected static String buildHeaderCliente(String ticket, Hashtable datosCliente){
		return replaceDatainTemplate("clientes.", datosCliente, ticket, "#");
	}
	/**
	 * Unlike buildDocHeader, this formats fecha on every call, so it expects the raw database date
	 * each time.
	 */
	protected static String buildHeaderDoc(String ticket, Hashtable documento){
		if (documento.containsKey("fecha")){
			documento.put("fecha", formatDate(documento.get("fecha").toString()));
		}
		return replaceDatainTemplate("documentos.", documento, ticket, "#");
	}
	/**
	 * Same cut-and-splice as buildDocLines, but on a caller-supplied template, with no heading
	 * block and no lot rows.
	 */
	protected static String buildLines(String ticket, EntityResult lines){
    	int i = ticket.indexOf("####") + "####".length();
    	int j = ticket.lastIndexOf("####");
    	String oneLine  = ticket.substring(i, j);
    	String rowlLines = ticket.substring(0, i) + ticket.substring(j, ticket.length());
    	String newLines = "";

    	for(int k = 0; k <lines.calculateRecordNumber(); k++){
    		Hashtable<Object, Object> line = lines.getRecordValues(k);
    		line.put("total", String.valueOf(Utils.round((Double.parseDouble(line.get("uds").toString()))*Double.parseDouble(line.get("pvp").toString()),2)));
    		String toRet = new String(oneLine);
    		newLines += replaceLineinTemplate("lineas.", line, toRet, "#", -1);
    	}
    	rowlLines = rowlLines.replaceAll("########", newLines);
		return rowlLines;
	}
	
	/**
	 * Tax-row counterpart of buildLines: it works on a caller template and takes one row per
	 * docTaxes entry.
	 */
	protected static String buildTaxes(String ticket){
    	int i = ticket.indexOf("%%%%") + "%%%%".length();
    	int j = ticket.lastIndexOf("%%%%");
    	String oneLine  = ticket.substring(i, j);
    	String rowlLines = ticket.substring(0, i) + ticket.substring(j, ticket.length());
    	String newLines = "";

    	Iterator it = docTaxes.entrySet().iterator();
    	while(it.hasNext()){
	    	Map.Entry line = (Map.Entry)it.next();
    		String toRet = new String(oneLine);
    		newLines += replaceLineinTemplate("taxes.", (Hashtable)line.getValue(), toRet, "%", 2);
    	}
    	rowlLines = rowlLines.replaceAll("%%%%%%%%", newLines);
		return rowlLines;
	}
	/**
	 * Sums base, tax and eqv over all rates in docTaxes, with total as their grand sum; base and
	 * total go through Utils.round(…, 2) at each step. The casts need the Double values that
	 * buildTaxes stores. Bases 100 and 50 with taxes 21 and 5 and zero eqv give base 150, tax 26
	 * and total 176.
	 */
	protected static Hashtable caculateTaxes(){
		Hashtable cTaxes= new Hashtable();
		cTaxes.put("total", (double)0);
    	Iterator it = docTaxes.entrySet().iterator();
    	while(it.hasNext()){
	    	Map.Entry line = (Map.Entry)it.next();
	    	Hashtable dataTaxes = (Hashtable)line.getValue();
	    	if (dataTaxes.get("base")!=null){
		    	if (cTaxes.containsKey("base")){
		    		cTaxes.put("base", Utils.round(((Double)cTaxes.get("base")+(Double)dataTaxes.get("base")),2));
		    	}else{
		    		cTaxes.put("base", Utils.round(((Double)dataTaxes.get("base")),2));
		    	}
		    	cTaxes.put("total", Utils.round(((Double)cTaxes.get("total")+(Double)dataTaxes.get("base")),2));
	    	}
	    	if (dataTaxes.get("tax")!=null){
		    	if (cTaxes.containsKey("tax")){
		    		cTaxes.put("tax", (Double)cTaxes.get("tax")+(Double)dataTaxes.get("tax"));
		    	}else{
		    		cTaxes.put("tax", (Double)dataTaxes.get("tax"));
		    	}
		    	cTaxes.put("total", Utils.round(((Double)cTaxes.get("total")+(Double)dataTaxes.get("tax")),2));
	    	}
	    	if (dataTaxes.get("eqv")!=null){
		    	if (cTaxes.containsKey("eqv")){
		    		cTaxes.put("eqv", (Double)cTaxes.get("eqv")+(Double)dataTaxes.get("eqv"));
		    	}else{
		    		cTaxes.put("eqv", (Double)dataTaxes.get("eqv"));
		    	}
		    	cTaxes.put("total", Utils.round(((Double)cTaxes.get("total")+(Double)dataTaxes.get("eqv")),2));
	    	}
    	}
    	return cTaxes;
	}
	/**
	 * Sums uds × pvp over all lines unrounded, rounds once, and fills #lineas.total#.
	 */
	protected static String buildFooterDoc(String ticket, EntityResult lines){
		double total=0;
    	for(int k = 0; k <lines.calculateRecordNumber(); k++){
    		Hashtable<Object, Object> line = lines.getRecordValues(k);
    		total+=(Double.parseDouble(line.get("uds").toString()))*Double.parseDouble(line.get("pvp").toString());
    	}
    	Hashtable data = new Hashtable();
    	data.put("total", Utils.round(total,2));
		return replaceDatainTemplate("lineas.", data, ticket, "#");
	}
	
	/**
	 * Parses with Utils.SDF_DB and reprints as dd/MM/yy; any failure yields an empty string.
	 */
	protected static String formatDate(String sDate){
		String sDateFormatted = "";
		Date d = null;
		try {
			d = (Date)Utils.SDF_DB.parse(sDate);
			sDateFormatted =sdfFormatted.format(d);
		} catch (Exception e) {}
		return sDateFormatted;
	}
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
