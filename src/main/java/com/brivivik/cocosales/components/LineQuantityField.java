/*
 * Shows an order line's units beside a calculator button, with a second row for the second unit
 * and a third for the lot. The setters only fill these views. A click reads the calculator's
 * starting values back from them, so they must be set before it. On confirmation the new units,
 * second units, lot and expiry go through OrderUtils to the line given by lineId, and the host
 * activity is refreshed when it is IRefreshable.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.article.IRefreshable;
import com.brivivik.cocosales.components.interfaces.CalculatorConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IOrderLine;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.field.DataField;

/**
 * Field which displays the units of an order line (with its second unit, lot and expiry when
 * there are any) and, when its button is clicked, opens the quantity calculator and saves the new
 * quantities in the line.
 */
public class LineQuantityField extends DataField implements IOrderLine {

	protected TextView textValue;
	protected TextView textCoduv;
	protected TextView text2;
	protected TextView textCoduv2;
	protected TextView textLote;
	protected Button calc;
	protected String codArticulo;
	/**
	 * Expiry passed to the calculator; it is never displayed.
	 */
	protected String fcad;
	protected int lineId;

	public LineQuantityField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void createField(final Context context) {
		textValue = new TextView(context);
		textCoduv = new TextView(context);
		text2 = new TextView(context);
		textCoduv2 = new TextView(context);
		textLote = new TextView(context);
		calc = new Button(context);
		calc.setBackgroundResource(R.drawable.calc);
		calc.setPadding(1, 1, 1, 1);
		calc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog needs the support fragment manager, so other contexts ignore the
				// click.
				if (!(context instanceof AppCompatActivity)) {
					return;
				}
				CalculatorFragmentDialog dialog = CalculatorFragmentDialog.newInstance();
				Bundle bundle = new Bundle();
				// A null or non-numeric value starts the calculator at 0.
				bundle.putDouble("value", value instanceof Number ? ((Number) value).doubleValue() : 0d);
				bundle.putString("coduv", textCoduv.getText().toString());
				// Only the visibility of the second unit's label decides whether second-unit data
				// is sent, whatever setText2Visibility did.
				if (textCoduv2.getVisibility() == View.VISIBLE) {
					bundle.putString("coduv2", textCoduv2.getText().toString());
					// Text that is not a number, such as an empty row, gives 0.
					bundle.putDouble("value2", parse(text2.getText().toString()));
				}
				bundle.putString("lote", textLote.getText().toString());
				// A missing expiry is sent as empty text.
				bundle.putString("fcad", fcad == null ? "" : fcad);
				dialog.setArguments(bundle);
				dialog.setCodarticulo(codArticulo);
				dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "calculator");
				dialog.setConfirmationDialogFragmentListener(new CalculatorConfirmationDialogFragmentListener() {
					@Override
					public void onPositiveClick(String coduv, String coduv2, Double uds, Double uds2, String lote, String newFcad,
							Double udsReg, Double uds2Reg) {
						// A null second quantity is saved as 0; the first quantity is passed as
						// received.
						OrderUtils.updateOrderLineQuantity(lineId, coduv, uds, coduv2, uds2 == null ? 0d : uds2, lote, newFcad);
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
		// Layout: the calculator button sits on the left, then a column of three rows holding
		// units with their unit, second units with theirs, and the lot.
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		LinearLayout first = new LinearLayout(context);
		first.addView(textValue);
		first.addView(textCoduv);
		LinearLayout second = new LinearLayout(context);
		second.addView(text2);
		second.addView(textCoduv2);
		texts.addView(first);
		texts.addView(second);
		texts.addView(textLote);
		addView(calc, new LinearLayout.LayoutParams(Utils.convertDpToPixel(40, context), Utils.convertDpToPixel(40, context)));
		addView(texts);
	}

	/**
	 * Any parse failure gives 0, e.g. for "" or "abc".
	 */
	private static double parse(String text) {
		try {
			return Double.parseDouble(text);
		} catch (Exception e) {
			return 0d;
		}
	}

	@Override
	public View getDataField() {
		return textValue;
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		// null shows as empty text; other values go through String.valueOf, so 2.0 shows as "2.0".
		textValue.setText(value == null ? "" : String.valueOf(value));
	}

	@Override
	public void setLineId(int id) {
		this.lineId = id;
	}

	public void setCoduvValue(String coduv) {
		textCoduv.setText(coduv);
	}

	public void setText2Visibility(boolean visible) {
		text2.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setCoduv2Visibility(boolean visible) {
		textCoduv2.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setText2Value(String uds2) {
		text2.setText(uds2);
	}

	public void setCoduv2Value(String coduv2) {
		textCoduv2.setText(coduv2);
	}

	public void setTextLoteValue(String lote) {
		textLote.setText(lote);
	}

	public void setCodArticulo(String codArticulo) {
		this.codArticulo = codArticulo;
	}

	public void setTextFcad(String fcad) {
		this.fcad = fcad;
	}
}
