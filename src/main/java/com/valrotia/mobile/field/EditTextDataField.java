/*
 * Provides a single text input, an EditText when the editable attribute is true and a read-only
 * TextView otherwise. Its value is kept as the field's text. A TextWatcher copies every change
 * into value, and setValue stores the string form and puts it on screen.
 */
package com.valrotia.mobile.field;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivik.cocosales.R;

public class EditTextDataField extends DataField {
	
	protected TextView field;
	protected int lines;

	public EditTextDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void init(Context context, AttributeSet attrs){
		super.init(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.EditTextDataField);
		// Line count defaults to 1 when the attribute is absent.
		this.lines = arr.getInt(0, 1);
		arr.recycle();
	}

	@Override
	protected void createField(Context context) {
		if (this.editable){
			this.field = new EditText(context);
		} else {
			this.field = new TextView(context);
		}
		
        this.field.setTextColor(this.textColor);
		this.field.setGravity(Gravity.LEFT);
		this.field.setLines(this.lines);
        // Weight 1.0 lets the text box take the row width left after the label.
        this.addView(field, new LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT, 1.0f));
        this.registerTextChangeListener();
	}
	
	public void setValue(Object value){
		// Stores the toString form, so setValue(42) keeps "42", and null stays null.
		super.setValue(value==null?null:value.toString());
		if (value != null){
			// setText runs the TextWatcher below, which also sets modified unless fireEvent is
			// false.
			this.field.setText(value.toString());
		} else {
			this.field.setText("");
		}
	}

	public void registerTextChangeListener() {
		if (this.field != null) {
			this.field.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (fireEvent){
						modified = true;
					}
					oldValue = value;
					// The value is always the current text as a String; empty text gives "" rather
					// than null.
					value = field.getText().toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {}
			});
		}
	}
	
	/**
	 * Passes focusability on to the inner view, which is what actually takes input.
	 */
	public void setFocusable(boolean focusable){
		super.setFocusable(focusable);
		if (this.field != null){
			this.field.setFocusable(focusable);
		}
	}

	@Override
	public View getDataField() {
		return this.field;
	}
	
	
}
