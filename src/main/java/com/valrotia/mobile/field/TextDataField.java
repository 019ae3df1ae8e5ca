package com.valrotia.mobile.field;

import android.content.Context;
import android.util.AttributeSet;

/**
 *
 * Visual component for entering text (String) values. Contextual help for XML tag
 * {@code resource:entity}.
 *
 *
 */

public class TextDataField extends EditTextDataField  {

	public TextDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
