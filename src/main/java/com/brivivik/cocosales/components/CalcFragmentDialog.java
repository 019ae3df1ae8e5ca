/*
 * Shows a numeric keypad dialog that starts from the "value" double in the fragment arguments and
 * edits it one key at a time in onClick(View). Setup runs in a fixed order. onCreateView inflates
 * the layout into panelCalc and installs a show listener. onViewCreated calls
 * registerCalcListeners and then writes the initial value, and the show listener later sizes the
 * window and normalises the text. The display's selected flag is shared state meaning the next
 * digit replaces the text instead of appending, and accept or cancel dismiss the dialog before
 * notifying the listener.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.util.Utils;

public class CalcFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Receives the accept or cancel outcome; while it is null those buttons only dismiss the
     * dialog.
     */
    private ConfirmationDialogFragmentListener listener;

    /**
     * Holds the value as text, and its selected flag marks replace-on-next-digit mode. It is
     * assigned in registerCalcListeners, so it stays null until onViewCreated has run.
     */
    protected TextView textResult;
    protected View panelCalc;

    protected int width = 336;

    public static CalcFragmentDialog newInstance() {
        CalcFragmentDialog dialog = new CalcFragmentDialog();
        return dialog;
    }

    /**
     * Casts the displayed CharSequence to String; the text is whatever the keys left, so it can be
     * empty or end in a point, such as "12.".
     */
    public String getValue() {
        return (String) textResult.getText();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setConfirmationDialogFragmentListener(ConfirmationDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final float dscale = getResources().getDisplayMetrics().density;
        // Runs once the window is showing: sets its width to 281 dp (843 px at density 3.0),
        // reparses the text so "7" becomes "7.0" and empty or unparseable text becomes "0.0", then
        // selects the display so the first digit replaces it.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final float dscale = getResources().getDisplayMetrics().density;
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width = (int) (281 * dscale);
                getDialog().getWindow().setAttributes(params);
                Double value = 0.0d;
                try {
                    value = Double.parseDouble(textResult.getText().toString());
                } catch (Exception e) {
                }
                textResult.setText("" + value);
                textResult.setSelected(true);
            }
        });
        // Kept in panelCalc because registerCalcListeners looks up every key from it.
        panelCalc = (View) inflater.inflate(getResourceLayout(), null, false);
        return panelCalc;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerCalcListeners();
        // Requires an arguments bundle; a missing "value" key reads as 0.0 and is shown as "0.0".
        Double value = getArguments().getDouble("value");
        textResult.setText(Double.toString(value));
    }

    /**
     * Must run before anything touches textResult. The unit button is bound here but has no branch
     * in onClick(View), so tapping it only rewrites the display unchanged.
     */
    public void registerCalcListeners() {
        textResult = panelCalc.findViewById(R.id.result);
        panelCalc.findViewById(R.id.num_0).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_1).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_2).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_3).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_4).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_5).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_6).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_7).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_8).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_9).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_C).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_decrease).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_increase).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_negative).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_point).setOnClickListener(this);
        panelCalc.findViewById(R.id.num_x).setOnClickListener(this);
        panelCalc.findViewById(R.id.but_unit).setOnClickListener(this);
        panelCalc.findViewById(R.id.but_accept).setOnClickListener(this);
        panelCalc.findViewById(R.id.but_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                listener.onPositiveClick();
            } else {
                listener.onNegativeClick();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The value is parsed up front for the step and sign keys; empty or partial text such as
        // "-" or "." falls back to 0.0.
        String result = textResult.getText().toString();
        Double value = 0.0d;
        try {
            value = Double.parseDouble(result);
        } catch (Exception e) {
        }

        int id = v.getId();
        // Accept and cancel dismiss first, then notify; the display text is left as it was.
        if (id == R.id.but_accept) {  //Aceptar
            dismiss();
            if (listener != null)
                listener.onPositiveClick();
        } else if (id == R.id.but_cancel) {  //Cancelar
            dismiss();
            if (listener != null)
                listener.onNegativeClick();
        } else if (id == R.id.num_0) {
            // A selected display is replaced: with "12.5" selected, 3 gives "3", then 4 gives
            // "34", because clearing the flag makes later digits append.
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
            // Clears to empty and selects, so a following step or sign key parses the empty text
            // as 0.0.
            textResult.setSelected(true);
            result = "";
        } else if (id == R.id.num_decrease) {
            // Step keys work from the parsed value: "34." parses as 34.0, and minus one gives 33.0
            // through Utils.round(…, 2), shown as "33.0". The display is then selected, so typing
            // starts afresh.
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
            // Backspace: "34.5" becomes "34."; on empty text nothing is removed.
            if (result.length() > 0)
                result = result.substring(0, result.length() - 1);
            textResult.setSelected(false);
        }
        // Every branch ends here, so unmatched keys rewrite the same text.
        textResult.setText(result);
    }


    public int getResourceLayout() {
        return R.layout.comp_calculator;
    }
}
