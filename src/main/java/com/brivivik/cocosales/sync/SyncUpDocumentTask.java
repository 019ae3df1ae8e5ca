/*
 * Uploads pending sales documents, their lines, payments and clients from the local database to a
 * REST sync endpoint in two stages. As an AsyncTask it first shows a wait dialog. In the
 * background it reads the stored credentials, opens a server session whose id is kept in
 * sessionId, counts what would be sent and publishes those counts; the UI thread turns them into a
 * yes/no question. Only a positive answer starts a separate thread that gathers the rows, posts
 * them as one JSON parameter and, on a zero response code, marks the sent rows as ENVIADO. That
 * thread reads sessionId, restClient and user, which only a successful doInBackground sets before
 * the question can appear.
 */
package com.brivivik.cocosales.sync;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.parameter.SyncParameter;
import com.brivivik.cocosales.util.Utils;
import com.google.gson.Gson;
import com.valrotia.mobile.activity.IEntityResultActivity;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.ISession;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.entity.RestEntity;
import com.valrotia.mobile.webservice.rest.RestClient;
import com.valrotia.mobile.webservice.rest.RestManager;
import com.splunk.mint.Mint;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;

public class SyncUpDocumentTask extends AsyncTask<Intent, Integer, EntityResult> {

	/**
	 * Handles both buttons of the question built in onProgressUpdate: the positive button starts
	 * the upload thread, the negative one cancels and ends the session.
	 */
	protected DialogInterface.OnClickListener dialogYesNo;
	/**
	 * Set by doInBackground from startSession; the upload thread passes it to every local query
	 * and update and to the sync parameter.
	 */
	protected Integer sessionId;
	protected Context context;
	/**
	 * Taken from the linkup_restful RestManager in doInBackground; null until a session has
	 * started.
	 */
	protected RestClient restClient;
	/**
	 * Created in onPreExecute, dismissed before the question is shown, and shown again with the
	 * uploading text once the user accepts.
	 */
	protected ProgressDialog dialog = null;
	/**
	 * Receives the result in onPostExecute; when null, the context gets it instead if it
	 * implements IEntityResultActivity.
	 */
	protected IEntityResultActivity invoker;
	/**
	 * null skips documents and lines; an empty list means every pending document and is replaced
	 * by their ids during the upload; otherwise only the listed document ids are sent.
	 */
	protected List listIddoc;
	/**
	 * Last caught exception, read later by Runnables on the UI thread to show its message.
	 */
	protected Exception currentException;
	/**
	 * null skips payments, an empty string means all pending payments, and any other value is
	 * parsed as a single payment id.
	 */
	protected String paymentId;
	protected Gson gson = new Gson();
	/**
	 * Read from shared preferences in doInBackground and sent with the sync parameter.
	 */
	protected String user;
	
	/**
	 * Keeps the caller that receives the result and prepares the question listener; the session is
	 * only opened once the task is executed.
	 */
	public SyncUpDocumentTask(Context context, IEntityResultActivity sender, List listIddoc, String paymentId) {
		this.context = context;
		this.invoker = sender;
		this.listIddoc = listIddoc;
		this.paymentId = paymentId;
		configureUploadYesNoDialog();
	}

	/**
	 * Same as above without an invoker, so onPostExecute falls back to the context.
	 */
	public SyncUpDocumentTask(Context context, List listIddoc, String paymentId) {
		this.context = context;
		this.listIddoc = listIddoc;
		this.paymentId = paymentId;
		configureUploadYesNoDialog();
	}
	
    /**
     * Empty hook run on the upload thread after the local rows are marked ENVIADO and before the
     * success dialog; subclasses can override it.
     */
    protected void syncUpOK() {
    	
    }

	/**
	 * Ends the server session; a failure to end it is only printed.
	 */
	private void endSessionQuietly() {
		try{
			ISession loginEntity = (ISession) ContextManager.get("LoginEntity");
			loginEntity.endSession();
		}catch (Exception e1){
			e1.printStackTrace();
		}
	}

