/*
 * Looks up special discounts per customer in the local descuentosespeciales table, for the current
 * company and the customer chosen in Data.Customer. getSpecialDiscount turns one article code into
 * a discount value. getSpecialDiscounts calls it once for each code in an EntityResult column and
 * keeps the input order. Both methods call toString on Data.Customer.getCustomerSelected(), so a
 * customer must be selected before either is called.
 */
package com.brivivik.cocosales.discount;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiscountUtils {


    public static ArrayList getSpecialDiscounts(EntityResult entityResultArticles, WeakReference weakReference) {
        // Article codes are read from the codex column, and the codarticulo column is used when
        // the result has no codex entry.
        Object listArticleCode = entityResultArticles.get("codex");

        if (listArticleCode == null) {
            listArticleCode = entityResultArticles.get("codarticulo");
        }

        PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
        SQLiteDatabase applicationDatabase = preventaSQLiteManager.getApplicationDatabase();
        String companyIdej = new Double((double) Data.Companies.getCurrentCompany(weakReference)).toString();
        String customerCode = Data.Customer.getCustomerSelected().toString();

        ArrayList discounts = new ArrayList<Double>();

        // One value is added for each code, so the returned list matches the article codes by
        // index; for example, codes [A, B] with only B listed give [0.0, the dto of B].
        for (int i = 0; i < ((List) listArticleCode).size(); i++) {
            double discount = getSpecialDiscount(((List) listArticleCode).get(i).toString(), weakReference);
            discounts.add(discount);
        }
        return discounts;
    }

    public static double getSpecialDiscount(String articleCode, WeakReference<Context> weakReference) {
        PreventaSQLiteManager preventaSQLiteManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
        SQLiteDatabase applicationDatabase = preventaSQLiteManager.getApplicationDatabase();
        String companyIdej = new Double((double) Data.Companies.getCurrentCompany(weakReference)).toString();
        String customerCode = Data.Customer.getCustomerSelected().toString();

        final Cursor cursor = applicationDatabase.rawQuery("select dto from descuentosespeciales where idej= ? and codarticulo = ? and codcliente = ?",
                new String[]{companyIdej, articleCode, customerCode});
        EntityResult entityResult = PreventaSQLiteManager.cursorToEntityResult(cursor);

        if (entityResult.getCode() == 0) {
            // Only exactly one matching row counts; zero rows or several rows fall through to 0.0.
            if (entityResult.calculateRecordNumber() == 1) {
                double discount = Double.parseDouble(entityResult.getRecordValues(0).get("dto").toString());
                return discount;
            }
        }
        return 0.0;
    }
}
