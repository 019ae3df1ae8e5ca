/*
 * Reads the local SQLite database, fetched from ContextManager under "sqlite_local", to report
 * cobros rows still in state PENDIENTE for the current company. calculateNoSentPayments counts
 * those rows across all customers. calculateCurrentDebts sums their importe for one customer and
 * subtracts that sum from a total the caller supplies. Both methods take the company from
 * Data.Companies and treat an EntityResult code of 0 as a successful query.
 */
package com.brivivik.cocosales.debts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;

public class DebtsUtils {

    public static int calculateNoSentPayments(WeakReference<Context> context) {
        PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
        SQLiteDatabase applicationDatabase = preventaSQLiteManager.getApplicationDatabase();
        // The company value goes through Double.toString, so a company 3 is bound to the query as
        // "3.0".
        String companyIdej = new Double((double) Data.Companies.getCurrentCompany(context)).toString();

        Cursor rawQuery = applicationDatabase.rawQuery("select id from cobros where idej= ? and estado = ?",
                new String[]{companyIdej, "PENDIENTE"});
        EntityResult entityResult = PreventaSQLiteManager.cursorToEntityResult(rawQuery);

        if (entityResult.getCode() == 0) {
            return entityResult.calculateRecordNumber();
        } else {
            // -1 marks a failed query, so it cannot be confused with zero pending payments.
            return -1;
        }
    }

    public static double calculateCurrentDebts(WeakReference<Context> contextWeakReference, String customerCode, double totalDebt) {
        double currentDebt;

        PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
        SQLiteDatabase applicationDatabase = preventaSQLiteManager.getApplicationDatabase();
        String idejYearCompany = new Double((double) Data.Companies.getCurrentCompany(contextWeakReference)).toString();

        Cursor rawQuery = applicationDatabase.rawQuery("select sum(importe) as importe from cobros where idej= ? and estado = ? and codcliente = ?",
                new String[]{idejYearCompany, "PENDIENTE", customerCode});
        EntityResult entityResult = PreventaSQLiteManager.cursorToEntityResult(rawQuery);

        if (entityResult.getCode() == 0) {
            double importe = 0.0;
            try {
                importe = Double.parseDouble(entityResult.getRecordValues(0).get("importe").toString());

            } catch (Exception e) {
                // No pending amount: keep zero
            }
            // For example, totalDebt 150 with 40 pending gives 110, which is then passed to
            // Utils.round with 2.
            currentDebt = Utils.round((totalDebt - importe), 2);

        } else {
            // When the query fails, the caller's total is returned unchanged.
            currentDebt = totalDebt;
        }

        return currentDebt;
    }
}
