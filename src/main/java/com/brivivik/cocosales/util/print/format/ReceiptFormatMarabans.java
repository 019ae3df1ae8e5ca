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
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

public class ReceiptFormatMarabans implements IReceiptFormat {
	
	private static int headerNumLines = 2;
	private static int numLinesPaper = 51;
	private static int offset = 2;
	private static Hashtable<Character, Character> specialChars;
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);

	protected static SimpleDateFormat sdfAndroid5Fallback = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);

	private static SimpleDateFormat sdfFormatted = new SimpleDateFormat(
			"dd/MM/yy", Locale.ENGLISH);
	private static SimpleDateFormat sdfFormattedWithHour = new SimpleDateFormat(
			"dd/MM/yy HH:mm", Locale.ENGLISH);

	private static String horizontalLine = "-----------------------------------------------------------------------------------------------\n";
	private static String termHorizontalLine = "------------------------------------------------\n";
	private static String smallHorizontalLine = "                                             --------------------------------------------------\n";
	private static String termsmallHorizontalLine = "     -------------------------------------------\n";
	private static String breakLine = "\n";
	
	private static String headerLine0 		=	"\n\n\n";
	private static String headerEjercicioInfoLine1 = "#ejercicios.ejercicio# \t \n";
	private static String headerEjercicioInfoLine2 = "#ejercicios.direccion# \t\t\t TEL:#ejercicios.tlf# \t\t\t CIF:#ejercicio.cif# \n";
	
	private static String companyInfoLine1 = "#company.name##clientes.nomcom#\n";
	private static String companyInfoLine2 = "#company.cif##clientes.nomfis#\n";
	private static String companyInfoLine3 = "#company.dir##clientes.direccion#\n";
	private static String companyInfoLine4 = "#company.pob##clientes.poblacion#\n";//CP y POB
	private static String companyInfoLine5 = "#company.prov##clientes.cif#\n";
	private static String companyInfoLine6 = "#company.email##clientes.tlf#\n";
	
	private static String headerDocInfoLine1 = "#documentos.tipodocumento#:#documentos.codex#  FECHA:#documentos.fecha#  PG:#documentos.pagina#\n";
	private static String headerDocInfoLine2 = "CLIENTE: #clientes.nomcom# \n";
	private static String headerDocInfoLine3 = "         #clientes.nomfis# \n";
	private static String headerDocInfoLine4 = "DIRECCION: #clientes.direccion# \n";
	private static String headerDocInfoLine5 = "POBLACION: #clientes.poblacion# \n";
	private static String headerDocInfoLine6 = "COD. CLIENTE: #clientes.codex#   CIF: #clientes.cif# \n";
	
	
	private static String linesDocHeader = "DESCRIPCION                                         CANTIDAD       PVP   DTO   IMPORTE\n";
	private static String termlinesDocHeader = "DESCRIPCION              CJS   UDS   PVP IMPORTE\n";
	private static String linesDocRow = "#####lineas.articulo#50##lineas.uds#10##lineas.pvp#10##lineas.dto#06##lineas.total#10#####" ;
	private static String termlinesDocRow = "#####lineas.articulo#24##lineas.cajas#04##lineas.uds#06##lineas.pvp#06##lineas.total#08#####" ;
	private static String lotesDocRow = "  ===>  Lote:  @lineas.lote@45@";


	private static String taxesDocHeader = "                                                       TIPO      BASE     I.V.A    EQV\n";
	private static String termtaxesDocHeader = "              TIPO      BASE     I.V.A    EQV\n";
	private static String taxesDocRow = "%%%%%taxes.type%59%%taxes.base%10%%taxes.tax%10%%taxes.eqv%07%%%%%" ;
	private static String termtaxesDocRow = "%%%%%taxes.type%18%%taxes.base%10%%taxes.tax%10%%taxes.eqv%07%%%%%" ;
	
	private static String taxesTotalRow = "                                              BASE: %total.base%08% IVA: %total.tax%07% EQV: %total.eqv%07%";
	private static String termtaxesTotalRow = "     BASE: %total.base%08% IVA: %total.tax%07% EQV: %total.eqv%07%";
	private static String footerTotalRow = "                           TOTAL: %total.total%09%\n " ;
	private static String termfooterTotalRow = "                             TOTAL: %total.total%09%\n " ;
	private static String paymentRow="Forma de pago: #clientes.fpago#\n ";

	private static String footerDocTotalHeader = "                                                    TOTAL\n";
	private static String footerDocTotalHorizontalLine = "                                   -----\n";
	private static String footerDocTotalLine = "                              #documentos.total#\n" ;
	
	public  static HashMap<Object,Hashtable> docTaxes = null;
	public static HashMap<String,String> escChars=null;
	/**
	 * Construir cabecera compañia
	 * 
	 * @param preferences
	 * @param clientData
	 * @param isTerm
	 * @return
	 */
	public static String buildCompanyHeader(Hashtable preferences,Hashtable clientData,boolean isTerm) {
        String template=replaceDatainTemplate("company.",preferences,
                companyInfoLine1+
                companyInfoLine2+
                companyInfoLine3+
                companyInfoLine4+
        		companyInfoLine5+
        		companyInfoLine6,"#");
		Enumeration keys;
		keys = clientData.keys();
		while (keys.hasMoreElements()) {

			Object obj = keys.nextElement();
			System.out.println(obj);
            String value=clientData.get(obj).toString();
            if(obj.equals("nomcom")&&!value.contains(clientData.get("codex").toString())) {
                if(value.length()>28)
                    clientData.put(obj,value.substring(0,28)+"-"+clientData.get("codex").toString());
                else
                    clientData.put(obj,value+"-"+clientData.get("codex").toString());
            }
            value=clientData.get(obj).toString();
            if(value.length()>35){
                	clientData.put(obj,value.substring(0,35));
            }
		}
		template=replaceDatainTemplate("clientes.", clientData, template, "#");
        if(isTerm)
            return replaceSpecialChars(template+"\n");
        else
            return template;
	}
	/**
	 * Construir cabecera documento
	 * 
	 * @param documentInfo
	 * @param page
	 * @return
	 */
	public static String buildDocHeader(Hashtable documentInfo,int page) {
		StringBuffer template = new StringBuffer();
		template.append(headerDocInfoLine1);
        if(page==1&&documentInfo.containsKey("fecha")) {
            documentInfo.put("fecha",formatDate(documentInfo.get("fecha").toString()));
        }
		return replaceDatainTemplate("documentos.", documentInfo, template.toString(), "#");
	}

	public static void buildEscapeChars(){
		escChars = new HashMap<String,String>();
		escChars.put("1","\u001ba\u0001");
		escChars.put("2","\u001ba\u0002");
		escChars.put("3","\u001ba\u0003");
		escChars.put("4","\u001ba\u0004");
		escChars.put("5","\u001ba\u0005");
		escChars.put("6","\u001ba\u0006");
		escChars.put("7","\u001ba\u0007");
		escChars.put("8","\u001ba\u0008");
		escChars.put("9","\u001ba\u0009");

		escChars.put("A","\u001ba\u0010");
		escChars.put("B","\u001ba\u000b");
		escChars.put("C","\u001ba\f");
		escChars.put("D","\u001ba\u0013");
		escChars.put("E","\u001ba\u000e");
		escChars.put("F","\u001ba\u000f");

		escChars.put("10","\u001ba\u0010");
		escChars.put("11","\u001ba\u0011");
		escChars.put("12","\u001ba\u0012");
		escChars.put("13","\u001ba\u0013");
		escChars.put("14","\u001ba\u0014");
		escChars.put("15","\u001ba\u0015");
		escChars.put("16","\u001ba\\u0016");
		escChars.put("17","\u001ba\\u0017");
	}
	public static void buildSpecialChars(){
		specialChars = new Hashtable<Character,Character>();
		specialChars.put(new Character( (char) 0x00ba),new Character('-'));
		specialChars.put(new Character( (char) 0x00aa),new Character('-'));
		specialChars.put(new Character( (char) 0xd1),new Character('N'));
		specialChars.put(new Character( (char) 0xf1),new Character('n'));
		specialChars.put(new Character( (char) 0xe7),new Character('c'));
		specialChars.put(new Character( (char) 0xC7),new Character('C'));
		specialChars.put(new Character( (char) 0xe1),new Character('a'));
		specialChars.put(new Character( (char) 0xe9),new Character('e'));
		specialChars.put(new Character( (char) 0xed),new Character('i'));
		specialChars.put(new Character( (char) 0xf3),new Character('o'));
		specialChars.put(new Character( (char) 0xfa),new Character('u'));
		specialChars.put(new Character( (char) 0xC1),new Character('A'));
		specialChars.put(new Character( (char) 0xC9),new Character('E'));
		specialChars.put(new Character( (char) 0xCD),new Character('I'));
		specialChars.put(new Character( (char) 0xD3),new Character('O'));
		specialChars.put(new Character( (char) 0xDA),new Character('U'));
		specialChars.put(new Character( (char) 0xB7),new Character('.'));
		specialChars.put(new Character( (char) 0x27),new Character(' '));
		specialChars.put(new Character( (char) 0xB4),new Character(' '));//Letra alt 180
	}
	public static String replaceSpecialChars(String key){
		String aux="";
		for(int i=0;i<key.length();i++){
			if(specialChars.get(key.charAt(i))!=null)
				aux=aux+specialChars.get(key.charAt(i)).toString();
			else{
				aux=aux+key.charAt(i);
			}
		}
		return aux;
	}
	/**
	 * Construir cabecera datos cliente
	 * 
	 * @param customerData
	 * @return
	 */
	public static String buildCustomerHeader(Hashtable customerData) {
		StringBuffer template = new StringBuffer();
		template.append(headerDocInfoLine2);
		template.append(headerDocInfoLine3);
		template.append(headerDocInfoLine4);
		template.append(headerDocInfoLine5);
		template.append(headerDocInfoLine6);

		String aux= replaceDatainTemplate("clientes.", customerData, template.toString(), "#");
		aux=replaceSpecialChars(aux);
		return aux;
	}

	/**
	 * Añadir el numero de cajas a las lineas
	 *
	 * @param lines
	 * @param wcontext
	 * @return
	 */
	protected static EntityResult addBoxesToLines(EntityResult lines, WeakReference<Context> wcontext) {
		EntityResult res = new EntityResult();
		for (int i = 0; i < lines.calculateRecordNumber(); i++) {
			Hashtable line = lines.getRecordValues(i);
			String artCode = line.get("codarticulo").toString();

			/** Registrar unidades */
			Utils.registerSellingUnits(artCode, wcontext);
			double uds = Double.parseDouble(line.get("uds").toString());
			EntityResult unitsRefs = Data.SellUnits.getSellUnits(artCode);

			double udsPerBox = 1;
			for (int ib = 0; ib < unitsRefs.calculateRecordNumber(); ib++) {
				Hashtable row = unitsRefs.getRecordValues(ib);
				if (row.containsKey("unidadventa") && row.get("unidadventa").equals("C")) {
					try {
						udsPerBox = Double.parseDouble(row.get("factor").toString());
					} catch (Exception ignored) {}
					break;
				}
			}
			line.put("cajas", uds/udsPerBox);
			res.addRecord(line, i);
		}
		return res;
	}
	
	
	/**
	 * Construir lineas del documento
	 * 
	 * @param lines
	 * @param isTerm
	 * @return
	 */
	protected static String buildDocLines(EntityResult lines,boolean isTerm) {
		StringBuffer template = new StringBuffer();
		if(isTerm) {
            template.append(termHorizontalLine);
            template.append(termlinesDocHeader);
            template.append(termHorizontalLine);
            template.append(termlinesDocRow);
        } else {
            template.append(horizontalLine);
            template.append(linesDocHeader);
            template.append(horizontalLine);
            template.append(linesDocRow);
		}
		StringBuffer lotesTemplate = new StringBuffer();
		lotesTemplate.append(lotesDocRow);
		String tmplLines = template.toString();

		int indexLines = tmplLines.indexOf("####") + 4;
		int indexLastLines = tmplLines.lastIndexOf("####");
		String lineRowTemplate = tmplLines.substring(indexLines, indexLastLines);
		String finalTemplate = tmplLines.substring(0, indexLines) + tmplLines.substring(indexLastLines, tmplLines.length());

		String replaceInfo = "";
		for (int i = 0; i < lines.calculateRecordNumber(); i++) {
			Hashtable lineDatas=lines.getRecordValues(i);
            double lineDto=lineDatas.get("dto")!=null?Double.parseDouble(lineDatas.get("dto").toString()):0;
            double total=Utils.round(Double.parseDouble(lineDatas.get("uds").toString())*Double.parseDouble(lineDatas.get("pvp").toString())*(1-(lineDto/100)),2);
            lineDatas.put("total",String.valueOf(total));
			replaceInfo += replaceLineinTemplate("lineas.",lineDatas,new String(lineRowTemplate), "#",-1);
			try {
				if (!lineDatas.get("lote").toString().equals("")) {
					String loteLineTemplate = lotesTemplate.toString();
					replaceInfo += replaceLineinTemplate("lineas.",lineDatas,new String(loteLineTemplate), "@",-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return finalTemplate.replaceAll("########", replaceInfo);
	}

	protected static String buildDocTaxes(boolean isTerm) {
		StringBuffer template = new StringBuffer();
		if(isTerm){
			template.append(termsmallHorizontalLine);
			template.append(termtaxesDocHeader);
			template.append(termsmallHorizontalLine);
			template.append(termtaxesDocRow);
		}else {
			template.append(smallHorizontalLine);
			template.append(taxesDocHeader);
			template.append(smallHorizontalLine);
			template.append(taxesDocRow);
		}
		String tmplLines = template.toString();
		
		int indexLines = tmplLines.indexOf("%%%%") + 4;
		int indexLastLines = tmplLines.lastIndexOf("%%%%");
		String lineRowTemplate = tmplLines.substring(indexLines, indexLastLines);
		String finalTemplate = tmplLines.substring(0, indexLines) + tmplLines.substring(indexLastLines, tmplLines.length());
		
		String replaceInfo = "";
		Iterator<Entry<Object, Hashtable>> it = docTaxes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Hashtable> e = (Map.Entry<Object, Hashtable>) it.next();
			Object type=e.getKey();
			Hashtable taxData=e.getValue();
			System.err.print(type);
			System.err.print(taxData.size());
			replaceInfo += replaceLineinTemplate("taxes.", (Hashtable) taxData,new String(lineRowTemplate), "%", 2);

		}
		return finalTemplate.replaceAll("%%%%%%%%", replaceInfo);
	}

	protected static String buildTaxesFooter(Hashtable<String,Double> taxes,boolean isTerm) {
		StringBuffer footerBuf = new StringBuffer();
		if(isTerm){
			footerBuf.append(termsmallHorizontalLine);
			footerBuf.append(termtaxesTotalRow);
		}else{
			footerBuf.append(smallHorizontalLine);
			footerBuf.append(taxesTotalRow);
		}

        String tmplLines=footerBuf.toString();

		String rep=replaceLineinTemplate("total.", taxes,new String(tmplLines), "%", 2);
		return rep;
	}
	protected static String buildTotalFooter(Hashtable<String,Double> taxes,boolean isTerm) {
		String ret="";
		StringBuffer footer = new StringBuffer();
		if(isTerm) {
			ret = footer.append(termsmallHorizontalLine).toString();
        }else {
			ret = footer.append(smallHorizontalLine).toString();
        }
		StringBuffer footerBuf = new StringBuffer();
		if(isTerm)
			footerBuf.append(termfooterTotalRow);
		else
			footerBuf.append(footerTotalRow);
		String tmplLines=footerBuf.toString();
		String tot=replaceLineinTemplate("total.", taxes,new String(tmplLines), "%", 2);
		if(isTerm) {
			ret += "\n";
			ret += tot;
			ret += "\n";
		}else {
			ret += "\u000E"+"\u001BE";
			ret += tot;
			ret+="\u001BF";
			ret+="\u0014";
		}
		return ret;
	}

	
	public static String buildPaymentFooter(Hashtable footerData) {
		StringBuffer footerBuf = new StringBuffer();
		footerBuf.append(paymentRow);
		String aux=replaceDatainTemplate("clientes.", footerData, footerBuf.toString(), "#");
		aux=replaceSpecialChars(aux);
		return aux;
	}
	/**
	 * Calcular el numero de lineas realmente por la combinacion articulo-lote
	 * @param data
	 * @return
	 */
	public static int calculateNumLines(EntityResult data){
		int numLines=0;
		String lote;
		for (int i = 0; i < data.calculateRecordNumber(); i++) {
			numLines++;
			Hashtable invoiceInfo = (Hashtable)data.getRecordValues(i);
			try {
				lote=invoiceInfo.get("lote").toString();
			} catch (Exception e) {
				e.printStackTrace();
				lote="";
			}
			if(!lote.equals(""))
				numLines++;
		}
		return numLines;
	}
	@Override
	public String getDocument(String template, Hashtable customer, Hashtable<Object, Object> customerData, Hashtable<Object, Object> docHeader, EntityResult data, SharedPreferences settings, WeakReference<Context> wcontext,int tipoPrenta) {
		boolean isCuFis=false;
		double dto=0;
		try{
			isCuFis=customerData.get("recargo").toString().equals("1");
		}catch (Exception e){

		}
		try{
			dto=Double.parseDouble(customerData.get("dto").toString());
		}catch (Exception e){

		}

		boolean printLotes=settings.getBoolean("PERMITIR_LOTES", SyncDownSettings.DEFAULT_PERMITIR_LOTES);
		boolean printExtraData = settings.getBoolean("IMPRIMIR_DATOS_FISCALES", SyncDownSettings.DEFAULT_IMPRIMIR_DATOS_FISCALES);
		String fiscalData = settings.getString("DATOS_FISCALES", "");
		StringBuilder res=new StringBuilder();
		buildSpecialChars();
		buildEscapeChars();
		EntityResult lines = data;
		docTaxes= buildTaxes(data, isCuFis,dto);
		boolean isTerm=false;
		if(template.equals("termica.xml"))
			isTerm=true;
		//Calcular maximo linias por hoja
		int taxesSize=docTaxes.entrySet().size();
		//El calculo del tamaño a ocupar refleja las lineas que ocupara el pie y las lineas que ocupa la cabecera
		int numLinesFoot = 8+(taxesSize);
		int numLinesDoc = 49 - (printExtraData?7:1) - 0 - 3 - 7;
		int lineasPaganterior = calculateNumLines(data);
		int resto = lineasPaganterior % numLinesDoc;
		int numPag = (lineasPaganterior / numLinesDoc);
		int pgNumber = 0;
		int docSize;
		if(resto + numLinesFoot <= numLinesDoc){
			docSize = Math.round(numPag) + 1;
		}else{
			docSize = Math.round(numPag) + 2;
		}
		while (pgNumber < docSize) {
			pgNumber ++;
			docHeader.put("pagina",pgNumber);
			//Impresion cabecera
			String aux="";
			aux+=addBreakLines(offset,isTerm);
			if (printExtraData) {
				StringTokenizer st = new StringTokenizer(fiscalData, "|");
				Hashtable companyData = new Hashtable();
				int c=0;
				while (st.hasMoreTokens()) {
					String fLine = st.nextToken();
					if(fLine.length()>40){
						fLine=fLine.substring(0,40);
					}
					//Insertar espacios para que las lineas siempre tengan el mismo tamaño
					fLine=String.format("%-60s",fLine);
					if(c==0)
						companyData.put("cif",fLine);
					else if(c==1)
						companyData.put("dir",fLine);
					else if(c==2)
						companyData.put("pob",fLine);
					else if(c==3)
						companyData.put("name",fLine);
					else if(c==4)
						companyData.put("prov",fLine);
					else if(c==5)
						companyData.put("email",fLine);
					c++;
				}
				aux+=buildCompanyHeader(companyData,customerData, isTerm);
			}

			//Cabecera para cada una de las hojas
			aux+=buildDocHeader(docHeader,pgNumber);
			lines=addBoxesToLines(lines,wcontext);
			//Dividir data
			EntityResult nLines = new EntityResult();
			int starts;
			int ends;
			starts=((pgNumber-1)*numLinesDoc);
			if(printLotes) //Si estan las lineas por lote solo tenemos la mitad de lineas reales
				starts=(int)(starts/2);
			ends=(pgNumber*numLinesDoc)-1;
			if(printLotes)
				ends=(int)(numLinesDoc/2)*pgNumber-0-1;
			if(ends>=lines.calculateRecordNumber())
				ends=lines.calculateRecordNumber()-1;
			if (starts < lines.calculateRecordNumber()) {
				int cont = 0;
				for (int x = starts; x <= ends; x++) {
					Hashtable tmpHash = lines.getRecordValues(x);
					nLines.addRecord(tmpHash, cont);
					cont++;
				}
			}
			aux+=buildDocLines(nLines,isTerm);
			//Contar las lineas de articulo y lote de la hoja
			int lineasPag=calculateNumLines(nLines);
			int calLineasAgregar=0;
			if(lineasPag<=numLinesDoc){
				calLineasAgregar=numLinesDoc-lineasPag;
				//Mientras el numero de lineas en el numero de lineas a agregar sea mayor que las lineas del footer
				if(calLineasAgregar>=numLinesFoot)
					calLineasAgregar=calLineasAgregar-numLinesFoot;
			}else{
				calLineasAgregar=numLinesDoc-resto;
				//Mientras el numero de lineas en el numero de lineas a agregar sea mayor que las lineas del footer
				if(calLineasAgregar<=numLinesFoot)
					calLineasAgregar=calLineasAgregar+numLinesFoot;
				else
					calLineasAgregar=calLineasAgregar-numLinesFoot;
			}
			int laLin=calculateNumLines(nLines);
			if (calLineasAgregar > 0&&!isTerm) {
				for (int k = 0; k < calLineasAgregar; k++) {
					aux+="\n";

				}
			}

			if (pgNumber == docSize) {
				aux+=buildPaymentFooter(customerData);
				aux+=buildDocTaxes(isTerm);

				int taxes = docTaxes.entrySet().size();
				Hashtable taxesTotal = caculateTaxes();
				aux+=buildTaxesFooter(taxesTotal,isTerm);

				aux+=buildTotalFooter(taxesTotal,isTerm);

				aux+=addBreakLines(5,isTerm);
			} else {
				aux+=addBreakLines(7,isTerm);
			}
			res.append(aux);
		}
		return res.toString();
	}

	@Override
	public String getTemplate() {
		StringBuffer template = new StringBuffer();

		return template.toString();
	}
	protected static HashMap<Object,Hashtable> buildTaxes(EntityResult data,boolean isCuFis,double docDto){
		Hashtable<Object,Object> d;
		HashMap<Object,Hashtable> dataTax = new HashMap<Object,Hashtable>();

		for (int i = 0; i < data.calculateRecordNumber(); i++) {
			d = data.getRecordValues(i);
			if(d.get("tipo")==null||d.get("dto")==null||d.get("pvp")==null||d.get("uds")==null||d.get("recargo")==null){
				continue;
			}
			double type=Double.valueOf(d.get("tipo").toString());
			double dto=Double.valueOf(d.get("dto").toString());
			double pvp=Double.valueOf(d.get("pvp").toString());
			double uds=Double.valueOf(d.get("uds").toString());
			double rec=0;
			if(isCuFis)
				rec=Double.valueOf(d.get("recargo").toString());
			double base=Utils.round(((pvp*(1-(dto/100)))*uds),2);
			if(Math.abs(docDto)>0) {
				base=Utils.round((base*(1-(docDto/100))),2);
			}
			double tax=Utils.round(((type/100)*base),2);
			double eqv=Utils.round((base*(rec/100)),2);
			
			Hashtable tmp;
			
			if (dataTax.containsKey(type)) {
				tmp = (Hashtable) dataTax.get(type);
			}else{
				tmp = new Hashtable();
				tmp.put("type", type);
			}
			if (tmp.get("base") == null) {
				tmp.put("base", base);
			} else {
				tmp.put("base", base+ Double.valueOf(tmp.get("base").toString()));
			}
			if (tmp.get("tax") == null) {
				tmp.put("tax", tax);
			} else {
				tmp.put("tax", tax+ Double.valueOf(tmp.get("tax").toString()));
			}
			if (tmp.get("eqv") == null) {
				tmp.put("eqv", eqv);
			} else {
				tmp.put("eqv", eqv+ Double.valueOf(tmp.get("eqv").toString()));
			}
			dataTax.put(type, tmp);
		}
		return dataTax;
	}
	/**
	 * Insertar saltos de linea dado un numero
	 *
	 * @param numLines
	 * @param lineIndex
	 * @return
	 */
	protected static String insertBreakLines(int numLines, int lineIndex) {

		StringBuffer lineBreak = new StringBuffer();

		for (int i = 0; i < numLines; i++)
			lineBreak.insert(lineIndex, breakLine);

		return lineBreak.toString();
	}
	
	protected static String addBreakLines(int numLines,boolean isterm) {
		if(isterm){
			return "\n";
		}else{
			StringBuffer lineBreak = new StringBuffer();
			for (int i = 0; i < numLines; i++)
				lineBreak.append(breakLine);
			return lineBreak.toString();
		}
	}
	
	protected static String replaceDatainTemplate(String baseToken,
			Hashtable infoData, String template, String delimiter) {
		String result = template;
		Enumeration keys = infoData.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			String data = infoData.get(key) != null ? infoData.get(key).toString() : "";

			result = result.replaceAll(delimiter + baseToken + key + delimiter, Matcher.quoteReplacement(data));
		}
		return result;
	}

	protected static String replaceLineinTemplate(String baseToken, Hashtable infoData, String itemLine,
												  String delimiter, int dec) {
		String result = itemLine;
		try {
			DecimalFormat format = null;
			if (dec > 0) {
				String res = "0.";
				for (int digit = 0; digit < dec; digit++)
					res = res.concat("0");
				format = new DecimalFormat(res);
			}

			Enumeration keys = infoData.keys();

			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String delKey = delimiter + baseToken + key + delimiter;
				int index = result.indexOf(delKey);
				if (index >= 0) {
					String strSize = result.substring(index+delKey.length(), index + delKey.length() + 2);
					int size = Integer.parseInt(strSize);
					String fieldKey = delKey + strSize + delimiter;

					String data = "";
					if (format != null) {
						if (infoData.get(key) != null)
							data = format.format(infoData.get(key));
					} else if (infoData.get(key) != null)
							data = infoData.get(key).toString();
					// Align left "-"
					String paddingStr = "%1$";
					if (key.equals("articulo") || key.equals("lote")) {
						data=replaceSpecialChars(data);
						paddingStr += "-";
					}

					result = result.replaceAll(
							fieldKey,
							Matcher.quoteReplacement(String.format(paddingStr + size + "s", data).substring(0, size))
					);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result+"\n";
	}
	protected static String buildHeaderEjer(String headerInfo, Hashtable preferences) {
		String aux=replaceDatainTemplate("ejercicios.", preferences, headerInfo, "#");
		return aux;
	}

	protected static String buildHeaderCliente(String headerInfo, Hashtable preferences) {
		String aux= replaceDatainTemplate("clientes.", preferences, headerInfo, "#");
		return aux;
	}
	protected static String buildHeaderDoc(String headerInfo, Hashtable preferences) {
		if(preferences.containsKey("fecha"))
			preferences.put("fecha",formatDate(preferences.get("fecha").toString()));
		return replaceDatainTemplate("documentos.", preferences, headerInfo, "#");
	}
	
	protected static String buildLines(String linesInfo, EntityResult linesResult) {
		
		int indexLines = linesInfo.indexOf("####") + 4;
		int indexLastLines = linesInfo.lastIndexOf("####");
		String lineRowTemplate = linesInfo.substring(indexLines, indexLastLines);
		String finalTemplate = linesInfo.substring(0, indexLines) + linesInfo.substring(indexLastLines, linesInfo.length());
		
		String replaceInfo = "";
		for (int i = 0; i < linesResult.calculateRecordNumber(); i++) {
			
			Hashtable lineDatas=linesResult.getRecordValues(i);
			double total=Utils.round(Double.parseDouble(lineDatas.get("uds").toString())*Double.parseDouble(lineDatas.get("pvp").toString()),2);
			lineDatas.put("total",String.valueOf(total));
			
			replaceInfo += replaceLineinTemplate("lineas.",lineDatas,new String(lineRowTemplate), "#",-1);			
				
		}
		return finalTemplate.replaceAll("########", replaceInfo);
	}
	
	protected static String buildTaxes(String taxesInfo) {
		
		
		int indexLines = taxesInfo.indexOf("%%%%") + 4;
		int indexLastLines = taxesInfo.lastIndexOf("%%%%");
		String lineRowTemplate = taxesInfo.substring(indexLines, indexLastLines);
		String finalTemplate = taxesInfo.substring(0, indexLines) + taxesInfo.substring(indexLastLines, taxesInfo.length());
		
		String replaceInfo = "";
		Iterator<Entry<Object, Hashtable>> it = docTaxes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Hashtable> e = (Map.Entry<Object, Hashtable>) it.next();
			Object type=e.getKey();
			Hashtable taxData=e.getValue();
			System.err.print(type);
			System.err.print(taxData.size());
			replaceInfo += replaceLineinTemplate("taxes.", (Hashtable) taxData,new String(lineRowTemplate), "%", 2);

		}
		return finalTemplate.replaceAll("%%%%%%%%", replaceInfo);
	}
	
	protected static Hashtable caculateTaxes(){
		
		Hashtable taxesResult = new Hashtable();
		taxesResult.put("total",0d);
		Iterator<Entry<Object, Hashtable>> it = docTaxes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Hashtable> e = (Map.Entry<Object, Hashtable>) it.next();
			Hashtable taxData=e.getValue();
			if(taxData.get("base")!=null){
				if(taxesResult.containsKey("base"))
					taxesResult.put("base", (Double) taxesResult.get("base")+ (Double)taxData.get("base") );
				else
					taxesResult.put("base",(Double)taxData.get("base") );
				taxesResult.put("total", (Double) taxesResult.get("total") + (Double)taxData.get("base") );
			}
			if(taxData.get("tax")!=null){
				if(taxesResult.containsKey("tax"))
					taxesResult.put("tax", (Double) taxesResult.get("tax")+ (Double)taxData.get("tax") );
				else 
					taxesResult.put("tax",(Double)taxData.get("tax") );
				taxesResult.put("total", (Double) taxesResult.get("total") + (Double)taxData.get("tax") );
			}
			if(taxData.get("eqv")!=null){
				if(taxesResult.containsKey("eqv"))
					taxesResult.put("eqv", (Double) taxesResult.get("eqv")+ (Double)taxData.get("eqv") );
				else 
					taxesResult.put("eqv",(Double)taxData.get("eqv") );
				taxesResult.put("total", (Double) taxesResult.get("total")+ (Double)taxData.get("eqv") );
			}
		}
		return taxesResult;
	}

	protected static String buildFooterDoc(String headerInfo, EntityResult data) {
		double total = 0;
		for (int i = 0; i < data.calculateRecordNumber(); i++) {
			Hashtable d = data.getRecordValues(i);
			total += Double.parseDouble(d.get("uds").toString()) * Double.parseDouble(d.get("pvp").toString());
		}
		Hashtable footerData = new Hashtable();
		footerData.put("total", (Utils.round(total,2)));
		return replaceDatainTemplate("lineas.", footerData, headerInfo, "#");
	}
	
	protected static String formatDate (String sDate) {
		String sResDate = "";
		try {
			Date d = Utils.SDF_DB.parse(sDate);
			sResDate = sdfFormatted.format(d);
		} catch (Exception e) {
			;
		}
		return sResDate;
	}

	/**
	 * Escapar los caracteres no ASCII como secuencias de escape unicode
	 *
	 * @param str
	 * @return
	 */
	public static String escapeUnicode(String str)
	{
		StringBuilder b = new StringBuilder(str.length());
		Formatter f = new Formatter(b);
		for (char c : str.toCharArray())
		{
			if (c < 128)
				b.append(c);
			else
				f.format("\\u%04x", (int) c);
		}
		return b.toString();
	}
}
