/*
 * Base layout for labelled form fields: it reads the DataField style attributes, adds a label,
 * then lets each subclass add its own input view. The class holds the shared value, oldValue,
 * modified and fireEvent state that subclass listeners update. Setting fireEvent to false lets
 * code fill in values without raising the modified flag.
 */
package com.valrotia.mobile.field;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.cocosales.R;

public abstract class DataField extends LinearLayout implements IDataComponent{
	
	protected boolean editable;
	protected TextView label;
	protected String labelText;
	protected int labelColor;
	protected int textColor;
	protected String hintText;
	protected String labelPosition;
	/**
	 * Set by setValue and by each subclass's change listener; its runtime type depends on the
	 * subclass.
	 */
	protected Object value;
	protected Object oldValue;
	protected boolean fireEvent = true;
	protected boolean modified = false;
	protected boolean modifiable = true;
	protected int labelSize = 0;
	protected int textSize = 12;

	public boolean isModifiable() {
		return modifiable;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

	public DataField(Context context, AttributeSet attrs) {
		// init, createLabel and createField are overridable and run here, before any subclass
		// field initializers. Subclasses rely on this: their overridden init reads extra
		// attributes ahead of createField. A subclass field given an initializer would be reset
		// after these calls.
		super(context, attrs);
		this.init(context, attrs);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.createLabel(context);
        this.createField(context);
	}	
	
	protected void init(Context context, AttributeSet attrs){
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.DataField);
		
		// Indices into R.styleable.DataField
		labelSize = arr.getDimensionPixelSize(2, 0);
		textSize = arr.getDimensionPixelSize(6, 12);
		labelText = arr.getString(5);
		
		// Missing hint and position fall back to "" and "left"; both colours default to black and
		// editable to true.
		this.hintText = arr.hasValue(1)? arr.getString(1):"";
		this.labelPosition = arr.hasValue(4)? arr.getString(4):"left";
		this.labelColor = arr.getColor(3, getResources().getColor(android.R.color.black));
		this.editable = arr.getBoolean(0, true);
		this.textColor = arr.getColor(7, getResources().getColor(android.R.color.black));
		arr.recycle();
	}
	
	protected void createLabel(Context context){
		this.label = new TextView(context);
		this.label.setText(this.labelText);
		this.label.setTextColor(labelColor);
		this.label.setGravity(Gravity.LEFT);
		this.label.setWidth(this.labelSize);
        // Only the exact string "top" stacks the label above the field at full width; any other
        // value keeps the label on the left in a horizontal row.
        if ("top".equals(this.labelPosition)){
    		this.setOrientation(LinearLayout.VERTICAL);
        	this.addView(this.label, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
        	this.addView(this.label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
	}
	
	protected abstract void createField(Context context);

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return this.value;
	}

	@Override
	public boolean isModified() {
		return this.modified;
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
		
	}

	@Override
	public boolean isFireEvent() {
		return this.fireEvent;
	}

	@Override
	public void setFireEvent(boolean fireEvent) {
		this.fireEvent = fireEvent;
	}
	
	public abstract View getDataField();

}
