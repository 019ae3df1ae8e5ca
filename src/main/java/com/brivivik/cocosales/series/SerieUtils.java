/*
 * Keeps the per-company, per-document-type numbering held in the local "series" table, and decides
 * when series may be refreshed from the server. Lookups and writes go through the shared "ESeries"
 * LocalEntity or the "sqlite_local" manager, keyed by idej (the current company from
 * Data.Companies) and tipodoc. Callers read the counter or the series number, then store counter +
 * 1 through incrementDocumentCounter, which inserts a first row when none exists. refresh only
 * downloads series when no documents or customers are pending upload. After a successful download
 * it can open SeriesActivity.
 */
package com.brivivik.cocosales.series;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.customer.CustomerUtils;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSeries;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class SerieUtils.
 */
public class SerieUtils {

	/**
	 * Reads "contador" from the single ESeries row for the current company and docType on the
	 * given database. If the query fails or matches zero or several rows, types C, P and B fall
	 * back to epoch milliseconds divided by 10000 (e.g. 1700000000000 gives 170000000), and any
	 * other type throws.
	 */
	public static Integer getDocumentCounter(SQLiteDatabase cursor, String docType, WeakReference<Context> context) throws Exception {
		Integer counter = 0;

		Hashtable<Object, Object> keyValues = new Hashtable<Object, Object>();
		keyValues.put("idej", Data.Companies.getCurrentCompany(context).intValue());
		keyValues.put("tipodoc", docType);

		Vector<Object> attr = new Vector<Object>(Arrays.asList(new String[]{"contador"}));

		EntityResult er = ((LocalEntity) ContextManager.get("ESeries")).query(keyValues, attr, ContextManager.getSessionId(), cursor);
		if (er.isWrong() || er.calculateRecordNumber() != 1) {
			if ("C".equals(docType)) {
				return Integer.parseInt(new Long(new Date().getTime() / 10000).toString());
			} else if ("P".equals(docType) || "B".equals(docType)) {
				return Integer.parseInt(new Long(new Date().getTime() / 10000).toString());
			} else {
				throw new Exception("No unique counter field");
			}
		} else {
			// The value is parsed from its text form, so a non-numeric stored value raises
			// NumberFormatException to the caller.
			counter = Integer.parseInt(er.getRecordValues(0).get("contador").toString());
			return counter;
		}
	}

	/**
	 * Returns the highest codex among documentos of this type for the current company, as text. It
	 * returns an empty string when the result does not have exactly one row, or when an exception
	 * is caught and logged.
	 */
	public static String getLastDoc(String docType, WeakReference<Context> context) {
		String counter = "";
		try {
			PreventaSQLiteManager pm = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
			EntityResult er = pm.execRawQuery("select max(codex) as codex from documentos where tipodoc=? and idej=?", new String[]{docType, Data.Companies.getCurrentCompany(context).toString()});

			if (er.calculateRecordNumber() == 1) {
				counter = er.getRecordValues(0).get("codex").toString();
			}

			return counter;
		} catch (Exception e) {
			Log.e(SerieUtils.class.getName(), e.getMessage());
		}
		return "";
	}

	/**
	 * Same lookup and timestamp fallback as getDocumentCounter, but for "seriecontador", returned
	 * as text without parsing.
	 */
	public static String getDocumentSerieNumber(SQLiteDatabase cursor, String docType, WeakReference<Context> context) throws Exception {
		Hashtable<Object, Object> keyValues = new Hashtable<Object, Object>();
		keyValues.put("idej", Data.Companies.getCurrentCompany(context).intValue());
		keyValues.put("tipodoc", docType);

		Vector<Object> attr = new Vector<Object>(Arrays.asList(new String[]{"seriecontador"}));

		EntityResult er = ((LocalEntity) ContextManager.get("ESeries")).query(keyValues, attr, ContextManager.getSessionId(), cursor);
		if (er.isWrong() || er.calculateRecordNumber() != 1) {
			if ("C".equals(docType)) {
				return (new Date().getTime() / 10000) + "";
			} else if ("P".equals(docType) || "B".equals(docType)) {
				return (new Date().getTime() / 10000) + "";
			} else {
				throw new Exception("No unique seriecontador field");
			}
		} else {
			return er.getRecordValues(0).get("seriecontador").toString();
		}
	}

	/**
	 * Decrements contador with a direct SQL update on the sqlite_local application database. Rows
	 * are matched by the idej the caller passes, not by the current company.
	 */
	public static void decrementDocumentCounter(Number idej, SQLiteDatabase cursor, int counter, String docType) throws Exception {
		SqlliteManager sqlLite = (SqlliteManager) ContextManager.get("sqlite_local");
		sqlLite.getApplicationDatabase().execSQL("update series set contador=contador-1 where tipodoc=? and idej=?", new String[]{docType, String.valueOf(idej)});

	}

	/**
	 * Stores counter + 1 when a series row exists for the current company and this type. Otherwise
	 * it inserts a row with contador 0, serie made of the type plus "0" (e.g. "P0") and
	 * contadorformat "0000", so the passed counter is not written in that case.
	 */
	public static void incrementDocumentCounter(SQLiteDatabase cursor, String docType, Integer counter, WeakReference<Context> context) throws Exception {
		Hashtable<Object, Object> keyValues = new Hashtable<Object, Object>();
		keyValues.put("idej", Data.Companies.getCurrentCompany(context).intValue());
		keyValues.put("tipodoc", docType);

		Hashtable<Object, Object> attrValue = new Hashtable<Object, Object>();
		attrValue.put("contador", counter + 1);

		if (isSeriesLoaded(cursor, docType, context)) {
			((LocalEntity) ContextManager.get("ESeries")).update(attrValue, keyValues, ContextManager.getSessionId(), cursor);
		} else {
			Hashtable<Object, Object> dataInsert = new Hashtable<Object, Object>();
			dataInsert.put("contador", 0);
			dataInsert.put("serie", docType + 0);
			dataInsert.put("contadorformat", "0000");
			dataInsert.put("idej", Data.Companies.getCurrentCompany(context).intValue());
			dataInsert.put("tipodoc", docType);
			((LocalEntity) ContextManager.get("ESeries")).insert(dataInsert, ContextManager.getSessionId(), cursor);
		}
	}

