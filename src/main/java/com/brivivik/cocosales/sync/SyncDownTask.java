/*
 * Downloads the current company's master data from a REST backend into the local SQLite database,
 * asking the user to confirm first. onPreExecute blocks the run when new customers are still
 * unsent; otherwise it shows a shared progress dialog. doInBackground opens a session, fetches the
 * record count and publishes it, and onProgressUpdate turns that into an accept/cancel dialog. On
 * accept, a plain thread posts the entity list, parses the response and calls
 * insertDownloadedData, which rewrites the tables inside one transaction. The fields user,
 * sessionId, restClient and dialog are filled in that order and read by the later steps.
 */
package com.brivivik.cocosales.sync;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.barcode.BarcodeReaderManager;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.customer.CustomerUtils;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.series.SerieUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.parameter.SyncParameter;
import com.brivivik.cocosales.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.valrotia.mobile.activity.IEntityResultActivity;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.ISession;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.entity.RestEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.valrotia.mobile.webservice.rest.RestClient;
import com.valrotia.mobile.webservice.rest.RestManager;
import com.splunk.mint.Mint;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;

/**
 * Progress values are Integer arrays whose first element selects the step: 0 means the count is
 * being requested, and 1 means the count is known and is carried in the second element. The
 * background result is always null; the real download outcome is shown only through dialogs built
 * by the accept listener.
 */
public class SyncDownTask extends AsyncTask<Intent, Integer, EntityResult> {

    /**
     * POST endpoint that receives the entity list and returns every requested entity's data in one
     * response body.
     */
    public static final String SYNC_DOWN_MOBILE = "/adapptative/syncdownmobile";
    /**
     * GET endpoint whose body parses to a single Integer, shown to the user as the size of the
     * download before they confirm.
     */
    public static final String GET_RECORD_NUMBER_DOWNLOAD = "/adapptative/syncdownmobilenumber";
    /**
     * Created in onPreExecute, dismissed when the count arrives, then shown again by the accept
     * listener and closed by whichever result dialog follows. The download thread and
     * insertDownloadedData both write progress text to it.
     */
    protected ProgressDialog dialog = null;
    /**
     * Replaced with a new instance before each parse, both in doInBackground and in the download
     * thread.
     */
    protected Gson gson = new Gson();
    protected Context context;
    /**
     * When set, it takes precedence over the context for receiving the result in onPostExecute.
     */
    protected IEntityResultActivity invoker;
    /**
     * Seconds taken by the POST and the parsing of its response, shown in the progress message
     * before database insertion starts.
     */
    protected long time;
    protected String user;
    /**
     * Set to -1 before the count request, so a value of -1 means no count has been read yet.
     */
    protected int recordNumberDownload;
    /**
     * Returned by startSession in doInBackground; a null or non-positive value stops the task
     * before any request is made.
     */
    protected Integer sessionId;
    /**
     * Assigned in doInBackground and used later by the download thread, so the accept button only
     * works after doInBackground has reached that assignment, which is before the confirmation
     * dialog is shown.
     */
    protected RestClient restClient;
    /**
     * Shared by every instance; used only to trim and shift lot expiry dates to and from the
     * yyyy-MM-dd form.
     */
    private static SimpleDateFormat sdfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Without an invoker, onPostExecute hands the result to the context only when the context
     * itself implements IEntityResultActivity.
     */
    public SyncDownTask(Context context) {
        this.context = context;
        // The listener must exist before onProgressUpdate builds the confirmation dialog, which is
        // why both constructors create it.
        this.configureDownloadYesNoDialog();
    }

    /**
     * The context is cast to Activity in several places, so it must be an Activity;
     * insertDownloadedData also casts it to AppCompatActivity.
     */
    public SyncDownTask(Context context, IEntityResultActivity invoker) {
        this.context = context;
        this.invoker = invoker;
        this.configureDownloadYesNoDialog();
    }

    /**
     * A count above zero means customers are pending upload, and -1 is treated the same way; for
     * example 0 gives false, while 3 or -1 both give true and block the download.
     */
    protected boolean unsentCustomers(Context context) {
      
        int count= CustomerUtils.calculateNoSentCustomers(new WeakReference<>(context));
        if (count>0 || count == -1) { return true;} else return false;
    }

    /**
     * Shared by both buttons of the confirmation dialog; the button id passed to onClick selects
     * between starting the download and cancelling.
     */
    protected DialogInterface.OnClickListener dialogDownloadYesNo;

