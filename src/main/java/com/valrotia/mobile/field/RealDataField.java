/*
 * Numeric entry field that holds a Double. setValue writes locale-formatted text, and the text
 * watcher parses each edit back into value, keeping the previous value in oldValue and setting
 * modified. Empty or unparsable text leaves value null.
 */
package com.valrotia.mobile.field;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.text.NumberFormat;

/**
 * Visual component for entering numbers. Contextual help for XML tag {@code resource:entity}.
 */

public class RealDataField extends EditTextDataField {

	public RealDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setValue(Object value) {
		super.setValue(value);
		if ( value != null ) {
			try {
				// The default-locale formatter keeps at most two decimals, so 3.14159 shows as
				// 3.14 and 2.5 shows as 2.5.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				this.field.setText(nf.format(value));
			} catch (Exception e) {
				// Formatting throws for objects that are not numbers, so their plain string form
				// is shown instead.
				this.field.setText(value.toString());
			}
		} else {
			this.field.setText("");
		}
	}
	
	protected void createField(Context context) {
		super.createField(context);
		this.field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	
	
	public void registerTextChangeListener() {
		if ( this.field != null ) {
			this.field.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					modified = true;
					oldValue = value;
					if ( field.getText().length() == 0 )
						value = null;
					else {
						try {
							// Parsing uses Java's own number syntax, where the decimal point is
							// '.', so the text 12.5 gives 12.5.
							value = new Double(field.getText().toString());
						} catch (NumberFormatException e) {
							// Text that is not yet a complete number, such as a lone separator, maps to null.
							value = null;
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});
		}			
	}	
}
