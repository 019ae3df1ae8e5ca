/*
 * Shows a numeric keypad dialog for editing a percentage discount on a value, with a live preview
 * of the result. The caller puts value, discount, max_discount, value_orig, cost_price and uds
 * into the arguments. onViewCreated binds the labels through registerListeners, fills them, and
 * then hides rows through configureVisibilityDiscountPanel according to
 * allowedExtendedDiscountInfo and shared preferences. Each key press in onClick(View) edits the
 * discount text and recomputes the discounted result and the per-unit margin. Accepting goes
 * through onClick(DialogInterface, int), which checks the maximum discount in extended mode before
 * it dismisses the dialog and hands the parsed percentage to the listener.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;

public class DiscountFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Bound by registerListeners from the inflated panel, so they stay null until onViewCreated
     * has run; getValue and both onClick methods need them.
     */
    protected TextView textCostPrice, textMargin, textResult, textValue, textDiscount, textMaxDiscount, textMarginType;
    /**
     * Chooses which rows configureVisibilityDiscountPanel hides and turns on the max_discount
     * check when accepting. Set it through setAllowedExtendedDiscountInfo before the view is
     * created, as DiscountLineField does.
     */
    protected boolean allowedExtendedDiscountInfo = false;

    /**
     * May stay null. With no listener, accepting does nothing at all, while cancelling still
     * dismisses the dialog.
     */
    private ConfirmationDialogFragmentListener listener;


    private View panelDiscount;

    public static DiscountFragmentDialog newInstance() {
        return new DiscountFragmentDialog();
    }

    /**
     * Returns the discount label's text as typed, which may be empty or end in a point, not a
     * parsed number.
     */
    public String getValue(){
        return (String) textDiscount.getText();
    }

    /**
     * onPositiveClick receives the accepted discount percentage; onNegativeClick fires for the
     * cancel button or the negative dialog button.
     */
    public interface ConfirmationDialogFragmentListener {
        void onPositiveClick(double value);

        void onNegativeClick();
    }

    public DiscountFragmentDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected void configureVisibilityDiscountPanel(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (allowedExtendedDiscountInfo){
            if (!sharedPref.getBoolean("PERMITIR_DTO_EXTENDIDO",SyncDownSettings.DEFAULT_PERMITIR_DTO_EXTENDIDO)) {
                panelDiscount.findViewById(R.id.cost_price_header).setVisibility(View.GONE);
                panelDiscount.findViewById(R.id.margin_header).setVisibility(View.GONE);
                panelDiscount.findViewById(R.id.cost_price).setVisibility(View.GONE);
                panelDiscount.findViewById(R.id.margin).setVisibility(View.GONE);
                panelDiscount.findViewById(R.id.row_margin_type_header).setVisibility(View.GONE);
            } else {
                if (sharedPref.getString("TIPO_MARGEN","NINGUNO").equals("NINGUNO")){
                    panelDiscount.findViewById(R.id.row_margin_type_header).setVisibility(View.GONE);
                    panelDiscount.findViewById(R.id.margin_header).setVisibility(View.GONE);
                    panelDiscount.findViewById(R.id.margin).setVisibility(View.GONE);
                }
                if (sharedPref.getBoolean("PERMITIR_OFUSCAR_DTO_EXTENDIDO",SyncDownSettings.DEFAULT_OFUSCAR_DTO_EXTENDIDO)){
                    panelDiscount.findViewById(R.id.margin_header).setVisibility(View.GONE);
                    panelDiscount.findViewById(R.id.margin).setVisibility(View.GONE);
                    panelDiscount.findViewById(R.id.max_discount_header).setVisibility(View.GONE);
                    panelDiscount.findViewById(R.id.max_discount).setVisibility(View.GONE);
                }
            }
        } else { // discount
            panelDiscount.findViewById(R.id.row_margin_type_header).setVisibility(View.GONE);
            panelDiscount.findViewById(R.id.row_result_cost_price_header).setVisibility(View.GONE);
            panelDiscount.findViewById(R.id.row_result_cost_price).setVisibility(View.GONE);
        }
    }

    public void setConfirmationDialogFragmentListener(ConfirmationDialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fixes the window width at 281 dp once the dialog is shown; at density 2.0 that is
        // (int)(281 * 2.0) = 562 pixels, and the height is left unchanged.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                float density = DiscountFragmentDialog.this.getResources().getDisplayMetrics().density;
                int width = (int) (281f * density);
                WindowManager.LayoutParams wmlp = DiscountFragmentDialog.this.getDialog().getWindow().getAttributes();
                wmlp.width = width;
                DiscountFragmentDialog.this.getDialog().getWindow().setAttributes(wmlp);
            }
        });

        LayoutInflater factory = this.getActivity().getLayoutInflater();
        // Inflated without a parent, so the root's own layout params are not applied and the width
        // comes from the show listener instead. Every lookup in this class searches panelDiscount.
        panelDiscount = factory.inflate(R.layout.comp_discount, null, false);
        return panelDiscount;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first, because it binds the labels that the next lines write to.
        this.registerListeners();


        textValue.setText(Double.toString(getArguments().getDouble("value")));
        double discount = getArguments().getDouble("discount");
        textDiscount.setText(Double.toString(discount));
        // A missing max_discount means 100.0, so any discount up to the whole value is allowed;
        // both click handlers use the same default.
        double maxDiscount = getArguments().getDouble("max_discount", 100.0);
        textMaxDiscount.setText(Double.toString(maxDiscount));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String marginType = sharedPref.getString("TIPO_MARGEN","NINGUNO");
        textMarginType.setText(marginType);

        double resultValue = getArguments().getDouble("value_orig");
        textResult.setText(Double.toString(resultValue));
        double costPrice = getArguments().getDouble("cost_price");
        textCostPrice.setText(Double.toString(costPrice));
        double uds = getArguments().getDouble("uds");
        // The margin uses the unit price of the discounted total: value_orig 85.0 over uds 5.0
        // gives 17.0 per unit. That price goes with cost_price to Utils.calculateMargin, and the
        // result is rounded to two decimals.
        double priceUd= resultValue /uds;
        double margin = Utils.round(Utils.calculateMargin(getActivity(),priceUd,costPrice),2);
        textMargin.setText(Double.toString(margin));

        // obfuscate information
        if (sharedPref.getBoolean("PERMITIR_OFUSCAR_DTO_EXTENDIDO",
                SyncDownSettings.DEFAULT_OFUSCAR_DTO_EXTENDIDO)){
            // Overwrites the cost-price label filled just above, so it has to come after that
            // line.
            obfuscateInfo(costPrice,maxDiscount,margin);
        }
        this.configureVisibilityDiscountPanel();
    }

    /**
     * Packs the figures into the one cost-price label: cost, then C/, maximum discount, D, and,
     * only when TIPO_MARGEN is not NINGUNO, /, margin and M. For example, 12.5, 20.0 and 30.0 give
     * 12.5C/20.0D/30.0M with a margin type and 12.5C/20.0D with NINGUNO.
     */
    public void obfuscateInfo(double costPrice, double maxDiscount,double margin ){
        String info = Double.toString(costPrice);
        info += "C/";
        info+= Double.toString(maxDiscount);
        info += "D";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!sp.getString("TIPO_MARGEN","NINGUNO").equals("NINGUNO")){
            info += "/";
            info+= Double.toString(margin);
            info += "M";
        }
        textCostPrice.setText(info);
    }

    /**
     * Besides caching the labels, wires every keypad key and the accept and cancel buttons to
     * onClick(View). It relies on panelDiscount already being inflated by onCreateView.
     */
    public void registerListeners() {
        // text result
        textResult = (TextView) panelDiscount.findViewById(R.id.result);
        textValue = (TextView) panelDiscount.findViewById(R.id.value);
        textMaxDiscount = (TextView) panelDiscount.findViewById(R.id.max_discount);
        textDiscount = (TextView) panelDiscount.findViewById(R.id.discount);
        textCostPrice = (TextView) panelDiscount.findViewById(R.id.cost_price);
        textMargin = (TextView) panelDiscount.findViewById(R.id.margin);
        textMarginType = (TextView) panelDiscount.findViewById(R.id.margin_type);
        // calculators buttons

        panelDiscount.findViewById(R.id.num_0).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_1).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_2).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_3).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_4).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_5).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_6).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_7).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_8).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_9).setOnClickListener(this);

        panelDiscount.findViewById(R.id.num_C).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_decrease).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_increase).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_negative).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_point).setOnClickListener(this);
        panelDiscount.findViewById(R.id.num_x).setOnClickListener(this);

        // accept and cancel buttons
        panelDiscount.findViewById(R.id.but_accept).setOnClickListener(this);
        panelDiscount.findViewById(R.id.but_cancel).setOnClickListener(this);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.listener != null) {
            // Any button other than BUTTON_NEGATIVE counts as acceptance.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                listener.onNegativeClick();
            } else {
                double value = 0;
                if (textDiscount.getText() != null && textDiscount.getText().length() > 0) {
                    try {
                        value = Double.parseDouble(textDiscount.getText().toString());
                    } catch (NumberFormatException e) {
                        value = 0;
                    }
                }

                if (allowedExtendedDiscountInfo) {
                    double maxDiscount = getArguments().getDouble("max_discount", 100.0);
                    double actualDiscount = 0.0;
                    if (textDiscount.getText() != null && textDiscount.getText().length() > 0) {
                        try {
                            actualDiscount = Double.parseDouble(textDiscount.getText().toString());
                        } catch (NumberFormatException e) {
                            actualDiscount = 0.0;
                        }
                    }
                    if (actualDiscount > maxDiscount) {
                        Utils.showConfirmDialog(this.getActivity(), this.getActivity().getResources().getString(R.string.discount_not_allowed, String.valueOf(maxDiscount)));
                        return;
                    } else {
                        value = actualDiscount;
                    }
                }
                this.dismiss();
                this.listener.onPositiveClick(value);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Starts from the current labels: the result, the discount without a trailing %, and the
        // base value. The three parses share one try, so a bad value text also leaves result and
        // price at 0. The price default matters only to the step and sign keys, because the
        // discount is parsed again further down.
        String text1 = textResult.getText().toString();
        String text2 = textDiscount.getText().toString();
        // value without the %
        if (text2.contains("%")) {
            text2 = text2.substring(0, text2.length() - 1);
        }
        String valueTxt = textValue.getText().toString();
        Double value = 0D;
        Double result = 0D;
        Double price = 0D;
        try {
            value = Utils.round(Double.parseDouble(valueTxt), 2);
            result = Utils.round(Double.parseDouble(text1), 2);
            price = Utils.round(Double.parseDouble(text2), 2);
        } catch (Exception e) {
        }
        if (v.getId() == R.id.but_accept) {
            // Accepting goes through the checks of onClick(DialogInterface, int), which dismisses
            // the dialog and sends the discount shown only when it is allowed.
            this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);


        } else if (v.getId() == R.id.but_cancel) {
            this.dismiss();
            if (this.listener != null) {
                this.listener.onNegativeClick();
            }
        } else if (v.getId() == R.id.num_0) {
            // While the result label is selected, a digit starts a new discount instead of being
            // appended. Every press ends by clearing that selection, so only the first digit after
            // a selection replaces the text. The other digit keys follow the same rule.
            if (textResult.isSelected()) {
                text2 = "0";
            } else {
                text2 += "0";
            }

        } else if (v.getId() == R.id.num_1) {
            if (textResult.isSelected()) {
                text2 = "1";
            } else {
                text2 += "1";
            }
        } else if (v.getId() == R.id.num_2) {
            if (textResult.isSelected()) {
                text2 = "2";
            } else {
                text2 += "2";
            }
        } else if (v.getId() == R.id.num_3) {
            if (textResult.isSelected()) {
                text2 = "3";
            } else {
                text2 += "3";
            }
        } else if (v.getId() == R.id.num_4) {
            if (textResult.isSelected()) {
                text2 = "4";
            } else {
                text2 += "4";
            }
        } else if (v.getId() == R.id.num_5) {
            if (textResult.isSelected()) {
                text2 = "5";
            } else {
                text2 += "5";
            }
        } else if (v.getId() == R.id.num_6) {
            if (textResult.isSelected()) {
                text2 = "6";
            } else {
                text2 += "6";
            }
        } else if (v.getId() == R.id.num_7) {
            if (textResult.isSelected()) {
                text2 = "7";
            } else {
                text2 += "7";
            }
        } else if (v.getId() == R.id.num_8) {
            if (textResult.isSelected()) {
                text2 = "8";
            } else {
                text2 += "8";
            }
        } else if (v.getId() == R.id.num_9) {
            if (textResult.isSelected()) {
                text2 = "9";
            } else {
                text2 += "9";
            }
        } else if (v.getId() == R.id.num_C) {
            // Clears the discount; the empty text then parses as 0, so the result goes back to the
            // full value.
            text2 = "";
        } else if (v.getId() == R.id.num_decrease) {
            // The step and sign keys work on the parsed discount rather than on the text: 15
            // becomes 14.0, 16.0 or -15.0, and the text is replaced by that form.
            text2 = Double.toString(Utils.round(price - 1, 2));
        } else if (v.getId() == R.id.num_increase) {
            text2 = Double.toString(Utils.round(price + 1, 2));
        } else if (v.getId() == R.id.num_negative) {
            text2 = Double.toString(Utils.round(price * (-1), 2));
        } else if (v.getId() == R.id.num_point) {
            // A second point would leave the text unparseable, so the key is ignored once a point
            // is present.
            if (!text2.contains(".")) {
                text2 += ".";
            }

        } else if (v.getId() == R.id.num_x) {

            if (text2.length() > 0) {
                text2 = text2.substring(0, text2.length() - 1);
            }
        }
        try {
            // Text that does not parse, such as an empty text or a lone point, counts as a 0
            // discount for the preview, while the label keeps the text as typed.
            price = Utils.round(Double.parseDouble(text2), 2);
        } catch (Exception e) {
            price = 0d;
        }
        textDiscount.setText(text2);
        // change result at the same time

        result = Utils.round(value - (price / 100 * value), 2);

        textResult.setText(result.toString());
        // Clears the selection so the next digit is appended instead of replacing the text.
        textResult.setSelected(false);
        double costPrice = getArguments().getDouble("cost_price");
        textCostPrice.setText(Double.toString(costPrice));
        // calculate margin
        double uds = getArguments().getDouble("uds");
        double priceUd= result/uds;
        double margin = Utils.round(Utils.calculateMargin(getActivity(),priceUd,costPrice),2);
        textMargin.setText(Double.toString(margin));
        // obfuscate information
        double maxDiscount = getArguments().getDouble("max_discount", 100.0);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp.getBoolean("PERMITIR_OFUSCAR_DTO_EXTENDIDO", SyncDownSettings.DEFAULT_OFUSCAR_DTO_EXTENDIDO)){
            obfuscateInfo(costPrice,maxDiscount,margin);
        }
    }

    public void setAllowedExtendedDiscountInfo(boolean allowedExtendedDiscountInfo) {
        this.allowedExtendedDiscountInfo = allowedExtendedDiscountInfo;
    }
}
