/*
 * Shows a value text, a unit code text and a button that opens a keypad dialog to edit the value.
 * Each tap chooses or reuses the dialog in fragmentDialog, passes it the current value, article
 * code and unit code, and shows it. It then attaches a listener that writes the accepted value
 * times the dialog's conversion factor, and the dialog's unit code, back into the two texts. The
 * "TIPO_PRECIO" preference, defaulting to "L", is read once when the field is built.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.valrotia.mobile.field.DataField;

public class CalculatorField extends DataField {
    protected TextView textValue;
    protected TextView textCoduv;
    protected Button calc;
    protected String codarticulo;
    protected boolean isPrice = false;

    /**
     * Kept across taps; when isPrice is true it is created once and reused, otherwise it is
     * replaced on every tap.
     */
    protected IFragmentDialogComponent fragmentDialog;

    public CalculatorField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCodarticulo(String codarticulo) {
        this.codarticulo = codarticulo;
    }

    @Override
    protected void createField(Context context) {

        // Read once and captured by the click handler, so a later preference change takes effect
        // only when the field is built again.
        final String tipo_precio = PreferenceManager.getDefaultSharedPreferences(context).getString("TIPO_PRECIO", "L");

        textValue = new TextView(context);
        textValue.setHint("00.00");
        textValue.setTextColor(super.textColor);
        textCoduv = new TextView(context);
        textCoduv.setTextColor(super.textColor);
        calc = new Button(context);
        calc.setBackgroundResource(R.drawable.calc);
        calc.setPadding(1, 1, 1, 1);
        calc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choice of dialog: with isPrice false, a new calculator on every tap; with
                // isPrice true and no dialog yet, a calculator for "L" or a price picker for "T".
                // For example, with isPrice true and "T", the first tap skips this branch and the
                // next one creates the picker.
                if (!isPrice || (fragmentDialog == null && "L".equals(tipo_precio))) {
                    fragmentDialog = CalculatorFragmentDialog.newInstance();
                    fragmentDialog.setRetainInstance(true);
                }
                if (fragmentDialog == null && "T".equals(tipo_precio)) {
                    fragmentDialog = PricePickerFragmentDialog.newInstance();
                    fragmentDialog.setRetainInstance(true);

                }

                // The dialog is shown only when the context is an AppCompatActivity, whose support
                // fragment manager it needs; otherwise the tap shows nothing.
                if (context instanceof AppCompatActivity) {
                    Bundle arguments = new Bundle();
                    Double value = 0.0d;
                    try {
                        // Hint-only empty text or non-numeric text starts the dialog at 0.0.
                        value = Double.parseDouble(textValue.getText().toString());
                    } catch (Exception e) {
                    }

                    arguments.putDouble("value", value);
                    fragmentDialog.setArguments(arguments);
                    fragmentDialog.setCodarticulo(codarticulo);
                    fragmentDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "calculator");

                    // The unit code and listener are handed over after show(), and the listener is
                    // replaced on every tap.
                    fragmentDialog.setCodUVenta(textCoduv.getText().toString());
                    fragmentDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener()
                    {
                        @Override
                        public void onPositiveClick ()
                        {
                            Double value = 0.0d;
                            try
                            {
                                // Example: text "2.5" with a conversion of 12 gives 30.0; if
                                // parsing or either call throws, the field shows "0.0".
                                value = Double.parseDouble(fragmentDialog.getValue()) * fragmentDialog.getConversion();
                            }
                            catch (Exception e)
                            {

                            }

                            textCoduv.setText(fragmentDialog.getCodUVenta());
                            textValue.setText(value.toString());
                        }

                        @Override
                        public void onNegativeClick ()
                        {
                            // Cancel leaves the value as it was.
                            textValue.setText(textValue.getText().toString());
                        }
                    });
                }
            }
        });
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 48.0f));
        this.addView(calc, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 48.0f));
        this.addView(textValue, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        this.addView(textCoduv, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public TextView getTextCoduv() {
        return textCoduv;
    }

    @Override
    public View getDataField() {
        return textValue;
    }

    @Override
    public Object getValue() {
        // Returns the CharSequence itself, not a parsed number.
        return textValue.getText();
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // The value must be non-null, since it is rendered with toString.
        textValue.setText(value.toString());
    }

    public void onPositiveClick(Context context) {
    }
}
