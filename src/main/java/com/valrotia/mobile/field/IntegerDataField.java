package com.valrotia.mobile.field;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 *
 * <p>Visual component for entering integer number values.<br> Contextual help for XML tag
 * <code>resource:entity</code>.</p>
 *
 *
 */

public class IntegerDataField extends EditTextDataField {

	public IntegerDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void createField(Context context) {
		super.createField(context);
		// Right alignment keeps the digits of numbers lined up in forms.
		this.field.setGravity(Gravity.RIGHT);
		// Only the soft keyboard is chosen here: a signed numeric pad, so negative values can be
		// typed.
		this.field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
	}
	
	public void registerTextChangeListener() {
		if ( this.field != null ) {
			this.field.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Every text change marks the field as modified, including changes made in
					// code through setText.
					modified = true;
					// oldValue keeps the value from before this edit, so the previous value stays
					// available after each keystroke.
					oldValue = value;
					// Empty text maps to null rather than zero.
					if ( field.getText().length() == 0 )
						value = null;
					else {
						// Text that is not yet a valid int (a lone sign, or out of range) maps to null.
						try {
							value = new Integer(field.getText().toString());
						} catch (NumberFormatException e) {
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
