package com.brivivik.cocosales.customer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.Customer;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.handler.SqlliteManager;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

/**
 * Static lookups against the "sqlite_local" database, scoped to the current company.
 */
public class CustomerUtils {

	/**
	 * <p>Obtiene la información de un cliente.</p>
	 * @param customerText código del cliente buscado
	 * @param empresa empresa actual
	 * @return un objeto cliente o nulo si no lo encuentra
	 */
	public static Customer getCustomerByCode(String customerText, Number empresa) {
		String cod = customerText;
		SQLiteDatabase sqlDB = null;
		Cursor c = null ;
		try {
			sqlDB = 
					((SqlliteManager)ContextManager.get("sqlite_local")).getApplicationDatabase();
			c = sqlDB.rawQuery("select * from vclientes where codex = ? and idej = ?", new String[]{cod, String.valueOf(empresa)});
			// A Customer is built only when exactly one row matches; no match or duplicates return
			// null. Any exception is logged and also yields null. The cursor is closed on every
			// path.
			if(c.getCount()==1){
			    c.moveToFirst();
		        String nomcom = c.getString(c.getColumnIndex("nomcom"));
		        String nomfiscal = c.getString(c.getColumnIndex("nomfis"));
		        int recargo = c.getInt(c.getColumnIndex("recargo"));
		        String bonappcodarticulo = c.getString(c.getColumnIndex("solo_barrido"));
		        String codtarifa = c.getString(c.getColumnIndex("codtarifa"));
		        double dto = c.getDouble(c.getColumnIndex("dto"));
		        String tarifas = c.getString(c.getColumnIndex("tarifas"));
		        return new Customer(cod, nomcom, nomfiscal, codtarifa, recargo, bonappcodarticulo, dto, tarifas);		        
			}else return null;
		} 
	    catch (Exception e) {
	    	Log.e(CustomerUtils.class.getName() + ": " + sqlDB, e.getMessage());
	    }
		finally{
			if(c != null) c.close();
		}
		return null;
	}
	
	/**
	 * <p>Devuelve la descripción del tipo de documento a partir del código del cliente.</p> 
	 * @param tipodocs información de tipos de documento
	 * @param codCliente código de cliente
	 * @return descripción del tipo de documento del cliente
	 */
	public static String getTipoDocumentoDesc (EntityResult tipodocs, String codCliente) {
		// Returns "Sin def." when there is no data or no record has this codex. codCliente must
		// not be null.
		if (tipodocs == null) return "Sin def.";
		Hashtable kv;
		for (int i=0; i<tipodocs.calculateRecordNumber(); i++) {
			kv = tipodocs.getRecordValues(i);
			if (codCliente.equals(kv.get("codex").toString())) {
				return kv.get("tipodocumento").toString(); 
			}
		}
		return "Sin def.";
	}
	
	/**
	 * <p>Obtiene el número de clientes pendientes de envío.</p>
	 * @param context contexto
	 * @return número de clientes pendientes de enviar
	 */
	public static int calculateNoSentCustomers(WeakReference<Context> context) {
		// The company must be a Double or the cast throws. It is passed as its double text, so 3
		// becomes "3.0". Returns the number of PENDIENTE customers, or -1 when the result code is
		// not 0.
		EntityResult countResult =
	    		PreventaSQLiteManager.cursorToEntityResult(
	    				((PreventaSQLiteManager)
	    						ContextManager.get("sqlite_local")).getApplicationDatabase().
	    				rawQuery("select codex from clientes where idej= ? and estado = ?",
					    		new String[]{new Double(((Double)Data.Companies.getCurrentCompany(context)).doubleValue()).toString(), "PENDIENTE"}));

	    if(countResult.getCode()==0){
	    	return countResult.calculateRecordNumber();
	    } else
	    	return -1;
	}
	
	/**
	 * <p>Obtiene cierto si el cliente dispone de precios especiales.</p>
	 */
	public static boolean hasSpecialPrices (WeakReference<Context> context) {
		boolean hasSpecialPrices = false;
		String codcliente = (String) Data.Customer.getCustomerSelected();
	    EntityResult countResult =
	    		PreventaSQLiteManager.cursorToEntityResult(
	    				((PreventaSQLiteManager)
	    						ContextManager.get("sqlite_local")).getApplicationDatabase().
	    				rawQuery("select count(codcliente) as count from preciosespeciales where idej= ? and codcliente = ?",
					    		new String[]{new Double(((Double)Data.Companies.getCurrentCompany(context)).doubleValue()).toString(), codcliente}));

	    if(countResult.getCode()==0){
	    	// True only when the first row's count is above 0. A failed query also gives false.
	    	if (Integer.parseInt(((List) countResult.get("count")).get(0).toString()) > 0)
	    		hasSpecialPrices = true;
	    }
		return hasSpecialPrices;
	}
}
