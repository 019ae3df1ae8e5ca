/*
 * Contract for receipt layouts: getTemplate gives a layout's template text, and getDocument
 * renders a document from client, document and line data plus settings, a context and an integer
 * named iva.
 */
package com.brivivik.cocosales.util.print;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public interface IReceiptFormat {

	public String getTemplate();
	
	public String getDocument(String receipt, Hashtable params, Hashtable<Object, Object> clientData, Hashtable<Object, Object> docData, EntityResult lines, SharedPreferences sharedPreferences, WeakReference<Context> context, int iva);	
}
