/*
 * Fetches user settings from a REST endpoint and replaces the local ejercicios and settings tables
 * with the returned rows. doInBackground reads the user and API URL from the default shared
 * preferences and points the registered rest manager at that URL. It then sends the user and
 * session id and parses the response as an EntityResult, returning null on any exception.
 * onPostExecute turns each column-oriented table into rows, deletes and reinserts them inside a
 * transaction on db, reloads company data and refreshes a LoginActivity caller. Failures are
 * reported in dialogs.
 */
package com.brivivik.cocosales.sync;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.brivivik.cocosales.LoginActivity;
import com.brivivik.cocosales.R;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.valrotia.mobile.webservice.rest.RestClient;
import com.valrotia.mobile.webservice.rest.RestManager;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;

public class SyncDownSettings extends AsyncTask<Intent, Integer, EntityResult>{

	/**
	 * The flags are chained, so changing an earlier default changes every later one that refers to
	 * it: all resolve to false except DTO_EXTENDIDO and OFUSCAR_DTO_EXTENDIDO, which resolve to
	 * true.
	 */
	public static final Boolean DEFAULT_PERMITIR_DTO_LINEA = false;
	public static final Boolean DEFAULT_PERMITIR_DTO_PIE = DEFAULT_PERMITIR_DTO_LINEA;
	public static final Boolean DEFAULT_PERMITIR_DUPLICAR_LINEA = DEFAULT_PERMITIR_DTO_PIE;
	public static final Boolean DEFAULT_PERMITIR_CODIGOS_BARRAS = DEFAULT_PERMITIR_DUPLICAR_LINEA;
	public static final Boolean DEFAULT_PERMITIR_LOTES = DEFAULT_PERMITIR_CODIGOS_BARRAS;
	public static final Boolean DEFAULT_IMPRIMIR_DATOS_FISCALES = DEFAULT_PERMITIR_LOTES;
	public static final Boolean DEFAULT_MOSTRAR_AVISO_STOCK = DEFAULT_IMPRIMIR_DATOS_FISCALES;
	public static final Boolean DEFAULT_PERMITIR_DTO_EXTENDIDO = true;
	public static final Boolean DEFAULT_OFUSCAR_DTO_EXTENDIDO = DEFAULT_PERMITIR_DTO_EXTENDIDO;
	public static final Boolean DEFAULT_PERMITIR_CREAR_NUEVO_CLIENTE = DEFAULT_MOSTRAR_AVISO_STOCK;
	public static final Boolean DEFAULT_MOSTRAR_AVISO_DOCUMENTOS_HOY = DEFAULT_PERMITIR_CREAR_NUEVO_CLIENTE;
	public static final Boolean DEFAULT_MOSTRAR_NUM_PEDIDO = DEFAULT_MOSTRAR_AVISO_DOCUMENTOS_HOY;

	
	public static final String DEFAULT_MODO_FUNCIONAMIENTO = "PC";
	public static final String DEFAULT_TIPO_PRECIO = "L";
	public static final String DEFAULT_UD_VENTA_DEFECTO = "U";
	public static final String DEFAULT_TIPO_MARGEN = "NINGUNO";
	public static final String DEFAULT_MODO_PVP_BARRIDO = "T";
	public static final String DEFAULT_DIVISA = "\u20ac";
	public static final String DEFAULT_DATOS_FISCALES = "";
	/**
	 * Used only when the preferences hold no URL_API value.
	 */
	public static final String DEFAULT_URL_API = "https://sales-api.example/WSRestful_Linkup";

	public static final String SYNC_DOWN_SETTINGS = "/adapptative/syncdownsettings";
	
	protected Gson gson = new Gson();
	protected RestClient restClient;
	protected SharedPreferences prefs;
	protected Context context;

	/**
	 * The context must be an Activity, because onPostExecute casts it to Activity to post dialogs.
	 */
	public SyncDownSettings(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Utils.checkNetwork(context);
	}

