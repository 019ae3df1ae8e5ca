/*
 * Shows unliquidated payments (cobros) for the current company within a chosen date range, grouped
 * by payment method, and lets the user turn them into a liquidation. Changing either date field
 * re-runs refreshPaymentSummary. That method rebuilds the shared currentListPayments and
 * currentAmount fields and the list adapter. The create button reads those two fields. After
 * confirmation, the dialog listener passes them to PaymentUtils.createLiquidation and refreshes on
 * success. The confirmed payments then drop out of the view, because the query only selects rows
 * whose idliquidacion is -1.
 */
package com.brivivik.cocosales.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.DateFromField;
import com.brivivik.cocosales.components.DateToField;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PaymentSummary extends AppCompatActivity {

    protected DateFromField dateStart;
    protected DateToField dateEnd;
    protected ListView listSummary;
    protected Button butCreateLiquidation;

    /**
     * One listener serves both buttons of the confirmation dialog. It is assigned in
     * configureYesNoDialog, which onCreate runs before the create button can open the dialog, so
     * the builder never receives a null listener.
     */
    protected DialogInterface.OnClickListener dialogYesNo;

    // Cálculo actual
    protected double currentAmount = 0;
    /**
     * Both fields are replaced on every refreshPaymentSummary with the ids and summed importe of
     * the rows last queried. The liquidation handler sends exactly these values, so they always
     * match the most recent refresh.
     */
    protected List<Long> currentListPayments = new ArrayList<>();

    // Formateador de fechas para base de datos.
    private SimpleDateFormat sdfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so whatever it changes on the activity is
        // in place before the layout is inflated.
        Utils.changeActivityTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_summary);

        configureYesNoDialog();

        // Button create liquidation
        this.butCreateLiquidation = this.findViewById(R.id.but_create_liquidation);

        if (this.butCreateLiquidation != null) {
            butCreateLiquidation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mostramos diálogo para confirmar.
                    if (currentListPayments.size() == 0) {
                        // An empty id list means the last refresh found no dated, unliquidated
                        // payments in the range, so no dialog is offered.
                        Toast.makeText(PaymentSummary.this,
                                "No existen cobros en pantalla para realizar la liquidación en esas fechas. Utilice el filtro de fechas para seleccionarlos.", Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialogButtons(PaymentSummary.this, R.style.CocoThemeWaitDialog);
                        builder.setMessage(getResources().getString(R.string.question_about_liquidation))
                                .setPositiveButton("Liquidar", dialogYesNo)
                                .setNegativeButton("Cancelar", dialogYesNo);

                        AlertDialog dialog = builder.create();
                        // The window size and gravity are set after create() and before show(),
                        // the point at which the dialog's window exists but is not yet displayed.
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        dialog.show();
                    }
                }
            });
        }

        // Date start
        this.dateStart = (DateFromField) this.findViewById(R.id.date_start);
        if (this.dateStart != null) {
            // Rellenamos con fecha actual.
            this.dateStart.setValue(new Date());

            // Escuchamos cambio.
            TextView text = (TextView) this.dateStart.getDataField();
            // The watcher is registered after setValue, so any text change from that initial fill
            // cannot call refreshPaymentSummary before listSummary has been looked up.
            text.addTextChangedListener(new TextWatcher() {
                @Override

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Every text change re-runs the full query and replaces the list, so the
                    // displayed totals always follow the current date fields.
                    refreshPaymentSummary();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

        }

        // Date end
        this.dateEnd = (DateToField) this.findViewById(R.id.date_end);
        if (this.dateEnd != null) {
            // Rellenamos con fecha actual
            this.dateEnd.setValue(new Date());

            TextView text = (TextView) this.dateEnd.getDataField();
            // Same wiring as the start date: any change to the end date recomputes the summary.
            text.addTextChangedListener(new TextWatcher() {
                @Override

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    refreshPaymentSummary();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

        }

        this.listSummary = (ListView) this.findViewById(R.id.list_summary);

        // The explicit first load is needed because the watchers were attached after the dates
        // were filled.
        this.refreshPaymentSummary();
    }


    protected void configureYesNoDialog() {
        this.dialogYesNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String msg = "";
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes = -1
                        Number idej = Data.Companies.getCurrentCompany(new WeakReference<>(PaymentSummary.this));
                        // The ids and amount come from the last refresh, not from a new query, so
                        // the liquidation covers exactly the rows the user saw.
                        boolean createLiquidation = PaymentUtils.createLiquidation(currentListPayments, currentAmount, idej);

                        msg = getResources().getString(R.string.liquidation_fail);
                        if (createLiquidation) {
                            msg = getResources().getString(R.string.liquidation_ok);
                            // Refreshing only on success removes the now-liquidated payments,
                            // since they no longer have idliquidacion -1. On failure the list and
                            // fields stay as they were.
                            refreshPaymentSummary();
                        }
                        // Mostramos mensaje
                        Toast.makeText(PaymentSummary.this, msg, Toast.LENGTH_LONG).show();

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No = -2
                        // Nada que hacer en este caso
                        break;
                }
            }
        };
    }


    /**
     * Queries the dated, unliquidated payments of the current company between the two dates. It
     * rebuilds the liquidation candidates and shows one row per payment method with its total.
     */
    public void refreshPaymentSummary() {

        // A new list and a zero total are set up first, so rows from a previous range never carry
        // over into the candidates.
        this.currentListPayments = new ArrayList<>();
        this.currentAmount = 0;


        Calendar startCal = Calendar.getInstance();
        startCal.setTime((Date) this.dateStart.getValue());
        // The start is moved to 00:00:00 and the end to 23:59:59 of their days, so both chosen
        // days are included in full.
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        Date dStart = startCal.getTime();
        // The fixed-width yyyy-MM-dd HH:mm:ss text sorts in the same order as time. This lets the
        // SQL >= and <= comparisons on fecha work as a date range when fecha uses the same format.
        String dateStartString = this.sdfDb.format(dStart);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime((Date) this.dateEnd.getValue());
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        Date dEnd = endCal.getTime();
        String dateEndString = this.sdfDb.format(dEnd);

        Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(this));

        String idEmpresa = idej.toString();

        PreventaSQLiteManager entity = (PreventaSQLiteManager) ContextManager.get("sqlite_local");

        List<String> params = new ArrayList<String>();
        // Aliasing id as _id gives the rows the key read back below. Only payments not yet linked
        // to a liquidation (idliquidacion=-1) are selected.
        String query = "select id as _id, denofp, importe, fecha, idliquidacion from vcobros where idej=? and fecha>=? and fecha<=? and idliquidacion=-1";
        params.add(idEmpresa);
        params.add(dateStartString);
        params.add(dateEndString);

        EntityResult result = entity.execRawQuery(query, params.toArray(new String[0]));

        Hashtable<String, Double> listPerCobro = new Hashtable<String, Double>();
        // Solo vamos a tener en cuenta los registros en los que tengamos fecha.
        for (int i = 0; i < result.calculateRecordNumber(); i++) {
            Hashtable<String, Object> data = result.getRecordValues(i);
            // A record without fecha is only reported with a toast. It is left out of the
            // candidates, the total and the grouped list.
            if (!data.containsKey("fecha")) {
                Toast.makeText(this, "OJO: El cobro: " + data.get("_id").toString() + "no tiene fecha, por favor contacte con el administrador de la aplicación.", Toast.LENGTH_LONG).show();
            } else {
                String forma = data.get("denofp").toString();
                String importe = data.get("importe").toString();

                // Datos de liquidación
                Object objLiq = data.get("idliquidacion");
                // The payment's own _id, not its idliquidacion, is what createLiquidation later
                // updates.
                Long idLiq = Long.parseLong(data.get("_id").toString());
                this.currentListPayments.add(idLiq);
                this.currentAmount += Double.parseDouble(importe);

                // Totals accumulate per denofp. For example, Efectivo rows 12.5 and 7.25 store
                // 12.5 first, then Utils.round(19.75, 2). currentAmount sums the same values
                // without that rounding.
                if (listPerCobro.containsKey(forma)) {
                    listPerCobro.put(forma, Utils.round(listPerCobro.get(forma) + Double.valueOf(importe), 2));
                } else {
                    listPerCobro.put(forma, Double.valueOf(importe));
                }
            }
        }


        EntityResult listMostrar = new EntityResult();

        // Hashtable iteration order is unspecified, so the payment methods may appear in any order
        // in the list.
        for (Map.Entry<String, Double> entry : listPerCobro.entrySet()) {
            Hashtable<String, String> entryMostrar = new Hashtable<String, String>();
            entryMostrar.put("denofp", entry.getKey());
            entryMostrar.put("importe", entry.getValue().toString());
            listMostrar.addRecord(entryMostrar, 0);
        }


        // Each record supplies denofp and importe as strings for the item layout. The adapter is
        // replaced, not updated, on each refresh.
        EntityResultViewAdapter adapter = new EntityResultViewAdapter(PaymentSummary.this, R.layout.comp_payment_summary_item, listMostrar);
        this.listSummary.setAdapter(adapter);

    }
}
