/*
 * Shows the app's settings screen from the R.xml.settings preference resource and, on creation,
 * rewrites each listed entry's title to include the value currently stored for it in the default
 * SharedPreferences. String values are inserted as-is into a format string resource, with a
 * fallback when nothing is stored, and boolean values appear as "SI" or "NO". The series entry
 * gets a click handler that asks SerieUtils whether series are loaded, then calls either its
 * refresh or its dialog. The version entry's summary is built from the installed package's version
 * name and code. The public key constants name the SharedPreferences entries these lookups read.
 */
package com.brivivik.cocosales;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.brivivik.cocosales.series.SerieUtils;

import java.lang.ref.WeakReference;

/**
 * The only lifecycle override is onCreate, and every title and summary this class sets is computed
 * there once, from values read at that moment.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Keys of entries in the default SharedPreferences; findPreference looks entries up by the
     * same strings, so each key used in onCreate has to match a key declared in R.xml.settings.
     * Changing a value here makes data stored under the old key unreachable through the constant.
     */
    public static final String PREF_URL_API                            = "URL_API";
    public static final String PREF_BARCODE_MASKS                      = "MASCARAS_CODIGOS_BARRAS";
    public static final String PREF_RESET_DB                           = "RESET_DB";
    public static final String PREF_VERSION_CODE                       = "VERSION_CODE";
    public static final String PREF_MODO_PVP_BARRIDO                   = "MODO_PVP_BARRIDO";
    public static final String PREF_MODO_FUNCIONAMIENTO                = "MODO_FUNCIONAMIENTO";
    public static final String PREF_LAST_SYNCDOWN                      = "LAST_SYNCDOWN";
    public static final String PREF_UD_VENTA_DEFECTO                   = "UD_VENTA_DEFECTO";
    public static final String PREF_TIPO_PRECIO                        = "TIPO_PRECIO";
    public static final String PREF_DIVISA                             = "DIVISA";

    public static final String PREF_DIVISA_DEFECTO                     = "DIVISA_DEFECTO";
    public static final String PREF_DTO_PIE                            = "PERMITIR_DTO_PIE";
    public static final String PREF_DTO_LINEA                          = "PERMITIR_DTO_LINEA";
    public static final String PREF_DUPLICAR_LINEA                     = "PERMITIR_DUPLICAR_LINEA";
    public static final String PREF_PERMITIR_CODIGOS_BARRAS            = "PERMITIR_CODIGOS_BARRAS";
    public static final String PREF_PERMITIR_LOTES                     = "PERMITIR_LOTES";
    public static final String PREF_IMPRIMIR_DATOS_FISCALES            = "IMPRIMIR_DATOS_FISCALES";
    public static final String PREF_DATOS_FISCALES                     = "DATOS_FISCALES";
    public static final String PREF_IDEJ                               = "IDEJ";
    public static final String PREF_EJERCICIO                          = "EJERCICIO";
    public static final String PREF_SERIES                             = "SERIES";
    public static final String PREF_TIPO_MARGEN                        = "TIPO_MARGEN";
    public static final String PREF_MOSTRAR_AVISO_STOCK                = "MOSTRAR_AVISO_STOCK";
    public static final String PREF_MOSTRAR_AVISO_DOCUMENTOS_HOY       = "MOSTRAR_AVISO_DOCUMENTOS_HOY";

    public static final String PREF_PERMITIR_CREAR_NUEVO_CLIENTE       = "PERMITIR_CREAR_NUEVO_CLIENTE";
    public static final String PREF_APP_THEME_WHITE                    = "APP_THEME_WHITE";
    public static final String PREF_PERMITIR_DTO_EXTENDIDO             = "PERMITIR_DTO_EXTENDIDO";
    public static final String PREF_PERMITIR_OFUSCAR_DTO_EXTENDIDO     = "PERMITIR_OFUSCAR_DTO_EXTENDIDO";

    /**
     * Unlike the other keys, these are lowercase strings, and SharedPreferences keys are
     * case-sensitive, so readers must use exactly these spellings.
     */
    public static final String PREF_USERNAME                           = "user";
    public static final String PREF_PASSWORD                           = "password";
    public static final String PREF_MOSTRAR_NUM_PEDIDO                 = "MOSTRAR_NUM_PEDIDO";

    public static final String PREF_EXPIRES                            = "expires";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, because those lookups search only the
        // hierarchy inflated from this resource.
        addPreferencesFromResource(R.xml.settings);

        //SERIES: carga las series si faltan, si no muestra el dialogo
        Preference resetSeries = findPreference(PREF_SERIES);
        // The series entry shows no stored value in its title; it acts as a button that runs the
        // listener below.
        resetSeries.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // A new WeakReference wraps this activity for each call. When isSeriesLoaded
                // returns false, refresh is called with true as its second argument; otherwise
                // showSeriesDialog receives the activity itself.
                if (!SerieUtils.isSeriesLoaded(new WeakReference<Context>(SettingsActivity.this))) {
                    SerieUtils.refresh(new WeakReference<Context>(SettingsActivity.this), true);
                } else {
                    SerieUtils.showSeriesDialog(SettingsActivity.this);
                }
                // Returning true marks the click as handled, so the framework does no further
                // default handling for it.
                return true;
            }
        });

        //VERSION CODE
        Preference versionCode = findPreference(PREF_VERSION_CODE);
        // getPackageInfo declares the checked NameNotFoundException, so the summary assignment has
        // to sit inside this try.
        try {
            // The summary is versionName, a dot, then versionCode; for example, versionName "2.3"
            // with versionCode 41 shows "2.3.41". The package info is fetched twice for the same
            // package with flags 0.
            versionCode.setSummary(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "." +
            getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, the stack trace is printed and the summary keeps whatever the
            // resource declares; onCreate still goes on to the remaining entries.
            e.printStackTrace();
        }
        //URL API
        Preference urlApi = findPreference(PREF_URL_API);
        // Each string entry follows the same pattern: read the stored value with a fallback, then
        // pass it as the format argument of a string resource through getString(int, Object...).
        // With the empty fallback used here, an unsaved URL leaves that part of the title blank.
        String valorUrl = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_URL_API, "");
        urlApi.setTitle(getResources().getString(R.string.pref_url_api, valorUrl));

        //MASCARAS CODIGOS BARRAS
        Preference barcodeMasks = findPreference(PREF_BARCODE_MASKS);
        String valorBarcodeMasks = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_BARCODE_MASKS, "");
        barcodeMasks.setTitle(getResources().getString(R.string.pref_barcode_masks, valorBarcodeMasks));

        //MODO FUNCIONAMIENTO
        Preference workingMode = findPreference(PREF_MODO_FUNCIONAMIENTO);
        // Falls back to "PC", so before any mode is saved the title already shows "PC".
        String valorWorkingMode = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_MODO_FUNCIONAMIENTO, "PC");
        workingMode.setTitle(getResources().getString(R.string.pref_working_mode, valorWorkingMode));

        //MODO PVP PEDIDO ANTERIOR
        Preference pvpPreviousOrder = findPreference(PREF_MODO_PVP_BARRIDO);
        // This entry and the next two show a fallback letter when unset: "T" here, "U" for the
        // sell unit and "L" for the price type. The raw stored code goes into the title, with no
        // mapping to a label.
        String valorPreviousOrder = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_MODO_PVP_BARRIDO, "T");
        pvpPreviousOrder.setTitle(getResources().getString(R.string.pref_pvp_previousorder, valorPreviousOrder));

        //UNIDAD DE VENTA POR DEFECTO
        Preference defaultSellUnit = findPreference(PREF_UD_VENTA_DEFECTO);
        String valorSellUnit = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_UD_VENTA_DEFECTO, "U");
        defaultSellUnit.setTitle(getResources().getString(R.string.pref_default_sell_unit, valorSellUnit));

        //TIPO DE PRECIO
        Preference priceType = findPreference(PREF_TIPO_PRECIO);
        String valorPriceType = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_TIPO_PRECIO, "L");
        priceType.setTitle(getResources().getString(R.string.pref_title_price_type, valorPriceType));

        //DIVISA POR DEFECTO
        Preference divisa = findPreference(PREF_DIVISA);
        // The fallback currency text comes from the euro string resource rather than a literal, so
        // it follows whichever resource set the device configuration selects.
        String valorDivisa = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_DIVISA, getResources().getString(R.string.euro));
        divisa.setTitle(getResources().getString(R.string.pref_divisa, valorDivisa));

        //DESCUENTO AL PIE
        Preference footDto = findPreference(PREF_DTO_PIE);
        // Boolean entries show "SI" when true and "NO" when false, and with a false default an
        // entry that was never saved shows "NO". The same pattern repeats for each boolean block
        // below, each with its own title resource.
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_DTO_PIE, false)) {
            footDto.setTitle(getResources().getString(R.string.pref_title_foot_dto, "SI"));
        } else {
            footDto.setTitle(getResources().getString(R.string.pref_title_foot_dto, "NO"));
        }

        //DESCUENTO A LINEA
        Preference lineDto = findPreference(PREF_DTO_LINEA);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_DTO_LINEA, false)) {
            lineDto.setTitle(getResources().getString(R.string.pref_title_line_dto, "SI"));
        } else {
            lineDto.setTitle(getResources().getString(R.string.pref_title_line_dto, "NO"));
        }

        //DUPLICAR LINEA
        Preference duplicateLine = findPreference(PREF_DUPLICAR_LINEA);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_DUPLICAR_LINEA, false)) {
            duplicateLine.setTitle(getResources().getString(R.string.pref_title_duplicate_line, "SI"));
        } else {
            duplicateLine.setTitle(getResources().getString(R.string.pref_title_duplicate_line, "NO"));
        }

        //USAR LECTOR BARCODE
        Preference allowedBarcodes = findPreference(PREF_PERMITIR_CODIGOS_BARRAS);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_PERMITIR_CODIGOS_BARRAS, false)) {
            allowedBarcodes.setTitle(getResources().getString(R.string.pref_title_allowed_barcodes, "SI"));
        } else {
            allowedBarcodes.setTitle(getResources().getString(R.string.pref_title_allowed_barcodes, "NO"));
        }

        //USAR LOTES
        Preference allowedLotes = findPreference(PREF_PERMITIR_LOTES);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_PERMITIR_LOTES, false)) {
            allowedLotes.setTitle(getResources().getString(R.string.pref_title_allowed_lotes, "SI"));
        } else {
            allowedLotes.setTitle(getResources().getString(R.string.pref_title_allowed_lotes, "NO"));
        }

        //IMPRIMIR DATOS FISCALES
        Preference printFiscalData = findPreference(PREF_IMPRIMIR_DATOS_FISCALES);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_IMPRIMIR_DATOS_FISCALES, false)) {
            printFiscalData.setTitle(getResources().getString(R.string.pref_title_print_fiscal_data, "SI"));
        } else {
            printFiscalData.setTitle(getResources().getString(R.string.pref_title_print_fiscal_data, "NO"));
        }

        //TIPO DE MARGEN
        Preference marginType = findPreference(PREF_TIPO_MARGEN);
        // Falls back to the literal "NINGUNO" when no margin type is stored.
        String valorMarginType = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_TIPO_MARGEN, "NINGUNO");
        marginType.setTitle(getResources().getString(R.string.pref_title_margin_type, valorMarginType));

        //PERMITIR DESCUENTO EXTENDIDO
        Preference extendedDto = findPreference(PREF_PERMITIR_DTO_EXTENDIDO);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_PERMITIR_DTO_EXTENDIDO, false)) {
            extendedDto.setTitle(getResources().getString(R.string.pref_title_allowed_extended_discount, "SI"));
        } else {
            extendedDto.setTitle(getResources().getString(R.string.pref_title_allowed_extended_discount, "NO"));
        }

        //OFUSCAR DESCUENTO EXTENDIDO
        Preference extendedDtoOfuscate = findPreference(PREF_PERMITIR_OFUSCAR_DTO_EXTENDIDO);
        // This is the only boolean entry here whose default is true, so with nothing stored its
        // title shows "SI", while every other boolean entry shows "NO".
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_PERMITIR_OFUSCAR_DTO_EXTENDIDO, true)) {
            extendedDtoOfuscate.setTitle(getResources().getString(R.string.pref_title_allowed_obfuscate_extended_discount, "SI"));
        } else {
            extendedDtoOfuscate.setTitle(getResources().getString(R.string.pref_title_allowed_obfuscate_extended_discount, "NO"));
        }

        //MOSTRAR AVISO STOCK
        Preference stockAlert = findPreference(PREF_MOSTRAR_AVISO_STOCK);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_MOSTRAR_AVISO_STOCK, false)) {
            stockAlert.setTitle(getResources().getString(R.string.pref_title_show_stock_alert, "SI"));
        } else {
            stockAlert.setTitle(getResources().getString(R.string.pref_title_show_stock_alert, "NO"));
        }

        //DATOS FISCALES
        Preference fiscalData = findPreference(PREF_DATOS_FISCALES);
        // The fiscal data text goes into the title whole, so a long stored value gives a long
        // title. When it is unset, the format appears with an empty insert.
        String valorFiscalData = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString(PREF_DATOS_FISCALES, "");
        fiscalData.setTitle(getResources().getString(R.string.pref_title_fiscal_data, valorFiscalData));

        //PERMITIR CREAR NUEVO CLIENTE
        Preference addNewCustomer = findPreference(PREF_PERMITIR_CREAR_NUEVO_CLIENTE);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_PERMITIR_CREAR_NUEVO_CLIENTE, false)) {
            addNewCustomer.setTitle(getResources().getString(R.string.pref_add_new_customer, "SI"));
        } else {
            addNewCustomer.setTitle(getResources().getString(R.string.pref_add_new_customer, "NO"));
        }

        //MOSTRAR AVISO DOCUMENTOS HOY
        Preference showTodayOrderIcon = findPreference(PREF_MOSTRAR_AVISO_DOCUMENTOS_HOY);
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_MOSTRAR_AVISO_DOCUMENTOS_HOY, false)) {
            showTodayOrderIcon.setTitle(getResources().getString(R.string.pref_title_show_today_order_icon, "SI"));
        } else {
            showTodayOrderIcon.setTitle(getResources().getString(R.string.pref_title_show_today_order_icon, "NO"));
        }

        //MOSTRAR NUM_PEDIDO
        Preference mostrarNumId = findPreference(PREF_MOSTRAR_NUM_PEDIDO);
        // Reads PREF_MOSTRAR_NUM_PEDIDO with a false default. Adding another entry takes a key
        // constant, a matching key in the settings resource and one more block like this one.
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getBoolean(PREF_MOSTRAR_NUM_PEDIDO, false)) {
            mostrarNumId.setTitle(getResources().getString(R.string.pref_title_mostrar_num_pedido, "SI"));
        } else {
            mostrarNumId.setTitle(getResources().getString(R.string.pref_title_mostrar_num_pedido, "NO"));
        }

    }
}
