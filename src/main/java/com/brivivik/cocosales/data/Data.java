/*
 * Holds the app's sales reference data and the user's current picks in static fields of nested
 * classes, so any screen can read them without passing objects around. Start.load runs the loaders
 * on a background AsyncTask behind a wait dialog and then opens the main menu whatever the
 * outcome; Start.reset empties the caches. Most loaders query LocalEntity objects taken from
 * ContextManager, filtered by the company id that Companies keeps in the default SharedPreferences
 * as the float IDEJ, so a company must be saved before loading. Articles are read straight from
 * the SQLite view varticulos and indexed three ways, using the rate and family codes already
 * loaded into Rates and Families. Order and Customer hold what the user has picked, and
 * ArticlePrices joins stored prices with the rate list and the picked customer.
 */
package com.brivivik.cocosales.data;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.MainMenuActivity;
import com.brivivik.cocosales.R;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.valrotia.mobile.webservice.rest.RestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Data {

    /**
     * Drives a full reload of the company's reference data and the matching clear-down of every
     * cache.
     */
    public static class Start {

        /**
         * Keeps the latest load so that the next call to load can cancel it if it is still live
         * before starting another.
         */
        private static AsyncTask<Intent, Void, Integer> task;

        /**
         * The context is held weakly, and every callback calls context.get() again. If the context
         * has been collected by the time a callback runs, that call returns null.
         */
        public static void load(final WeakReference<Context> context) throws Exception {

            if (task != null && !task.isCancelled())
                task.cancel(true);

            // A new AsyncTask is built on each call because an AsyncTask instance can be executed
            // only once.
            task = new AsyncTask<Intent, Void, Integer>() {
                protected ProgressDialog dialog = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Built on the first onPreExecute and kept in the task so that onPostExecute
                    // and onCancelled can dismiss the same dialog.
                    if (dialog == null) dialog = createProgressDialog(context.get());
                    dialog.show();
                }

                public ProgressDialog createProgressDialog(Context context) {
                    ProgressDialog dialog = new ProgressDialog(context, R.style.CocoThemeWaitDialog);
                    // Create a new window with defined size and center
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.setIndeterminate(true);
                    // Set loading image
                    dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.wait));
                    dialog.setMessage(context.getResources().getString(R.string.data_preloading));
                    // The dialog cannot be dismissed by the user. It goes away only through
                    // dismiss in onPostExecute or onCancelled.
                    dialog.setCancelable(false);
                    return dialog;
                }

                @Override
                protected Integer doInBackground(Intent... intents) {
                    // 0 on success, -1 on failure
                    int resultCode = 0;
                    try {
                        // With no company saved this is null. Settings.initialize then calls
                        // Hashtable.put with a null value, which throws, so the whole load reports
                        // failure.
                        Number idej = Companies.getCurrentCompany(context);
                        Settings.initialize(context);
                        // Rates and Families must be filled before any Articles.loadArticles call,
                        // because that call builds its buckets from their keys. These initialize
                        // methods add to their maps without clearing them, so a second load
                        // without Start.reset adds on top of the first and overwrites equal keys.
                        Rates.initialize(idej);
                        Families.initialize(idej);
                        CustomerGroup.initialize(idej);
                        // Articles and ArticlePrices only get fresh empty caches here. Article
                        // rows are read later through loadArticles, and prices are added by
                        // callers of ArticlePrices.
                        Articles.initialize();
                        ArticlePrices.initialize();
                        TaxTypes.initialize(idej);
                    } catch (Exception e) {
                        // The first exception stops the remaining loaders. Loaders that already
                        // ran keep their data.
                        resultCode = -1;
                        Log.e(this.getClass().getName(), e.getMessage());
                    }

                    return resultCode;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // The toast chosen is the same in both branches: short for success (0), long
                    // for failure (-1).
                    if (dialog != null) {
                        if (result == 0) {
                            Toast.makeText(context.get(), R.string.data_preloaded_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context.get(), R.string.data_preloaded_error, Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    } else {
                        if (result == 0) {
                            Toast.makeText(context.get(), R.string.data_preloaded_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context.get(), R.string.data_preloaded_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    // The main menu is opened after a failed load as well as after a successful
                    // one.
                    Intent newActivity = new Intent(context.get(), MainMenuActivity.class);
                    context.get().startActivity(newActivity);
                }

                @Override
                protected void onCancelled() {
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute.
                    // The dialog is closed here and the main menu is not started.
                    if (dialog != null) dialog.dismiss();
                }

            };
            // Started with no intents; doInBackground ignores its arguments.
            task.execute();

        }

        /**
         * Clears each cache that load fills, plus Order, SellUnits and Barcodes. Companies and
         * Customer are not touched. Settings needs the context because its data lives in
         * SharedPreferences.
         */
        public static void reset(WeakReference<Context> context) {
            Settings.reset(context);
            Rates.reset();
            Families.reset();
            Order.reset();
            CustomerGroup.reset();
            Articles.reset();
            ArticlePrices.reset();
            SellUnits.reset();
            Barcodes.reset();
            TaxTypes.reset();
        }
    }

    /**
     * Copies the company's server-side settings rows into the default SharedPreferences, one
     * preference per setting code.
     */
    public static class Settings {

        public static void initialize(WeakReference<Context> context) throws Exception {
            // Reset
            reset(context);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.get());
            Number idej = Companies.getCurrentCompany(context);
            Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
            kv.put("idej", idej);
            LocalEntity entity = (LocalEntity) ContextManager.get("ESettings");

            // Filters ESettings on idej alone; the empty Vector is passed as the attribute list.
            EntityResult er = entity.query(kv, new Vector(), ContextManager.getSessionId());

            // Each row gives a codex/valor pair. A codex that setPreference does not handle is
            // ignored.
            for (int i = 0; i < er.calculateRecordNumber(); i++) {
                Hashtable record = er.getRecordValues(i);
                String key = (String) record.get("codex");
                String value = (String) record.get("valor");
                setPreference(sharedPreferences, key, value);
            }
        }

        /**
         * String settings fall back to a fixed default when the value is null. Boolean settings
         * become true only for exactly "S"; "N", null or any other text, including "s", gets the
         * SyncDownSettings default. commit writes to disk synchronously, which is acceptable
         * because this runs on the loader's background thread.
         */
        protected static void setPreference(SharedPreferences pm, String key, String value) {

            if ("MODO_FUNCIONAMIENTO".equals(key)) {
                if (value == null) value = "PC";
                pm.edit().putString("MODO_FUNCIONAMIENTO", value).commit();

            } else if ("TIPO_PRECIO".equals(key)) {
                if (value == null) value = "L";
                pm.edit().putString("TIPO_PRECIO", value).commit();

            } else if ("DIVISA".equals(key)) {
                if (value == null) value = "\u20ac";
                pm.edit().putString("DIVISA", value).commit();

            } else if ("PERMITIR_DTO_PIE".equals(key)) {
                // For example, a value of "S" stores true. A value of "N" stores
                // DEFAULT_PERMITIR_DTO_PIE, whatever that default is.
                Boolean newValue = SyncDownSettings.DEFAULT_PERMITIR_DTO_PIE;
                if ("S".equals(value)) {
                    newValue = true;
                }
                pm.edit().putBoolean("PERMITIR_DTO_PIE", newValue).commit();

            } else if ("PERMITIR_DTO_LINEA".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_PERMITIR_DTO_LINEA;
                if ("S".equals(value)) {
                    newValue = true;
                }
                pm.edit().putBoolean("PERMITIR_DTO_LINEA", newValue).commit();

            } else if ("PERMITIR_DUPLICAR_LINEA".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_PERMITIR_DUPLICAR_LINEA;
                if ("S".equals(value)) {
                    newValue = true;
                }
                pm.edit().putBoolean("PERMITIR_DUPLICAR_LINEA", newValue).commit();

            } else if ("PERMITIR_CODIGOS_BARRAS".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_PERMITIR_CODIGOS_BARRAS;
                if ("S".equals(value)) {
                    newValue = true;
                }
                pm.edit().putBoolean("PERMITIR_CODIGOS_BARRAS", newValue).commit();

            } else if ("PERMITIR_LOTES".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_PERMITIR_LOTES;
                if ("S".equals(value)) {
                    newValue = true;
                }
                pm.edit().putBoolean("PERMITIR_LOTES", newValue).commit();

            } else if ("MODO_PVP_BARRIDO".equals(key)) {
                if (value == null) value = "T";
                pm.edit().putString("MODO_PVP_BARRIDO", value).commit();

            } else if ("PERMITIR_OFUSCAR_DTO_EXTENDIDO".equals(key)) {
                // This rule is reversed: only exactly "N" forces false, and any other value keeps
                // DEFAULT_OFUSCAR_DTO_EXTENDIDO.
                Boolean newValue = SyncDownSettings.DEFAULT_OFUSCAR_DTO_EXTENDIDO;
                if ("N".equals(value)) {
                    newValue = false;
                }
                pm.edit().putBoolean("PERMITIR_OFUSCAR_DTO_EXTENDIDO", newValue).commit();

            } else if ("IMPRIMIR_DATOS_FISCALES".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_IMPRIMIR_DATOS_FISCALES;
                if ("S".equals(value)) {
                    newValue = true;
                }
                pm.edit().putBoolean("IMPRIMIR_DATOS_FISCALES", newValue).commit();

            } else if ("PERMITIR_DTO_EXTENDIDO".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_PERMITIR_DTO_EXTENDIDO;
                if ("S".equals(value)) {
                    newValue = true;
                }
                pm.edit().putBoolean("PERMITIR_DTO_EXTENDIDO", newValue).commit();

            } else if ("TIPO_MARGEN".equals(key)) {
                if (value == null) {
                    value = "NINGUNO";
                }
                pm.edit().putString("TIPO_MARGEN", value).commit();

            } else if ("MOSTRAR_AVISO_STOCK".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_MOSTRAR_AVISO_STOCK;
                if ("S".equals(value)) newValue = true;
                pm.edit().putBoolean("MOSTRAR_AVISO_STOCK", newValue).commit();

            } else if ("UD_VENTA_DEFECTO".equals(key)) {
                if (value == null) value = "U";
                pm.edit().putString("UD_VENTA_DEFECTO", value).commit();

            } else if ("MOSTRAR_AVISO_STOCK".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_MOSTRAR_AVISO_STOCK;
                if ("S".equals(value))
                    newValue = true;
                pm.edit().putBoolean("MOSTRAR_AVISO_STOCK", newValue).commit();

            } else if ("DATOS_FISCALES".equals(key)) {
                // A null DATOS_FISCALES is stored as an empty string, so readers get "" rather
                // than a missing key.
                if (value == null) value = "";
                pm.edit().putString("DATOS_FISCALES", value).commit();

            } else if ("PERMITIR_CREAR_NUEVO_CLIENTE".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_PERMITIR_CREAR_NUEVO_CLIENTE;
                if ("S".equals(value)) newValue = true;
                pm.edit().putBoolean("PERMITIR_CREAR_NUEVO_CLIENTE", newValue).commit();

            } else if ("MOSTRAR_AVISO_DOCUMENTOS_HOY".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_MOSTRAR_AVISO_DOCUMENTOS_HOY;
                if ("S".equals(value)) newValue = true;
                pm.edit().putBoolean("MOSTRAR_AVISO_DOCUMENTOS_HOY", newValue).commit();

            } else if ("URL_API".equals(key)) {
                // Besides saving the value, URL_API also points the shared RestManager registered
                // as "linkup_restful" at the new base URL, so later REST calls go there.
                if (value == null) {
                    value = "https://api.example/WSRestful_Linkup";
                }

                RestManager restService = (RestManager) ContextManager.get("linkup_restful");
                restService.setUrl(value);

                pm.edit().putString("URL_API", value).commit();

            } else if ("MASCARAS_CODIGOS_BARRAS".equals(key)) {
                if (value == null) value = "";
                pm.edit().putString("MASCARAS_CODIGOS_BARRAS", value).commit();

            } else if ("MOSTRAR_NUM_PEDIDO".equals(key)) {
                Boolean newValue = SyncDownSettings.DEFAULT_MOSTRAR_NUM_PEDIDO;
                if ("S".equals(value)) newValue = true;
                pm.edit().putBoolean("MOSTRAR_NUM_PEDIDO", newValue).commit();

            }
        }

        /**
         * Walks the same keys that setPreference writes, plus LAST_SYNCDOWN, which setPreference
         * never sets.
         */
        public static void reset(WeakReference<Context> context) {
            SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context.get());
            pm.edit().remove("MODO_FUNCIONAMIENTO");
            pm.edit().remove("TIPO_PRECIO");
            pm.edit().remove("PERMITIR_DTO_PIE");
            pm.edit().remove("PERMITIR_DTO_LINEA");
            pm.edit().remove("PERMITIR_DUPLICAR_LINEA");
            pm.edit().remove("MODO_PVP_BARRIDO");
            pm.edit().remove("PERMITIR_LOTES");
            pm.edit().remove("PERMITIR_CODIGOS_BARRAS");
            pm.edit().remove("IMPRIMIR_DATOS_FISCALES");
            pm.edit().remove("PERMITIR_DTO_EXTENDIDO");
            pm.edit().remove("PERMITIR_OFUSCAR_DTO_EXTENDIDO");
            pm.edit().remove("TIPO_MARGEN");
            pm.edit().remove("MOSTRAR_AVISO_STOCK");
            pm.edit().remove("DATOS_FISCALES");
            pm.edit().remove("PERMITIR_CREAR_NUEVO_CLIENTE");
            pm.edit().remove("MOSTRAR_AVISO_DOCUMENTOS_HOY");
            pm.edit().remove("URL_API");
            pm.edit().remove("MASCARAS_CODIGOS_BARRAS");
            pm.edit().remove("MOSTRAR_NUM_PEDIDO");
            pm.edit().remove("LAST_SYNCDOWN");
        }
    }

    /**
     * Caches exercise ids mapped to their names and keeps the chosen one persisted in preferences
     * as IDEJ and EJERCICIO.
     */
    public static class Companies {
        private static HashMap<Number, String> companies = new HashMap<Number, String>();
        private static Number idej;

        /**
         * Scans every EEjercicios row and saves the id and name of the row whose ejercicio equals
         * company. If several rows match, the last one wins. If none match, the saved company
         * stays as it was. A null company throws on equals.
         */
        public static void setCurrentCompany(String company, WeakReference<Context> context) throws Exception {
            LocalEntity entity = (LocalEntity) ContextManager.get("EEjercicios");
            EntityResult er = entity.query(new Hashtable(), new Vector(), ContextManager.getSessionId());
            for (int i = 0; i < er.calculateRecordNumber(); i++) {
                Hashtable record = er.getRecordValues(i);
                // Parsing the text form turns any numeric column type into a double; for example,
                // "7" becomes 7.0.
                Number idej = Double.parseDouble(record.get("idej").toString());
                String ejercicio = (String) record.get("ejercicio");

                if (company.equals(ejercicio)) {
                    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context.get());
                    // The id is stored as a float, which holds whole numbers exactly only up to
                    // 16777216.
                    shared.edit().putFloat("IDEJ", idej.floatValue()).commit();
                    shared.edit().putString("EJERCICIO", ejercicio).commit();
                }
            }
        }

        /**
         * Returns null when IDEJ was never saved; an id actually equal to -1 is read the same way.
         */
        public static Number getCurrentCompany(WeakReference<? extends Context> context) {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context.get());
            float sharedIdej = shared.getFloat("IDEJ", -1);
            // Going through Float.toString keeps the short decimal form. For example, 2.1f becomes
            // "2.1" and then 2.1, whereas widening 2.1f straight to double would give
            // 2.0999999046325684.
            String text = Float.toString(sharedIdej);
            if (sharedIdej == -1) {
                return null;
            } else {
                return Double.valueOf(text);
            }
        }

        /**
         * Ids and descriptions come from the same unchanged map in matching order, so index i of
         * this list pairs with index i of getCompanyDescriptions.
         */
        public static ArrayList<Object> getCompanyIdList() {
            return new ArrayList<Object>(companies.keySet());
        }

        public static ArrayList<String> getCompanyDescriptions() {
            return new ArrayList<String>(companies.values());
        }

        /**
         * Returns the live map, not a copy. Its keys are Double, so a lookup must pass a Double.
         */
        public static HashMap<Number, String> getCompanies() {
            return companies;
        }

        /**
         * Adds to the existing map without clearing it. Keys are parsed to Double, which matches
         * the Double returned by getCurrentCompany, as Info.getInfo relies on.
         */
        public static void initialize() throws Exception {
            LocalEntity entity = (LocalEntity) ContextManager.get("EEjercicios");
            EntityResult er = entity.query(new Hashtable(), new Vector(), ContextManager.getSessionId());

            for (int i = 0; i < er.calculateRecordNumber(); i++) {
                Hashtable record = er.getRecordValues(i);
                Double idej = Double.parseDouble(record.get("idej").toString());
                String ejercicio = (String) record.get("ejercicio");
                companies.put(idej, ejercicio);
            }
        }

        /**
         * Resets the cache only. The company saved in preferences is kept.
         */
        public static void reset() {
            companies = new HashMap<Number, String>();
            idej = null;
        }
    }

    /**
     * Rate code mapped to its description, for the current company.
     */
    public static class Rates {

        private static HashMap<String, String> rates = new HashMap<String, String>();

        /**
         * Keys come out in HashMap order, not sorted. ArticlePrices and Articles both walk this
         * list.
         */
        public static ArrayList<String> getRateList() {
            return new ArrayList<String>(rates.keySet());
        }

        public static HashMap<String, String> getRates() {
            return rates;
        }

        public static String getRateDescription(String codex) {
            return rates.get(codex);
        }

        /**
         * Adds rows without clearing earlier ones. A null codex or descripciontarifa throws on
         * toString, which fails the whole Start.load.
         */
        public static void initialize(Number idej) throws Exception {
            Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
            kv.put("idej", idej);
            LocalEntity entity = (LocalEntity) ContextManager.get("ETarifas");
            EntityResult er = entity.query(kv, new Vector(), ContextManager.getSessionId());

            for (int i = 0; i < er.calculateRecordNumber(); i++) {
                Hashtable record = er.getRecordValues(i);

                rates.put(record.get("codex").toString(), record.get("descripciontarifa").toString());
            }
        }

        public static void reset() {
            rates = new HashMap<String, String>();
        }

    }

    /**
     * Family code mapped to its description, plus the family the user has selected.
     */
    public static class Families {

        private static HashMap<String, String> families = new HashMap<String, String>();

        private static String currentFamily;

        /**
         * Takes a family code as given, with no check against the loaded families.
         */
        public static void setCurrentFamily(String family) {
            Families.currentFamily = family;
        }

        /**
         * Maps a description back to its code by position, because both lists come from the same
         * unchanged map in matching order. For example, a description found at index 2 selects
         * getFamilyList().get(2). With duplicate descriptions the first match wins, and an unknown
         * description clears the selection.
         */
        public static void setCurrentFamilyGroup(String currentFamilyGroup) {
            if (currentFamilyGroup == null) {
                currentFamily = null;
                return;
            }
            int position = getFamilyDescriptions().indexOf(currentFamilyGroup);
            // If not found, position is -1.
            if (position == -1) {
                currentFamily = null;

            } else {
                currentFamily = getFamilyList().get(position);
            }

        }

        public static String getCurrentFamily() {
            return currentFamily;
        }

        public static ArrayList<String> getFamilyList() {
            return new ArrayList<String>(families.keySet());
        }

        public static ArrayList<String> getFamilyDescriptions() {
            return new ArrayList<String>(families.values());
        }

        public static HashMap<String, String> getFamilies() {
            return families;
        }

        public static String getFamilyDescription(String codex) {
            return families.get(codex);
        }

        /**
         * A null familia is stored as "", so the descriptions list never holds null. A null codex
         * throws.
         */
        public static void initialize(Number idej) throws Exception {
            Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
            kv.put("idej", idej);
            LocalEntity entity = (LocalEntity) ContextManager.get("EFamilias");
            EntityResult er = entity.query(kv, new Vector(), ContextManager.getSessionId());

            for (int i = 0; i < er.calculateRecordNumber(); i++) {
                Hashtable record = er.getRecordValues(i);
                Object familia = record.get("familia");
                families.put(record.get("codex").toString(), familia != null ? familia.toString() : "");
            }
        }

        /**
         * Clears the map only; currentFamily keeps its previous value.
         */
        public static void reset() {
            families = new HashMap<String, String>();
        }

    }

    /**
     * Static state for the document being edited: its header record and id, its line rows, its
     * type and name, and the contact's rate and description.
     */
    public static class Order {
        public final static String ID = "id";
        protected static Object orderSelected;
        protected static EntityResult linesSelected;

        protected static Hashtable<Object, Object> orderDataSelected = new Hashtable<Object, Object>();
        protected static String docType;
        protected static String docName;
        protected static String docDesc = "";
        protected static String docCodTarifa;

        public static Hashtable<Object, Object> getOrderDataSelected() {
            return orderDataSelected;
        }

        public static void setDocType(String docType, String docName) {
            Order.docType = docType;
            Order.docName = docName;
        }

        public static String getDocType() {
            return docType;
        }

        public static String getDocName() {
            return docName;
        }

        public static String getDocDesc() {
            return docDesc;
        }

        public static String getDocCodTarifa() {
            return docCodTarifa;
        }

        /**
         * docDesc is never null, because a null argument becomes "".
         */
        public static void setDocContactData(String docCodTarifa, String docDesc) {
            Order.docCodTarifa = docCodTarifa;
            Order.docDesc = (docDesc == null ? "" : docDesc);
        }

        /**
         * Also caches the header's "id" value, or null if the header has none. A null argument
         * throws.
         */
        public static void setOrderDataSelected(Hashtable<Object, Object> orderDataSelected) {
            Order.orderDataSelected = orderDataSelected;
            Order.orderSelected = orderDataSelected.get(Order.ID);
        }

        public static Object getOrderSelected() {
            return orderSelected;
        }


        public static void setLineDataSelected(EntityResult linesSelected) {
            Order.linesSelected = linesSelected;
        }

        public static EntityResult getLineDataSelected() {
            return linesSelected;
        }

        /**
         * Reads the line column "codex" as a List and falls back to "codarticulo". A match uses
         * equals, so the code must be the same String value. Returns false when there are no
         * lines.
         */
        @SuppressWarnings("rawtypes")
        public static boolean containsArticle(String articleCode) {
            if (linesSelected != null && linesSelected.calculateRecordNumber() != 0) {
                List codex = (List) linesSelected.get("codex");
                if (codex == null) codex = (List) linesSelected.get("codarticulo");
                return codex.indexOf(articleCode) >= 0 ? true : false;
            }
            return false;
        }

        /**
         * Clears the selection only; docType, docName, docDesc and docCodTarifa are kept.
         */
        public static void reset() {
            Order.orderSelected = null;
            Order.linesSelected = null;
            Order.orderDataSelected = new Hashtable<Object, Object>();
        }

    }

    /**
     * Price data that callers add per article: whole price results keyed by article code, and
     * single prices keyed by joined codes.
     */
    public static class ArticlePrices {
        private static Hashtable<String, EntityResult> articlePrices = new Hashtable<String, EntityResult>();

        /**
         * Keys are the article code followed directly by a rate code or a customer code, and
         * values are read back as numbers through toString.
         */
        private static HashMap<String, Object> itemData = new HashMap<String, Object>();

        public static void initialize() throws Exception {
            articlePrices = new Hashtable<String, EntityResult>();
            itemData = new HashMap<String, Object>();
        }

        public static void addArticlePrices(String codex, EntityResult articlePrice) {
            articlePrices.put(codex, articlePrice);
        }

        public static EntityResult getArticlePrices(String codex) {
            return articlePrices.get(codex);
        }

        public static void addItemData(String codex, Object record) {
            itemData.put(codex, record);
        }

        /**
         * Builds one row per rate in Rates that has a price for this article, in getRateList
         * order, then appends a special "E" row when the selected customer has its own price. For
         * example, codex "A1" with rates "1" and "2" and only "A11" stored as "2.5" gives one row
         * with codtarifa "1" and pvp 2.5.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static EntityResult getItemData(String codex, Number idej) {
            EntityResult er = new EntityResult();
            ArrayList<String> rateList = Rates.getRateList();
            // Check if any rate exists for the article.
            for (int i = 0; i < rateList.size(); i++) {
                String codTarifa = rateList.get(i);
                if (itemData.get(codex + codTarifa) != null) {
                    Hashtable temp = new Hashtable();
                    temp.put("descripciontarifa", Rates.getRateDescription(codTarifa));
                    temp.put("codtarifa", codTarifa);
                    temp.put("idej", idej);
                    // A price whose text is not numeric throws NumberFormatException out of this
                    // method.
                    temp.put("pvp", Double.parseDouble(itemData.get(codex + codTarifa).toString()));
                    // Passing the current record count as the index appends the row at the end.
                    er.addRecord(temp, er.calculateRecordNumber());
                }
            }


            // Check if a special price exists for the selected customer.
            String customerSelected = (String) Data.Customer.getCustomerSelected();
            // The key is the article code followed by the customer code that
            // Customer.setCustomerDataSelected cached.
            if (itemData.get(codex + customerSelected) != null) {
                Hashtable temp = new Hashtable();
                temp.put("descripciontarifa", "TARIFA ESPECIAL");
                temp.put("codtarifa", "E"); // Especial.
                temp.put("idej", idej);
                temp.put("pvp", Double.parseDouble(itemData.get(codex + customerSelected).toString()));
                er.addRecord(temp, er.calculateRecordNumber());
            }

            return er;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public static EntityResult getItemData(String codex, String rate, Number idej) {
            EntityResult er = new EntityResult();
            ArrayList<String> rateList = Rates.getRateList();
            // Check if the given rate exists for the article.
            for (int i = 0; i < rateList.size(); i++) {
                String codTarifa = rateList.get(i);
                if (!codTarifa.equals(rate)) continue;
                if (itemData.get(codex + codTarifa) != null) {
                    Hashtable temp = new Hashtable();
                    temp.put("descripciontarifa", Rates.getRateDescription(codTarifa));
                    temp.put("codtarifa", codTarifa);
                    temp.put("idej", idej);
                    temp.put("pvp", Double.parseDouble(itemData.get(codex + codTarifa).toString()));
                    er.addRecord(temp, er.calculateRecordNumber());
                }
                // Rate codes are unique keys, so the loop stops after the matching code whether or
                // not a price was found.
                break;
            }

            return er;
        }

        public static void reset() {
            articlePrices = new Hashtable<String, EntityResult>();
            itemData = new HashMap<String, Object>();
        }
    }

    /**
     * Article rows from the varticulos view, held in three indexes that share the same row
     * objects: by (codex, rate), by rate code and by family code.
     */
    public static class Articles {
        public static boolean needRefreshCache = false;
        /**
         * Keyed by article code and rate code together, so one article can have one row per rate.
         */
        private static HashMap<CodexRateItem, Hashtable<Object, Object>> articles = new HashMap<CodexRateItem, Hashtable<Object, Object>>();
        /**
         * Rate code mapped to its rows. "" holds rows whose codtarifa is null.
         */
        private static HashMap<String, EntityResult> articlesRate = new HashMap<String, EntityResult>();
        /**
         * Family code mapped to its rows. "" holds rows whose codfamilia is null.
         */
        private static HashMap<String, EntityResult> articlesFamily = new HashMap<String, EntityResult>();

        public static void initialize() throws Exception {
            articles = new HashMap<CodexRateItem, Hashtable<Object, Object>>();
            articlesRate = new HashMap<String, EntityResult>();
            articlesFamily = new HashMap<String, EntityResult>();
        }

        public static void loadArticles(Number idej) throws Exception {
            loadArticles(null, idej);
        }

        public static void loadArticles(String codTarifa, Number idej) throws Exception {
            loadArticles(codTarifa, null, null, idej);
        }

        /**
         * Runs on the caller's thread. When progressWaitDialog is given, activityToWait must be
         * given too, because dialog updates are posted through it. Errors are only logged, so the
         * caller cannot tell a failed load from an empty one.
         */
        public static void loadArticles(final String codTarifa, final FragmentActivity activityToWait, final ProgressDialog progressWaitDialog, final Number idej) throws Exception {

            Cursor cursor = null;
            try {
                String where = "";
                String[] whereArgs = null;
                if (codTarifa != null) {
                    where = " where codtarifa=?";
                    whereArgs = new String[]{codTarifa};
                }

                String sql = "select * from varticulos";

                if (!where.equals("")) {
                    // For example, rate "2" with idej 3.0 gives "select * from varticulos where
                    // codtarifa=? and idej=3.0". A null idej gives "idej=null", which SQLite never
                    // treats as true, so no rows are returned.
                    sql += (where + " and idej=" + idej);
                } else {
                    sql += " where idej=" + idej;
                }

                if (progressWaitDialog != null) {
                    // ProgressDialog is a view and may only be changed on the UI thread, hence
                    // runOnUiThread.
                    activityToWait.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progressWaitDialog.setMessage(progressWaitDialog.getContext().getString(R.string.articles_querying));
                        }
                    });
                }

                cursor = ((PreventaSQLiteManager) ContextManager.get("sqlite_local")).getApplicationDatabase()
                        .rawQuery(sql, whereArgs);

                // final so that the Runnable below can capture it. getCount makes SQLite run
                // through the whole result.
                final int cursorLength = cursor.getCount();
                String[] cols = cursor.getColumnNames();
                if (progressWaitDialog != null) {
                    activityToWait.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progressWaitDialog.setMessage(progressWaitDialog.getContext().getString(R.string.articles_found,
                                    String.valueOf(cursorLength)));
                        }
                    });
                }

                // HashMap Families
                ArrayList<String> familyList = Families.getFamilyList();
                for (int i = 0; i < familyList.size(); i++) {
                    // Buckets are created only when missing. A later load for another rate
                    // therefore appends to the existing buckets instead of replacing them.
                    if (!articlesFamily.containsKey(familyList.get(i))) {
                        articlesFamily.put(familyList.get(i), new EntityResult(cols));
                    }
                }
                // To family = ""
                if (!articlesFamily.containsKey("")) {
                    articlesFamily.put("", new EntityResult(cols));
                }

                // HashMap Rates
                ArrayList<String> rateList = Rates.getRateList();
                for (int i = 0; i < rateList.size(); i++) {
                    if (!articlesRate.containsKey(rateList.get(i))) {
                        articlesRate.put(rateList.get(i), new EntityResult(cols));
                    }
                }
                // To rate = ""
                if (!articlesRate.containsKey("")) {
                    articlesRate.put("", new EntityResult(cols));
                }

                if (progressWaitDialog != null) {
                    activityToWait.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progressWaitDialog.setMessage(progressWaitDialog.getContext().getString(R.string.setting_article_rates,
                                    String.valueOf(cursorLength)));
                        }
                    });
                }

                // cursorToEntityResult closes the cursor itself. The isClosed check in finally
                // keeps it from being closed twice.
                cursorToEntityResult(cursor);

            } catch (Exception ex) {
                Log.e("SQL error: ", ex.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public static void cursorToEntityResult(Cursor c) {
            try {
                long initial = System.currentTimeMillis();

                // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop does
                // not run.
                c.moveToFirst();
                ContentValues values = new ContentValues();
                Hashtable record = new Hashtable();
                while (!c.isAfterLast()) {
                    DatabaseUtils.cursorRowToContentValues(c, values);

                    // A row with a null codex throws here, which ends the loop through the
                    // Throwable catch.
                    String codex = values.get("codex").toString();
                    String rate = (values.get("codtarifa") != null ? values.get("codtarifa").toString() : "");
                    String family = (values.get("codfamilia") != null ? values.get("codfamilia").toString() : "");
                    // A new Hashtable is created per row, and the same instance is shared by
                    // articles, articlesFamily and articlesRate. A change made through one view
                    // shows in the others. A row whose codtarifa, or "" when it is null, has no
                    // bucket in articlesRate is only logged and left out of the rate view.
                    record = new Hashtable();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String colname = c.getColumnName(i);
                        Object value = values.get(colname);
                        // Null columns are stored as "", which also suits Hashtable, since it
                        // rejects null values.
                        if (value == null) value = "";
                        record.put(colname, value);
                    }

                    // All
                    articles.put(new CodexRateItem(codex, rate), record);

                    // Family
                    EntityResult erFamily = articlesFamily.get(family);
                    if (erFamily != null) {
                        // Each row is inserted at index 0, so each bucket ends up in the reverse
                        // of cursor order.
                        erFamily.addRecord(record, 0);
                    } else {
                        Log.e("Data.Articles", "Error -> Family:" + family + " for article:" + codex + " not found.");
                    }

                    // Rate
                    EntityResult erRate = articlesRate.get(rate);
                    if (erRate != null) {
                        erRate.addRecord(record, 0);
                    } else {
                        Log.e("Data.Articles", "Error -> Rate:" + rate + " for article:" + codex + " not found.");
                    }

                    c.moveToNext();
                }

                // Integer division reports whole seconds only; for example, 1999 ms is logged as 1
                // s.
                Log.d("Time", "Time cursorToEntityResult: " + (System.currentTimeMillis() - initial) / 1000 + " s.");
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        /**
         * Returns null for a rate that has no bucket. Rows without a rate are found under "".
         */
        public static EntityResult getArticlesRate(String codTarifa) {
            return articlesRate.get(codTarifa);
        }

        public static EntityResult getArticlesFamily(String familyCode) {
            return articlesFamily.get(familyCode);
        }

        public static Hashtable<Object, Object> getArticle(CodexRateItem key) {
            return articles.get(key);
        }

        public static void reset() {
            articles = new HashMap<CodexRateItem, Hashtable<Object, Object>>();
            articlesRate = new HashMap<String, EntityResult>();
            articlesFamily = new HashMap<String, EntityResult>();
        }
    }

    /**
     * Composite key pairing an article code with a rate code for the articles index.
     */
    public static class CodexRateItem {
        private String codex;
        private String rate;

        public String getCodex() {
            return codex;
        }

        public String getRate() {
            return rate;
        }

        public CodexRateItem(String codex, String rate) {
            this.codex = codex;
            this.rate = rate;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((codex == null) ? 0 : codex.hashCode());
            result = prime * result + ((rate == null) ? 0 : rate.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof CodexRateItem)) return false;
            CodexRateItem compareItem = (CodexRateItem) obj;
            String keyToCompare = compareItem.getCodex() + compareItem.getRate();
            String keyThis = this.getCodex() + this.getRate();
            return keyThis.equals(keyToCompare);
        }
    }

    /**
     * Sell units per article code, added by callers through addSellUnit. Hashtable rejects a null
     * code or result with a NullPointerException.
     */
    public static class SellUnits {

        protected static Hashtable<String, EntityResult> sellUnits = new Hashtable<String, EntityResult>();

        public static void initialize() throws Exception {
            sellUnits = new Hashtable<String, EntityResult>();

        }

        public static void addSellUnit(String articleCode, EntityResult sellUnit) {
            sellUnits.put(articleCode, sellUnit);
        }

        public static EntityResult getSellUnits(String articleCode) {
            return sellUnits.get(articleCode);
        }

        public static boolean containsArticle(String articleCode) {
            return sellUnits.containsKey(articleCode);
        }

        public static void reset() {
            sellUnits = new Hashtable<String, EntityResult>();
        }

    }

    /**
     * Customer group code mapped to its description, plus the group the user has selected.
     */
    public static class CustomerGroup {
        private static HashMap<String, String> customerGroups = new HashMap<String, String>();
        private static String currentGroup;

        /**
         * Despite the parameter name, this takes a group description and maps it to a code by
         * position, as in Families.setCurrentFamilyGroup. Duplicate descriptions resolve to the
         * first match, and an unknown or null description clears the selection.
         */
        public static void setCurrentCustomerGroup(String currentCustomer) {
            if (currentCustomer == null) {
                currentGroup = null;
                return;
            }
            int position = getCustomerDescriptions().indexOf(currentCustomer);
            // If not found, position is -1.
            if (position == -1) {
                currentGroup = null;

            } else {
                currentGroup = getCustomerGroupList().get(position);
            }
        }

        public static String getCurrentGroup() {
            return currentGroup;
        }

        public static ArrayList<String> getCustomerGroupList() {
            return new ArrayList<String>(customerGroups.keySet());
        }

        public static ArrayList<String> getCustomerDescriptions() {
            return new ArrayList<String>(customerGroups.values());
        }

        public static HashMap<String, String> getCustomerGroup() {
            return customerGroups;
        }

        public static String getCustomerGroupDescription(String codex) {
            return customerGroups.get(codex);
        }

        /**
         * Adds without clearing. A null grupo is stored as "", and a null codex throws.
         */
        public static void initialize(Number idej) throws Exception {
            Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
            kv.put("idej", idej);

            LocalEntity entity = (LocalEntity) ContextManager.get("EGruposClientes");

            EntityResult er = entity.query(kv, new Vector(), ContextManager.getSessionId());

            for (int i = 0; i < er.calculateRecordNumber(); i++) {
                Hashtable record = er.getRecordValues(i);
                Object grupo = record.get("grupo");
                customerGroups.put(record.get("codex").toString(),
                        grupo != null ? grupo.toString() : "");
            }

        }

        /**
         * Unlike Families.reset, this also clears the current selection.
         */
        public static void reset() {
            customerGroups = new HashMap<String, String>();
            currentGroup = null;
        }

    }

    /**
     * Barcode text mapped to its whole ECBarras record.
     */
    public static class Barcodes {

        private static HashMap<String, Hashtable<Object, Object>> barcodes = new HashMap<String, Hashtable<Object, Object>>();

        public static void initialize(Number idej) throws Exception {
            Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
            kv.put("idej", idej);
            LocalEntity entity = (LocalEntity) ContextManager.get("ECBarras");

            // Filled only when initialize is called with the company id. A later row with the same
            // barcode replaces an earlier one, and a cbar value that is not a String throws
            // ClassCastException.
            EntityResult er = entity.query(kv, new Vector(), ContextManager.getSessionId());
            for (int i = 0; i < er.calculateRecordNumber(); i++) {
                Hashtable record = er.getRecordValues(i);
                Object cbar = record.get("cbar");
                barcodes.put((String) cbar, record);
            }
        }

        /**
         * Returns null for an unknown barcode.
         */
        public static Hashtable<Object, Object> getArticleFromBarcode(String cbar) {
            return barcodes.get(cbar);
        }

        public static void reset() {
            barcodes = new HashMap<String, Hashtable<Object, Object>>();
        }
    }

    /**
     * The customer the user has picked. Its code is also the key suffix that
     * ArticlePrices.getItemData uses to find special prices.
     */
    public static class Customer {
        public final static String CODEX = "codex";
        protected static Object customerSelected;

        protected static Map<Object, Object> customerDataSelected = new Hashtable<Object, Object>();

        public static Map<Object, Object> getCustomerDataSelected() {
            return customerDataSelected;
        }

        public static void setCustomerDataSelected(Map<Object, Object> customerDataSelected) {
            Customer.customerDataSelected = customerDataSelected;
            // The cached "codex" value is later cast to String in ArticlePrices.getItemData, so it
            // must be a String or absent.
            Customer.customerSelected = customerDataSelected.get(Customer.CODEX);
        }

        public static Object getCustomerSelected() {
            return customerSelected;
        }
    }


    /**
     * Builds a one-row summary of app version, OS version, device and current company.
     */
    public static class Info {
        protected static EntityResult info = new EntityResult();

        public static EntityResult getInfo(WeakReference<Context> context, Number idej) {

            // Replaced on every call, so earlier callers keep their own result object.
            info = new EntityResult();

            PackageManager manager = context.get().getPackageManager();
            String packageName = context.get().getPackageName();
            Hashtable kv = new Hashtable();
            try {
                // Version name and version code are joined with a dot; for example, "2.3" and 15
                // give "2.3.15".
                String app_version = manager.getPackageInfo(packageName, 0).versionName + "."
                        + manager.getPackageInfo(packageName, 0).versionCode;
                kv.put("app_version", app_version);

                String android_so_version = Build.VERSION.RELEASE;
                kv.put("android_so_version", android_so_version);

                String device_model = Build.BRAND + " - " + Build.MODEL;
                kv.put("device_model", device_model);

                SqlliteManager sqlite = (SqlliteManager) ContextManager.get("sqlite_local");
                sqlite.getApplicationDatabase();

                // The id is shown as a whole number; for example, 3.0 becomes "3".
                String idEj = Integer.toString(idej.intValue());
                // If the company id is not in Companies, get returns null and Hashtable.put
                // throws. The catch below then returns an empty result, because addRecord is never
                // reached. A null idej ends the same way.
                kv.put("user_company", Companies.getCompanies().get(idej));
                kv.put("user_idej", idEj);

                info.addRecord(kv, 0);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return info;

        }
    }

    /**
     * Tax type code mapped to its whole ETiposImpositivos record. Rows are added without clearing,
     * and a later duplicate code replaces an earlier one.
     */
    public static class TaxTypes {

        private static HashMap<String, Hashtable<Object, Object>> taxTypes = new HashMap<String, Hashtable<Object, Object>>();

        public static void initialize(Number idej) throws Exception {
            Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
            kv.put("idej", idej);
            LocalEntity entity = (LocalEntity) ContextManager.get("ETiposImpositivos");

            EntityResult er = entity.query(kv, new Vector(), ContextManager.getSessionId());
            for (int i = 0; i < er.calculateRecordNumber(); i++) {
                Hashtable record = er.getRecordValues(i);
                Object codex = record.get("codex");
                taxTypes.put((String) codex, record);
            }
        }

        /**
         * Returns null for an unknown code.
         */
        public static Hashtable<Object, Object> getTaxTypeFrom(String type) {
            return taxTypes.get(type);
        }

        public static void reset() {
            taxTypes = new HashMap<String, Hashtable<Object, Object>>();
        }
    }

    /**
     * Checks that the local database can run a query on articulos using the coste and dtomax
     * columns.
     */
    public static class PreLoginValidation {
        public static boolean validate(Context context) {
            try {
                // rawQuery compiles the statement, so a missing table or column throws before any
                // row is read. The cursor is closed without being read.
                Cursor cursor = ((PreventaSQLiteManager) ContextManager.get("sqlite_local")).getApplicationDatabase()
                        .rawQuery("select coste,dtomax from articulos", null);
                cursor.close();
                return true;
            } catch (Exception ex) {
                // Any failure is reported as false, including a missing "sqlite_local" entry or a
                // database that cannot be opened.
                return false;
            }
        }
    }
}