    /**
     * Accept shows the progress dialog again and starts a thread that builds the request, posts
     * it, stores the result and reports the outcome on the UI thread. Cancel ends the session on a
     * separate thread and shows a toast.
     */
    protected void configureDownloadYesNoDialog() {

        dialogDownloadYesNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The download runs on a plain Thread rather than inside the AsyncTask, so
                    // every UI change from it goes through runOnUiThread on the context cast to
                    // Activity.
                    case DialogInterface.BUTTON_POSITIVE:

                        // Reuses the progress dialog that onProgressUpdate dismissed when it
                        // showed the confirmation.
                        SyncDownTask.this.dialog.setMessage(context.getResources().getString(R.string.downloading));
                        SyncDownTask.this.dialog.show();
                        // start a new thread to do the request

                        Thread thread = new Thread() {
                            // Each requested entity is a key in the data map, paired with an empty
                            // EntityResult; the server answer is expected to hold the same keys
                            // with their downloaded records.
                            public void run() {
                                SyncParameter parameter = new SyncParameter();
                                Map<Object, Object> data = new HashMap();
                                EntityResult data1;

                                // A fresh EntityResult is created for every key, so no two entries
                                // share the same object.
                                data1 = new EntityResult();
                                data.put("EDtosEspeciales", data1);
                                data1 = new EntityResult();
                                data.put("EArticulos", data1);
                                data1 = new EntityResult();
                                data.put("EBarrido", data1);
                                data1 = new EntityResult();
                                data.put("EGruposClientes", data1);
                                data1 = new EntityResult();
                                data.put("ECartera", data1);
                                data1 = new EntityResult();
                                data.put("EClientes", data1);
                                data1 = new EntityResult();
                                data.put("ECobros", data1);
                                data1 = new EntityResult();
                                data.put("EConsumo", data1);
                                data1 = new EntityResult();
                                data.put("EContactos", data1);
                                data1 = new EntityResult();
                                data.put("EDocumentos", data1);
                                data1 = new EntityResult();
                                data.put("EFamilias", data1);
                                data1 = new EntityResult();
                                data.put("EFpago", data1);
                                data1 = new EntityResult();
                                data.put("ELineas", data1);
                                data1 = new EntityResult();
                                data.put("EObservaciones", data1);
                                data1 = new EntityResult();
                                data.put("EPreciosEspeciales", data1);
                                data1 = new EntityResult();
                                data.put("ETarifas", data1);
                                data1 = new EntityResult();
                                data.put("ETarifasArticulos", data1);
                                data1 = new EntityResult();
                                data.put("ETiposDocumentos", data1);
                                data1 = new EntityResult();
                                data.put("ETiposImpositivos", data1);
                                data1 = new EntityResult();
                                data.put("EUnidadesVenta", data1);
                                data1 = new EntityResult();
                                data.put("EAlmacenes", data1);
                                data1 = new EntityResult();
                                data.put("EStock", data1);
                                // EDelegaciones is requested only when the client URL equals this
                                // exact string; for any other URL the key is left out and nothing
                                // is stored for that entity.
                                if ("https://node-api.example".equals(restClient.getUrl())) {
                                    data1 = new EntityResult();
                                    data.put("EDelegaciones", data1);
                                }

                                SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(SyncDownTask.this.context);

                                // Barcode data is requested only while the barcode reader is
                                // enabled; insertDownloadedData applies the same check before it
                                // stores ECBarras.
                                if (BarcodeReaderManager.isEnabled()){
                                    data.put("ECBarras", new EntityResult());
                                }

                                // Lots are requested only when the PERMITIR_LOTES preference is
                                // true, falling back to SyncDownSettings.DEFAULT_PERMITIR_LOTES.
                                // ELotes is always in the insertion list, but it is skipped there
                                // when the response lacks the key.
                                if (preferences.getBoolean("PERMITIR_LOTES", SyncDownSettings.DEFAULT_PERMITIR_LOTES)) {
                                    data.put("ELotes", new EntityResult());
                                }

                                data1 = new EntityResult();
                                data.put("EDebug", data1);
                                data1 = new EntityResult();
                                // EVrd is the only request entry given an explicit code, which is
                                // set to 0.
                                data1.setCode(0);
                                data.put("EVrd", data1);

                                // User and sessionid come from doInBackground, and idej is the
                                // company selected when the request is built.
                                parameter.setData(data);
                                parameter.setUser(user);
                                parameter.setSessionid(sessionId);
                                parameter.setIdej(Data.Companies.getCurrentCompany(new WeakReference<Context>(SyncDownTask.this.context)));

                                // RestEntity turns the whole parameter into the string body for
                                // the POST.
                                String strResultado = RestEntity.createPostParameter(parameter);
                                long t1 = System.currentTimeMillis();
                                // The POST blocks this thread until the server answers; t1, taken
                                // just before it, starts the timing that is later shown in
                                // seconds.
                                HttpResponse response = (HttpResponse) SyncDownTask.this.restClient.post(
                                        SYNC_DOWN_MOBILE, null, strResultado);

                                SyncDownTask.this.gson = new Gson();

                                try {
                                    final EntityResult entityResult;
                                    // The response stream is closed by try-with-resources as soon
                                    // as Gson has parsed it, before the slower database work
                                    // begins.
                                    try (InputStreamReader reader = new InputStreamReader(response.getEntity().getContent())) {
                                        entityResult = (EntityResult) SyncDownTask.this.gson
                                                .fromJson(reader, EntityResult.class);
                                    }

                                    // Integer division by 1000 truncates, so 2500 ms are shown as
                                    // 2 seconds.
                                    SyncDownTask.this.time = (System.currentTimeMillis() - t1) / 1000;

                                    // Code 0 from the server means the download succeeded; any
                                    // other code skips insertion and shows the generic download
                                    // error.
                                    if (entityResult.getCode() == 0) {
                                        ((Activity) SyncDownTask.this.context).runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Posted to the UI thread because dialog methods are
                                                // called from the download thread.
                                                SyncDownTask.this.dialog.setMessage(SyncDownTask.this.context.getResources()
                                                        .getString(R.string.download_ok) + ": " + SyncDownTask.this.time + " segundos. A continuacion se insertaran en la base de datos.");
                                            }
                                        });

                                        // Insertion runs on this same background thread; a null
                                        // result or code 0 is treated as success, and any other
                                        // code carries the failure message.
                                        EntityResult resdb = insertDownloadedData(entityResult);

                                        // comprobar si la insercion de los datos descargados ha ido bien
                                        if (resdb == null || resdb.getCode() == 0) {

                                            ((Activity) SyncDownTask.this.context).runOnUiThread(new Runnable() {

                                                public void run()
                                                {
                                                    // The timestamp is written with commit, which writes
                                                    // synchronously, and only after the insertion has
                                                    // succeeded, so a failed sync leaves the previous
                                                    // value unchanged.
                                                    SharedPreferences preferences = PreferenceManager
                                                            .getDefaultSharedPreferences(SyncDownTask.this.context);

                                                    // Dismissal is guarded by isShowing and the
                                                    // IllegalArgumentException is caught, so a dialog
                                                    // that is already closed or detached does not stop
                                                    // the result dialog from appearing.
                                                    if (SyncDownTask.this.dialog != null && SyncDownTask.this.dialog.isShowing()) {
                                                        try {
                                                            SyncDownTask.this.dialog.dismiss();
                                                        } catch (final IllegalArgumentException e) {
                                                        }
                                                    }
                                                    preferences.edit()
                                                            .putLong("LAST_SYNCDOWN", new Date().getTime()).commit();

                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SyncDownTask.this.context, R.style.CocoThemeWaitDialog);

                                                    alertDialog.setMessage(
                                                                    "Sincronización finalizada. Ya dispone de sus datos actualizados")
                                                            .setPositiveButton("Aceptar",
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which) {
                                                                            ((Activity) SyncDownTask.this.context)
                                                                                    .runOnUiThread(new Runnable() {
                                                                                        public void run() {

                                                                                            try {
                                                                                                // Accepting the success dialog reloads the
                                                                                                // application data; any exception from that reload
                                                                                                // is logged and reported to Mint, not rethrown.
                                                                                                Data.Start.load(new WeakReference<Context>(context));
                                                                                            } catch (Exception e) {
                                                                                                Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
                                                                                                Mint.logException(e);
                                                                                            }

                                                                                        }
                                                                                    });

                                                                        }
                                                                    });

                                                    Dialog d = alertDialog.create();
                                                    d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                                    d.getWindow().setGravity(Gravity.CENTER);
                                                    d.show();
                                                }

                                            });

                                        } else {
                                            ((Activity) SyncDownTask.this.context).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    if (SyncDownTask.this.dialog != null && SyncDownTask.this.dialog.isShowing()) {
                                                        try {
                                                            SyncDownTask.this.dialog.dismiss();
                                                        } catch (final IllegalArgumentException e) {
                                                        }
                                                    }
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SyncDownTask.this.context, R.style.CocoThemeWaitDialog);

                                                    // The message includes the cause text that
                                                    // insertDownloadedData stored in resdb when
                                                    // insertion failed.
                                                    alertDialog.setMessage(
                                                                    "Error en la sincronizacion. Inténtelo de nuevo más tarde y si el problema persiste contacte con el administrador de la aplicación (Causa: " + resdb.getMessage() + ")")
                                                            .setPositiveButton("Aceptar",
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog,
                                                                                            int which) {
                                                                            ((Activity) SyncDownTask.this.context)
                                                                                    .runOnUiThread(new Runnable() {
                                                                                        public void run() {
                                                                                        }
                                                                                    });

                                                                        }
                                                                    });
                                                    Dialog d = alertDialog.create();
                                                            d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                                            d.getWindow().setGravity(Gravity.CENTER);
                                                            d.show();
                                                }
                                            });
                                        }
                                    } else {
                                        ((Activity) SyncDownTask.this.context).runOnUiThread(new Runnable() {
                                            // Reached when the server answers with a non-zero
                                            // code; nothing is written to the database on this
                                            // path.
                                            public void run() {
                                                if (SyncDownTask.this.dialog != null && SyncDownTask.this.dialog.isShowing()) {
                                                    try {
                                                        SyncDownTask.this.dialog.dismiss();
                                                    } catch (final IllegalArgumentException e) {
                                                        Mint.logException(e);
                                                    }
                                                }
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SyncDownTask.this.context, R.style.CocoThemeWaitDialog);

                                                alertDialog.setMessage(
                                                                "Error descargando datos. Inténtelo de nuevo más tarde y si el problema persiste contacte con el administrador de la aplicación")
                                                        .setPositiveButton("Aceptar",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int which) {
                                                                        ((Activity) SyncDownTask.this.context)
                                                                                .runOnUiThread(new Runnable() {
                                                                                    public void run() {
                                                                                    }
                                                                                });

                                                                    }
                                                                });

                                                Dialog d = alertDialog.create();
                                                d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                                d.getWindow().setGravity(Gravity.CENTER);
                                                d.show();
                                            }
                                        });
                                    }
                                }
                                catch (final Exception e) {

                                    ((Activity) SyncDownTask.this.context).runOnUiThread(new Runnable() {
                                        // Catches failures from reading or parsing the response
                                        // and from insertion, such as an exception from the HTTP
                                        // stream; the exception message is appended to the dialog
                                        // text.
                                        public void run() {
                                            if (SyncDownTask.this.dialog != null && SyncDownTask.this.dialog.isShowing()) {
                                                try {
                                                    SyncDownTask.this.dialog.dismiss();
                                                } catch (final IllegalArgumentException ie) {
                                                    Mint.logException(ie);
                                                }
                                            }
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SyncDownTask.this.context, R.style.CocoThemeWaitDialog);

                                            alertDialog.setMessage(
                                                            "Error interno. Inténtelo de nuevo más tarde y si el problema persiste contacte con el administrador de la aplicación (Causa:" + e.getMessage() + ")")
                                                    .setPositiveButton("Aceptar",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    ((Activity) SyncDownTask.this.context)
                                                                            .runOnUiThread(new Runnable() {
                                                                                public void run() {
                                                                                }
                                                                            });

                                                                }
                                                            });

                                            Dialog d = alertDialog.create();
                                            d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                            d.getWindow().setGravity(Gravity.CENTER);
                                            d.show();
                                        }
                                    });
                                }

                            }

                        };
                        thread.start();

                        break;

                    // Cancelling ends the session on a separate thread, off the UI thread where
                    // this listener runs; any exception there is only printed.
                    case DialogInterface.BUTTON_NEGATIVE:
                        new Thread() {
                            public void run() {
                                try {
                                    ((ISession) ContextManager.get("LoginEntity")).endSession();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }.start();
                        // The toast is shown at once without waiting for the session to end.
                        Toast.makeText(SyncDownTask.this.context, R.string.download_cancelled, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

    }

    /**
     * The Intent arguments are not read. The method always returns null; its visible results are
     * the two progress steps, or an error dialog when something fails.
     */
    @Override
    protected EntityResult doInBackground(Intent... options) {

        try {

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this.context);

            // Credentials come from the default shared preferences, and an empty string is used
            // when a key is absent.
            this.user = preferences.getString("user", "");
            String password = preferences.getString("password", "");

            RestManager rest = (RestManager) ContextManager.get("linkup_restful");

            // URL_API overrides the default base URL, which is then set on both the manager and
            // the client it wraps, so that later requests share one base URL.
            String urlApi = preferences.getString("URL_API", "https://tomcat-api.example/WSRestful_Linkup");

            rest.setUrl(urlApi);
            rest.getRest().setUrl(urlApi);
            ISession session = (ISession) ContextManager.get("LoginEntity");

            // Later requests are only valid with this session id; it is sent in both the count
            // request and the download request.
            this.sessionId = session.startSession(this.user, password);

            // A null or non-positive session id is treated as a failed login: a toast is shown and
            // the task ends with null without calling the server again.
            if (this.sessionId == null || this.sessionId <= 0) {
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SyncDownTask.this.context,
                                SyncDownTask.this.context.getResources().getString(R.string.unauthorized_user),
                                Toast.LENGTH_LONG).show();

                    }
                });
                return null;

            }

            // Reset before the request so a failure in the count request does not leave a value
            // from an earlier run.
            this.recordNumberDownload = -1;
            this.restClient = rest.getRest();

            // Step 0 only changes the progress message, in onProgressUpdate on the UI thread.
            this.publishProgress(new Integer[]{0});
            this.gson = new Gson();

            // Passed as query parameters to the count request: the user, the session id and the
            // current company id.
            HashMap<Object, Object> getparams = new HashMap<>();
            getparams.put("user", this.user);
            getparams.put("sessionid", this.sessionId);
            getparams.put("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(this.context)));
            HttpResponse response = (HttpResponse) this.restClient
                    .get(SyncDownTask.GET_RECORD_NUMBER_DOWNLOAD, null, getparams);
            try (InputStreamReader reader = new InputStreamReader(response.getEntity().getContent())) {
                // The count is parsed straight from the response body as a JSON integer.
                this.recordNumberDownload = this.gson.fromJson(reader, Integer.class);
            }

            // Step 1 carries the record count, which onProgressUpdate shows in the confirmation
            // dialog.
            this.publishProgress(new Integer[]{1, this.recordNumberDownload});

        } catch (final Exception e) {
            // Any failure, from preferences through parsing, lands here: it is logged, reported to
            // Mint, the session is ended and an error dialog replaces the progress dialog.
            Log.e(SyncDownTask.class.getCanonicalName(), e.getMessage(), e);

            Mint.logException(e);

            // Ending the session is attempted separately so that its own failure does not stop the
            // error dialog from showing.
            try {
                ISession session = (ISession) ContextManager.get("LoginEntity");
                session.endSession();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ((Activity) this.context).runOnUiThread(new Runnable() {
                public void run() {
                    if (SyncDownTask.this.dialog != null && SyncDownTask.this.dialog.isShowing()) {
                        try {
                            SyncDownTask.this.dialog.dismiss();
                        } catch (final IllegalArgumentException ex) {
                        }
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SyncDownTask.this.context, R.style.CocoThemeWaitDialog);

                    alertDialog.setMessage(
                                    "General Error: " + e.getMessage())
                            .setPositiveButton("Aceptar",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            ((Activity) SyncDownTask.this.context)
                                                    .runOnUiThread(new Runnable() {
                                                        public void run() {
                                                        }
                                                    });

                                        }
                                    });

                    Dialog d = alertDialog.create();
                    d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    d.getWindow().setGravity(Gravity.CENTER);
                    d.show();
                }
            });

        }
        // Both the normal and failing paths return null, so onPostExecute always receives null.
        return null;
    }

    /**
     * Runs on the UI thread before any network work and chooses between refusing to download and
     * showing the progress dialog.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Utils.checkNetwork(this.context);

        // The download would replace the local customer table, so it is refused while new
        // customers are still waiting to be sent.
        if (unsentCustomers(this.context)) {
            // Cancelling here prevents doInBackground from doing any work and leads AsyncTask to
            // call onCancelled instead of onPostExecute, so only the warning dialog below is
            // shown.
            cancel(true);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SyncDownTask.this.context, R.style.CocoThemeWaitDialog);

            alertDialog.setMessage("No se pueden descargar datos del usuario porque existen clientes nuevos pendientes de enviar al servidor y se perderían. Diríjase al menú principal -> Enviar datos ")
                    .setPositiveButton("Aceptar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    ((Activity) SyncDownTask.this.context)
                                            .runOnUiThread(new Runnable() {
                                                public void run() {
                                                }
                                            });

                                }
                            });

            Dialog d = alertDialog.create();
            d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            d.getWindow().setGravity(Gravity.CENTER);
            d.show();



        } else {

            // The progress dialog is created only on this branch; later steps write to this.dialog
            // and expect it to exist.
            this.dialog = new ProgressDialog(this.context, R.style.CocoThemeWaitDialog);
            this.dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            this.dialog.getWindow().setGravity(Gravity.CENTER);
            this.dialog.setIndeterminate(true);
            this.dialog.setIndeterminateDrawable(this.context.getResources().getDrawable(R.drawable.wait));

            this.dialog.setMessage(this.context.getResources().getString(R.string.connectig_server));
            // Not cancelable, so the user cannot dismiss it while the connection and the count
            // request are in progress.
            this.dialog.setCancelable(false);
            this.dialog.show();
        }


    }

    /**
     * The progress dialog is normally already dismissed by step 1; the guard and catch cover a
     * dialog that is still showing or already detached.
     */
    @Override
    protected void onPostExecute(EntityResult result) {
        super.onPostExecute(result);

        if (this.dialog != null && this.dialog.isShowing()) {
            try {
                this.dialog.dismiss();
            } catch (final IllegalArgumentException e) {
            }
        }

        // The result passed here is always null because doInBackground never returns anything
        // else.
        if (this.invoker != null) {
            this.invoker.setEntityResult(result);
        } else if (this.context instanceof IEntityResultActivity) {
            ((IEntityResultActivity) this.context).setEntityResult(result);
        }
    }

    /**
     * Called on the UI thread for each publishProgress; values[0] selects the step, and values[1]
     * exists only for step 1.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        switch (values[0]) {
            case 0:

                // Assumes this.dialog was created in onPreExecute, which is true whenever
                // doInBackground has run.
                this.dialog.setMessage(this.context.getResources().getString(R.string.calculating_dowload_size));

                break;

            case 1:

                // The progress dialog is closed so the confirmation dialog appears alone; the
                // accept listener shows it again.
                if (this.dialog != null && this.dialog.isShowing()) {
                    try {
                        this.dialog.dismiss();
                    } catch (final IllegalArgumentException e) {
                    }
                }

                // The message is filled from the record count and the name of the current company,
                // found by looking up its id in the company map; both buttons share the same
                // listener.
                AlertDialog.Builder alertDialog = new AlertDialogButtons(SyncDownTask.this.context,
                        R.style.CocoThemeWaitDialog);
                alertDialog.setMessage(this.context.getString(R.string.question_about_download, values[1].toString(),
                                Data.Companies.getCompanies().get(Data.Companies.getCurrentCompany(new WeakReference<Context>(this.context))))).setPositiveButton(
                                "Aceptar", this.dialogDownloadYesNo).setNegativeButton("Cancelar", this.dialogDownloadYesNo);

                Dialog d = alertDialog.create();
                d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                d.getWindow().setGravity(Gravity.CENTER);
                d.show();

                break;
        }

    }

    /**
     * Manda los datos guardados en un entityResult a la base de datos local .
     * @param downloadedData
     */
    public EntityResult insertDownloadedData(EntityResult downloadedData) {

        // Result returned to the caller: overwritten by each row's insert or update, or set to
        // code 1 with the exception message when anything fails. All writes share one transaction,
        // which is committed only when no exception occurs.
        EntityResult resdb = new EntityResult();

        // Start time for the elapsed time computed after the transaction is marked successful.
        final long t1 = System.currentTimeMillis();
        String entityName = null;
        SQLiteDatabase db = null;
        try {


            // Entities are stored in this order; response keys missing from this list, such as
            // ECobros, ELineas or EDebug, are not written by this method.
            List<String> entities = Arrays.asList("EAlmacenes",
                    "ETarifas",
                    "ETarifasArticulos",
                    "EGruposClientes",
                    "ETiposDocumentos",
                    "EObservaciones",
                    "ETiposImpositivos",
                    "ESeries",
                    "EFamilias",
                    "EUnidadesVenta",
                    "EClientes",
                    "EArticulos",
                    "EBarrido",
                    "EPreciosEspeciales",
                    "EDtosEspeciales",
                    "EFpago",
                    "ECartera",
                    "EContactos",
                    "ELotes",
                    "EDelegaciones",
                    "EStock");

            // For every entity in this list, the current company's rows are deleted before
            // insertion and no existence query is made per row. Only ETarifasArticulos and
            // EArticulos are in the first list but not here, so only they can be updated rather
            // than re-inserted.
            List<String> entitiesToDeleteAll = Arrays.asList("EAlmacenes",
                    "EBarrido",
                    "EPreciosEspeciales",
                    "EGruposClientes",
                    "EFpago",
                    "ECartera",
                    "ETiposDocumentos",
                    "EObservaciones",
                    "ETiposImpositivos",

                    "ESeries",
                    "EFamilias",
                    "EUnidadesVenta",
                    "ETarifas",
                    "EDtosEspeciales",
                    "EContactos",
                    "ELotes",
                    "EClientes",
                    "EDelegaciones",
                    "EStock");


            PreferenceManager.getDefaultSharedPreferences(SyncDownTask.this.context);

            // Both lists are copied into ArrayList first because Arrays.asList returns a
            // fixed-size list that rejects add.
            if (BarcodeReaderManager.isEnabled()){
                entities= new ArrayList<>(entities);
                entities.add("ECBarras");
                entitiesToDeleteAll= new ArrayList<>(entitiesToDeleteAll);
                entitiesToDeleteAll.add("ECBarras");
            }

            // One transaction covers every entity, so a failure in any table rolls back the
            // earlier ones as well.
            db = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
            db.beginTransaction();
            db.inTransaction();

            boolean first;


            ((AppCompatActivity) this.context).runOnUiThread(new Runnable() {
                public void run() {
                    // Posted to the UI thread because this method runs on the download thread.
                    SyncDownTask.this.dialog.setMessage("Actualizando datos en la base de datos del dispositivo...");
                }
            });

            // entityName is kept outside the loop so the catch block can log which entity was
            // being processed when a failure happened.
            for (String entity : entities) {
                entityName = entity;

                boolean withSqlLimit = false;

                // Each entity's data is read as a map from column name to a list of values, one
                // entry per row; entities missing from the response are skipped entirely.
                if (downloadedData.get(entity) != null) { //Si la entidad viene en los datos descargados la guardo en tablaRecords
                    Hashtable<Object, Object> tableRecords = new Hashtable<>(
                            (LinkedTreeMap<Object, ?>) downloadedData.get(entity));


                    ((AppCompatActivity) this.context).runOnUiThread(new Runnable() {
                        public void run() {
                            SyncDownTask.this.dialog.setMessage("Actualizando datos en la base de datos del dispositivo ... (" + entity + ")");
                        }
                    });


                    // The row count is the length of the list under the first column key, so all
                    // column lists are expected to have the same length; a map with no columns
                    // gives 0 rows.
                    Vector<?> recordColumnTableRecords = new Vector<Object>(tableRecords.keySet());  //fetch one list and count to know how many records we are dealing with
                    Object randomColumn;
                    int counter;
                    if (recordColumnTableRecords.size() > 0) {
                        randomColumn=recordColumnTableRecords.get(0);
                        counter=((List<?>) tableRecords.get(randomColumn)).size();
                    } else {
                        counter=0;
                    }




                    // Con mas de 250 registros se borra la tabla de la empresa y se inserta todo sin consultar
                    if (counter > 250){
                        // More than 250 rows forces delete-and-insert even for entities normally
                        // updated in place; for example 251 ETarifasArticulos rows are
                        // re-inserted, while 250 are checked one by one.
                        withSqlLimit=true;
                    }


                    // Only rows whose idej equals the current company are deleted, so other
                    // companies' data in the same table is kept.
                    if (withSqlLimit || entitiesToDeleteAll.contains(entity)) {
                        String table = ((LocalEntity) ContextManager.get(entity)).getTable();
                        String  where = " where idej=" + Data.Companies.getCurrentCompany(new WeakReference<Context>(context));

                        PreventaSQLiteManager manager = ((PreventaSQLiteManager) ContextManager.get("sqlite_local"));
                        manager.execSQL("delete from " + table + where);
                    }


                    // Rows are rebuilt one index at a time by Utils.getRecordValues, using the
                    // column-value lists of the entity.
                    for (int j = 0; j < counter; j++) {
                        Hashtable<Object, Object> row = Utils.getRecordValues(tableRecords, j); // En esta se van guardando los datos de cada columna

                        // The vrd column is removed from every row before it is stored.
                        row.remove("vrd");

                        Vector<Object> listColumns = new Vector();
                        String listColumName="";
                        Hashtable<Object, Object> filter = new Hashtable();


                        // For tariffs, existence is checked by codex and idej, and the
                        // descripciontarifa column is read to see whether a row matched.
                        if ("ETarifas".equals(entityName)) {
                            listColumns.clear();
                            listColumName="descripciontarifa";
                            listColumns.add(listColumName);
                            filter.clear();

                            filter.put("codex", row.get("codex"));
                            filter.put("idej", row.get("idej"));
                        } else if ("EClientes".equals(entityName)) {
                            listColumns.clear();
                            listColumns.add("codex");
                            listColumName="codex";
                            filter.clear();

                            // Customers are matched by codex and idej like tariffs, and the codex
                            // column is read back to see whether one exists.
                            filter.put("codex", row.get("codex"));
                            filter.put("idej", row.get("idej"));

                            // Downloaded customers without a pendiente value get 0, so they are
                            // not counted among the customers waiting to be sent.
                            if (!row.containsKey("pendiente")){
                                row.put("pendiente",0);
                            }

                        } else if ("ELotes".equals(entityName)) {
                            // A lot with no expiry date, or with one shorter than ten characters,
                            // is stored unchanged.
                            if (row.get("fcad") == null)  {
                                listColumName="";
                            } else {
                                String str=row.get("fcad").toString();
                                if (str.length()<10){
                                    listColumName="";
                                } else {
                                    // Only the first ten characters are kept, parsed as
                                    // yyyy-MM-dd, moved one day later and written back in the same
                                    // form; a parse failure leaves the original value in place.
                                    str = str.substring(0, 10);
                                    try {
                                        Date date = Utils.addDay(sdfyyyyMMdd.parse(str), 1);
                                        row.put("fcad", sdfyyyyMMdd.format(date)); //En el siguiente dia caduca
                                    } catch (Exception ex){
                                    }
                                }
                            }
                        } else if ("EArticulos".equals(entityName)) {
                            // Articles without a family get "0" and those without a cost get -1.0
                            // before insertion.
                            if (! row.containsKey("codfamilia")){
                                row.put("codfamilia","0");
                            }
                            if (! row.containsKey("coste")){
                                row.put("coste",-1.0);
                            }

                            listColumns.clear();
                            listColumName="articulo";
                            listColumns.add(listColumName);
                            filter.clear();

                            filter.put("codex", row.get("codex"));
                            filter.put("idej", row.get("idej"));

                        } else if ("ETarifasArticulos".equals(entityName)) {
                            //En la tarifa el PVP es triple key
                            listColumns.clear();
                            // Tariff prices are matched on three columns, codtarifa, codarticulo
                            // and idej, and the pvp column is read back to see whether the price
                            // exists.
                            listColumName="pvp";
                            listColumns.add(listColumName);

                            filter.clear();

                            filter.put("codtarifa", row.get("codtarifa"));
                            filter.put("codarticulo", row.get("codarticulo"));
                            filter.put("idej", row.get("idej"));
                        } else if ("ESeries".equals(entityName) || "EConsumo".equals(entityName)
                                || "EDelegaciones".equals(entityName)) {
                            // The usr column is dropped for these entities before storing.
                            row.remove("usr");
                        } else if ("ETiposDocumentos".equals(entityName) && "X".equals(row.get("codex"))) {
                            // A document type whose codex is "X" is stored with codex "B" instead.
                            row.put("codex", "B");
                        }


                        // Solo se consulta si el registro ya existe cuando la tabla no se ha vaciado antes
                        first = entitiesToDeleteAll.contains(entity) || withSqlLimit
                                || ((List<?>) ((LocalEntity) ContextManager.get(entity))
                                .query(filter, listColumns, ContextManager.getSessionId(), db)
                                .get(listColumName)).size() <= 0;

                        // first is true without running a query for entities emptied beforehand or
                        // with more than 250 rows; otherwise the local entity is queried with the
                        // filter, and an empty result for listColumName means the row is new and
                        // is inserted.
                        if (first || withSqlLimit) {
                            // resdb is overwritten by every row. A failed insert or update stops
                            // the loop and the transaction is rolled back.
                            resdb = ((LocalEntity) ContextManager.get(entity)).insert(row, ContextManager.getSessionId(),db);
                        } else {
                            // Rows that already exist are updated in place, matched by the same
                            // filter used in the existence query.
                            resdb = ((LocalEntity) ContextManager.get(entity)).update(row,filter, ContextManager.getSessionId(),db);
                        }
                        // A non-null result with a non-zero code is turned into an exception, so
                        // the catch block records its message and the transaction is not marked
                        // successful.
                        if (resdb != null && resdb.getCode() != 0) {
                            throw new Exception(resdb.getMessage());
                        }
                    }

                }


            }

            // Series are refreshed only when none are loaded yet; the refresh runs before the
            // commit, still on this thread.
            if (!SerieUtils.isSeriesLoaded(new WeakReference<Context>(context))) {
                SerieUtils.refresh(new WeakReference<Context>(context), false);
            }

            // Marks the transaction for commit; the actual commit happens in endTransaction in the
            // finally block.
            db.setTransactionSuccessful();
            ((ISession) ContextManager.get("LoginEntity")).endSession();

            long t2 = System.currentTimeMillis();
            long downloadtime = (t2 - t1) / 1000;

        } catch (final Exception e) {
            // Any failure, including a rejected row, is logged together with the entity name being
            // processed and reported to Mint.
            Mint.logException(e);
            Log.e(SyncDownTask.class.getName() + ": " + db, "Entity: " + entityName + "-> " + e.getMessage());
            try {
                ISession session = (ISession) ContextManager.get("LoginEntity");
                session.endSession();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Code 1 tells the download thread that insertion failed; it then shows the error
            // dialog with this message.
            resdb.setCode(1);
            resdb.setMessage(e.getMessage());

        } finally {
            // Commits when setTransactionSuccessful was reached and rolls back every table
            // otherwise.
            db.endTransaction();
        }

        // On success this is the result of the last row written, or the initial EntityResult when
        // no rows were written.
        return resdb;
    }


    /**
     * To check if the row is duplicate
     *
     * @param rowdata is a row
     * @param registers data already stored
     */
    public static boolean isDuplicate(Hashtable rowdata, List<Object> columns, EntityResult registers) {
        // Returns true as soon as any one column's value appears in that column's stored values,
        // not only when a whole row matches; for example, with columns codex and idej, a row with
        // idej 2 counts as duplicate when the stored idej values contain 2, whatever its codex.
        for (int i = 0; i < columns.size(); i++) {
            Object key = columns.get(i);
            Vector val = (Vector) registers.get(key);

            if (val != null) {
                if (val.indexOf(rowdata.get(key)) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if a key exists already
     * @return True if is already duplicated
     */
    public static boolean isDuplicateColumn(Hashtable rowdata, String entity, EntityResult registers) {

        // The given name is used both to look up the stored values and to read the row's value; a
        // missing or empty vector of stored values gives false.
        Vector val = (Vector) registers.get(entity);

        if ((val != null) && (!val.isEmpty())) {
            if (val.indexOf(rowdata.get(entity)) >= 0) {
                return true;
            }
        }
        return false;
    }



}
