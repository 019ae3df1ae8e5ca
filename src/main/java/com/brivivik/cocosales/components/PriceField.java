/*
 * Shows a price as text beside a calculator button. Tapping the button opens a dialog seeded with
 * the current price, the article code and the tariff code, and a positive answer writes the
 * dialog's value back into the field. The TIPO_PRECIO preference, read once when the field is
 * built, picks the dialog: "L" (the default) gives CalculatorPriceFragmentDialog and "T" gives
 * PricePickerFragmentDialog. The tariff code chosen in the picker is kept in a hidden text view
 * that getTextCodTarifa exposes. setArticle should be called before the first tap so the dialog
 * receives an article code.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.util.Utils;

public class PriceField extends CalculatorField {

    /**
     * Hidden view that stores the tariff code picked in the price dialog; it is read and written
     * but never displayed.
     */
    protected TextView textCodTarifa;
    /**
     * Article code passed to the dialog both through setCodarticulo and as the "codex" argument;
     * it stays null until setArticle is called.
     */
    protected String codex;

    public PriceField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setArticle(String codex) {
        this.codex = codex;
    }

    @Override
    protected void createField(final Context context) {
        // Marks the field as a price, so the click handler below reuses an existing dialog instead
        // of building a new calculator on each tap.
        isPrice = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is read only here, so changing TIPO_PRECIO later does not affect a field
        // that is already built.
        final String tipo_precio = prefs.getString("TIPO_PRECIO", "L");

        this.textValue = new TextView(context);
        this.textCodTarifa = new TextView(context);

        this.textCodTarifa.setVisibility(GONE);

        this.textValue.setHint("00.00");
        this.textValue.setTextColor(this.textColor);

        this.calc = new Button(context);
        this.calc.setBackgroundResource(R.drawable.calc);
        this.calc.setPadding(1, 1, 1, 1);
        this.calc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When isPrice is false, a fresh calculator is built on every tap. Otherwise a
                // dialog is built only on the first tap and the same instance is reopened
                // afterwards.
                if (!isPrice || (fragmentDialog == null && "L".equals(tipo_precio))) { //NOSONAR
                    fragmentDialog = CalculatorPriceFragmentDialog.newInstance();
                    ((CalculatorPriceFragmentDialog)fragmentDialog).setWidth(281);
                } else if (fragmentDialog == null && "T".equals(tipo_precio)){ //NOSONAR
                    fragmentDialog = PricePickerFragmentDialog.newInstance();
                }
                if (context instanceof AppCompatActivity) {
                    Bundle bun = new Bundle();
                    Double value = 0.0;
                    String codTarifa = "";
                    // A blank or non-numeric price throws here before the tariff code is read, so
                    // the dialog opens with 0.0 and an empty code. For example, a field showing
                    // only its "00.00" hint gives exactly that.
                    try {
                        value = Double.parseDouble(textValue.getText().toString());
                        codTarifa = textCodTarifa.getText().toString();
                    } catch (Exception e) {
                    }

                    bun.putDouble("value", value);
                    bun.putString("codex", codex);
                    bun.putString("codtarifa", codTarifa);
                    fragmentDialog.setCodarticulo(codex);
                    fragmentDialog.setArguments(bun);
                    fragmentDialog.show(((AppCompatActivity) context).getSupportFragmentManager(),
                            "price");
                    // The listener is attached after show(); the dialog reads it only when one of
                    // its buttons is clicked.
                    fragmentDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {

                        @Override
                        public void onPositiveClick() {
                            // An empty dialog value leaves both the price and the tariff code
                            // untouched.
                            if (!fragmentDialog.getValue().equals("")) {
                                double value = Double.parseDouble(fragmentDialog.getValue());
                                // The dialog's value is scaled by its conversion factor and
                                // rounded to three places. For example, a picker value of 12.5
                                // with the picker's factor of 1 becomes Utils.round(12.5, 3)
                                // before it is shown.
                                double precio = Utils.round(value * fragmentDialog.getConversion(), 3);

                                textValue.setText(String.valueOf(precio));
                                // Only the picker carries a tariff code; a calculator answer
                                // changes the price but keeps the previous code.
                                if (fragmentDialog instanceof PricePickerFragmentDialog) {
                                    textCodTarifa.setText(((PricePickerFragmentDialog) fragmentDialog).getCodTarifa());
                                }
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                            // Cancelling rewrites both views with their own current text, so the
                            // shown price and code stay as they were.
                            if (!fragmentDialog.getValue().equals("")) {
                                textValue.setText(textValue.getText().toString());
                                textCodTarifa.setText(textCodTarifa.getText().toString());
                            }
                        }


                    });
                }
            }
        });

        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 48));
        this.addView(this.calc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 48));
        this.addView(this.textValue, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 48));
        this.addView(this.textCodTarifa, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 48));
    }


    public TextView getTextCodTarifa() {
        return this.textCodTarifa;
    }
}
