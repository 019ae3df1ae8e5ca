/*
 * Collects a contact description and a rate choice in a dialog and reports them on accept.
 * onCreateView inflates the form. onViewCreated finds the description field by tag and the rate
 * combo by id, then binds accept and cancel. Accept dismisses and passes the combo's "codex"
 * column and the description to the nested listener; cancel dismisses and calls onNegativeClick.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.field.TextDataField;

public class ContactFragmentDialog extends DialogFragment implements View.OnClickListener {
    private ConfirmationDialogFragmentListener listener;

    protected TextDataField textDescContact;
    protected ExtendedReferenceComboDataField comboRate;
    private View panelContact;


    public static ContactFragmentDialog newInstance() {
        return new ContactFragmentDialog();
    }

    public String getDescValue() {
        // A null description becomes "", so this getter never returns null.
        return textDescContact.getValue() == null ? "" : textDescContact.getValue().toString();
    }

    public String getCodTarifaValue() {
        // Cast to String from the combo's "codex" column value.
        return (String) comboRate.getValueColumn("codex");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.but_accept) {  //Aceptar
            dismiss();
            if (listener != null) {
                // Dismisses first; the values are then read through the field references this
                // fragment still holds.
                listener.onPositiveClick(getCodTarifaValue(), getDescValue());
            }
        } else if (id == R.id.but_cancel) {  //Cancelar
            dismiss();
            if (listener != null) {
                listener.onNegativeClick();
            }
        }
    }

    public void registerListeners() {
        panelContact.findViewById(R.id.but_accept).setOnClickListener(this);
        panelContact.findViewById(R.id.but_cancel).setOnClickListener(this);
    }

    public void setConfirmationDialogFragmentListener(ConfirmationDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated through the activity's inflater with no parent, so getActivity() must be
        // non-null here.
        panelContact = getActivity().getLayoutInflater().inflate(R.layout.comp_contact_fragment, null);

        return panelContact;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must carry the "description_contact" tag and the rate_combo id, because both
        // getters read through these references.
        textDescContact = (TextDataField) panelContact.findViewWithTag("description_contact");
        comboRate = (ExtendedReferenceComboDataField) panelContact.findViewById(R.id.rate_combo);

        registerListeners();
    }

    public interface ConfirmationDialogFragmentListener {
        void onPositiveClick(String codtarifa, String descContact);

        void onNegativeClick();
    }
}
