/*
 * Manages order documents and their lines in the local SQLite database behind the context entry
 * "sqlite_local". saveDraftOrder creates a BORRADOR header. Lines are then added with
 * addOrderLine, or findLine locates an existing line that appendToOrderLine adds to.
 * finishDocument gives the document its series number, sets it to PENDIENTE and, for some types,
 * writes cartera and payments priced by calculateTotalOrder. deleteOrder and deleteOrderLine
 * remove rows and keep those payments in step. Most methods catch, log and report exceptions to
 * Mint, then return defaults such as -1, "", false or empty totals instead of throwing; the
 * single-column update helpers let errors reach the caller.
 */
package com.brivivik.cocosales.order;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.brivivik.cocosales.adapters.OrderFilterableEntityResultViewAdapter;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.Article;
import com.brivivik.cocosales.model.PriceRateDiscount;
import com.brivivik.cocosales.payment.PaymentUtils;
import com.brivivik.cocosales.series.SerieUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.brivivik.cocosales.util.print.ReceiptManager;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.splunk.mint.Mint;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class OrderUtils {
	
	/**
	 * Returns the distinct article codes on the document's lines, in query order; for example,
	 * lines coded X, Y, X give [X, Y]. An idDoc of -1 gives an empty list without touching the
	 * database.
	 */
	public static List<String> getCartItems(int idDoc) {
		
		List<String> result = new ArrayList<String>();
		
		if (idDoc == -1)
			return result;
		
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
				db = sq.getApplicationDatabase();
				c = db.rawQuery("SELECT  codarticulo from lineas where iddoc=?", new String[] { String.valueOf(idDoc) });
			if (c.getCount() > 0) {
				while (c.moveToNext()) {

					String codigo = c.getString(c.getColumnIndex("codarticulo"));
					// indexOf scans the list for each row, so this de-duplication costs time
					// proportional to rows times distinct codes.
					if (result.indexOf(codigo) < 0)
						result.add(codigo);
				}
			}
			
	  } catch (Exception e) {
		  	// On an error the codes collected so far are returned, so the list may be partial
		  	// rather than empty.
		  	Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
      } finally {
    	  if (c!= null)
    		  c.close();
      }
		
		
		
		return result;
	}
	
	/**
	 * Returns the fcad of the first row for this lot and article, or "" when there is none or on
	 * error. The iddoc argument is matched against the idej column, and as a double it is bound as
	 * text such as "330.0".
	 */
	public static String findFcadForLote (String lote, double iddoc, String codArt){
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
		    db = sq.getApplicationDatabase();
			c = db.rawQuery("SELECT fcad from lotes where idej=? and lote=? and codarticulo=?", 
					new String[] { String.valueOf(iddoc), lote, codArt });
			if (c.getCount() > 0) {
				c.moveToFirst();
				return c.getString(c.getColumnIndex("fcad"));
			}
		  } catch (Exception e) {
		  	Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
		  } finally {
		  	if (c!= null)
		  		c.close();
		  }
		return "";
	}
	
	/**
	 * Always returns idDoc unchanged, so callers cannot tell success from failure by the result.
	 * Work is done only when exactly one header row matches; with zero or several rows, nothing is
	 * marked successful and the transaction rolls back.
	 */
	public static int finishDocument(int idDoc, WeakReference<Context> activityContext) {
		
		if (idDoc == -1)
			return idDoc;
		
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
		  db = sq.getApplicationDatabase();
		  // The transaction starts before the header is read, so the counter increment, the header
		  // update and the payment writes commit together at endTransaction, or none of them do.
		  db.beginTransaction();
			c = db.rawQuery("SELECT  tipodoc, codex, fecha, codcliente, fpago from documentos where id=?", new String[] { String.valueOf(idDoc) });
			if (c.getCount() == 1) {
				c.moveToFirst();
				String tipodoc = c.getString(c.getColumnIndex("tipodoc"));
				String codex = c.getString(c.getColumnIndex("codex"));
				String fecha = c.getString(c.getColumnIndex("fecha"));
				String codcli = c.getString(c.getColumnIndex("codcliente"));
				String fpago = c.getString(c.getColumnIndex("fpago"));
				
				String serieNumber = codex;
				// Only a document without a codex gets a number. Finishing it again keeps its
				// number and, below, its date. The serie number and counter are read before the
				// counter is incremented; for example, a counter of 7 is passed to
				// incrementDocumentCounter as 7.
				if (codex == null ) {
					serieNumber = SerieUtils.getDocumentSerieNumber(db, tipodoc, activityContext);
					int counter = SerieUtils.getDocumentCounter(db, tipodoc, activityContext);
					SerieUtils.incrementDocumentCounter(db, tipodoc, counter, activityContext);
					
					// For types A and F the stored date is replaced by the current time on the
					// first finish only. Other types keep their stored fecha.
					if("A".equals(tipodoc)|| "F".equals(tipodoc)){
						SimpleDateFormat sdf = Utils.SDF_DB;
						String strDate = sdf.format(new Date());
						fecha = strDate;
					}
				}
				
				ContentValues values = new ContentValues();
				values.put("fecha", fecha);
	      		values.put("estado", "PENDIENTE");
	      		values.put("codex", serieNumber);
	      		
	      		// idej is used only for the company check further down.
	      		Number idej = Data.Companies.getCurrentCompany(activityContext);
	      		
	      		// A missing or empty fpago on the header falls back to the selected customer's
	      		// fpago, and to "" when the customer has none.
	      		if (fpago == null || "".equals(fpago)) {
	      			if (Data.Customer.getCustomerDataSelected().get("fpago") != null) {
	      				fpago = Data.Customer.getCustomerDataSelected().get("fpago").toString();
	      			}
	      			else
	      				fpago = "";
	      		}
      			values.put("fpago", fpago);
      			
      			
    			PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
    			SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 

    			// The header is updated through the PreventaSQLiteManager view of the same context
    			// entry. The logged count is 1 when the row exists.
    			int count = database.update("documentos", values," id = ?", new String[] { String.valueOf(idDoc) });
    			Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
    			
				
				// bruto includes taxes for F and not for B; for example, a base of 100 with taxes
				// of 21 gives 121 for F and 100 for B.
				boolean isBruto = "F".equals(tipodoc);
				isBruto = isBruto || "B".equals(tipodoc);
				if (isBruto){
					// Totals are read from the stored lines and the header dto, so they reflect
					// the lines as already saved.
					OrderTaxes totales = OrderUtils.calculateTotalOrder(idDoc);
					double bruto = totales.getTotalBase() + ("F".equals(tipodoc)? totales.getTotalTaxes(): 0.0);
					
					// Cartera and payments are only generated for company 330
	                if (String.valueOf(idej).equals("330.0")) {
		                if ("B".equals(tipodoc)) {
		                	// This override reaches only the cartera and payments; the header was
		                	// already written with the earlier fpago.
		                	fpago="V00";
		                }
                 
						// Finishing again replaces the document's earlier cartera and payments, so they
						// are removed before the new ones are written under the same number.
						if (codex != null)
							PaymentUtils.deleteCarteraAndPaymentsForDocument(db, tipodoc+codex, idej);
						// The cartera and payments are keyed by the type followed by the serie
						// number; for example, type "F" with number "A-12" gives "FA-12".
						String cobroDoc = tipodoc + serieNumber;
						PaymentUtils.createPaymentCartera(activityContext, db, cobroDoc, bruto, codcli, fpago!= null?fpago.toString():"");
						
						ArrayList<String> cobrodocs = new ArrayList<String>();
						cobrodocs.add(tipodoc + serieNumber);
						ArrayList<Double> importes = new ArrayList<Double>();
						importes.add(bruto);
						
						// A failure while inserting payments is logged and swallowed here. The outer
						// transaction still commits.
						try {
							// Both range dates passed to insertPayments are the current moment.
							Date fi = new Date();
							Date ff = new Date();
							PaymentUtils.insertPayments(db, activityContext, cobrodocs, importes, bruto, fpago, "", fi, ff, "", "", "", "");
						}
						catch (Exception exe) {
							Mint.logException(exe);
							Log.e(OrderUtils.class.getName(), exe.getMessage());
						}
	                }
				}
				
				// Reached only in the single-row branch, after every write above has succeeded or
				// had its error swallowed.
				db.setTransactionSuccessful();
			}
		  
	  } catch (Exception e) {
	  		Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
	  		Mint.logException(e);
	  } finally {
		  db.endTransaction();
		  if (c!= null)
			  c.close();
	  }
		
		return idDoc;
	}

	/**
	 * Sums the document's lines into OrderTaxes and returns empty totals for idDoc -1. Lines are
	 * counted only when exactly one header row exists. Each line's base is rounded to 2 decimals,
	 * while tax and surcharge are computed from a 4-decimal base and then rounded to 2. For
	 * example, uds 3 at pvp 9.999 gives a base of 30.0 and a brutoLinea of 29.997, and tipo 21
	 * gives 29.997 × 0.21 = 6.29937, rounded to 6.30.
	 */
	public static OrderTaxes calculateTotalOrder(int idDoc) {
		
		OrderTaxes var = new OrderTaxes();
		
		if (idDoc == -1)
			return var;

		SQLiteDatabase db = null;
		Cursor c = null, cl = null; 
		// Starting at zero means that a missing header, or an error before the read, skips the
		// header discount below.
		double descuento = 0.0f;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
			db = sq.getApplicationDatabase();
			
			cl = db.rawQuery("SELECT  dto from documentos where id=?", new String[] { String.valueOf(idDoc) });
			c = db.rawQuery("SELECT  uds, pvp, dto, dto2, tipo, recargo from lineas where iddoc=?", new String[] { String.valueOf(idDoc) });
			
			if (cl.getCount() == 1) {
				cl.moveToFirst();
				descuento = cl.getDouble(cl.getColumnIndex("dto"));
			
				if (c.getCount() > 0) {
					while (c.moveToNext()) {

						double uds = c.getDouble(c.getColumnIndex("uds"));
						double pvp = c.getDouble(c.getColumnIndex("pvp"));
						double tipo = c.getDouble(c.getColumnIndex("tipo"));
						double recargo = c.getDouble(c.getColumnIndex("recargo"));
						double dto = c.getDouble(c.getColumnIndex("dto"));
						double dto2 = c.getDouble(c.getColumnIndex("dto2"));
						
						double bruto = calculateBrutoLinea(uds, pvp, dto, dto2, 2);
						double brutoLinea = 
								calculateBrutoLinea(uds, pvp, dto, dto2, 4);

						double totalTipo = Utils.round(brutoLinea * (tipo / 100), 2);
						double totalRecargo = Utils.round(brutoLinea * (recargo / 100), 2);
						
						var.addLine(tipo, recargo, bruto, totalTipo, totalRecargo);
					}
				}
			}
		} catch (Exception e) {
			Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
			Mint.logException(e);
		} finally {
			if (c != null)
				c.close();
			if (cl != null)
				cl.close();
		}
		// The header discount is applied once, after all lines, and only when it is non-zero. It
		// is also applied when an error stopped the line loop after the header was read.
		if (descuento != 0.0d)
			var.addBaseDtoHeader(descuento);
		
		return var;
	}

	/**
	 * Applies the two percentage discounts one after the other, not summed, and rounds the unit
	 * price to 4 decimals, the line to 5, and then to decimales. For example, pvp 10, dto1 10 and
	 * dto2 5 give 10 × 0.9 × 0.95 = 8.55, and 3 units give 25.65.
	 */
	public static double calculateBrutoLinea(double uds, double pvp, double dto1, double dto2, int decimales) {
		
		double precio = Utils.round(pvp * (1f - (dto1 / 100f)) * (1f - (dto2 / 100f)), 4);
		double total = Utils.round(precio * uds, 5);
		total = Utils.round(total, decimales);

		return total;
	}
	
	/**
	 * Multiplies uds by the factor of the article's sale unit for the company; for example, factor
	 * 12 turns 2 into 24. With no matching row, or on error, uds is returned unchanged.
	 */
	public static double getConversionUdsVenta(double uds, String coduv, String codarticulo, Number idej) {
		
		double conversor = 1.0f;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
		  db = sq.getApplicationDatabase();
			c = db.rawQuery("SELECT factor from unidadesventa where idej=? and codarticulo=? and unidadventa=?", 
					new String[] { String.valueOf(idej), codarticulo, coduv });
			if (c.getCount() > 0) {
				c.moveToFirst();
				conversor = c.getDouble(c.getColumnIndex("factor"));
				uds = uds * conversor;
			}
		  
	  } catch (Exception e) {
	  		Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
	  		Mint.logException(e);
	  } finally {
		  if (c!= null)
			  c.close();
	  }
		
		return uds;
	}
	
	/**
	 * Divides uds by the sale-unit factor; for example, factor 12 turns 24 into 2. A factor of 0,
	 * no row or an error leaves uds unchanged, so there is no division by zero.
	 */
	public static double getConversionUdsVentaInverse(double uds, String coduv, String codarticulo, Number idej) {
		
		double conversor = 1.0f;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
		  db = sq.getApplicationDatabase();
			c = db.rawQuery("SELECT factor from unidadesventa where idej=? and codarticulo=? and unidadventa=?",
					new String[] { String.valueOf(idej), codarticulo, coduv });
			if (c.getCount() > 0) {
				c.moveToFirst();
				conversor = c.getDouble(c.getColumnIndex("factor"));
				if (conversor != 0)
					uds = uds / conversor;
			}
		  
	  } catch (Exception e) {
	  		Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
	  		Mint.logException(e);
	  } finally {
		  if (c!= null)
			  c.close();
	  }
		
		return uds;
	}

	/**
	 * Builds the price, the applied tariff and the discount for an article. The price comes from
	 * the effective tariff, which is tarifa or, when that is null, codtarifa. A special price or a
	 * special discount for the customer overrides it. pvp stays 0 when no tariff row matches, and
	 * descuento passes through unless a special discount replaces it.
	 */
	public static PriceRateDiscount getPriceConditions (Article art, String codcli, String coddele, String codtarifa,
				double descuento, double unusedPvp, String tarifa) {
		SQLiteDatabase db = null;
		Cursor c = null, tc = null, dc = null;
		double pvp = 0.0;
		String tarifaAplicada = tarifa;
		if (tarifa == null)
			tarifaAplicada = codtarifa;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
		    db = sq.getApplicationDatabase();
		    
			tc = db.rawQuery("SELECT  pvp from tarifas_articulos where idej=? and codarticulo=? and codtarifa=?", 
					new String[] { String.valueOf(art.getIdej()), art.getCodex(), tarifaAplicada });
			
			// With no delegation code, the special price and discount lookups ignore coddele;
			// otherwise the row must match it too.
			if (coddele == null || coddele.equals(""))
				c = db.rawQuery("SELECT  codarticulo, pvp, minuds from preciosespeciales where codarticulo=? and idej=? and codcliente=?", 
					new String[] { art.getCodex(), String.valueOf(art.getIdej()), codcli });
			else
				c = db.rawQuery("SELECT  codarticulo, pvp, minuds from preciosespeciales where codarticulo=? and idej=? and codcliente=? and coddele=?", 
						new String[] { art.getCodex(), String.valueOf(art.getIdej()), codcli, coddele });
			if (coddele == null || coddele.equals(""))
				dc = db.rawQuery("SELECT  codarticulo, dto, minuds from descuentosespeciales where codarticulo=? and idej=? and codcliente=?", 
						new String[] { art.getCodex(), String.valueOf(art.getIdej()), codcli });
			else
				dc = db.rawQuery("SELECT  codarticulo, dto, minuds from descuentosespeciales where codarticulo=? and idej=? and codcliente=? and coddele=?", 
						new String[] { art.getCodex(), String.valueOf(art.getIdej()), codcli, coddele });
						
			// The tariff price is taken only when exactly one row matches; zero or several leave
			// pvp at 0.
			if (tc.getCount() == 1) {
				tc.moveToFirst();
				pvp = tc.getDouble(tc.getColumnIndex("pvp"));
			}
			
			// Specials count only when no explicit tariff was chosen or the chosen one is the
			// customer's own. For example, with tarifa null a special applies, but with tarifa
			// "T2" and codtarifa "T1" the T2 price stands. Either special switches the applied
			// tariff to "E".
			if (c.getCount() == 1 && (tarifa == null || codtarifa.equals(tarifa))) {
				c.moveToFirst();
				pvp = c.getDouble(c.getColumnIndex("pvp"));
				tarifaAplicada = "E";
			}
			
			if (dc.getCount() == 1 && (tarifa == null || codtarifa.equals(tarifa))) {
				dc.moveToFirst();
				descuento = dc.getDouble(dc.getColumnIndex("dto"));
				tarifaAplicada = "E";
			}
			
		  } catch (Exception e) {
		  	Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
		  	Mint.logException(e);
		  } finally {
			if ( tc!= null )
				tc.close();
			if ( c!= null )
				c.close();
			if ( dc!=null )
				dc.close();
		  }
		
		// After an error, the values gathered up to that point are returned.
		return new PriceRateDiscount(pvp, tarifaAplicada, descuento);
	}
	
	/**
	 * Inserts a BORRADOR header with fecha and fechainicio set to now and returns the new row id
	 * as an int, or -1 on error. obs, fpago and num_pedido are written only when non-null. A null
	 * fechaservir makes the formatting throw, so the insert is skipped and -1 is returned.
	 */
	public static int saveDraftOrder(Number idej, String codcliente,
			String coddele, String tipodoc, String obs, 
			Date fechaservir, String fpago, String descripcionfpago,
			String codtarifa, String ordennum, double descuentodoc) {
		
		SQLiteDatabase db = null;
		int idDoc = -1;
		try {
			
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
  			db = sq.getApplicationDatabase();
  			db.beginTransaction();
  			
  			if (db.inTransaction()) {
  				
				ContentValues values = new ContentValues();
				values.put("idej", idej.doubleValue());
				values.put("estado", "BORRADOR");
				values.put("codcliente", codcliente);
				values.put("codtarifa", codtarifa);
				values.put("descripcion", descripcionfpago);
				values.put("coddele", coddele);
				values.put("tipodoc", tipodoc);
				if (obs != null)
					values.put("obs", obs);
				values.put("dto", descuentodoc);
				if (fpago != null)
					values.put("fpago", fpago);
				if (ordennum != null)
					values.put("num_pedido", ordennum);
				
				values.put("fechainicio", Utils.SDF_DB.format(new Date()));
				values.put("fecha", Utils.SDF_DB.format(new Date()));
				values.put("fechaservir", Utils.SDF_DB.format(fechaservir));
				
				PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
				long docId = preventaSQLiteManager.rawInsert("documentos", values);
				// The long row id is narrowed to int for callers that key documents by int.
				idDoc = new Long(docId).intValue();
	  			db.setTransactionSuccessful();	
  			}
	    } catch (Exception e) {
	  		Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
	  		Mint.logException(e);
	    } finally {
		  db.endTransaction();
	    }
		return idDoc;
	}
	
	/**
	 * obs is always written, so a null obs clears it, while a null fpago leaves the stored one.
	 * Database errors are not caught here.
	 */
	public static void updateOrderHeaderObsFpago(int idDoc, String obs, String fpago) {
		
    	ContentValues values = new ContentValues();
    	values.put("obs", obs);
		if (fpago != null)
			values.put("fpago", fpago);
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("documentos", values," id = ?", new String[] { String.valueOf(idDoc) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	/**
	 * The condition on fecha_impresion1 being null keeps the first print time; later reprints
	 * update 0 rows.
	 */
	public static void updatePrintDate(String idDoc) {
		
    	ContentValues values = new ContentValues();
		SimpleDateFormat sdf = Utils.SDF_DB;
		String strDate = sdf.format(new Date());
    	
		values.put("fecha_impresion1", strDate);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("documentos", values," id = ? and fecha_impresion1 is null", new String[] { idDoc });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	/**
	 * Deletes the line and its barcode reads, then keeps the cartera in step for numbered F and B
	 * documents. It opens no transaction of its own, so the deletes are not undone if the
	 * recalculation fails.
	 */
	public static void deleteOrderLine(int idLinea, int idDoc) {
		
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
		  db = sq.getApplicationDatabase();
		  
		  db.delete("lineas", " id = ?", new String[] {String.valueOf(idLinea)});
		  db.delete("lineas_lecturas", " idlinea = ?", new String[] {String.valueOf(idLinea)});
		  
		  String codex = null;
		  String tipodoc = null;
		  int idej = -1;
		  c = db.rawQuery("SELECT codex, tipodoc, idej from documentos where id=?", new String[] { String.valueOf(idDoc) });
		  if (c.getCount() == 1) {
				c.moveToFirst();
				codex = c.getString(c.getColumnIndex("codex"));
				tipodoc = c.getString(c.getColumnIndex("tipodoc"));
				idej = c.getInt(c.getColumnIndex("idej"));
		  }
		  
		  // Unnumbered documents have no cartera, so they only lose the line.
		  if (codex != null) {
			  
				boolean isBruto = "F".equals(tipodoc);
				isBruto = isBruto || "B".equals(tipodoc);
				if (isBruto){
					// The total is recomputed after the delete, so it excludes the removed line,
					// with taxes added only for F as in finishDocument.
					OrderTaxes totales = OrderUtils.calculateTotalOrder(idDoc);
					double bruto = totales.getTotalBase() + ("F".equals(tipodoc)? totales.getTotalTaxes(): 0.0);
					PaymentUtils.updateCobroAmountForDocCodex(db, tipodoc + codex, idej, bruto);
				}
			
		  }
		  
		  
	  } catch (Exception e) {
	  		Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
	  		Mint.logException(e);
	  } finally {
		  if (c != null)
			  c.close();
	  }
	}
	
	/**
	 * A null date makes the formatting throw, and the exception reaches the caller.
	 */
	public static void updateOrderHeaderFechaServir(int idDoc, Date fechaservir) {
		
    	ContentValues values = new ContentValues();
    	
		SimpleDateFormat sdf = Utils.SDF_DB;
		String strDate = sdf.format(fechaservir);
    	
		values.put("fechaservir", strDate);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("documentos", values," id = ?", new String[] { String.valueOf(idDoc) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	public static void updateOrderHeaderNumPedido(int idDoc, String num_pedido) {
		
    	ContentValues values = new ContentValues();
		values.put("num_pedido", num_pedido);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("documentos", values," id = ?", new String[] { String.valueOf(idDoc) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}

	/**
	 * This header discount is the one calculateTotalOrder applies through addBaseDtoHeader.
	 */
	public static void updateOrderHeaderDto(int idDoc, double dto) {
		
    	ContentValues values = new ContentValues();
		values.put("dto", dto);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("documentos", values," id = ?", new String[] { String.valueOf(idDoc) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	/**
	 * Finds the single line a new quantity can be merged into. Article and both units must match,
	 * lote is required only when it is non-null, and fcad only when it is non-empty. Zero or
	 * several matches give -1. A null among the bound values makes rawQuery throw on Android; that
	 * is logged and -1 is returned.
	 */
	public static int findLine(int idDoc, String codArticulo, String coduv,
			String subcoduv, String lote, String fcad) {
		
		if (idDoc == -1)
			return -1;
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		
		String query = "select id from lineas where iddoc=? and codarticulo=? and coduv=? and coduv2=?";
		String[] params = new String[] { String.valueOf(idDoc), codArticulo, coduv, subcoduv };
		// With a null lote, lines with any lot match, so lots do not split the search.
		if (lote != null) {
			if (fcad == null || fcad.length() == 0) {
				query = query + " and lote=?";
				params = new String[] { String.valueOf(idDoc), codArticulo, coduv, subcoduv, lote };
			}
			else {
				query = query + " and lote=? and fcad=?";
				params = new String[] { String.valueOf(idDoc), codArticulo, coduv, subcoduv, lote, fcad };
			}
		}
		Cursor c = null;
		try {
			c = database.rawQuery(query, params);
		  }
		catch (Exception e) {
	  		Log.e(OrderUtils.class.getName(), e.getMessage());
		}
		
		if (c != null && c.getCount() == 1) {
			c.moveToFirst();
			int idLinea = c.getInt(c.getColumnIndex("id"));
			c.close();
			return idLinea;
		}
		
		if (c != null && !c.isClosed())
			c.close();
		
		return -1;
	}
	
	/**
	 * Adds to the stored quantities in one UPDATE, so the column's current value is used and not a
	 * value read earlier. The numbers are written into the SQL as Java double text; for example,
	 * uds 2.5 gives "uds=uds+2.5". SQL errors propagate, and idLinea is returned as passed.
	 */
	public static int appendToOrderLine(int idLinea,
			double uds,
			double uds2
			) {

		ContentValues values = new ContentValues();

		values.put("uds", "uds+" + uds);
		values.put("uds2", "uds2+" + uds2);
		
		String query = "update lineas set uds=uds+" + uds + ", uds2=uds2+" + uds2 + " where id=" + idLinea;
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		database.execSQL(query);
		
		return idLinea;
	}
	
	/**
	 * Inserts a line and returns its row id, or -1 on error. dto2 is not set here;
	 * updateOrderLineDto2 writes it later. lote is always written, even when null, and fcad only
	 * when non-empty.
	 */
	public static int addOrderLine(int idDoc,
			Number idej,
			String codArticulo, 
			String coduv, 
			double uds, 
			String subcoduv, 
			double uds2, 
			double pvp,
			double descuento,
			String obs, 
			String codTarifa, 
			String codTipoImp,
			String descipoImp,
			double tipo,
			double recargo,
			String lote,
			String fcad) {
		
		SQLiteDatabase db = null;
		int retVal = -1;
		try {
			
			// The transaction is opened on the SqlliteManager database while the row goes through
			// rawInsert of the same context entry cast to PreventaSQLiteManager.
			PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
  			db = sq.getApplicationDatabase();
  			db.beginTransaction();
  			
  			if (db.inTransaction()) {
  				
  				ContentValues values = new ContentValues();
  				values.put("iddoc", idDoc);
  				values.put("idej", idej.doubleValue());
  				values.put("codarticulo", codArticulo);
  				values.put("coduv", coduv);
  				values.put("uds", uds);
  				values.put("coduv2", subcoduv);
  				values.put("uds2", uds2);
  				values.put("pvp", pvp);
  				values.put("dto", descuento);
  				values.put("obs", obs);
  				values.put("codtarifa", codTarifa);
  				values.put("tipoimpositivo", descipoImp);
  				values.put("codtipoimp", codTipoImp);
  				values.put("recargo", recargo);
  				values.put("tipo", tipo);
  				values.put("lote", lote);
  				
  				if (fcad != null && fcad.length() > 0)
  					values.put("fcad", fcad);
  				
  				long lineaId = preventaSQLiteManager.rawInsert("lineas", values);
  				retVal = new Long(lineaId).intValue(); 
	  			db.setTransactionSuccessful();	
  			}
	    } catch (Exception e) {
	  		Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
	  		Mint.logException(e);
	    } finally {
		  db.endTransaction();
	    }
		
		return retVal;
	}
	
	
	/**
	 * Returns the number of barcode reads stored for the document, or 0 on error.
	 */
	public static int countBarcodeLines(int idDoc) {
		
		SQLiteDatabase db = null;
		Cursor c = null;
		int total = 0;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
		db = sq.getApplicationDatabase();
			c = db.rawQuery("SELECT count(id) as barcode_count from lineas_lecturas where iddoc=?", new String[] { String.valueOf(idDoc) });
			if (c.getCount() > 0) {
				c.moveToFirst();
				total = c.getInt(c.getColumnIndex("barcode_count"));
			}
		  } catch (Exception e) {
		  	Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
		  	Mint.logException(e);
		  } finally {
		  	if (c!= null)
		  		c.close();
		  }
		
		return total;
	}
	
	
	/**
	 * Inserts one barcode read tied to a document and a line, and returns its row id or -1. These
	 * rows are removed by idlinea in deleteOrderLine and by iddoc in deleteOrder.
	 */
	public static int addBarcodeLine(int idDoc,
			int idLinea,
			Number idej,
			String codArticulo, 
			String descripcionArticulo,
			String coduv, 
			double uds, 
			String coduv2, 
			double uds2, 
			String barcodeValue,
			String numSerie,
			String talla,
			String color,
			String lote,
			String fcad) {
		
		SQLiteDatabase db = null;
		int retVal = -1;
		try {
			
			PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
  			db = sq.getApplicationDatabase();
  			db.beginTransaction();
  			
  			if (db.inTransaction()) {
  				
  				ContentValues values = new ContentValues();
  				values.put("iddoc", idDoc);
  				values.put("idlinea", idLinea);
  				values.put("idej", idej.doubleValue());
  				values.put("codarticulo", codArticulo);
  				values.put("articulo", descripcionArticulo);
  				values.put("coduv", coduv);
  				values.put("uds", uds);
  				values.put("coduv2", coduv2);
  				values.put("uds2", uds2);
  				values.put("barcode", barcodeValue);
  				// Optional attributes are written only when non-null; fcad also needs to be
  				// non-empty.
  				if (numSerie != null)
  					values.put("numserie", numSerie);
  				if (talla != null)
  					values.put("talla", talla);
  				if (color != null)
  					values.put("color", color);
  				if (lote != null)
  					values.put("lote", lote);
  				if (fcad != null && fcad.length() > 0)
  					values.put("fcad", fcad);
  				
  				long lineaId = preventaSQLiteManager.rawInsert("lineas_lecturas", values);
  				retVal = new Long(lineaId).intValue(); 
	  			db.setTransactionSuccessful();	
  			}
	    } catch (Exception e) {
	  		Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
	  		Mint.logException(e);
	    } finally {
		  db.endTransaction();
	    }
		
		return retVal;
	}
	
	/**
	 * Only the line's obs column is written, and a null obs clears it.
	 */
	public static void updateOrderLineObsFpago(int idLinea, String obs, String fpago) {
		
    	ContentValues values = new ContentValues();
		values.put("obs", obs);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("lineas", values," id = ?", new String[] { String.valueOf(idLinea) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	/**
	 * The price and the tariff code are always written together, so the line keeps the tariff that
	 * produced its price.
	 */
	public static void updateOrderLinePvp(int idLinea, double pvp, String codtarifa) {
		
    	ContentValues values = new ContentValues();
		values.put("pvp", pvp);
		values.put("codtarifa", codtarifa);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("lineas", values," id = ?", new String[] { String.valueOf(idLinea) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	/**
	 * dto is the first of the two chained discounts in calculateBrutoLinea.
	 */
	public static void updateOrderLineDto(int idLinea, double dto) {
		
    	ContentValues values = new ContentValues();
		values.put("dto", dto);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("lineas", values," id = ?", new String[] { String.valueOf(idLinea) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	/**
	 * dto2 is applied after dto in calculateBrutoLinea: a price multiplied by (1 − dto/100), then
	 * by (1 − dto2/100).
	 */
	public static void updateOrderLineDto2(int idLinea, double dto2) {
		
    	ContentValues values = new ContentValues();
		values.put("dto2", dto2);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase(); 
		int count = database.update("lineas", values," id = ?", new String[] { String.valueOf(idLinea) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	/**
	 * Replaces the quantities rather than adding to them as appendToOrderLine does. An empty fcad
	 * leaves the stored expiry as it was, while lote is always overwritten.
	 */
	public static void updateOrderLineQuantity(int idLinea,
			String coduv,
			double uds,
			String coduv2,
			double uds2,
			String lote,
			String fcad) {
		
    	ContentValues values = new ContentValues();
		values.put("uds", uds);
		values.put("uds2", uds2);
		values.put("coduv", coduv);
		values.put("coduv2", coduv2);
		values.put("lote", lote);
		if (fcad != null && fcad.length() > 0)
			values.put("fcad", fcad);
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase database = preventaSQLiteManager.getApplicationDatabase();
		int count = database.update("lineas", values," id = ?", new String[] { String.valueOf(idLinea) });
		Log.d(OrderUtils.class.getName() + ": update :", String.valueOf(count));
	}
	
	/**
	 * Only the PENDIENTE and BORRADOR states are editable; any other state, including null, gives
	 * false.
	 */
	public static boolean canEditOrder (String tipoDoc, String estado) {
		
		boolean ret = false;
		if ("PENDIENTE".equals(estado) || "BORRADOR".equals(estado))
			ret = true;
				
		return ret;
	}
	
	/**
	 * Drafts and unnumbered documents can always be deleted. A PENDIENTE document of type A or F
	 * can be deleted only if it holds the last issued number or no last number is known; for
	 * example, with a last number of "0012", the codex "0011" gives false. Other PENDIENTE types
	 * can be deleted, and every other state gives false.
	 */
	public static boolean canDeleteOrder(String tipoDoc, String estado, String codex, WeakReference<Context> activityContext) {
		boolean ret = false;
		
		if ("BORRADOR".equals(estado) || codex == null)
			ret = true;
		else{
			if ("PENDIENTE".equals(estado)) {
				if (tipoDoc.equals("A") || tipoDoc.equals("F")) {
					String lastDoc = SerieUtils.getLastDoc(tipoDoc, activityContext);
					if ("".equals(lastDoc) || lastDoc.equals(codex))
						ret = true;
				}
				else
					ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * True only when codex equals the highest codex of the type, the last number issued. Blank
	 * arguments or an error give false.
	 */
	public static boolean isTheLastOrder(String tipoDoc, String codex, WeakReference<Context> activityContext) {
		boolean result = false;
		
		if (tipoDoc != null && !"".equals(tipoDoc) &&
			codex != null && !"".equals(codex)) {
			// getLastDoc logs its own errors and then returns "", which matches no codex.
			result = SerieUtils.getLastDoc(tipoDoc, activityContext).equals(codex);
		}
		
		return result;
	}
	
	/**
	 * Maps a payment-method description to its code for the company stored as the float "IDEJ"
	 * preference, bound as float text such as "330.0", or "-1.0" when unset. The code is returned
	 * only when the result code is 0 and exactly one row matches; otherwise the result is "".
	 */
	public static String getFPagoFromDesc (String descripcion, WeakReference<Context> activityContext) {
		
		if (descripcion == null || "".equals(descripcion))
			return "";
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase db = preventaSQLiteManager.getApplicationDatabase();
		
		Cursor c = db.rawQuery("select codex from fpago where idej= ? and denofp= ? ", new String[] {
					Float.valueOf(PreferenceManager.getDefaultSharedPreferences(activityContext.get()).getFloat("IDEJ", -1)).toString(),
					descripcion}
				);
		
		EntityResult er = PreventaSQLiteManager.cursorToEntityResult(c);
		if (er.getCode() == 0 && er.calculateRecordNumber() == 1)
			return er.getRecordValues(0).get("codex").toString();
		else
			return "";
	}
	
	/**
	 * Returns the description for a payment-method code under the same "IDEJ" preference and the
	 * same single-match rule, or "" otherwise.
	 */
	public static String getFPagoDesc (String codex, WeakReference<Context> activityContext) {
		
		if (codex == null || "".equals(codex))
			return "";
		
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase db = preventaSQLiteManager.getApplicationDatabase();
		
		Cursor c = db.rawQuery("select denofp from fpago where idej= ? and codex= ? ", new String[] {
					Float.valueOf(PreferenceManager.getDefaultSharedPreferences(activityContext.get()).getFloat("IDEJ", -1)).toString(),
					codex}
				);
		
		EntityResult er = PreventaSQLiteManager.cursorToEntityResult(c);
		if (er.getCode() == 0 && er.calculateRecordNumber() == 1)
			return er.getRecordValues(0).get("denofp").toString();
		else
			return "";
	}
	
	/**
	 * Lists the customers of the current company who have a PENDIENTE document or an ENVIADO
	 * document dated today. States are compared ignoring case, and a customer appears once per
	 * such document, so duplicates are possible.
	 */
	public static List<String> getPendantAndTodaySentDocuments(WeakReference<Context> activityContext){
		PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase db = preventaSQLiteManager.getApplicationDatabase();
		
		String idej = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(activityContext.get()).getFloat("IDEJ", -1)).toString();
		
		List<String> avoidClientsList = new ArrayList<String>();

		Cursor c = db.rawQuery("select codcliente, fecha, estado from documentos where idej= ?", 
				new String[] {idej}
		);
		EntityResult er = PreventaSQLiteManager.cursorToEntityResult(c);
		for(int i = 0; i< er.calculateRecordNumber(); i++){
			Hashtable<Object, Object> doc = er.getRecordValues(i);
			String estado = (String) doc.get("estado");
			String fecha = (String)doc.get("fecha");
			if ("PENDIENTE".equalsIgnoreCase(estado))
				avoidClientsList.add(doc.get("codcliente").toString());
			else if ("ENVIADO".equalsIgnoreCase(estado) && isToday(fecha)
					){
				avoidClientsList.add(doc.get("codcliente").toString());
			}
		}
		return avoidClientsList;
	}
	
	/**
	 * fecha is written with Utils.SDF_DB. Text that fails to parse counts as not today.
	 */
	private static boolean isToday(String fechaText){
		SimpleDateFormat formatter = Utils.SDF_DB;
		try {
			// DateUtils.isToday compares against the device's current day in its local time zone.
			return DateUtils.isToday(formatter.parse(fechaText).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	  }

	/**
	 * Deletes the header, its lines and its barcode reads in one transaction, and returns true
	 * once success is marked. A non-numeric idDoc throws in parseInt and gives false. The adapter
	 * is notified after success is marked but before endTransaction commits.
	 */
	public static boolean deleteOrder(String idDoc, String serie, Number idej, String codex, String estado,
			OrderFilterableEntityResultViewAdapter mOrdersAdapter) {
		SQLiteDatabase db = null;
		boolean result = false;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
			db = sq.getApplicationDatabase();

			db.beginTransaction();

			if (db.inTransaction()) {

				// Parsing to int means only a number reaches the concatenated delete statements.
				int id = Integer.parseInt(idDoc);
				((PreventaSQLiteManager) sq).execSQL("delete from documentos where id=" + id);
				((PreventaSQLiteManager) sq).execSQL("delete from lineas where iddoc=" + id);
				((PreventaSQLiteManager) sq).execSQL("delete from lineas_lecturas where iddoc=" + id);
				// For a pending document, the cartera and payments keyed by serie plus codex are
				// removed within the same transaction, and the serie counter is decremented when no
				// later document of its type holds a number.
				if ("PENDIENTE".equals(estado)) {
					if (DatabaseUtils.longForQuery(db, "select count(*) from documentos where tipodoc=? and idej=? and codex>?", new String[]{serie, String.valueOf(idej), codex}) == 0)
						SerieUtils.decrementDocumentCounter(idej, db, id, serie);
						PaymentUtils.deleteCarteraAndPaymentsForDocument(db, serie + codex, idej);
				}

				db.setTransactionSuccessful();

				if (mOrdersAdapter != null)
					mOrdersAdapter.notifyDataSetChanged();

				result = true;
			}
		} catch (Exception e) {
			Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
			Mint.logException(e);
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Builds the printable text of a document. It combines the vdocumentos header, the template of
	 * its type, the vlineas lines and the vclientes customer record, enriched with the payment
	 * description. Any missing record makes getRecordValues(0) fail, and "" is returned. The
	 * transaction wraps reads only.
	 */
	public static String getPrintingTemplate(String idDoc, WeakReference<Context> context) {
		SQLiteDatabase db = null;
		String formattedDoc = "";
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.get());
			Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(context.get()));
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
			db = sq.getApplicationDatabase();
			db.beginTransaction();
			
			if (db.inTransaction()) {
				
				int id = Integer.parseInt(idDoc);
				
				Cursor c = db.rawQuery("select * from vdocumentos where id=?", 
						new String[] {idDoc}
					);
				EntityResult documento = PreventaSQLiteManager.cursorToEntityResult(c);
				Hashtable<Object, Object> doc=documento.getRecordValues(0);
				
				c = db.rawQuery("select * from tiposdocumentos where codex=? and idej=?", 
						new String[] {doc.get("tipodoc").toString(), String.valueOf(idej)}
					);
				EntityResult tiposdocumentos = PreventaSQLiteManager.cursorToEntityResult(c);
				
				c = db.rawQuery("select * from vlineas where iddoc=? and idej=?", 
						new String[] {idDoc, String.valueOf(idej)}
					);
				EntityResult vlineas = PreventaSQLiteManager.cursorToEntityResult(c);
				
				c = db.rawQuery("select * from vclientes where codex=? and idej=?", 
						new String[] {doc.get("codcliente").toString(), String.valueOf(idej)}
					);
				EntityResult clientes = PreventaSQLiteManager.cursorToEntityResult(c);
				Hashtable<Object, Object> cliente=clientes.getRecordValues(0);
				String forma_pago = doc.get("fpago")!=null?doc.get("fpago").toString():"";
				// fpagodesc is added to the customer record so the template can show the payment
				// description next to the customer data.
				cliente.put("fpagodesc", OrderUtils.getFPagoDesc(forma_pago, context));
				
				String formatTemplate = (String) tiposdocumentos.getRecordValues(0).get("plantilla");
				if (formatTemplate == null || formatTemplate.length() == 0) {
					// An empty or missing type template falls back to the template ReceiptManager
					// provides.
					formatTemplate = ReceiptManager.getInstance(formatTemplate).getTemplate();
				}
				
				formattedDoc = ReceiptManager.getInstance(formatTemplate).getDocument(formatTemplate, new Hashtable<>(), cliente, doc, vlineas, sharedPref, context, id);
		    } 
			  db.setTransactionSuccessful();
	  } catch (Exception e) {
	  		Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
	  		Mint.logException(e);
	  } finally {
		  db.endTransaction();
	  }
		return formattedDoc;
	}

	/**
	 * Sets the document back to PENDIENTE through the "EDocumentos" entity, keyed by idej as an
	 * int, so 330.0 becomes 330. Errors inside the try are logged and reported to Mint, not
	 * rethrown.
	 */
	public static void updateStateToUnsent(String idDoc, Number idej) throws Exception {
		SQLiteDatabase db = null;
		try {
			SqlliteManager sq = (SqlliteManager) ContextManager.get("sqlite_local");
			db = sq.getApplicationDatabase();

			db.beginTransaction();

			if (db.inTransaction()) {

				int id = Integer.parseInt(idDoc);

				Hashtable<Object, Object> keys = new Hashtable<Object, Object>();
				keys.put("idej", idej.intValue());
				keys.put("id", id);

				Hashtable<Object, Object> values = new Hashtable<Object, Object>();
				values.put("estado", "PENDIENTE");

				LocalEntity doc = (LocalEntity) ContextManager.get("EDocumentos");
				doc.update(values, keys, ContextManager.getSessionId(), db);

				db.setTransactionSuccessful();

			}
		}catch (Exception e) {
			Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
			Mint.logException(e);
		} finally {
			db.endTransaction();
		}
	}
}
