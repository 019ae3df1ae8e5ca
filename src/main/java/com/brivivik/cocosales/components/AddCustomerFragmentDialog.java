/*
 * Shows a dialog form for a new customer and, on OK, stores the customer in the local SQLite
 * database. onCreateDialog inflates the form and builds the dialog through AlertDialogButtons, and
 * when the dialog shows it preloads the discount field with 0. The OK handler calls
 * insertCustomer, then reports the result and on success navigates up to the customer list.
 * insertCustomer reads each input by its view tag, rejects a missing name or tariff and fills
 * defaults for the optional fields. Inside one transaction it then takes the next "C" series
 * number, inserts the row through the "EClientes" entity and advances the counter. The cancel
 * button is routed through onClick to an optional listener.
 */
package com.brivivik.cocosales.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.customer.CustomerListActivity;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.series.SerieUtils;
import com.brivivik.cocosales.sync.SyncDownTask;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.valrotia.mobile.field.PhoneDataField;
import com.valrotia.mobile.field.ReferenceComboDataField;
import com.valrotia.mobile.field.TextDataField;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Add customer fragment creation dialog
 */
public class AddCustomerFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener {


    public static AddCustomerFragmentDialog newInstance() {
        AddCustomerFragmentDialog f = new AddCustomerFragmentDialog();
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Listener needed to receive events from this fragment
     */
    private ConfirmationDialogFragmentListener listener;

    /**
     * Interface needed to return the operation result
     */
    public interface ConfirmationDialogFragmentListener {
        public void onPositiveClick();

        public void onNegativeClick();
    }

    /**
     * Sets the ConfirmationDialogFragment.ConfirmationDialogFragmentListener implementer
     *
     * @param listener
     */
    public void setConfirmationDialogFragmentListener(ConfirmationDialogFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Inflated form; insertCustomer looks up every input in it, so it must be set by
     * onCreateDialog before OK is pressed.
     */
    private View panelCustomer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        panelCustomer = inflater.inflate(R.layout.comp_add_customer_fragment, null);

        // The positive button has its own anonymous listener, so only the cancel button reaches
        // this class's onClick.
        AlertDialog dialog = new AlertDialogButtons(getActivity())
                .setIcon(android.R.drawable.btn_star)
                .setView(panelCustomer)
                .setTitle(R.string.new_customer_panel_title)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // insertCustomer yields Boolean.TRUE on success, Boolean.FALSE when
                        // validation fails and null on a database error. The autoboxed true it
                        // returns is the cached Boolean.TRUE, so the identity check holds.
                        Object ok = insertCustomer();

                        if (ok == Boolean.TRUE) {
                            Toast.makeText(getActivity(), "Nuevo cliente creado correctamente", Toast.LENGTH_SHORT).show();
                            NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), CustomerListActivity.class));
                        } else {
                            Toast.makeText(getActivity(), "Error creando cliente", Toast.LENGTH_LONG).show();
                        }

                    }
                })
                .create();

        // Runs once the dialog's views exist: the discount field gets a phone-style numeric
        // keyboard and starts at 0.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                TextDataField dtoControl = (TextDataField) panelCustomer.findViewWithTag("dto");
                ((EditText) dtoControl.getDataField()).setRawInputType(InputType.TYPE_CLASS_PHONE);
                dtoControl.setValue(new Integer(0));
            }
        });

        return dialog;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }


    protected Object insertCustomer() {

        SQLiteDatabase db = null;
        Boolean ok = false;

        // Keys are column names and match the view tags used to read each field. Hashtable.put
        // throws on a null value, so every optional value below is either guarded or replaced with
        // an empty string.
        Hashtable<Object, Object> atts = new Hashtable<Object, Object>();
        Object nombre = ((TextDataField) panelCustomer.findViewWithTag("nomcom")).getValue();

        // Check if dialog is valid
        if (nombre == null || nombre.toString().length() == 0) {
            Utils.showConfirmDialog(getActivity(), "El nombre completo del cliente no puede estar vacío.");
            return Boolean.FALSE;
        }

        // Nombre comercial
        atts.put("nomcom", nombre);
        // CIF
        Object cif = ((TextDataField) panelCustomer.findViewWithTag("cif")).getValue();
        // The CIF is added only when present; the other optional fields are stored as an empty
        // string instead.
        if (cif != null) {
            atts.put("cif", cif);
        }

        // Tarifa
        Object tarifa = ((ReferenceComboDataField) panelCustomer.findViewWithTag("codtarifa")).getValue();
        // Check if tariff is valid
        if (tarifa == null || tarifa.toString().length() == 0) {
            Utils.showConfirmDialog(getActivity(), "El cliente debe tener asociada una tarifa.");
            return Boolean.FALSE;
        }
        atts.put("codtarifa", tarifa);

        // Grupo
        Object grupo = ((ReferenceComboDataField) panelCustomer.findViewWithTag("idgrupo")).getValue();
        // Check if group is valid
        if (grupo == null || grupo.toString().length() == 0) {
            // Unlike name and tariff, a missing group does not stop the insert: after the notice,
            // the customer is stored with an empty group id.
            Utils.showConfirmDialog(getActivity(), "El cliente debería pertenecer al menos a un grupo para que sea más fácil clasificarlo. Se añadirá perteneciendo al grupo 'TODOS'");
            grupo = "";
        }

        atts.put("idgrupo", grupo);

        // Empresa
        Number codidej = Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity()));
        // The company comes from the current company setting, not from the form.
        atts.put("idej", codidej);

        // Legal name
        Object legalName = ((TextDataField) panelCustomer.findViewWithTag("nomfis")).getValue();
        // TODO Check if is required field !!!
        atts.put("nomfis", legalName != null ? legalName : "");

        // DTO
        Object dto = ((TextDataField) panelCustomer.findViewWithTag("dto")).getValue();

        Double dblDto;

        // Any parse failure falls back to 0. For example, "12.5" becomes 12.5, while "12,5", an
        // empty field or a null value all become 0.0.
        try {
            dblDto = Double.parseDouble(dto.toString());
        } catch (Exception e) {
            dblDto = 0d;
        }
        atts.put("dto", dblDto);


        // Address
        Object address = ((TextDataField) panelCustomer.findViewWithTag("direccion")).getValue();
        // TODO Check if is required field !!!
        atts.put("direccion", address != null ? address : "");

        // poblacion
        Object poblacion = ((TextDataField) panelCustomer.findViewWithTag("poblacion")).getValue();
        // TODO Check if is required field !!!
        atts.put("poblacion", poblacion != null ? poblacion : "");

        // cpostal
        Object cpostal = ((TextDataField) panelCustomer.findViewWithTag("cpostal")).getValue();
        // TODO Check if is required field !!!
        atts.put("cpostal", cpostal != null ? cpostal : "");

        // tlf
        Object tlf = ((PhoneDataField) panelCustomer.findViewWithTag("tlf")).getValue();
        // TODO Check if is required field !!!
        atts.put("tlf", tlf != null ? tlf : "");

        // movil
        Object mobile = ((PhoneDataField) panelCustomer.findViewWithTag("movil")).getValue();
        // TODO Check if is required field !!!
        atts.put("movil", mobile != null ? mobile : "");

        // estado
        atts.put("estado", "PENDIENTE");
        // solo_barrido
        atts.put("solo_barrido", "");
        // email
        atts.put("email", "");
        // fpago
        atts.put("fpago", "");

        long startTime = System.currentTimeMillis();
        EntityResult res = new EntityResult();
        try {

            // The series lookup, the insert and the counter increment share this one transaction.
            // A failure in any of them rolls back all three, so the counter is not advanced for a
            // customer that was never stored.
            db = ((SqlliteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();

            // start a transaction
            db.beginTransaction();

            db.inTransaction();

            // Document number counter
            Integer counter = SerieUtils.getDocumentCounter(db, "C", new WeakReference<Context>(getActivity()));
            // Both the counter and the formatted number are read for series "C" before the insert.
            // The counter read here is the value passed to incrementDocumentCounter afterwards.
            String docNumber = SerieUtils.getDocumentSerieNumber(db, "C", new WeakReference<Context>(getActivity()));
            atts.put("codex", docNumber);

            // Inserts through the entity registered as "EClientes" in ContextManager, under the
            // current session and on the transaction's database.
            res = ((LocalEntity) ContextManager.get("EClientes")).insert(atts, ContextManager.getSessionId(), db);

            SerieUtils.incrementDocumentCounter(db, "C", counter, new WeakReference<Context>(getActivity()));

            // Reached only when every step above succeeded; without it, endTransaction in the
            // finally block rolls the work back.
            db.setTransactionSuccessful();

            long endTime = System.currentTimeMillis();

            long total = (endTime - startTime) / 1000;


            ok = true;

        } catch (Exception ex) {
            // On failure the error is logged and shown, and null is returned, which the OK handler
            // treats as an error. The finally block still ends the transaction, rolling it back.
            Log.e(SyncDownTask.class.getName()+": "+db, ex.getMessage());

            ok = false;
            res.setCode((ok ? 0 : 1));
            Toast.makeText(getActivity(), "Error creando cliente" + ex, Toast.LENGTH_LONG).show();
            res.setMessage(ex.getMessage());
            return null;

        } finally {

            db.endTransaction();

        }

        return ok;
    }

    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     * <p>
     * Delegates event DialogInterface's onClick to the current designated ConfirmationDialogFragmentListener
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no listener set, clicks are ignored. Any button other than positive is reported as
        // a negative click. On versions where AlertDialogButtons swaps the buttons, the cancel
        // button is registered in the positive slot and arrives here as BUTTON_POSITIVE.
        if (this.listener != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    this.listener.onPositiveClick();
                    break;
                default:
                    this.listener.onNegativeClick();
                    break;
            }
        }

    }
}
