/*
 * Static helpers that query the local vcontactos view for one customer's contacts within the
 * current company. Both read the database manager registered in ContextManager as "sqlite_local"
 * and filter on idej (the current company) and codex.
 */
package com.brivivik.cocosales.customer;

import android.content.Context;
import android.database.Cursor;

import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;

public class ContactUtils extends Object {

	/**
	 * The numeric code is turned into text because codex is bound as a string query parameter.
	 * Every column of each matching row is returned.
	 */
	public static EntityResult getContacts(int customerCodex, WeakReference<Context> context) {
		String codex = String.valueOf(customerCodex);
		String idej = Data.Companies.getCurrentCompany(context).toString();
		// Busca los contactos del cliente
		return ((PreventaSQLiteManager) ContextManager.get("sqlite_local")).execRawQuery("select * from "
				+ "vcontactos" + " where idej=? and codex=?", new String[] { idej, codex });
	}
	
	/**
	 * Selects only codex because only the row count matters. The result is false when no contact
	 * row matches.
	 */
	public static boolean hasContacts(String codex, WeakReference<Context> context) {
		String idej = Data.Companies.getCurrentCompany(context).toString();

		// Verifica si existe al menos un contacto de un cliente concreto
		Cursor contactCursor = ((PreventaSQLiteManager) ContextManager.get("sqlite_local"))
				.getApplicationDatabase().rawQuery("select " + "codex" + " from "
						+ "vcontactos" + " where idej=? and codex=?", new String[] { idej, codex });
		try {
			return contactCursor.getCount() > 0;
		} finally {
			// The finally block releases the cursor even if getCount throws.
			contactCursor.close();
		}
	}
	
}