	/**
	 * Blocks the download when any pending documents or customers exist, or when either count
	 * failed (-1), and shows a dialog on the UI thread. Otherwise it runs SyncDownSeries and, on a
	 * non-null result with showSeriesDialog set, opens the series screen. ctx must refer to an
	 * Activity because it is cast for runOnUiThread.
	 */
	public static void refresh(final WeakReference<Context> ctx, final boolean showSeriesDialog) {
		int number = calculateNoSentDocumentNumber(ctx);
		int customerNumber = CustomerUtils.calculateNoSentCustomers(ctx);

		final int countNoSentCustomers = customerNumber;
		final int countNoSentDocuments = number;

		if (number > 0 || number == -1 || customerNumber > 0 || customerNumber == -1) {
			((Activity) ctx.get()).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(ctx.get(), R.style.CocoThemeWaitDialog);
					// A failed count of -1 is displayed as 0 (-1 + 1), while e.g. 3 stays 3.
					builder.setMessage("No se pueden actualizar las series del usuario porque existen " + (countNoSentDocuments + (countNoSentDocuments == -1 ? 1 : 0)) + " documentos y " + (countNoSentCustomers + (countNoSentCustomers == -1 ? 1 : 0)) + " clientes pendientes sin enviar al servidor. Diríjase al menú principal -> Enviar datos ").setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Activity) ctx.get()).runOnUiThread(new Runnable() {
								@Override
								public void run() {

								}
							});
						}
					});
					final AlertDialog alert = builder.create();

					// The window is sized and centred after create() so the dialog shows wrapped
					// and centred.
					alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
					alert.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					alert.show();
				}
			});
		} else {
			new SyncDownSeries(ctx.get()) {
				@Override
				protected void onPostExecute(EntityResult result) {
					super.onPostExecute(result);

					if (result != null && showSeriesDialog) {
						SerieUtils.showSeriesDialog(ctx.get());
					}
				}
			}.execute(new Intent[0]);
		}
	}

	/**
	 * Counts the PENDIENTE documents of the current company, returning -1 on a nonzero result code
	 * or any exception. The company id is sent as a Double's text (e.g. 5.0 becomes "5.0"), so
	 * getCurrentCompany must return a Double here, or the cast fails and -1 is returned.
	 */
	public static int calculateNoSentDocumentNumber(WeakReference<Context> context) {
		PreventaSQLiteManager pm = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase tmp = pm.getApplicationDatabase();
		try {
			tmp.beginTransactionNonExclusive();

			Cursor c = tmp.rawQuery("select id from documentos where idej=? and estado=?", new String[]{Double.valueOf(((Double) Data.Companies.getCurrentCompany(context)).doubleValue()).toString(), "PENDIENTE"});
			EntityResult er = PreventaSQLiteManager.cursorToEntityResult(c);

			tmp.setTransactionSuccessful();

			return (er.getCode() != 0) ? -1 : er.calculateRecordNumber();
		} catch (Exception e) {
			Log.e("SerieUtils", e.getMessage());
			return -1;
		} finally {
			// Runs on every path. The read is committed only when setTransactionSuccessful was
			// reached, and is rolled back after an exception.
			tmp.endTransaction();
		}
	}

	/**
	 * Uses the sqlite_local application database for the check.
	 */
	public static boolean isSeriesLoaded(WeakReference<Context> context) {
		PreventaSQLiteManager pm = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase db = pm.getApplicationDatabase();
		return isSeriesLoaded(db, context);

	}

	/**
	 * True when the current company has at least one series row. False when the query's result
	 * code is nonzero or no rows come back.
	 */
	public static boolean isSeriesLoaded(SQLiteDatabase db, WeakReference<Context> context) {


		Cursor c2 = db.rawQuery("select * from series where idej= ?", new String[]{String.valueOf(Data.Companies.getCurrentCompany(context).intValue())});
		EntityResult er2 = PreventaSQLiteManager.cursorToEntityResult(c2);

		if (er2.getCode() != 0 || (er2.getCode() == 0 && er2.calculateRecordNumber() == 0)) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Same check narrowed to one document type. incrementDocumentCounter uses it to choose between
	 * update and insert.
	 */
	public static boolean isSeriesLoaded(SQLiteDatabase db,String tipoDoc, WeakReference<Context> context) {

		Cursor c2 = db.rawQuery("select * from series where idej= ? and tipodoc= ?", new String[]{String.valueOf(Data.Companies.getCurrentCompany(context).intValue()),tipoDoc});
		EntityResult er2 = PreventaSQLiteManager.cursorToEntityResult(c2);

		if (er2.getCode() != 0 || (er2.getCode() == 0 && er2.calculateRecordNumber() == 0)) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Starts SeriesActivity with request code 0. ctx must be an Activity for the cast.
	 */
	public static void showSeriesDialog(Context ctx) {
		Intent intent = new Intent(ctx, SeriesActivity.class);
		((Activity) ctx).startActivityForResult(intent, 0);
	}

}
