/*
 * Downloads the records of one named entity for the current company from the REST server and
 * replaces that company's rows in the local SQLite table with them. onPreExecute checks the
 * network and shows a wait dialog. doInBackground opens a session through LoginEntity, calls the
 * download path with user, entity, session id and company, and parses the JSON reply into an
 * EntityResult. onPostExecute dismisses the dialog, then deletes and reinserts the rows in one
 * transaction. Failures end in toasts or an alert.
 */
package com.brivivik.cocosales.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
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

public class SyncDownEntity extends AsyncTask<Intent, Integer, EntityResult> {

	/**
	 * Path appended to the REST base URL for the download request.
	 */
	public final static String SYNC_DOWN_ENTITY = "/adapptative/syncdownentity";
	/**
	 * Entity name: the ContextManager key of the local entity, the entity request parameter and
	 * the key read from the server result.
	 */
	protected String entity;
	protected Context context;
	protected SharedPreferences prefs;
	private ProgressDialog dialog;
	private Drawable loadingProgressIcon;
	private CharSequence messageLoading;
	protected RestClient restClient;
	protected Gson gson = new Gson();

	/**
	 * The context is later cast to Activity to post toasts and dialogs, so it must be an Activity.
	 */
	public SyncDownEntity(Context c, String entity) {
		this.context = c;
		this.entity = entity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Utils.checkNetwork(context);

		loadingProgressIcon = this.context.getResources().getDrawable(R.drawable.wait);
		messageLoading = this.context.getResources().getString(R.string.performing_query);
		dialog = new ProgressDialog(this.context, R.style.CocoThemeWaitDialog);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setIndeterminate(true);
		dialog.setIndeterminateDrawable(loadingProgressIcon);
		dialog.setMessage(messageLoading);
		dialog.setCancelable(false);

		dialog.show();
	}

	@Override
	protected EntityResult doInBackground(Intent... params) {

		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String user = prefs.getString("user", "");
			
			// Set the REST Client
			RestManager rest = (RestManager)ContextManager.get("linkup_restful");
			// The base URL comes from the URL_API preference, with a built-in default. It is set
			// on both the manager and its client before the client is kept.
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
			Integer sessionId = null;
			sessionId = session.startSession(cuser, password);

			Map parameters = null;

			EntityResult er = new EntityResult();

			// Login counts as successful only for a positive session id. Otherwise er stays an
			// empty EntityResult and is still returned after the toast.
			if ((sessionId != null) && (sessionId > 0)) {
				parameters = new HashMap();
				parameters.put("user", cuser);
				parameters.put("entity", this.entity);
				parameters.put("sessionid", sessionId);
				parameters.put("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(context)).intValue());

				HttpResponse response = (HttpResponse)restClient.get(SyncDownEntity.SYNC_DOWN_ENTITY, null, parameters);
				InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
				try {
					er = gson.fromJson( reader, EntityResult.class );
				} finally {
					reader.close();
				}
				// The session is ended here only on the success path. After an exception, the
				// catch block ends it through a fresh lookup and ignores any error from that.
				session.endSession();
			} else {
				// No se ha podido logar
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(SyncDownEntity.this.context, "Error grave intentando iniciar sesión en el servidor. Contacte con el administrador de la aplicación", Toast.LENGTH_LONG).show();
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
					Toast.makeText(SyncDownEntity.this.context, "ERROR GRAVE: Imposible realizar la consulta al servidor", Toast.LENGTH_LONG).show();
				}
			});
		}

		// Reached only after an exception; onPostExecute treats null as nothing to store.
		return null;
	}

	@Override
	protected void onPostExecute(EntityResult result) {
		// Dismissal can throw IllegalArgumentException when the dialog's window is no longer
		// attached. It is ignored so the data is still stored.
		if ((this.dialog != null) && (this.dialog.isShowing())) {
			try {
				this.dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Do nothing
			}
		}

		if ((result != null) && ( !result.isWrong()) && (result.get(this.entity) != null)) {
			// The payload is column-oriented: each key is a column name mapped to a list of
			// values, so the row count is the length of the first column's list. For example,
			// {cod:[1,2,3], nom:[a,b,c]} has two keys and three rows.
			Map map = new Hashtable((LinkedTreeMap)result.get(this.entity));
			Vector keys = new Vector((Set)map.keySet());
			int size = keys.size();
			if (size > 0) {
				size = ((List)map.get(keys.get(0))).size();
				Hashtable record;
				SqlliteManager dbManager;
				SQLiteDatabase db = null;
				Integer idej;
				EntityResult tempEr = new EntityResult();
				try {
					idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(context)).intValue();
					// Limpiamos la tabla correspondiente (borrar el where para borrar toda la tabla)
					String table = ((LocalEntity)ContextManager.get(this.entity)).getTable();
					dbManager = (SqlliteManager)ContextManager.get("sqlite_local");
					db = dbManager.getApplicationDatabase();
					// Delete and inserts share one transaction. Unless setTransactionSuccessful is
					// reached, endTransaction in finally rolls both back and the old rows stay.
					db.beginTransaction();
					// The delete runs inside the same transaction covering the inserts.
					db.execSQL("delete from " + table + " where idej=" + (Integer)idej);
					for (int i = 0; i < size; i++) {
						record = Utils.getRecordValues(map, i);
						// Quitamos campos no necesarios 
						record.remove("usr");
						record.remove("vrd");
						if ("ECartera".equals(this.entity)) {
							record.remove("denofp");
							record.remove("vencido");
						}
						if ("EConsumo".equals(this.entity)) {
							record.remove("articulo");
							record.remove("nomcom");
							record.remove("nomfis");
						}
						if ("EStock".equals(this.entity)) {
							record.remove("articulo");
							record.remove("almacen");
						}
						// Insertamos cada registro
						tempEr = ((LocalEntity)ContextManager.get(this.entity)).insert(record, ContextManager.getSessionId(), db);
						// A failed insert throws, which goes to the catch block and rolls back the
						// whole sync, delete included.
						if (tempEr != null && tempEr.isWrong()) {
							throw new Exception("Error insertando registro en " + table);
						}
					}
					
					Toast.makeText(this.context, R.string.updated_successfully, Toast.LENGTH_LONG).show();
					db.setTransactionSuccessful();
				} catch (Exception e) {
					// The error path logs, marks tempEr with code 1 and shows a modal alert whose
					// Aceptar button only closes it.
					Log.e(SyncDownTask.class.getName() + ": " + db, e.getMessage());
					tempEr.setCode(1);
					tempEr.setMessage(e.getMessage());
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							final AlertDialog.Builder builder = new AlertDialog.Builder(SyncDownEntity.this.context, R.style.CocoThemeWaitDialog);
							builder.setMessage("ERROR GRAVE: Error fijando datos para el usuario.")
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
					// db stays null if the company or database lookup failed before
					// beginTransaction, and then there is no transaction to end.
					if (db != null) {
						db.endTransaction();
					}
				}
			} else {
				// An empty column map leaves the local table untouched.
				Toast.makeText(context, "ERROR GRAVE: La empresa no tiene datos definidos en el servidor para esta entidad", Toast.LENGTH_LONG).show();
			}
		}
	}

}
