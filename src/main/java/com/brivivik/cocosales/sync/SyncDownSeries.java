/*
 * Downloads the numbering series of the current company from the REST server and replaces that
 * company's rows in the local series table with them. doInBackground opens a session through
 * LoginEntity, calls the series path with user, session id and company, and parses the JSON reply
 * into an EntityResult. onPostExecute then stores the ESeries columns in one transaction. The flow
 * matches SyncDownEntity, except that no wait dialog is shown and the entity is fixed to ESeries.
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
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.ISession;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.valrotia.mobile.webservice.rest.RestClient;
import com.valrotia.mobile.webservice.rest.RestManager;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpResponse;

// Clase para sincronizar con el servidor las series de la base de datos
// Sólo se deben traer las series correspondiente a la empresa actual
public class SyncDownSeries extends AsyncTask<Intent, Integer, EntityResult> {

	/**
	 * Path appended to the REST base URL for the series request.
	 */
	public final static String SYNC_DOWN_SERIES = "/adapptative/syncdownseries";
	protected Context context;
	protected SharedPreferences prefs;
	protected RestClient restClient;
	protected Gson gson = new Gson();

	/**
	 * The context must be an Activity, since errors are posted through runOnUiThread after a cast.
	 */
	public SyncDownSeries(Context c) {
		this.context = c;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Only the network check runs before the background step; no progress dialog is shown.
		Utils.checkNetwork(context);
	}

	@Override
	protected EntityResult doInBackground(Intent... params) {

		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String user = prefs.getString("user", "");
			
			// Set the REST Client
			RestManager rest = (RestManager)ContextManager.get("linkup_restful");
			// The base URL comes from the URL_API preference, with a built-in default. It is set
			// on both the manager and its client.
			String url = this.prefs.getString("URL_API", "https://api.example/WSRestful_Linkup");
			rest.setUrl(url);
			rest.getRest().setUrl(url);
			this.restClient = rest.getRest();
			gson = new Gson();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String cuser = prefs.getString("user", "");
			String password = prefs.getString("password", "");

			ISession session = (ISession)ContextManager.get("LoginEntity");

			// Intentamos hacer el login
			Integer sessionId = session.startSession(cuser, password);

			Map parameters = null;

			EntityResult er = new EntityResult();

			// Only a positive session id counts as a login. Otherwise the empty EntityResult is
			// returned, and onPostExecute finds no ESeries data in it.
			if ((sessionId != null) && (sessionId > 0)) {
				parameters = new HashMap();
				parameters.put("user", cuser);
				parameters.put("sessionid", sessionId);
				parameters.put("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(context)).intValue());

				HttpResponse response = (HttpResponse)restClient.get(SyncDownSeries.SYNC_DOWN_SERIES, null, parameters);
				InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
				try {
					er = gson.fromJson( reader, EntityResult.class );
				} finally {
					reader.close();
				}
				// Ended here on success only. After an exception, the catch block ends the session
				// again through a fresh lookup and ignores errors from that.
				session.endSession();
			} else {
				// No se ha podido logar
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(SyncDownSeries.this.context, "Error grave intentando iniciando sesión en el servidor. Contacte con el administrador de la aplicación", Toast.LENGTH_LONG).show();
					}
				});
			}
			return er;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ISession session = (ISession)ContextManager.get("LoginEntity");
				session.endSession();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			((Activity)context).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(SyncDownSeries.this.context, "ERROR GRAVE: Imposible realizar la consulta de series al servidor", Toast.LENGTH_LONG).show();
				}
			});
		}

		// Reached only after an exception; onPostExecute skips a null result.
		return null;
	}

	@Override
	protected void onPostExecute(EntityResult result) {
		if ((result != null) && ( !result.isWrong())) {
			// The series come as columns keyed by name, each with a list of values. The row count
			// is the length of the first column's list, so {serie:[A,B], contador:[5,9]} gives two
			// rows.
			Map map = new Hashtable((LinkedTreeMap)result.get("ESeries"));
			Vector keys = new Vector((Set)map.keySet());
			int size = keys.size();
			if (size > 0) {
				size = ((List)map.get(keys.get(0))).size();
				Hashtable record;
				SqlliteManager dbManager;
				SQLiteDatabase db = null;
				EntityResult tempEr = new EntityResult();
				Integer idej;
				try {
					idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(context)).intValue();
					// The delete below runs inside the same transaction covering the inserts.
					dbManager = (SqlliteManager)ContextManager.get("sqlite_local");
					db = dbManager.getApplicationDatabase();
					// Delete and inserts commit together only if setTransactionSuccessful is
					// reached. Otherwise endTransaction in finally rolls back and the old series
					// stay.
					db.beginTransaction();
					// Limpiamos la tabla correspondiente
					db.execSQL("delete from series where idej=" + (Integer)idej);
					for (int i = 0; i < size; i++) {
						record = Utils.getRecordValues(map, i);
						// Quitamos campos no necesarios
						record.remove("usr");
						// Rows the server sends without contadorformat get 000000, while a value
						// the server does send is kept.
						if ( !record.containsKey("contadorformat")) {
							record.put("contadorformat", "000000");
						}
						// Insertamos cada registro
						tempEr = ((LocalEntity)ContextManager.get("ESeries")).insert(record, ContextManager.getSessionId(), db);
					}
					Toast.makeText(this.context, R.string.updated_series_successfully, Toast.LENGTH_LONG).show();
					db.setTransactionSuccessful();
				} catch (Exception e) {
					// The error path logs, marks tempEr with code 1 and shows a modal alert whose
					// Aceptar button only closes it.
					Log.e(SyncDownTask.class.getName() + ": " + db, e.getMessage());
					tempEr.setCode(1);
					tempEr.setMessage(e.getMessage());
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							final AlertDialog.Builder builder = new AlertDialog.Builder( SyncDownSeries.this.context, R.style.CocoThemeWaitDialog);
							builder.setMessage("ERROR GRAVE: Error fijando series para el usuario. No podrá crear documentos oficiales (facturas y albaranes)")
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									((Activity)context).runOnUiThread(new Runnable() {
										public void run() {}
									});
								}
							});
							final AlertDialog alert = builder.create();
							alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
							alert.getWindow().setGravity(Gravity.CENTER);
							alert.show();
						}
					});
				} finally {
					// db is null when the lookups failed before beginTransaction, and then there
					// is no transaction to end.
					if (db != null) {
						db.endTransaction();
					}
				}
			} else {
				// An empty column map leaves the local series table untouched.
				Toast.makeText(context, "ERROR GRAVE: La empresa no tiene definidas series en el servidor (no podrá crear facturas ni albaranes), contacte con su administrador", Toast.LENGTH_LONG).show();
			}
		}
	}

}
