/*
 * Builds the inherited RealDataField input, right-aligns it, and adds a text view showing "0" at
 * size 20 after it in the layout.
 */
package com.valrotia.mobile.field;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class CurrencyDataField extends RealDataField {
	
	protected TextView unitView;
	
	public CurrencyDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void createField(Context context){
		super.createField(context);
		this.field.setGravity(Gravity.RIGHT);
		this.unitView = new TextView(context);
		this.unitView.setText("0");
		this.unitView.setTextSize(20.0f);
		
        // Added after super.createField, so it follows the input field in the row.
        this.addView(this.unitView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

}
