/*
 * Reuses the parent keypad for a price. onViewCreated binds the keys on rootView, then setValues
 * loads "value" and "codtarifa" from the arguments and selects the display. Its own textResult and
 * onClick(View) drive editing with the same replace-or-append rules, and a tap on the display
 * itself re-enters replace mode. Accept and cancel dismiss the dialog, then call the stored
 * listener as a CalculatorPriceConfirmationDialogFragmentListener.
 */
package com.brivivik.cocosales.components;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.interfaces.CalculatorPriceConfirmationDialogFragmentListener;
import com.brivivik.cocosales.util.Utils;

/**
 * Price variant of the keypad: accept reports the parsed value together with the rate code from
 * the arguments. Tapping the display selects it, and there is no unit button.
 */
public class CalculatorPriceFragmentDialog extends CalculatorFragmentDialog implements DialogInterface.OnClickListener {
    /**
     * Hides the inherited display field; the overridden registerCalcListeners, setValues and
     * onClick all use this one.
     */
    private TextView textResult;
    /**
     * Rate code from the arguments, "" when absent, and passed back unchanged on accept.
     */
    protected String codTarifa;

    public static CalculatorPriceFragmentDialog newInstance() {
        CalculatorPriceFragmentDialog dialog = new CalculatorPriceFragmentDialog();

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final float dscale = getResources().getDisplayMetrics().density;
        int width = this.width;

        // No show listener is set here; setValues selects the display so the first digit
        // replaces the initial text.
        rootView = inflater.inflate(getResourceLayout(), null, false);

        // No show listener is installed, so the parent's 281 dp width and text normalising do not
        // happen here.
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Does not call the parent's onViewCreated, so the parent's argument handling is skipped.
        // registerCalcListeners must come before setValues, which writes to the display it finds.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        registerCalcListeners();
        setValues();
    }

    @Override
    public void setValues() {
        Bundle arguments = getArguments();
        // Missing keys fall back to 0.0 and "", but the arguments bundle itself must exist.
        // Example: value 3.5 shows "3.5" selected, so typing 4 gives "4".
        Double value = arguments.getDouble("value", 0.0d);
        codTarifa =  arguments.getString("codtarifa", "");
        textResult.setText(Double.toString(value));
        textResult.setSelected(true);
    }

    @Override
    public void registerCalcListeners() {
        textResult = (TextView) rootView.findViewById(R.id.result);
        // The display itself is clickable, which is handled by the R.id.result branch.
        textResult.setOnClickListener(this);
        rootView.findViewById(R.id.num_0).setOnClickListener(this);
        rootView.findViewById(R.id.num_1).setOnClickListener(this);
        rootView.findViewById(R.id.num_2).setOnClickListener(this);
        rootView.findViewById(R.id.num_3).setOnClickListener(this);
        rootView.findViewById(R.id.num_4).setOnClickListener(this);
        rootView.findViewById(R.id.num_5).setOnClickListener(this);
        rootView.findViewById(R.id.num_6).setOnClickListener(this);
        rootView.findViewById(R.id.num_7).setOnClickListener(this);
        rootView.findViewById(R.id.num_8).setOnClickListener(this);
        rootView.findViewById(R.id.num_9).setOnClickListener(this);
        rootView.findViewById(R.id.num_C).setOnClickListener(this);
        rootView.findViewById(R.id.num_decrease).setOnClickListener(this);
        rootView.findViewById(R.id.num_increase).setOnClickListener(this);
        rootView.findViewById(R.id.num_negative).setOnClickListener(this);
        rootView.findViewById(R.id.num_point).setOnClickListener(this);
        rootView.findViewById(R.id.num_x).setOnClickListener(this);
        rootView.findViewById(R.id.but_accept).setOnClickListener(this);
        rootView.findViewById(R.id.but_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}

    @Override
    public void onClick(View v) {
        // Parsed once for accept and for the step and sign keys. Empty or partial text gives 0.0,
        // so accepting a cleared display reports 0.0.
        String result = textResult.getText().toString();
        Double value = 0.0d;
        try {
            value = Double.parseDouble(result);
        } catch (Exception e) {
        }

        int id = v.getId();
        if (id == R.id.but_accept) {  //Aceptar
            dismiss();
            // The stored listener is cast on accept and cancel, so it must implement
            // CalculatorPriceConfirmationDialogFragmentListener, or a ClassCastException is thrown
            // after dismissing.
            if (listener != null)
                ((CalculatorPriceConfirmationDialogFragmentListener)listener).onPositiveClick(value, codTarifa);
        } else if (id == R.id.but_cancel) {  //Cancelar
            dismiss();
            if (listener != null)
                ((CalculatorPriceConfirmationDialogFragmentListener)listener).onNegativeClick();
        } else if (id == R.id.num_0) {
            // Same rule as the parent: with "12.0" selected, 5 gives "5", then 0 gives "50".
            result = textResult.isSelected() ? "0" : result + "0";
            textResult.setSelected(false);
        } else if (id == R.id.num_1) {
            result = textResult.isSelected() ? "1" : result + "1";
            textResult.setSelected(false);
        } else if (id == R.id.num_2) {
            result = textResult.isSelected() ? "2" : result + "2";
            textResult.setSelected(false);
        } else if (id == R.id.num_3) {
            result = textResult.isSelected() ? "3" : result + "3";
            textResult.setSelected(false);
        } else if (id == R.id.num_4) {
            result = textResult.isSelected() ? "4" : result + "4";
            textResult.setSelected(false);
        } else if (id == R.id.num_5) {
            result = textResult.isSelected() ? "5" : result + "5";
            textResult.setSelected(false);
        } else if (id == R.id.num_6) {
            result = textResult.isSelected() ? "6" : result + "6";
            textResult.setSelected(false);
        } else if (id == R.id.num_7) {
            result = textResult.isSelected() ? "7" : result + "7";
            textResult.setSelected(false);
        } else if (id == R.id.num_8) {
            result = textResult.isSelected() ? "8" : result + "8";
            textResult.setSelected(false);
        } else if (id == R.id.num_9) {
            result = textResult.isSelected() ? "9" : result + "9";
            textResult.setSelected(false);
        } else if (id == R.id.num_C) {
            textResult.setSelected(true);
            result = "";
        } else if (id == R.id.num_decrease) {
            // Example: "50" becomes 49.0 via Utils.round(…, 2), shown as "49.0" and selected.
            result = Double.toString(Utils.round(value - 1.0, 2));
            textResult.setSelected(true);
        } else if (id == R.id.num_increase) {
            result = Double.toString(Utils.round(value + 1.0, 2));
            textResult.setSelected(true);
        } else if (id == R.id.num_negative) {
            result = Double.toString(Utils.round(value * -1.0, 2));
            textResult.setSelected(true);
        } else if (id == R.id.num_point) {
            // A second point is refused, but the tap still leaves replace mode.
            if (!result.contains("."))
                result += ".";
            textResult.setSelected(false);
        } else if (id == R.id.num_x) {
            if (result.length() > 0)
                result = result.substring(0, result.length() - 1);
            textResult.setSelected(false);
        } else if (id == R.id.result) {
            // Selects the display so the next digit replaces it.
            textResult.setSelected(true);
        } else {
            // Any other bound view leaves replace mode without changing the text.
            textResult.setSelected(false);
        }
        // Runs for every branch, including accept, cancel and the display tap, and writes the
        // text, changed or not.
        textResult.setText(result);
    }

    @Override
    public int getResourceLayout() {
        return R.layout.component_calculator_price;
    }

}
