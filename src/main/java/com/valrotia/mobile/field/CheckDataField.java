/*
 * Wraps a CheckBox in the labelled DataField layout and keeps the base class value as a Boolean
 * that follows the box's checked state. The value changes on every toggle, but modified is set
 * only while fireEvent is true.
 */
package com.valrotia.mobile.field;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckDataField extends DataField{
	
	protected CheckBox field;
	
	public CheckDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void createField(Context context){
		this.field = new CheckBox(context);
		this.field.setGravity(Gravity.CENTER);
        this.addView(field, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Runs from the base constructor's createField call, after field is assigned, so the null
        // check in the registration passes.
        this.registerTextChangeListener();
	}
	
	public void registerTextChangeListener() {
		if (this.field != null) {
			this.field.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {
							// With fireEvent false the value still updates, so code can set the
							// box without marking the field modified.
							if (fireEvent) {
								modified = true;
							}
							oldValue = value;
							value = new Boolean(isChecked);
						}
			});
		}
	}

	/**
	 * CompoundButton calls the listener only when the state actually changes, so value updates
	 * only then.
	 */
	public void setChecked(boolean checked) {
		if (this.field != null) {
			this.field.setChecked(checked);
		}
	}

	@Override
	public View getDataField() {
		return this.field;
	}
}
