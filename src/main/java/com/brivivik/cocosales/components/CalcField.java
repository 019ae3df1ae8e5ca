/*
 * Form field that shows an amount as text next to a calculator button. Clicking the button opens a
 * CalcFragmentDialog preloaded with the current text value. On OK, the entered figure is
 * subtracted from the amount set through setAmount, and the rounded remainder replaces the text.
 * An entry larger than the amount is rejected with a message, and the text is left unchanged.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.field.DataField;

public class CalcField extends DataField {

    protected Button calc;
    /**
     * Upper bound for entries and the base they are subtracted from. It is 0 until setAmount is
     * called, so before that any positive entry is rejected.
     */
    protected double amount;

    protected TextView textValue;

    /**
     * Created on the first click, then reused and retained across rotation.
     */
    protected CalcFragmentDialog fragmentDialog;

    public CalcField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void createField(Context context) {
        textValue = new TextView(context);
        textValue.setHint("00.00");
        textValue.setTextColor(textColor);

        calc = new Button(context);
        calc.setBackgroundResource(R.drawable.calc);
        calc.setPadding(1, 1, 1, 1);

        calc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fragmentDialog == null) {
                    fragmentDialog = CalcFragmentDialog.newInstance();
                    // Retain the dialog fragment during rotation changes
                    fragmentDialog.setRetainInstance(true);
                }


                // The dialog can only be shown from an AppCompatActivity; with any other context
                // the click does nothing.
                if (context instanceof AppCompatActivity) {

                    Bundle args = new Bundle();

                    // Add argument to entry edition dialog for contextual use
                    double value = 0d;
                    try {
                        // Empty or non-numeric text leaves value at 0. The "00.00" hint is not
                        // part of the text.
                        value = Double.parseDouble(textValue.getText().toString());
                    } catch (Exception e) {
                    }


                    args.putDouble("value", value);

                    fragmentDialog.setArguments(args);

                    // Show
                    fragmentDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "calc");

                    // A new listener replaces the old one on each click, so it always refers to
                    // the current amount and text.
                    fragmentDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {
                        @Override
                        public void onPositiveClick() {

                            double doubleValue = 0d;
                            try {
                                // If the dialog's value does not parse, the entry counts as 0 and
                                // the full amount is shown.
                                doubleValue = Double.parseDouble(fragmentDialog.getValue());
                            } catch (Exception e) {
                            }

                            // Entered value must not exceed the amount
                            if (doubleValue > amount) {
                                Utils.showConfirmDialog(context, getResources().getString(R.string.debs_amount_invalid));
                                return;
                            }

                            String ret = "0.0";
                            try {
                                // Example: amount 50 and entry 20 give 30.0, displayed as "30.0";
                                // an entry of 60 would already have been rejected above.
                                double result = amount - doubleValue;
                                // Round to 2 decimals
                                result = Utils.round(result, 2);

                                ret = String.valueOf(result);
                            } catch (Exception e) {
                            }


                            textValue.setText(ret);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
                }

            }
        });

        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 48);

        setLayoutParams(parentParams);

        textValue.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lparamsLabel = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Zero widths with weights 1 and 2 give the button one third of the row and the text two
        // thirds.
        addView(calc, lparamsLabel);

        LinearLayout.LayoutParams lparamsContent = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
        addView(textValue, lparamsContent);
    }

    @Override
    public View getDataField() {
        return textValue;
    }

    public Button getCalcButton() {
        return calc;
    }

    @Override
    public Object getValue() {
        // Returns the displayed text as a CharSequence, not a number.
        return textValue.getText();
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // value must not be null, since its toString is what is displayed.
        textValue.setText(value.toString());
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
