/*
 * Static helpers that write and remove payment data in the local SQLite database: cartera entries,
 * payment headers (cobros), their per-document lines (cobrosdocumentos) and liquidations. Inserts
 * go through LocalEntity instances fetched by name from ContextManager. Updates and deletes use
 * raw SQL on the application database. Methods that open their own transaction mark it successful
 * only after every step. An exception skips that mark, so endTransaction in finally rolls the
 * transaction back. createLiquidation sets idliquidacion on cobros, and a query that selects
 * idliquidacion=-1 then excludes those payments.
 */
package com.brivivik.cocosales.payment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivivik.cocosales.adapters.PaymentEntityResultViewAdapter;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownTask;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class PaymentUtils {

    // Formateador de fechas para base de datos.
    private static SimpleDateFormat sdfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Inserta un registro en el maestro de cartera para el documento indicado.
     */
    public static EntityResult createPaymentCartera(WeakReference<Context> contexto, SQLiteDatabase database,
                                                    String documento, double pendiente, String idCliente,
                                                    String codFP) throws Exception {

        // The insert uses the caller's database, so it joins whatever transaction the caller has
        // open. Errors propagate through the throws clause.
        EntityResult resultCartera = new EntityResult();
        Hashtable<Object, Object> hValuesCartera = new Hashtable<Object, Object>();

        String strNow = sdfDb.format(new Date());

        hValuesCartera.put("codcliente", idCliente);
        hValuesCartera.put("documento", documento);
        hValuesCartera.put("fecha", strNow);
        // Issue and due date get the same current timestamp, so the entry is due at once.
        hValuesCartera.put("vencimiento", strNow);
        hValuesCartera.put("idej", Data.Companies.getCurrentCompany(contexto));
        hValuesCartera.put("importe", pendiente);
        // A new entry starts with importe equal to pendiente, meaning nothing of it has been paid
        // yet.
        hValuesCartera.put("pendiente", pendiente);
        hValuesCartera.put("codfp", codFP);

        LocalEntity entityCartera = (LocalEntity) ContextManager.get("ECartera");
        resultCartera = entityCartera.insert(hValuesCartera, ContextManager.getSessionId(), database);

        return resultCartera;
    }

    /**
     * Inserta un cobro totalizador y un cobro de documento por cada documento saldado.
     */
    public static boolean insertPayments(SQLiteDatabase database, WeakReference<Context> contexto, ArrayList<String> listaDocumentos,
                                         ArrayList<Double> listaCantidadSaldadaFactura, double cantidadTotalSaldada, String formaPago,
                                         String docNombre, Date docFechaVencimiento, Date docFechaEmision, String docBanco, String cif, String doc_obs, String obs) throws Exception {
        // Insertamos cobro totalizador.

        Hashtable<Object, Object> hCobros = new Hashtable<Object, Object>();
        // Writes one PENDIENTE header for the total and then one line per settled document, all in
        // the caller's database. listaDocumentos and listaCantidadSaldadaFactura are read by the
        // same index, so the amounts list must be at least as long as the documents list.
        hCobros.put("fecha", sdfDb.format(new Date()));
        hCobros.put("idej", Data.Companies.getCurrentCompany(contexto));
        hCobros.put("importe", cantidadTotalSaldada);
        hCobros.put("estado", "PENDIENTE");
        hCobros.put("codfp", formaPago);
        hCobros.put("doc", docNombre);
        hCobros.put("codcliente", Data.Customer.getCustomerSelected());
        // Hashtable rejects null values with a NullPointerException, so each optional document
        // field is only added when present.
        if (docFechaVencimiento != null) {
            hCobros.put("doc_fecvto", sdfDb.format(docFechaVencimiento));
        }
        if (docFechaEmision != null) {
            hCobros.put("doc_fecemision", sdfDb.format(docFechaEmision));
        }
        if (docBanco != null) {
            hCobros.put("doc_codbanco", docBanco);
        }
        if (cif != null) {
            hCobros.put("doc_cif", cif);
        }
        if (doc_obs != null) {
            hCobros.put("doc_obs", doc_obs);
        }
        if (obs != null) {
            hCobros.put("obs", obs);
        }

        LocalEntity entityCobro = (LocalEntity) ContextManager.get("ECobros");
        EntityResult resultCobro = entityCobro.insert(hCobros, ContextManager.getSessionId(), database);

        // Obtenemos su identificador para usarlo en cada uno de los cobros de documentos.


        // Pago documentos.
        Hashtable<Object, Object> hCobroDocs;
        LocalEntity entityCobroDocs = (LocalEntity) ContextManager.get("ECobrosDocumentos");
        // With an empty document list only the header is written.
        for (int i = 0; i < listaDocumentos.size(); i++) {
            hCobroDocs = new Hashtable<Object, Object>();
            hCobroDocs.put("idej", Data.Companies.getCurrentCompany(contexto));
            hCobroDocs.put("documento", listaDocumentos.get(i));
            hCobroDocs.put("importe", listaCantidadSaldadaFactura.get(i));
            // Each line points at the new header through the id returned by the header insert.
            hCobroDocs.put("cobro", resultCobro.get("id"));
            hCobroDocs.put("doc", docNombre);
            if (docFechaVencimiento != null) {
                hCobroDocs.put("doc_fecvto", sdfDb.format(docFechaVencimiento));
            }
            if (docFechaEmision != null) {
                hCobroDocs.put("doc_fecemision", sdfDb.format(docFechaEmision));
            }
            if (docBanco != null) {
                hCobroDocs.put("doc_codbanco", docBanco);
            }
            if (cif != null) {
                hCobroDocs.put("doc_cif", cif);
            }
            if (doc_obs != null) {
                hCobroDocs.put("doc_obs", doc_obs);
            }
            if (obs != null) {
                hCobroDocs.put("obs", obs);
            }

            EntityResult resultCobroDoc = entityCobroDocs.insert(hCobroDocs, ContextManager.getSessionId(), database);
        }


        // The only return is true. Any failure leaves the method through an exception instead.
        return true;
    }


    /**
     * Actualiza el importe del cobro del documento y de sus cobros de documentos.
     */
    public static void updateCobroAmountForDocCodex(SQLiteDatabase database, String numDoc, Number idej, double importeCartera) {

        // Obtenemos la información de cobros en la base de datos, en teoría solo habrá uno por documento.
        Cursor cCobro = database.rawQuery("select id from vcobros where documento=? and idej=?", new String[]{numDoc, String.valueOf(idej)});
        // Updates only when exactly one payment matches the document. With none or several,
        // nothing changes and the cursor is just closed.
        if (cCobro != null && cCobro.getCount() == 1) {
            cCobro.moveToFirst();
            // Actualizamos el cobro que ya existe con la información de cartera actualizada.
            int idCobro = cCobro.getInt(cCobro.getColumnIndex("id"));
            ContentValues values = new ContentValues();
            values.put("importe", importeCartera);
            int resCobro = database.update("cobros", values, " id = ?", new String[]{String.valueOf(idCobro)});
            Log.d(PaymentUtils.class.getName() + ": update cobros:", String.valueOf(resCobro));
            // Actualizamos tambien el cobro de documentos.
            int resCobroDocs = database.update("cobrosdocumentos", values, " documento=? and idej=?", new String[]{numDoc, String.valueOf(idej)});
            Log.d(PaymentUtils.class.getName() + ": update cobrosdoc.:", String.valueOf(resCobroDocs));
        }
        // Closing after the if covers the case where the cursor had a row count other than one.
        if (cCobro != null) {
            cCobro.close();
        }

    }


    public static void deleteCarteraAndPaymentsForDocument(SQLiteDatabase database, String numDoc, Number idej) throws Exception {

        // A null document number deletes nothing, not even the cartera entry.
        if (numDoc == null) {
            return;
        }

        // Eliminamos el registro de cartera.
        database.execSQL("delete from cartera where documento=? and idej=?", new String[]{numDoc, String.valueOf(idej)});
        // Eliminamos los cobros que existan para el documento.
        Cursor cCobro = database.rawQuery("select id from vcobros where documento=? and idej=?", new String[]{numDoc, String.valueOf(idej)});
        // Each matching payment header is deleted by id. The document lines are deleted by
        // document and company only when at least one header was found.
        if (cCobro != null && cCobro.getCount() > 0) {
            while (cCobro.moveToNext()) {
                // Borramos el cobro.
                int idCobro = cCobro.getInt(cCobro.getColumnIndex("id"));
                database.execSQL("delete from cobros where id=?", new String[]{String.valueOf(idCobro)});
            }
            // Borramos todos los cobros de documentos para el mismo documento.
            database.execSQL("delete from cobrosdocumentos where documento=? and idej=?", new String[]{numDoc, String.valueOf(idej)});
        }
        if (cCobro != null) {
            cCobro.close();
        }
    }

    /**
     * Deletes a payment header and its document lines in one transaction and returns false on any
     * exception. The adapter is notified only after both deletes succeed.
     */
    public static boolean deletePayment(String idPago, PaymentEntityResultViewAdapter adapter) {

        SQLiteDatabase database = null;
        boolean result = true;
        try {
            database = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
            database.beginTransaction();
            database.inTransaction();

            // Parsing first means only an integer reaches the concatenated SQL. A non-numeric id
            // throws here and the method returns false.
            int idp = Integer.parseInt(idPago);
            PreventaSQLiteManager manager = ((PreventaSQLiteManager) ContextManager.get("sqlite_local"));
            manager.execSQL("delete from cobros where id=" + idp);
            manager.execSQL("delete from cobrosdocumentos where cobro=" + idp);

            // Without this call, endTransaction in finally rolls back both deletes.
            database.setTransactionSuccessful();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Guardamos un log con el error, para poder revisarlo luego.
            Log.e(SyncDownTask.class.getName() + ": " + database, e.getMessage());
            result = false;
        } finally {
            database.endTransaction();
        }

        return result;

    }

    /**
     * Returns every payment of the company, with no date or liquidation filter, or null when the
     * query throws.
     */
    public static EntityResult calculatePaymentSummary(Number idej) {

        SQLiteDatabase database = null;
        EntityResult result = null;
        try {
            database = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
            database.beginTransaction();
            database.inTransaction();

            String idEmpresa = idej.toString();

            PreventaSQLiteManager entity = (PreventaSQLiteManager) ContextManager.get("sqlite_local");

            List<String> params = new ArrayList<String>();
            // Aliasing importe to itself keeps the column key in the result as importe.
            String query = "select denofp, importe as importe, fecha from vcobros where idej=?";
            params.add(idEmpresa);

            result = entity.execRawQuery(query, params.toArray(new String[0]));

            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Guardamos un log con el error, para poder revisarlo luego.
            Log.e(SyncDownTask.class.getName() + ": " + database, e.getMessage());
        } finally {
            database.endTransaction();
        }

        // Callers must handle a null result when the query failed.
        return result;
    }

    /**
     * Creación de una liquidación que admite cobros .
     *
     * @param listPayments Lista con identificadores de cobros que se van a añadir.
     * @param importe      Importe a liquidar.
     * @param idej         Identificador de empresa.
     * @return true si todo fue correcto y false en caso de algún error.
     */
    public static boolean createLiquidation(List<Long> listPayments, Double importe,
                                            Number idej) {
        // Inserts a liquidations row and points each listed payment at it, all in one transaction.
        // For example, ids [5, 8] with importe 42.5 give one liquidation and two cobros updates.
        // An empty list still inserts a liquidation, which is why PaymentSummary checks for an
        // empty list before calling.
        SQLiteDatabase database = null;
        boolean result = true;
        try {
            database = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
            database.beginTransaction();
            database.inTransaction();

            String idEmpresa = idej.toString();

            // Insertamos liquidación
            Hashtable<Object, Object> hash = new Hashtable<Object, Object>();
            hash.put("fecha", new Date());
            hash.put("importe", importe);
            hash.put("idej", idej);
            LocalEntity entityLiquidacion = (LocalEntity) ContextManager.get("ELiquidaciones");

            EntityResult eResult = entityLiquidacion.insert(hash, ContextManager.getSessionId(), database);
            // The generated id is taken from the insert result and written as text into each
            // cobros row.
            String idLiquidacion = eResult.get("id").toString();

            // Actualizamos todos los cobros con su identificador de liquidación.
            for (int i = 0; i < listPayments.size(); i++) {
                // The update also matches idej, so an id from another company is not changed.
                String idCobro = listPayments.get(i).toString();
                List<String> params = new ArrayList<String>();
                String query = "update cobros set idliquidacion=? where idej=? and id=?";
                params.add(idLiquidacion);
                params.add(idEmpresa);
                params.add(idCobro);

                PreventaSQLiteManager entity = (PreventaSQLiteManager) ContextManager.get("sqlite_local");

                EntityResult resultLiquidacion = entity.execRawQuery(query, params.toArray(new String[0]));

            }
            // Reached only if every update ran without an exception. Otherwise the catch leaves
            // the transaction unmarked, and endTransaction rolls back the liquidation insert and
            // any updates made within it.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Guardamos un log con el error, para poder revisarlo luego.
            Log.e(SyncDownTask.class.getName() + ": " + database, e.getMessage());
            // The false result makes PaymentSummary show the failure message and keep its current
            // list.
            result = false;
        } finally {
            database.endTransaction();
        }
        return result;
    }


}
