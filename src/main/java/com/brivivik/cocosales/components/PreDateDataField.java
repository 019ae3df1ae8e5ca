/*
 * Date data field whose inner field is told, on creation from XML attributes, not to show its
 * calendar view.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.util.AttributeSet;

import com.valrotia.mobile.field.DateDataField;

public class PreDateDataField extends DateDataField {

	public PreDateDataField(Context context ,
			AttributeSet attrs) {
		super(context, attrs);
		this.field.setCalendarViewShown(false);
	}
}
