package com.brivivik.cocosales.util.print.format;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivik.cocosales.order.OrderTaxItem;
import com.brivivik.cocosales.order.OrderTaxes;
import com.brivivik.cocosales.order.OrderUtils;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class ReceiptFormatRivadullaMatricial implements IReceiptFormat{
	
	private static SimpleDateFormat   sdfddMMyyyy   = new SimpleDateFormat("dd/MM/yyyy");
    private static SimpleDateFormat   sdfyyyyMMdd   = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat   sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy",Locale.ENGLISH);
    protected static SimpleDateFormat sdfAndroid5Fallback = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",Locale.UK);
    private static SimpleDateFormat   sdfFormatted = new SimpleDateFormat("dd/MM/yy HH:mm",Locale.ENGLISH);
    private static SimpleDateFormat   sdfFormattedWithHour = new SimpleDateFormat("dd/MM/yy HH:mm",Locale.ENGLISH);
    
    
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
   
    private static String headerDocInfoLine1 = "#documentos.tipodocumento#:#documentos.codex# FECHA:#documentos.fecha# PED.: #documentos.num_pedido# PG:#documentos.pagina#\n";
    private static String headerDocInfoLine2 = "CLIENTE: #clientes.nomcom# \n";
    private static String headerDocInfoLine3 = "         #clientes.nomfis# \n";
    private static String headerDocInfoLine4 = "DIRECCION: #clientes.direccion# \n";
    private static String headerDocInfoLine5 = "POBLACION: #clientes.poblacion#  F.PAGO: #clientes.fpagodesc#\n";
    private static String headerDocInfoLine6 = "COD. CLIENTE: #clientes.codex#   CIF: #clientes.cif#\n";
   
	private static String linesDocHeader = "DESCRIPCION                  CANT.   UDS./KGS.  PVP IMPORTE\n";
	private static String termlinesDocHeader = "DESCRIPCION              CJS   UDS   PVP IMPORTE\n";
	private static String linesDocRow    = "#####lineas.articulo#30##lineas.uds2#05##lineas.uds#08##lineas.pvp#08##lineas.total#08#####";
	private static String termlinesDocRow    = "#####lineas.articulo#24##lineas.cajas#04##lineas.uds#06##lineas.pvp#06##lineas.total#08#####";
	private static String lotesDocRow    = "  ===>  Lote:  @lineas.lote@15@ F. cad.: @lineas.fcad@10@ ";
	
	private static String taxesDocHeader = "                          TIPO      BASE     I.V.A    EQV\n";
	private static String termtaxesDocHeader = "              TIPO      BASE     I.V.A    EQV\n";
	private static String taxesDocRow = "%%%%%taxes.type%30%%taxes.base%10%%taxes.tax%10%%taxes.eqv%07%%%%%";
	private static String termtaxesDocRow = "%%%%%taxes.type%18%%taxes.base%10%%taxes.tax%10%%taxes.eqv%07%%%%%";
	
	private static String taxesTotalRow = "                 BASE: %total.base%08% IVA: %total.tax%07% EQV: %total.eqv%07%";
	private static String termtaxesTotalRow = "     BASE: %total.base%08% IVA: %total.tax%07% EQV: %total.eqv%07%";
	private static String footerTotalRow = "             TOTAL: %total.total%09%\n ";
	
	private static String footerDocTotalHeader = "                                                    TOTAL\n";
	private static String footerDocTotalHorizontalLine = "                                   -----\n";
	private static String footerDocTotalLine = "                              #documentos.total#\n";
	
	public static HashMap<Object,Hashtable> docTaxes = null;
	
	public static HashMap<String, String> escChars = null;
	
	public static String buildCompanyHeader(Hashtable company, boolean plainText)
	{
		
		String header = replaceDatainTemplate("company.", company, companyInfoLine1 + companyInfoLine2 + companyInfoLine3, "#");
		String result = "";
		if (plainText)
			result = ReceiptFormatRivadullaMatricial.replaceSpecialChars(result + header +"\n");
		else{
			// wrap the header in the printer's emphasis control codes
			result = "\u000e\u001bE" + header;
		     result = result+"\u001bF";
		     result = result+"\u0014";  	
		}
		return result;
	}
	
	public static String buildDocHeader(Hashtable documento, int contador)
	{
		String template = headerDocInfoLine1;
		if (contador==1) {
			if(documento.containsKey("fecha")) {
				documento.put("fecha", formatDate(documento.get("fecha").toString()));
			}
		}
		return replaceDatainTemplate("documentos.", documento, template, "#");
	}
	
	public static void buildEscapeChars() {
		escChars = new HashMap<String, String>();
	
		escChars.put("1", "\u001ba\u0001");
		escChars.put("2", "\u001ba\u0002");
		escChars.put("3", "\u001ba\u0003");
		escChars.put("4", "\u001ba\u0004");
		escChars.put("5", "\u001ba\u0005");
		escChars.put("6", "\u001ba\u0006");
		escChars.put("7", "\u001ba\u0007");
		escChars.put("8", "\u001ba\u0008");
		escChars.put("9", "\u001ba\u0009");
		escChars.put("A", "\u001ba\n");
		escChars.put("B", "\u001ba\u000B");
		escChars.put("C", "\u001ba\u000C");
		escChars.put("D", "\u001ba\r");
		escChars.put("E", "\u001ba\u000E");
		escChars.put("F", "\u001ba\u000F");
		escChars.put("10", "\u001ba\u0010");
		escChars.put("11", "\u001ba\u0011");
		escChars.put("12", "\u001ba\u0012");
		escChars.put("13", "\u001ba\u0013");
		escChars.put("14", "\u001ba\u0014");
		escChars.put("15", "\u001ba\u0015");
		escChars.put("16", "\u001ba\u0016");
		escChars.put("17", "\u001ba\u0017");
	}
	
	private static Hashtable<Character,Character> specialChars;
	public static  void buildSpecialChars()
	{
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
	
	public static String replaceSpecialChars(String text)
	{
		String result = "";
		if (text.length() == 0)
		{
			return result;
		}
		int i = 0;
		do 
		{
			
			if(specialChars.get(text.charAt(i))!= null)
			{
				result = result + specialChars.get(text.charAt(i)).toString();
				
			}
			else
			{
				result = result + text.charAt(i);
			}
		
			i++;
		}while(i<text.length());
		return result;
	}
	
	
	public static String buildCustomerHeader(Hashtable cliente)
	{
		return ReceiptFormatRivadullaMatricial.replaceSpecialChars(replaceDatainTemplate("clientes.", cliente, headerDocInfoLine2 +
		headerDocInfoLine3 +
		headerDocInfoLine4 +
		headerDocInfoLine5 +
		headerDocInfoLine6 , "#"));
	}
	
	
	protected static String buildDocLines(EntityResult orderLines, int indexInicial, int indexFinal)
	{
		StringBuffer template = new StringBuffer();
		template.append( horizontalLine);
		template.append( linesDocHeader);
		template.append( horizontalLine);
		template.append( linesDocRow);
		
		StringBuffer templateLote = new StringBuffer();
		templateLote.append( lotesDocRow);
		
		String templateStr = template.toString();
		int linesStart = templateStr.indexOf("####")+4;
		
		int linesEnd = templateStr.lastIndexOf("####");
		String rowsTemplate = templateStr.substring(linesStart,linesEnd);
		String result = templateStr.substring(0,linesStart)+ templateStr.substring(linesEnd,templateStr.length());
		
		String rows = "";
		for(int i=indexInicial;i<indexFinal;i++)
		{
			Hashtable registro = (Hashtable)orderLines.getRecordValues(i);
			String codexPrint = registro.get("codexprint").toString();
			if (codexPrint.length() > 0){
				registro.put("codex", codexPrint);
			}
			String articuloPrint = registro.get("articuloprint").toString();
			
			if (articuloPrint.length() > 0 && !("‘’".equals(articuloPrint))){
				registro.put("articulo", articuloPrint);
			}
			String uds = registro.get("uds").toString();
			String pvp = registro.get("pvp").toString();
			registro.put("total", String.valueOf(Utils.round(Double.parseDouble(uds) * Double.parseDouble(pvp),2)));
			String fcad = "";
			String fcadFormatted = "";
			try {
				if(registro.get("fcad")!= null )fcad = registro.get("fcad").toString();
				Date tmp = sdfyyyyMMdd.parse(fcad);
				fcadFormatted = sdfddMMyyyy.format(tmp);
			} catch (Exception e) {
			}
			registro.put("fcad", fcadFormatted);
			String row = new String(rowsTemplate);
			row = replaceLineinTemplate("lineas.", registro, row, "#", -1);
			rows = rows +row;
			try
			{
				if(registro.get("lote").toString().equals("")==false)
				{
					String lote = new String(templateLote.toString());
					lote = replaceLineinTemplate("lineas.", registro, lote, "@", -1);
					rows = rows +lote;
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		rows = result.replaceAll("########", rows);
		
		return rows;
	}
	
	protected static String buildDocTaxes(boolean Term)
	{
		StringBuffer template = null;
		template = new StringBuffer();
		template.append( taxesDocHeader);
		
		template.append( taxesDocRow);
		
		String templateStr = template.toString();
		int linesStart = templateStr.indexOf("%%%%")+4;
		int linesEnd = templateStr.lastIndexOf("%%%%");
		String rowsTemplate = templateStr.substring(linesStart,linesEnd);
		String result = templateStr.substring(0,linesStart)+ templateStr.substring(linesEnd,templateStr.length());
		String rows = "";
		Iterator it = ReceiptFormatRivadullaMatricial.docTaxes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			Object key = pairs.getKey();
			Hashtable data = (Hashtable)pairs.getValue();
			System.err.print(key);
			System.err.print(data.size());
			String row = new String(rowsTemplate);
			
			row = replaceLineinTemplate("taxes.", data, row, "%", 2);
			rows = rows +row;
		}
		rows = "\n"+result.replaceAll("%%%%%%%%", rows);	

		    
		return rows;
	}
	
	protected static String buildTaxesFooter(Hashtable<String,Double> totalTaxes, boolean Term){
		StringBuffer template = null;
		template = new StringBuffer();
		template.append( smallHorizontalLine);
		template.append( taxesTotalRow);
		
		String row = template.toString();
		row = replaceLineinTemplate("total.", totalTaxes, row, "%", 2);
		
		return row;
	}
	
	protected static String buildTotalFooter(Hashtable<String,Double> totalTaxes, boolean Term){
		StringBuffer template = null;
		template = new StringBuffer();
		template.append( footerTotalRow);
		template.append( "\n\n\n");
		String row = template.toString();
		row = "\u000e\u001bE" + replaceLineinTemplate("total.", totalTaxes, row, "%", 2);
		row = row+"\u001bF";
		row = row+"\u0014";
		
		return row;
	}
	
	public static int calculateNumLines(EntityResult orderLines)
	{
		String lote = "";
		int numLines = 0;
		for(int i=0;i<orderLines.calculateRecordNumber();i++)
		{
			numLines++;
			Hashtable registro = (Hashtable)orderLines.getRecordValues(i);
			try
			{
				lote = registro.get("lote").toString();
			}catch(Exception e)
			{
				e.printStackTrace();
				lote = "";
			}
			if(lote.equals("")==false)
			{
				numLines++;
			}
		}
		return numLines;
	}
	
	public static int calculateLinesEndPos(EntityResult orderLines,int indexInicial)
	{
		String lote = "";
		int numLines = 0;
		for(int i=indexInicial;i<orderLines.calculateRecordNumber();i++)
		{
			numLines++;
			Hashtable registro = (Hashtable)orderLines.getRecordValues(i);
			try
			{
				lote = registro.get("lote").toString();
			}catch(Exception e)
			{
				e.printStackTrace();
				lote = "";
			}
			if(lote.equals("")==false)
			{
				numLines++;
			}
		}
		return numLines;
	}
	
	@Override
	public String getDocument(String template, Hashtable albaran, Hashtable<Object, Object> cliente, Hashtable<Object, Object> documentData,
			EntityResult orderLines, SharedPreferences preferences, WeakReference<Context> mcontext, int orderId) {
		boolean recargo = false;
		try{
			recargo = cliente.get("recargo").toString().equals("1");
			
		}catch (Exception e){}
		double dto = 0 ;
		try {
			dto =  Double.parseDouble(cliente.get("dto").toString());
		}catch (Exception e){}
		
		preferences.getBoolean("PERMITIR_LOTES",SyncDownSettings.DEFAULT_PERMITIR_LOTES);
		boolean dataFiscal = preferences.getBoolean("IMPRIMIR_DATOS_FISCALES",SyncDownSettings.DEFAULT_IMPRIMIR_DATOS_FISCALES);
		
		String datosFiscales = preferences.getString("DATOS_FISCALES", "");
		
		ReceiptFormatRivadullaMatricial.buildSpecialChars();
		ReceiptFormatRivadullaMatricial.buildEscapeChars();
				
		String finalHTML = "";
		
		// Calculamos los Impuestos...
		OrderTaxes orderT = OrderUtils.calculateTotalOrder(orderId);
		
		docTaxes = ReceiptFormatRivadullaMatricial.buildTaxes(orderLines,recargo,dto,orderT);
		int totalLines = ReceiptFormatRivadullaMatricial.calculateNumLines(orderLines);
		int pages = (int)orderLines.calculateRecordNumber()/9;
		if(orderLines.calculateRecordNumber()%9!=0)
		{
			pages++;
		}
		int totalRegistros = (int)orderLines.calculateRecordNumber();
		int registroActual = 0;
		for(int actualPage=1;actualPage<=pages;actualPage++)
		{
			documentData.put("pagina", actualPage);
			String separador = "";
			if(actualPage>1)
			{
				separador = this.addBreakLines(8,false);
			}
			finalHTML = finalHTML + separador;
			finalHTML = finalHTML + this.addBreakLines(0,false);
			if(dataFiscal){
				Hashtable company = new Hashtable();
				StringTokenizer separador2 = new StringTokenizer(datosFiscales, "|");
				int idx = 0;
				while(separador2.hasMoreTokens()){
					String t = separador2.nextToken();
					if (t.length()>25) t=t.substring(0,25);
					if(idx == 0){
						company.put("cif", t);
					}else if (idx == 1){
						company.put("dir", t);
					}else if (idx == 2){
						company.put("name", t);
					}
					idx++;
				}
				finalHTML = finalHTML + this.buildCompanyHeader(company,false);
			}else{
				if(actualPage==1){
					finalHTML = finalHTML + this.addBreakLines(3,false);
				}else{
					finalHTML = finalHTML + this.addBreakLines(2,false);
				}
			}
			
			String docHeader = this.buildDocHeader(documentData,actualPage);
			finalHTML = finalHTML +docHeader;
			
			String customerHeader = this.buildCustomerHeader(cliente);
			finalHTML = finalHTML +customerHeader;
			int registroFinal = registroActual + 9;
			int nbreak = 0;
			if(actualPage==pages)
			{
				nbreak = (registroFinal-totalRegistros+1)*2;
				registroFinal = totalRegistros;
				
			}
			String docLines = this.buildDocLines(orderLines,registroActual, registroFinal);
			finalHTML = finalHTML +docLines;
			finalHTML = finalHTML + this.addBreakLines(nbreak,false);
			if(actualPage==pages)
			{
				String docTaxesText = this.buildDocTaxes(false);
				finalHTML = finalHTML +docTaxesText;
				
				Hashtable totals = this.caculateTaxes(orderT);
				String docTaxesTotal = this.buildTaxesFooter(totals, false);
				finalHTML = finalHTML +docTaxesTotal;
				
				String docTotal = this.buildTotalFooter(totals, false);
				finalHTML = finalHTML +docTotal;
				// pad the taxes block up to three lines
				finalHTML = finalHTML + this.addBreakLines(3-docTaxes.keySet().size(),false);
			}else{
				finalHTML = finalHTML + this.addBreakLines(8,false);
			}
			finalHTML = finalHTML + this.addBreakLines(3,false);
			registroActual =registroFinal;
			
		}
		
		return finalHTML;
	}

	@Override
	public String getTemplate() {
		StringBuffer template = new StringBuffer();
		return template.toString();
	}
	
	protected static HashMap<Object,Hashtable> buildTaxes(EntityResult orderLines,boolean recargo,double dto,OrderTaxes orderT) 
	{
		List tipos = orderT.getTipos();
		HashMap<Double,OrderTaxItem> taxesBreakDown = orderT.getOrderTaxesBreakDown();
		
		
		HashMap<Object,Hashtable> taxesResults = new HashMap<Object,Hashtable>();
		for (int i=0;i<tipos.size();i++)
		{
			Hashtable infoTax = new Hashtable();
			double tipoNum = ((Double)tipos.get(i)).doubleValue();
			OrderTaxItem tax = ((OrderTaxItem)taxesBreakDown.get(Double.valueOf(tipoNum)));
			infoTax.put("type", tax.getTipoIvaPercent());
			infoTax.put("base",tax.getBase());
			infoTax.put("tax",tax.getIva());
			infoTax.put("eqv",tax.getEqv());
			taxesResults.put(Double.valueOf(tipoNum), infoTax);
		}
		return taxesResults;
	}
	
	protected static String insertBreakLines(int number,int position)
	{
		StringBuffer result = new StringBuffer();
		for(int i=0;i<number;i++)
		{
			result.insert(position, ReceiptFormatRivadullaMatricial.breakLine );
		}
		return result.toString();
	}
	
	protected static String addBreakLines(int number,boolean eje)
	{
		if(eje == true)
		{
			return ReceiptFormatRivadullaMatricial.breakLine;
		}
		else
		{
			StringBuffer result = new StringBuffer();
			for(int i=0;i<number;i++)
			{
				result.append( ReceiptFormatRivadullaMatricial.breakLine );
			}
			return result.toString();
		}
	}
	
	protected static String replaceDatainTemplate(String label,Hashtable data,String template,String key)
	{
		Enumeration en = data.keys();
		String k = "";
		Object obj=null;
		while(en.hasMoreElements())
		{
			k = en.nextElement().toString();
			String value = "";
			if((obj = data.get(k)) != null)
			{
				value = obj.toString();
			}
			template = template.replace(key+label+k+key, value);	
		}
		return template;
	}
	
	protected static String replaceLineinTemplate(String label,Hashtable data,String template,String key, int decimals)
	{
		Enumeration en = null;
		try {
			String k = "";
			String value = "";
			String key_pattern;
			String key_pattern_intermediate = null;
			
			String final_pattern_left = null;
			String final_pattern_left_justify = null;
			
			int pos = -1;
			int pos_txt=-1;
			int width;
			DecimalFormat myFormatter = null;
			if (decimals > 0){
				String tmp_decimals="#,###,##0.";
				for (int i=0;i<decimals;i++)
					tmp_decimals += "0";
				myFormatter = new DecimalFormat(tmp_decimals);
			}
				en = data.keys();
			
			while(en.hasMoreElements())
			{
				k = en.nextElement().toString();
				key_pattern =key+label+k+key;
				pos = template.indexOf(key_pattern);
				if (pos>=0){
					pos_txt=pos+key_pattern.length();
					
					// the two characters after the key give the field width
					String widthInfo = template.substring(pos_txt, pos_txt+2); 
					width = Integer.parseInt(widthInfo);
					key_pattern_intermediate = key_pattern+widthInfo+key;		
					
					value = "";
					
					if(myFormatter != null )
					{
						if(data.get(k)!=null)
							value = myFormatter.format(data.get(k));
					}else{
						if(data.get(k)!=null)
							value = data.get(k).toString();
					}
					
					if (k.equals("articulo")||k.equals("lote")){
						final_pattern_left_justify = "%1$-";
						value = ReceiptFormatRivadullaMatricial.replaceSpecialChars(value);						
					}else {
						final_pattern_left_justify = "%1$";
					}
					
					final_pattern_left = final_pattern_left_justify+width+"s";
					value = String.format(final_pattern_left, value);
					value = value.substring(0,width);
					template = template.replaceAll(key_pattern_intermediate, value);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return template+"\n";
	}
	
	protected static String buildHeaderEjer(String template,Hashtable data )
	{
		return replaceDatainTemplate("ejercicios.", data, template, "#");
	}
	
	protected static String buildHeaderCliente(String template,Hashtable data )
	{
		return replaceDatainTemplate("clientes.", data, template, "#");
	}
	
	protected static String buildHeaderDoc(String template,Hashtable documento )
	{
		if(documento.containsKey("fecha")) {
			documento.put("fecha", formatDate(documento.get("fecha").toString()));
			
		}
		
		return replaceDatainTemplate("documentos.", documento, template, "#");
		
	}
	
	protected static String buildLines(String template,EntityResult orderLines)
	{
		int linesStart = template.indexOf("####")+4;
		
		int linesEnd = template.lastIndexOf("####");
		String rowsTemplate = template.substring(linesStart,linesEnd);
		String result = template.substring(0,linesStart)+ template.substring(linesEnd,template.length());
		String rows = "";
		for(int i=0;i<orderLines.calculateRecordNumber();i++)
		{
			Hashtable registro = (Hashtable)orderLines.getRecordValues(i);
			
			String uds = registro.get("uds").toString();
			String pvp = registro.get("pvp").toString();
			registro.put("total", String.valueOf(Utils.round(Double.parseDouble(uds) * Double.parseDouble(pvp),2)));
			String row = new String(rowsTemplate);
			row = replaceLineinTemplate("lineas.", registro, row, "#",-1);
			rows = rows +row;
		}
		rows = result.replaceAll("########", rows);
		
		return rows;
	}
	
	protected static String buildTaxes(String template)
	{
		int linesStart = template.indexOf("%%%%")+4;
		
		int linesEnd = template.lastIndexOf("%%%%");
		String rowsTemplate = template.substring(linesStart,linesEnd);
		String result = template.substring(0,linesStart)+ template.substring(linesEnd,template.length());
		String rows = "";
		Iterator it = ReceiptFormatRivadullaMatricial.docTaxes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			Object key = pairs.getKey();
			Hashtable data = (Hashtable)pairs.getValue();
			System.err.print(key);
			System.err.print(data.size());
			String row = new String(rowsTemplate);
			
			row = replaceLineinTemplate("taxes.", data, row, "%", 2);
			rows = rows +row;
		}
		rows = result.replaceAll("%%%%%%%%", rows);	

		    
		return rows;
	}
	
	protected static Hashtable caculateTaxes(OrderTaxes orderT){
		Hashtable totals = new Hashtable();
		totals.put("total", orderT.getTotalWithTaxes());
		totals.put("base", orderT.getTotalBase());
		totals.put("tax", orderT.getTotalTax());
		totals.put("eqv", orderT.getTotalEqv());
		return totals;
	}
	
	protected static String buildFooterDoc(String template,EntityResult orderLines)
	{
		double total = 0;
		for(int i=0;i<orderLines.calculateRecordNumber();i++)
		{
			Hashtable registro = (Hashtable)orderLines.getRecordValues(i);
			
			total = total + Double.parseDouble(registro.get("uds").toString()) * Double.parseDouble(registro.get("pvp").toString());
		}
		Hashtable totalRecord = new Hashtable();
		totalRecord.put("total", Utils.round(total,2));
		
		return replaceDatainTemplate("lineas.", totalRecord, template, "#");
		
	}
	
	protected static String formatDate(String strin){
		String out = "";
		try{
			Date fIn = Utils.SDF_DB.parse(strin);
			out = sdfFormatted.format(fIn);
		}catch(Exception e){}
		return out;
	}
	
	public static String escapeUnicode(String input)
	{
	    StringBuilder b = new StringBuilder(input.length());
	    Formatter f = new Formatter(b);
	    for (char c : input.toCharArray())
	    {    	
	        if (c < 128)
	            b.append(c);
	        else
	            f.format("\\u%04x", (int) c);
	    }
	    return b.toString();
	}

}
