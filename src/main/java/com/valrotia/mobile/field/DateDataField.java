/*
 * Shows a DatePicker inside the labelled DataField row and keeps the base value as a Date. A date
 * is loaded through setValue. Only after setValue receives a Date does the picker get a listener,
 * which copies each picked day back into value and marks the field modified when fireEvent is
 * true.
 */
package com.valrotia.mobile.field;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;

import com.brivivik.cocosales.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateDataField extends DataField {
	
	protected DatePicker field;
	protected SimpleDateFormat sdf;
	protected String pattern;
	
	public DateDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void createField(Context context){
		// pattern is already set here because this init override runs from the base constructor
		// before createField.
		this.sdf = new SimpleDateFormat(this.pattern);
		this.field = new DatePicker(context);
		this.field.setForegroundGravity(Gravity.LEFT);
        this.addView(field, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	protected void init(Context context, AttributeSet attrs){
		super.init(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.HourDateDataField);
		// getString(0) returns null when the attribute is absent, which selects the default
		// pattern.
		this.pattern = arr.getString(0)==null? "dd-mmm-yyyy hh:mm"  : arr.getString(0);
		arr.recycle();
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		// Non-Date values are stored but leave the picker unchanged. Calendar.MONTH is zero-based,
		// as DatePicker.init expects. The listener copies each picked day into value.
		if (value != null && value instanceof Date){
			final Calendar cal = Calendar.getInstance();
			cal.setTime((Date)value);
			this.field.init(cal.get(Calendar.YEAR), cal.get(
                    Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
						@Override
						public void onDateChanged(DatePicker view, int year, int month, int day) {
							if (fireEvent) {
								modified = true;
							}
							oldValue = DateDataField.this.value;
							// The Calendar captured at setValue time is reused, so the stored Date
							// keeps that value's time of day and changes only year, month and day.
							cal.set(year, month, day);
							DateDataField.this.value = cal.getTime();
						}
			});
		}
	}

	@Override
	public View getDataField() {
		return this.field;
	}
}
