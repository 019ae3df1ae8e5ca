/*
 * Shows one payment record (a map read through the keys "id", "estado" and "fecha") in the detail
 * layout and lists the documents linked to it from the local SQLite table cobrosdocumentos. The
 * record is loaded in onViewCreated, either from PaymentDetailActivity's intent extra or from the
 * fragment arguments, or later through onItemSelected. Both paths run formatDate, setValues,
 * setAssociatedDocs and configurePaymentButtons in that order. The values field is shared state
 * that the button listeners read when clicked, so they act on whichever record was loaded last.
 * Sending runs SyncUpDocumentTask for the record id, and deleting asks for confirmation before
 * calling PaymentUtils.deletePayment and going back to the list.
 */
package com.brivivik.cocosales.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncUpDocumentTask;
import com.valrotia.mobile.activity.BasicActivity;
import com.valrotia.mobile.activity.fragment.BasicFragment;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.field.TextDataField;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as a list-selection receiver, so a host activity can push a newly chosen payment into
 * an already shown detail pane.
 */
public class PaymentDetailFragment extends BasicFragment implements PaymentListFragment.Callbacks {

    protected SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
    /**
     * Display layout for dates. The HH pattern gives hours 0 to 23, so midnight shows as 00:00.
     */
    protected SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
    protected SimpleDateFormat sdfFormattedNoHour = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    /**
     * Storage layout parsed by formatDate. It has no explicit locale, so the device default locale
     * applies.
     */
    protected SimpleDateFormat sdfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Current payment record, or null until one is loaded. Each load replaces it, and formatDate
     * rewrites its "fecha" entry in place.
     */
    protected Map<Object, Object> values;
    protected Button butSyncupPayment, butDeletePayment;

    protected ListView listSummary;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below use rootView right after this call, so they depend on
        // super.onCreateView having set it.
        View base = super.onCreateView(inflater, container, savedInstanceState);