	@Override
	protected EntityResult doInBackground(Intent... arg0) {
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String user = prefs.getString("user", "");
			// API - Start
			RestManager restManager = (RestManager)ContextManager.get("linkup_restful");
			String url = prefs.getString("URL_API", DEFAULT_URL_API);
			// The URL is set on both the manager and its rest client, so the get below goes to the
			// address stored in the preferences.
			restManager.setUrl(url);
			restManager.getRest().setUrl(url);
			restClient = restManager.getRest();
			// Rest
			gson = new Gson();
			HashMap<Object,Object> params = new HashMap<Object,Object>();
			params.put("user", user);
			params.put("sessionid", ContextManager.getSessionId());
			HttpResponse response = (HttpResponse) restClient.get(SYNC_DOWN_SETTINGS, null, params);
			// The try-with-resources closes the reader even though the parsed result is returned
			// from inside the block.
			try (InputStreamReader reader = new InputStreamReader(response.getEntity().getContent())) {
				return gson.fromJson(reader, EntityResult.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after any exception, and onPostExecute treats null as nothing to store.
		return null;
	}

	@Override
	protected void onPostExecute(EntityResult result) {
		if (result != null) {
			// Each table arrives column-oriented: a column name maps to a list with one value per
			// row. For example, {idej:[1,2], descripcionej:["a","b"]} yields two rows. The row
			// count comes from the first column's list, and an empty map gives zero rows.
			Map data = new Hashtable((LinkedTreeMap) result.get("EEjercicios"));
			Vector<String> columns = new Vector<String>(data.keySet());
			int numElements = 0;
			if (columns.size() > 0) {
				numElements = ((List) data.get(columns.get(0))).size();
			}
			Hashtable<Object, Object> elementValues = null;
			EntityResult resultInsert = new EntityResult();
			SQLiteDatabase db = null;
			try {
				try {
					try {
						// These probe queries throw if either column is absent. The user is then
						// told to update the app, but execution still continues into the sync
						// below.
						db = ((PreventaSQLiteManager)ContextManager.get("sqlite_local")).getApplicationDatabase();
						// check that the local tables have the expected columns.
						PreventaSQLiteManager.cursorToEntityResult(db.rawQuery("select idej from ejercicios", null));
						PreventaSQLiteManager.cursorToEntityResult(db.rawQuery("select codex from settings", null));
					} catch (Exception ex) {
						((Activity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.showConfirmDialog(context,"Debe actualizar la versión de su aplicación para poder trabajar normalmente. "
										+ "Por favor, ENVÍE SUS PEDIDOS AL SERVIDOR antes de desinstalarla.");
							}
						});
					}
					
					db = ((SqlliteManager)ContextManager.get("sqlite_local")).getApplicationDatabase();
					// Ending this transaction without marking it successful discards its changes,
					// so a failure part-way leaves db without a half-written set.
					db.beginTransaction();
					PreventaSQLiteManager sq = ((PreventaSQLiteManager)ContextManager.get("sqlite_local"));
					// Existing rows are cleared first so the table holds only what the server
					// sent.
					sq.execSQL("delete from ejercicios");
					for (int i = 0; i < numElements; i++) {
						elementValues = Utils.getRecordValues(data, i);
						// The server sends the description as descripcionej, but the local column
						// is ejercicio. If the key is absent, ejercicio is left unset.
						Object descripcion = elementValues.remove("descripcionej");
						if (descripcion != null) {
							elementValues.put("ejercicio", descripcion);
						}
						LocalEntity eEjercicios = (LocalEntity) ContextManager.get("EEjercicios");
						// resultInsert is overwritten on each row, so only the last insert's
						// result is kept.
						resultInsert = eEjercicios.insert(elementValues, ContextManager.getSessionId(), db);
					}
					
					// Same column-to-row conversion as above, but settings rows are inserted with
					// their keys unchanged.
					data = new Hashtable((LinkedTreeMap) result.get("ESettings"));
					columns = new Vector<String>(data.keySet());
					numElements = 0;
					if (columns.size() > 0) {
						numElements = ((List) data.get(columns.get(0))).size();
					}
					PreventaSQLiteManager sq2 = ((PreventaSQLiteManager)ContextManager.get("sqlite_local"));
					sq2.execSQL("delete from settings");
					for (int i = 0; i < numElements; i++) {
						elementValues = Utils.getRecordValues(data, i);
						LocalEntity eSettings = (LocalEntity) ContextManager.get("ESettings");
						resultInsert = eSettings.insert(elementValues, ContextManager.getSessionId(), db);
					}
					
					// Company data is reset and initialized again only after both tables have been
					// replaced.
					Data.Companies.reset();
                    Data.Companies.initialize();
                    if(context instanceof LoginActivity){
                        ((LoginActivity)context).setCompanies();
                    }
					
                    // Reached only if every step above succeeded. Without it, the endTransaction
                    // in the finally block discards the work.
                    db.setTransactionSuccessful();
				} catch (Exception ex) {
					// The log tag combines the SyncDownTask class name with db's string form,
					// which may be null.
					Log.e(SyncDownTask.class.getName() + ": " + db , String.valueOf(ex.getMessage()));
					// Code 1 marks the result as failed and carries the exception message.
					resultInsert.setCode(1);
					resultInsert.setMessage(ex.getMessage());
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CocoThemeWaitDialog);
							builder
							.setMessage("Error fijando preferencias de usuario: " + ex.getMessage())
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									((Activity)context).runOnUiThread(new Runnable() {
										public void run() {
										}
									});
								}
							});
						    AlertDialog alert = builder.create();
						    alert.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						    alert.getWindow().setGravity(17);
						    alert.show();
						}
					});
				}
			} finally {
				// The inTransaction check skips endTransaction when db was never obtained or
				// beginTransaction was never reached.
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
	}
}
