/*
 * Shows a line price next to a calculator button. A click builds either the rate price picker or
 * the price calculator and passes it the shown value, the article and a rate. On confirmation the
 * new price and rate are written through OrderUtils to the line given by lineId, and the host
 * activity is refreshed. lineId, codex and the rates are read at click time, so they must be set
 * before it.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.article.IRefreshable;
import com.brivivik.cocosales.components.interfaces.CalculatorPriceConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.components.interfaces.IOrderLine;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.field.DataField;

/**
 * Field which displays the price of an order line and, when its button is clicked, lets the user
 * change it (the calculator for TIPO_PRECIO "L", the rate price picker for "T") and saves it in
 * the line.
 */
public class LinePriceField extends DataField implements IOrderLine {

	protected TextView textValue;
	protected Button calc;
	protected IFragmentDialogComponent fragmentDialog;
	protected int lineId;
	protected String codex;
	protected String codTarifa;
	protected String fixedTarifa;

	public LinePriceField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void createField(final Context context) {
		// Read once, when the field is built, so a later change of TIPO_PRECIO applies only to
		// fields created afterwards.
		final String tipoPrecio = PreferenceManager.getDefaultSharedPreferences(context).getString("TIPO_PRECIO", "L");
		textValue = new TextView(context);
		// Shown while the text is empty, including after setValue(null).
		textValue.setHint("00.00");
		textValue.setTextColor(textColor);
		calc = new Button(context);
		calc.setBackgroundResource(R.drawable.calc);
		calc.setPadding(1, 1, 1, 1);
		calc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown through the support fragment manager, so in other contexts a
				// click does nothing.
				if (!(context instanceof AppCompatActivity)) {
					return;
				}
				fragmentDialog = "T".equals(tipoPrecio) ? PricePickerFragmentDialog.newInstance() : CalculatorPriceFragmentDialog.newInstance();
				Bundle bundle = new Bundle();
				// A null or non-numeric value opens the dialog at 0.
				bundle.putDouble("value", value instanceof Number ? ((Number) value).doubleValue() : 0d);
				bundle.putString("codex", codex);
				// A fixed rate, when set, takes the place of the line's rate.
				bundle.putString("codtarifa", fixedTarifa != null ? fixedTarifa : codTarifa);
				fragmentDialog.setCodarticulo(codex);
				fragmentDialog.setArguments(bundle);
				fragmentDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "price");
				fragmentDialog.setConfirmationDialogFragmentListener(new CalculatorPriceConfirmationDialogFragmentListener() {
					@Override
					public void onPositiveClick(double price, String newCodTarifa) {
						// The price is rounded half up to three decimals, e.g. 4.12345 becomes
						// 4.123. An empty or null rate from the dialog falls back to codTarifa,
						// not fixedTarifa.
						OrderUtils.updateOrderLinePvp(lineId, Utils.round(price, 3),
								newCodTarifa != null && newCodTarifa.length() > 0 ? newCodTarifa : codTarifa);
						if (context instanceof IRefreshable) {
							((IRefreshable) context).refresh();
						}
					}

					@Override
					public void onNegativeClick() {
					}
				});
			}
		});
		// The button is a 40 dp square, placed before the text.
		addView(calc, new LinearLayout.LayoutParams(Utils.convertDpToPixel(40, context), Utils.convertDpToPixel(40, context)));
		addView(textValue);
	}

	@Override
	public View getDataField() {
		return textValue;
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		textValue.setText(value == null ? "" : String.valueOf(value));
	}

	@Override
	public void setLineId(int id) {
		this.lineId = id;
	}

	public void setArticle(String codex) {
		this.codex = codex;
	}

	public void setCodTarifa(String codTarifa) {
		this.codTarifa = codTarifa;
	}

	public void setFixedTarifa(String fixedTarifa) {
		this.fixedTarifa = fixedTarifa;
	}
}