        butSyncupPayment = (Button) rootView.findViewById(R.id.syncup_payment);
        butSyncupPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The Handler is built on the clicking (UI) thread, so the work runs in a later
                // turn of its message loop and reads values at that moment.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final String recordIds = values.get("id").toString();
                        final Intent basic = new Intent(getActivity(), BasicActivity.class);
                        // The anonymous subclass overrides syncUpOK so that a successful send
                        // marks the on-screen state as "ENVIADO" and then opens the payment list.
                        SyncUpDocumentTask task = new SyncUpDocumentTask(getActivity(), null, recordIds) {
                            @Override
                            protected void syncUpOK() {
                                // The state field is updated through runOnUiThread, so the view is
                                // touched on the UI thread whichever thread calls syncUpOK.
                                PaymentDetailFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextDataField) PaymentDetailFragment.this.rootView.findViewById(R.id.state)).setValue("ENVIADO");
                                    }
                                });
                                Intent intent = new Intent(PaymentDetailFragment.this.getActivity(), PaymentListActivity.class);
                                PaymentDetailFragment.this.startActivity(intent);
                            }
                        };
                        task.execute(basic);
                    }
                });
            }
        });
        butDeletePayment = (Button) rootView.findViewById(R.id.delete_payment);
        butDeletePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positive button's listener does nothing, so "Volver al cobro" only closes
                // the dialog through AlertDialog's default dismissal.
                AlertDialog.Builder builder = new AlertDialogButtons(getActivity(), R.style.CocoThemeWaitDialog);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                builder.setPositiveButton("Volver al cobro", listener);
                // The confirmation text is built from the question_delete_payment string with the
                // payment id as its format argument.
                String diag = getActivity().getResources().getString(R.string.question_delete_payment, values.get("id").toString());
                builder.setMessage(diag);
                // Deletion is tied to the negative button. The list activity is reached with
                // navigateUpTo only when deletePayment reports success, and a failure leaves the
                // user on this screen with an error toast.
                builder.setNegativeButton("Eliminar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (PaymentUtils.deletePayment(values.get("id").toString(), null)) {
                            Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity()));
                            NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), PaymentListActivity.class));
                            Toast.makeText(getActivity(), "Cobro borrado correctamente", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Error borrando cobro", Toast.LENGTH_LONG).show();
                        }

                    }
                });
                AlertDialog alertDialog = builder.create();
                // getWindow is used only after create(), when the dialog's window exists. The
                // layout and gravity are set before show().
                alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                alertDialog.getWindow().setGravity(Gravity.CENTER);
                alertDialog.show();
            }
        });
        listSummary = rootView.findViewById(R.id.list_summary);
        return base;
    }

    @Override
    public int getResourceViewId() {
        return R.layout.fragment_payment_detail;
    }

    /**
     * Returns the cobrosdocumentos rows for the current company (idej) and this payment (cobro).
     * The row id is aliased to _id because CursorAdapter needs a column with that name. Both
     * arguments are bound as strings via toString, so a null id throws.
     */
    public Cursor executeRawQuery(SQLiteDatabase localDb, Object id, WeakReference<Context> context) {
        Cursor result = localDb.rawQuery("select id as _id,documento,importe from cobrosdocumentos where idej = ? and cobro = ? ", new String[]{Data.Companies.getCurrentCompany(context).toString(),id.toString()});
        return result;
    }

    public void setAssociatedDocs(Object id,WeakReference<Context> context ){
        // Reads from the database of the PreventaSQLiteManager registered in ContextManager under
        // "sqlite_local".
        Cursor resultCursor = executeRawQuery(((PreventaSQLiteManager) ContextManager.get("sqlite_local")).getApplicationDatabase(), id, context);
        String[] columns = new String[]{"documento", "importe"};
        int[] fields = new int[]{R.id.document, R.id.amount}; //Id del layout item.
        // Maps documento to R.id.document and importe to R.id.amount. Flags 0 turns off automatic
        // requery.
        SimpleCursorAdapter ca = new SimpleCursorAdapter(getActivity(), R.layout.comp_fragment_associated_paymennt_doc_item, resultCursor, columns, fields, 0);
        // changeCursor(null) closes the previous adapter's cursor before the new adapter replaces
        // it, so repeated selections do not leave cursors open.
        if (listSummary.getAdapter() instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter) listSummary.getAdapter()).changeCursor(null);
        }
        listSummary.setAdapter(ca);
        if (resultCursor != null) {
            ca.swapCursor(resultCursor);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Inside PaymentDetailActivity the record comes from the intent extra. Otherwise it is
        // read from the arguments, which hold the map under "record".
        if (this.getActivity() instanceof PaymentDetailActivity
                && this.getActivity().getIntent().getSerializableExtra("record") instanceof Map) {
            this.values = (Map<Object, Object>) this.getActivity().getIntent().getSerializableExtra("record");
        } else if (this.getArguments() != null) {
            Bundle record = this.getArguments();
            if (record != null) {
                if (record.containsKey("record")) {
                    this.values = (Map<Object, Object>) record.get("record");
                }
            }
        }
        // Runs before setValues so the "fecha" field shows the display layout instead of the
        // stored one.
        formatDate();
        if (this.values != null) {
            this.setValues(this.values);
            this.setAssociatedDocs(this.values.get("id"), new WeakReference<Context>(getActivity()));
        }
        // Called even when no record was found, so both buttons end up hidden in that case.
        configurePaymentButtons();

    }

    @Override
    public void onItemSelected(Bundle payment) {
        // A Bundle without "record" leaves values null. setValues and setAssociatedDocs are then
        // skipped, and configurePaymentButtons hides both buttons.
        this.values = (Map<Object, Object>) payment.get("record");
        formatDate();
        if (this.values != null) {
            this.setValues(this.values);
            this.setAssociatedDocs(this.values.get("id"),new WeakReference<Context>(getActivity()));
        }
        configurePaymentButtons();
    }

    /**
     * Case by case: null hides both buttons. An empty map is hidden by the first check and again
     * by the second, because its missing estado is not "PENDIENTE". Only estado "PENDIENTE" shows
     * both buttons.
     */
    public void configurePaymentButtons() {

        // Without a payment record there is nothing to send or delete.
        if (values == null || values.isEmpty()) {
            butDeletePayment.setVisibility(View.GONE);
            butSyncupPayment.setVisibility(View.GONE);
        }
        if (values != null) {
            // Comparing from the literal side means a missing or null estado counts as not
            // pending, with no NullPointerException.
            if (!"PENDIENTE".equals(values.get("estado"))) {
                butSyncupPayment.setVisibility(View.GONE);
                butDeletePayment.setVisibility(View.GONE);
            } else {
                butSyncupPayment.setVisibility(View.VISIBLE);
                butDeletePayment.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns a stored value such as yyyy-MM-dd HH:mm:ss into dd/MM/yyyy HH:mm, dropping the
     * seconds. A value that does not match sdfDb, for example one already formatted by an earlier
     * call, throws inside the try. The exception is printed and the value is left unchanged.
     */
    public void formatDate() {
        if (this.values != null && this.values.containsKey("fecha")) {
            try {
                Date validUntil = sdfDb.parse(values.get("fecha").toString());
                String validUntilFormatted = sdfFormatted.format(validUntil);
                values.put("fecha", validUntilFormatted);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
