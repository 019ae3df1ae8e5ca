/*
 * Configures the inherited text field for phone-number entry: after the parent builds it, the raw
 * input type switches to the phone class.
 */
package com.valrotia.mobile.field;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Visual component for entering phone numbers.
 */
public class PhoneDataField extends EditTextDataField {
	
	public PhoneDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void createField(Context context) {
		super.createField(context);
		this.field.setRawInputType(InputType.TYPE_CLASS_PHONE);
	}

}