	/**
	 * Runs on the upload thread: reports the exception, ends the session, and on the UI thread
	 * closes the progress dialog and shows the exception's message.
	 */
	private void reportUploadException(Exception e) {
		Mint.logException(e);
		// Kept in the field because the Runnable reads it later on the UI thread.
		currentException = e;
		endSessionQuietly();
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SyncUpDocumentTask.this.dialog.dismiss();
				Utils.showConfirmDialog(context, "Exception subiendo datos:" + currentException.getMessage());
			}
		});
	}

	/**
	 * Called from both constructors, so the listener exists before onProgressUpdate hands it to
	 * the question dialog.
	 */
	protected void configureUploadYesNoDialog() {
		// configure YesNoDialog for upload
		dialogYesNo = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// click yes
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Reuses the wait dialog that onProgressUpdate dismissed, now with the
					// uploading text.
					SyncUpDocumentTask.this.dialog.setMessage(context.getResources().getString(R.string.uploading));
					SyncUpDocumentTask.this.dialog.show();
					// Database and network work runs on its own thread because this click arrives
					// on the UI thread; results go back through runOnUiThread.
					Thread upDataThread = new Thread() {
						public void run() {
							SyncParameter parameter = new SyncParameter();
							Map data = new HashMap();
							// These start empty, so any part skipped because listIddoc or
							// paymentId is null is still sent as an empty result.
							EntityResult enClientes = new EntityResult();
							EntityResult enDocumentos = new EntityResult();
							EntityResult enCobros = new EntityResult();
							EntityResult enLineas = new EntityResult();
							//CREAR ENTIDADES NECESARIAS CON SUS FILTROS
							try {
								// Documentos
								Hashtable keySearch = new Hashtable();
								keySearch.put("estado", "PENDIENTE");
								// Pending rows of the current company; the same filter also
								// selects payments and clients.
								keySearch.put("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(context)));
								// queryFilters
								if (listIddoc != null) {
									// sync de albaranes concretos
									LocalEntity en = (LocalEntity) ContextManager.get("EDocumentos");
									enDocumentos = en.query(keySearch, new Vector(), sessionId);
									// Each row's fecha and fechaservir are parsed with
									// Utils.SDF_DB and replaced by the Date's toString text;
									// deleting and re-adding at index i keeps the row order.
									for (int i = 0; i < enDocumentos.calculateRecordNumber(); i++) {
										// convierte fecha y fechaservir
										Hashtable<String, Object> row = enDocumentos.getRecordValues(i);
										String val = row.get("fecha").toString();
										row.put("fecha", Utils.SDF_DB.parse(val).toString());
										val = row.get("fechaservir").toString();
										row.put("fechaservir", Utils.SDF_DB.parse(val).toString());
										enDocumentos.deleteRecord(i);
										enDocumentos.addRecord(row, i);
									}
									// lista vacía: se envían todos los documentos pendientes
									if (listIddoc.isEmpty()) {
										// The id column of the pending documents replaces the
										// empty list, so the line filter below keeps the lines of
										// exactly those documents.
										listIddoc = (List) enDocumentos.get("id");
									} else {
										// Walks backwards so deleting row i does not shift rows
										// not yet checked; with pending ids 7, 8, 9 and the list
										// [8], only the row with id 8 is left.
										for (int i = enDocumentos.calculateRecordNumber() - 1; i >= 0; i--) {
											Object id = enDocumentos.getRecordValues(i).get("id");
											if (listIddoc.indexOf(id) < 0) {
												enDocumentos.deleteRecord(i);
											}
										}
									}
								}
								
								// ELineas
								if (listIddoc != null) {
									// sync de albaranes concretos
									LocalEntity en = (LocalEntity) ContextManager.get("ELineas");
									// Every local line is read and then filtered by document id
									// below.
									enLineas = en.query(new Hashtable(), new Vector(), sessionId);
									// Gives every line a lineas_lecturas key holding one shared
									// empty EntityResult; lines that have readings get their own
									// result below.
									List columnIdsLinea = Collections.nCopies(enLineas.calculateRecordNumber(), new EntityResult());
									enLineas.put("lineas_lecturas", new Vector(columnIdsLinea));
									// Backwards for the same reason as the document filter, since
									// rows may be deleted.
									for (int i = enLineas.calculateRecordNumber() - 1; i >= 0; i--) {
										Hashtable<String, Object> row = enLineas.getRecordValues(i);
										Object iddoc = row.get("iddoc");
										Object idlinea = row.get("id");
										if (listIddoc.indexOf(iddoc) < 0) {
											enLineas.deleteRecord(i);
										} else {
											// sync de albaranes concretos
											PreventaSQLiteManager sqlLocal = (PreventaSQLiteManager)ContextManager.get("sqlite_local");
											String rawSql = "select iddoc, idlinea, barcode, codarticulo, articulo, uds, coduv, uds2, coduv2, lote, fcad, idej, numserie, talla, color, fechainicio from lineas_lecturas where idlinea=?";
											// Readings of this line from the local SQLite table,
											// with idlinea bound as a string parameter.
											EntityResult result = sqlLocal.execRawQuery(rawSql, new String[]{ idlinea.toString() });
											if (result.calculateRecordNumber() > 0) {
												row.put("lineas_lecturas", result);
											}
											// The print columns are dropped before the row
											// replaces the original at index i.
											row.remove("articuloprint");
											row.remove("codexprint");
											enLineas.deleteRecord(i);
											enLineas.addRecord(row, i);
										}
									}
								}
								
								if (paymentId != null) {
									// SYNCUP COBROS - SYNC COBRO CONCRETO
									Hashtable keyCobro = new Hashtable(keySearch);
									if (paymentId.length() > 0) {
										// A non-numeric paymentId throws NumberFormatException,
										// which lands in the catch below. The id is added only to
										// the payment filter.
										keyCobro.put("id",Integer.valueOf(paymentId));
									}
									LocalEntity en = (LocalEntity) ContextManager.get("ECobros");
									enCobros = en.query(keyCobro, new Vector(), sessionId);
									//organizo recibiendo la fecha de vencimiento y fecha de emision
									for(int i=0;i<enCobros.calculateRecordNumber();i++){
										Hashtable<String,Object> row = enCobros.getRecordValues(i);
										String val = row.get("fecha").toString();
										row.put("fecha", Utils.SDF_DB.parse(val).toString());
										Object docFecVto = row.get("doc_fecvto");
										if (docFecVto != null)
											row.put("doc_fecvto", Utils.SDF_DB.parse(docFecVto.toString()).toString());
										Object docFecEm = row.get("doc_fecemision");
										if (docFecEm != null)
											row.put("doc_fecemision", Utils.SDF_DB.parse(docFecEm.toString()).toString());
										enCobros.deleteRecord(i);
										enCobros.addRecord(row, i);
									}
									// Each importe is replaced with a Double parsed from its text,
									// so "12.50" becomes 12.5.
									List list = (List)enCobros.get("importe");
									for (int i=0; i< list.size(); i++) {
										Object newObj = Double.valueOf(list.get(i).toString());
										list.set(i,newObj);
									}
									// These columns are removed from the payment result before
									// sending.
									enCobros.remove("codcliente");
									enCobros.remove("nomcom");
									enCobros.remove("denofp");
								}

								// CLIENTES
								LocalEntity en = (LocalEntity) ContextManager.get("EClientes");
								// Clients are read whatever listIddoc and paymentId are.
								enClientes = en.query(keySearch, new Vector(), sessionId);

							} catch (Exception e) {
								// An error here stops the upload, ends the session and is shown
								// to the user.
								Log.e(this.getClass().getName(), e.getMessage(), e);
								reportUploadException(e);
								return;
							}
							Number idEj = Data.Companies.getCurrentCompany(new WeakReference<Context>(context));
							data.put("EClientes", enClientes);
							data.put("ECobros", enCobros);
							data.put("EDocumentos", enDocumentos);
							data.put("ELineas", enLineas);
							// An empty eDebug entry is sent alongside the entities.
							data.put("eDebug", new EntityResult());
							
							EntityResult enInfo = Data.Info.getInfo(new WeakReference<Context>(context), idEj);
							data.put("EInfo", enInfo);
							
							parameter.setData(data);
							parameter.setUser(user);
							parameter.setSessionid(sessionId);

							HttpResponse response = null;
							// The whole map, user and session id are serialized into one POST
							// body.
							String buf = RestEntity.createPostParameter(parameter);
							final long start = System.currentTimeMillis();
							// The path is resolved against the URL_API value set on the rest
							// client in doInBackground.
							response = (HttpResponse) restClient.post(SYNC_UP_MOBILE, null, buf);
					        // getting response
							gson = new Gson();
							try {
								// The response body is parsed as JSON into an EntityResult, and
								// the stream is closed even if parsing fails.
								InputStream inputStream = response.getEntity().getContent();
								EntityResult res;
								try {
									res = gson.fromJson(new InputStreamReader(inputStream),
											EntityResult.class);
								} finally {
									inputStream.close();
								}
								// SYNC UP CORRECTO:
								long duration = Math.round(((System.currentTimeMillis() - start)))/1000;
								// Only code 0 counts as success; any other code shows the server's
								// message and marks nothing.
								if (res.getCode() == 0) {
									// Each sent document is set to ENVIADO by id, so the next
									// count no longer finds it as PENDIENTE.
									for (int i=0; i<enDocumentos.calculateRecordNumber(); i++) {
										Hashtable<String,Object> row = enDocumentos.getRecordValues(i);
										Object id2 = row.get("id");
										
										Hashtable keys = new Hashtable();
										keys.put("id", id2);
										
										Hashtable attr = new Hashtable();
										attr.put("estado", "ENVIADO");
										
										LocalEntity en = (LocalEntity) ContextManager.get("EDocumentos");
										en.update(attr, keys, sessionId);
									}
									for (int i=0; i<enCobros.calculateRecordNumber(); i++) {
										Hashtable<String,Object> row = enCobros.getRecordValues(i);
										Object id2 = row.get("id");
										
										Hashtable keys = new Hashtable();
										keys.put("id", id2);
										
										Hashtable attr = new Hashtable();
										attr.put("estado", "ENVIADO");
										
										LocalEntity en = (LocalEntity) ContextManager.get("ECobros");
										en.update(attr, keys, sessionId);
									}
									// Clients are updated by codex together with idej, the current
									// company that also filtered them.
									for (int i=0; i<enClientes.calculateRecordNumber(); i++) {
										Hashtable<String,Object> row = enClientes.getRecordValues(i);
										Object id2 = row.get("codex");
										
										Hashtable keys = new Hashtable();
										keys.put("codex", id2);
										keys.put("idej", idEj);
										
										Hashtable attr = new Hashtable();
										attr.put("estado", "ENVIADO");
										
										LocalEntity en = (LocalEntity) ContextManager.get("EClientes");
										en.update(attr, keys, sessionId);
									}
									
									syncUpOK();
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											SyncUpDocumentTask.this.dialog.dismiss();
											Utils.showConfirmDialog(context, context.getResources().getString(R.string.upload_ok) + ": " + duration + " segundos");															
										}
									});
									
									// The session ends here after success, in the else branch
									// after a non-zero code and in the catch after an exception.
									ISession loginEntity = (ISession) ContextManager.get("LoginEntity");
									loginEntity.endSession();
								} else {
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											SyncUpDocumentTask.this.dialog.dismiss();
											Utils.showConfirmDialog(context, "Upload error:" + res.getMessage());															
										}
									});
									ISession loginEntity = (ISession) ContextManager.get("LoginEntity");
									loginEntity.endSession();
								}
							} catch (Exception e){
								reportUploadException(e);
							}
						}
					};
					// Started and not joined; the click handler returns at once while the dialog
					// shows progress.
					upDataThread.start();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					// cancel sync up
					Toast toast = Toast.makeText(context, R.string.upload_cancelled, Toast.LENGTH_LONG);
					toast.show();
					new Thread() {
						public void run() {
							endSessionQuietly();
						}
					}.start();
				}

			}

		};
	}

	/**
	 * Path the upload thread posts to, relative to the URL_API preference.
	 */
	public static final String SYNC_UP_MOBILE = "/adapptative/syncupmobile";

	@Override
	protected EntityResult doInBackground(Intent... params) {
		// Stays null: the upload outcome is reported through dialogs, so onPostExecute passes null
		// to the receiver.
		EntityResult toCques = null;
		try {

			Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(context));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Kept in the field for the sync parameter; the password is only used to start the
			// session.
			user = prefs.getString("user", "");
			String pwd = prefs.getString("password", "");
			
			// call data RestManager
			RestManager restManager = (RestManager) ContextManager.get("linkup_restful");
			// Uses the built-in URL when the preference is unset, and sets it on both the manager
			// and its rest client.
			String URL_API = prefs.getString("URL_API", "https://api.sales.example/WSRestful_Linkup");
			restManager.setUrl(URL_API);
			restManager.getRest().setUrl(URL_API);

			ISession loginEntity = (ISession) ContextManager.get("LoginEntity");
			sessionId = loginEntity.startSession(user, pwd);

			// A null or non-positive id shows the unauthorized message and publishes no counts, so
			// no question appears.
			if (sessionId != null && sessionId.intValue() > 0) {
				Integer ticketBAINumber = Integer.valueOf(0);
				Integer subeDocNumber = Integer.valueOf(0);
				Integer subeCobroNumber = Integer.valueOf(0);
				// check size data transfer upload
				restClient = (RestClient) ((RestManager) restManager).getRest();
				// Progress 0 only changes the dialog text to the size-calculation message.
				publishProgress(0);
				gson = new Gson();
				Hashtable keys = null;
				EntityResult enDocumentos = null;
				EntityResult enfCobros = null;
				EntityResult enClientes = null;
				Map data = new HashMap();
				// enviar documentos: count enDocumentos.calculateRecordNumber()
				keys = new Hashtable();
				keys.put("estado", "PENDIENTE");
				keys.put("idej", idej);
				// queryFilters
				if (listIddoc != null) {
					LocalEntity en = (LocalEntity) ContextManager.get("EDocumentos");
					enDocumentos = en.query(keys, new Vector(), sessionId);
					// An empty list counts every pending document of the company; a non-empty list
					// counts its own entries, so [4, 9] gives 2 whether or not both are pending.
					if (listIddoc.isEmpty()) {
						subeDocNumber = Integer.valueOf(((List)enDocumentos.get("id")).size());
					} else {
						subeDocNumber = Integer.valueOf(listIddoc.size());
					}
				}
				if (paymentId != null) {
					// SYNCUP COBROS - SYNC COBRO CONCRETO Y EL RESTO
					if (paymentId.length() > 0) {
						subeCobroNumber++;
					} else {
						LocalEntity en = (LocalEntity) ContextManager.get("ECobrosClientes");
						enfCobros = en.query(keys, new Vector(), sessionId);
						subeCobroNumber += ((List)enfCobros.get("id")).size();
					}
				}
				LocalEntity en = (LocalEntity) ContextManager.get("EClientes");
				enClientes = en.query(keys, new Vector(), sessionId);
				Integer subeClienteNumber = enClientes.calculateRecordNumber();				
				// Progress 1 carries the document, payment and client counts, in that order, for
				// the question dialog.
				publishProgress(1, subeDocNumber, subeCobroNumber, subeClienteNumber);		
			} else {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showConfirmDialog(context, context.getResources().getString(R.string.unauthorized_user));
					}
				});
			}
		} catch (Exception i) {
			// Any failure while counting is logged and reported, the session is ended, and the
			// message is shown; no counts are published.
			Mint.logException(i);
			currentException = i;
            Log.e(SyncUpDocumentTask.class.getCanonicalName(), i.getMessage(), i);
            try{
				ISession loginEntity = (ISession) ContextManager.get("LoginEntity");
				loginEntity.endSession();
			}catch (Exception e){
				e.printStackTrace();
			}
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.showConfirmDialog(context, "Error general: " + currentException.getMessage());
				}
			});
		}
		// Returns the result
		return toCques;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// First check connectivity.
		Utils.checkNetwork(context);
		// The wait dialog cannot be cancelled by the user and stays until the counts arrive or the
		// task ends.
		dialog = new ProgressDialog(context,R.style.CocoThemeWaitDialog);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setIndeterminate(true);
        dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.wait));
        dialog.setMessage(context.getResources().getString(R.string.connectig_server));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected void onPostExecute(EntityResult results) {
		super.onPostExecute(results);
		// Dismiss progress dialog
		dialog.dismiss();
		// The invoker passed to the constructor takes priority over the context.
		if (invoker != null) {
			invoker.setEntityResult(results);
		} else if (context instanceof IEntityResultActivity) {
			((IEntityResultActivity) context).setEntityResult(results);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Only 0 and 1 are handled; case 1 needs the three counts at indexes 1 to 3.
		switch (progress[0]) {
		case 0:
			dialog.setMessage(context.getResources().getString(R.string.calculating_upload_size));
			break;
		case 1:
			if (dialog != null && dialog.isShowing()) {
				try {
					// A dismiss that throws IllegalArgumentException is ignored so the question
					// still appears.
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					//Do nothing.
				}
			}
			AlertDialog.Builder adb = new AlertDialogButtons(context,R.style.CocoThemeWaitDialog);
			// With nothing to send, only an Aceptar button is offered, and it runs the negative
			// branch of dialogYesNo, ending the session.
			if(progress[1].intValue() == 0 && progress[2].intValue() == 0 && progress[3].intValue()==0){					
				adb.setMessage(context.getString(R.string.no_orders_to_sent)).setNegativeButton("Aceptar", dialogYesNo);
			} else {
				// Fills question_about_upload with the document count, the current company's entry
				// from Data.Companies.getCompanies(), the payment count and the client count.
				adb.setMessage(context.getString(R.string.question_about_upload, progress[1], 
					Data.Companies.getCompanies().get(Data.Companies.getCurrentCompany(new WeakReference<Context>(context))),progress[2], progress[3]))
			.setPositiveButton(context.getResources().getString(R.string.yes), dialogYesNo)
			.setNegativeButton("No", dialogYesNo);
			}
			
			Dialog d = adb.create();
			
			// Sized to its content and centred, like the wait dialog.
			d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			d.getWindow().setGravity(Gravity.CENTER);		
			d.show();
			break;
		}
	}	
}
