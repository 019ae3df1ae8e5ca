/*
 * Builds the text field's inner widget, an EditText when editable and a plain TextView otherwise.
 * It gets the configured colour and line count, is left-aligned, and is added at full width with
 * weight 1 before the text-change listener is registered.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrotia.mobile.field.TextDataField;

public class ExpandableTextDataField extends TextDataField
{
	
	public ExpandableTextDataField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}	
		
	@Override
	protected void createField(Context context)
	{
		if (this.editable)
		{
			field = new EditText(context);
		}
		else
		{
			field = new TextView(context);
		}
		((TextView) this.field).setTextColor(this.textColor);
		((TextView) this.field).setGravity(Gravity.LEFT);
		((TextView) this.field).setLines(this.lines);
		
		addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		 
		registerTextChangeListener();
	}
}
