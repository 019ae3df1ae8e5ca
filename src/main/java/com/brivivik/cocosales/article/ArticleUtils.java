/*
 * Static helpers that read article data from the local SQLite database held under the
 * "sqlite_local" entry of the context manager. They cover the rate code matching a scanned price,
 * summed stock, a barrido price, article ids from a caller's cursor, and a full Article joined
 * with its tax type and family. The methods share no state. Each closes the cursor it reads in a
 * finally block. Each turns an exception into a log entry plus a fixed fallback value, so callers
 * get a value rather than an exception.
 */
package com.brivivik.cocosales.article;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivivik.cocosales.model.Article;
import com.brivivik.cocosales.order.OrderUtils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.handler.SqlliteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains different utilities to manage articles.
 */
public class ArticleUtils {

    /**
     * Returns the rate for a PVP when scanning a barcode but avoids searching the rate in the database again if it has already been found.
     *
     * @param pvp   The pvp scanned.
     * @param article   The {@link Article} that owns the target pvp.
     * @param rate  The found rate.
     * @return  The rate.
     */
    public static String getRateForPvp(final double pvp, final Article article, final String rate) {

        // "E" is the result when no stored rate has the scanned price or when the query fails.
        String retVal = "E";

        // A rate found by an earlier call is handed back as is, so repeated scans of the same
        // article cost no query; pass null to force a database search.
        if (rate != null)
            return rate;

        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
            // The rows are the rates priced for this article within its enterprise, keyed by the
            // article's idej and codex.
            c = db.rawQuery("SELECT  codtarifa, pvp from tarifas_articulos where idej=? and codarticulo=?", new String[]{String.valueOf(article.getIdej()), article.getCodex()});

            if (c.getCount() > 0) {
                // The first row whose stored pvp equals the scanned price exactly wins; e.g. rows
                // (T1, 1.50) and (T2, 1.20) with pvp 1.20 give "T2", while pvp 1.25 matches
                // nothing and leaves "E".
                while (c.moveToNext()) {
                    String rateID = c.getString(c.getColumnIndex("codtarifa"));
                    double rateValue = c.getDouble(c.getColumnIndex("pvp"));

                    if (pvp == rateValue) {
                        retVal = rateID;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the method returns whatever retVal held at that
            // point.
            Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        return retVal;
    }

    /**
     * Returns the stock of an Article.
     *
     * @param idej The id of the enterprise.
     * @param codArticulo The id of the Article.
     * @return The stock of the Article, null if the query returns no row, 0 on error.
     */
    public static Double getStock(Number idej, String codArticulo) {

        // 0 is the result only when an exception is thrown before the assignment below; a
        // completed query overwrites it.
        Double retVal = 0d;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
            // SUM adds up all stock rows of the article in the enterprise, e.g. rows with
            // stockreal 4 and 6 give 10.
            c = db.rawQuery("SELECT  sum(stockreal) as stockreal from stock where idej=? and codarticulo=?", new String[]{String.valueOf(idej), codArticulo});
            Double stock = null;
            // With no result row, stock stays null and null is returned; otherwise the first row's
            // summed value is read.
            if (c.getCount() > 0) {
                c.moveToFirst();
                stock = c.getDouble(c.getColumnIndex("stockreal"));
            }
            // Assigned only after reading, so an exception while reading keeps the 0 fallback
            // instead of null.
            retVal = stock;
        } catch (Exception e) {
            Log.e(OrderUtils.class.getName() + ": " + db, e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        return retVal;
    }

    /**
     * Gets the articles ids stored in the barrido table.
     *
     * @param intelligentScanCursor The cursor that contains the barrido table.
     * @return The articles ids.
     */
    public static List<Integer> getArticleIdsFromBarrido(Cursor intelligentScanCursor) {

        List<Integer> retVal = new ArrayList<>();
        try {
            SQLiteDatabase db = null;
            try {
                db = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
                // Reading starts from the cursor's current position, so rows a caller has already
                // moved past are skipped; a fresh cursor yields every row's idarticulo in order,
                // and an empty one gives an empty list.
                if (intelligentScanCursor.getCount() > 0) {
                    while (intelligentScanCursor.moveToNext()) {
                        retVal.add(intelligentScanCursor.getInt(intelligentScanCursor.getColumnIndex("idarticulo")));
                    }
                }
            } catch (Exception e) {
                // On a failure mid-read, the ids collected so far are still returned.
                Log.e(ArticleUtils.class.getName() + ": " + db, e.getMessage());
            }
        } finally {
            // The method takes over the cursor: it is closed even on error, so the caller must not
            // read it afterwards.
            if (intelligentScanCursor != null)
                intelligentScanCursor.close();
        }

        return retVal;
    }

    /**
     * Returns the pvp of a barrido line.
     *
     * @param idej  Enterprise id.
     * @param codCliente    Customer id.
     * @param codArticulo    Article id.
     * @return  The pvp of the barrido line.
     */
    public static double getPvpBarrido(Number idej, String codCliente, String codArticulo) {

        // -1 is the "not found" value and is also returned on any error.
        double retVal = -1;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
            c = db.rawQuery("select pvp from vbarrido where idej = ? and codcliente = ? and codarticulo = ? ", new String[]{String.valueOf(idej), codCliente, codArticulo});
            // Exactly one row is required; with zero rows or two matching rows, no price is chosen
            // and -1 stays.
            if (c.getCount() == 1) {
                c.moveToFirst();
                retVal = c.getDouble(c.getColumnIndex("pvp"));
            }
        } catch (Exception e) {
            Log.e(ArticleUtils.class.getName() + ": " + db, e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }

        return retVal;
    }

    /**
     * Returns the article with the specified ID
     *
     * @param idArticle ID of the article
     * @return The article
     */
    public static Article getArticleByID(int idArticle) {
        Cursor c = null;
        SQLiteDatabase db = null;

        try {

            db = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
            // The LEFT JOINs keep the article even when its tax type or family row is missing, and
            // those columns then come back null; both joins also match on idej, so codes are
            // looked up within the article's own enterprise.
            c = db.rawQuery("SELECT  " +
                    "articulos . codex , " +
                    "articulos . id , " +
                    "articulos . articulo , " +
                    "articulos . idej , " +
                    "articulos . codtipoimp , " +
                    "articulos . dtomax , " +
                    "articulos . coste , " +
                    "articulos.obs, " +
                    "articulos . udv, " +
                    "articulos . udv2, " +
                    "articulos . codexprint, " +
                    "articulos . articuloprint, " +
                    "articulos . cadmin, " +
                    "articulos . udscan, " +
                    "tiposimpositivos . tipoimpositivo , " +
                    "tiposimpositivos . tipo ,  " +
                    "tiposimpositivos . recargo, " +
                    "articulos . codfamilia , " +
                    "familias . familia " +
                    " FROM articulos " +
                    " LEFT JOIN tiposimpositivos ON articulos . codtipoimp = tiposimpositivos . codex AND tiposimpositivos . idej = articulos . idej " +
                    " LEFT JOIN familias ON articulos . codfamilia = familias . codex AND familias . idej = articulos . idej " +
                    " where articulos . id=? ", new String[]{String.valueOf(idArticle)});

            // Zero rows, or more than one, fall through to the null at the end.
            if (c.getCount() == 1) {
                c.moveToFirst();
                double idej = c.getDouble(c.getColumnIndex("idej"));
                String codex = c.getString(c.getColumnIndex("codex"));
                String articulo = c.getString(c.getColumnIndex("articulo"));
                String codTipoImp = c.getString(c.getColumnIndex("codtipoimp"));
                double dtoMax = c.getDouble(c.getColumnIndex("dtomax"));
                c.getDouble(c.getColumnIndex("coste"));
                String obs = c.getString(c.getColumnIndex("obs"));
                String tipoImp = c.getString(c.getColumnIndex("tipoimpositivo"));
                double pctImp = c.getDouble(c.getColumnIndex("tipo"));
                double recargoeq = c.getDouble(c.getColumnIndex("recargo"));
                String codFamilia = c.getString(c.getColumnIndex("codfamilia"));
                String familia = c.getString(c.getColumnIndex("familia"));
                String UDV = c.getString(c.getColumnIndex("udv"));
                String UDV2 = c.getString(c.getColumnIndex("udv2"));
                String articuloprint = c.getString(c.getColumnIndex("articuloprint"));
                String codexprint = c.getString(c.getColumnIndex("codexprint"));
                int cadmin = c.getInt(c.getColumnIndex("cadmin"));
                String udscan = c.getString(c.getColumnIndex("udscan"));


                // The arguments are positional, so their order must match the Article constructor.
                return new Article(idArticle, idej, codex, articulo, codTipoImp, tipoImp, pctImp, dtoMax, obs, recargoeq, codFamilia, familia, UDV, UDV2, codexprint, articuloprint, udscan, cadmin);
            }
        } catch (Exception e) {
            // Errors are logged and yield null, the same result as an unknown id.
            Log.e(ArticleUtils.class.getName() + ": " + db, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

}
