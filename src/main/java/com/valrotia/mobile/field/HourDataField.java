/*
 * Edits a time of day with two numeric boxes for hour and minute, bounded by InputFilterMinMax,
 * and a button that opens a TimePickerDialog seeded from the boxes. The base value is a Date.
 * Watchers on each box write the typed hour or minute into that Date, creating one from the
 * current time when value is null. setValue and the dialog both only set box text, so every path
 * into value goes through those watchers.
 */
package com.valrotia.mobile.field;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HourDataField extends DataField {
	
	protected EditText fieldHour;
	protected TextView unitView;
	protected EditText fieldMinutes;
	protected Button selector;
	protected Dialog timePickerDialog;
	protected SimpleDateFormat sdf;
	protected String pattern;
	
	public HourDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void createField(Context context){
		this.fieldHour = new EditText(context);
		this.fieldHour.setGravity(Gravity.CENTER);
		// The filter rejects keystrokes that would leave the box outside 0 to 23, so parseInt in
		// the click handler and the watchers sees a number in range or "".
		this.fieldHour.setFilters(new InputFilter[]{new InputFilterMinMax("0", "23")});
		this.fieldHour.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		this.unitView = new TextView(context);
		this.unitView.setText(":");
		this.unitView.setTextSize(20.0f);
		
		this.fieldMinutes = new EditText(context);
		this.fieldMinutes.setGravity(Gravity.CENTER);
		this.fieldMinutes.setFilters(new InputFilter[]{new InputFilterMinMax("0", "59")});
		this.fieldMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		this.selector = new Button(context);
		this.selector.setText("H");
		this.selector.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// An empty box counts as 0.
            	int hour = "".equals(fieldHour.getText().toString())? 0 : Integer.parseInt(fieldHour.getText().toString());
            	int minutes = "".equals(fieldMinutes.getText().toString())? 0 : Integer.parseInt(fieldMinutes.getText().toString());
            	
        		// The dialog is built once; later clicks reuse it with the current time of the boxes.
        		if (timePickerDialog == null){
                    timePickerDialog = new TimePickerDialog(
    	            		getContext(), mTimeSetListener, hour,
    	            		minutes, false);
        		} else {
        			((TimePickerDialog)timePickerDialog).updateTime(hour, minutes);
        		}
                timePickerDialog.show();
            }
        });
		// Both boxes have weight 1.0 and share the free width; the colon and button keep their
		// natural size.
		this.addView(this.fieldHour, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
  		this.addView(this.unitView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  		this.addView(this.fieldMinutes, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
  		this.addView(this.selector, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.registerTextChangeListener();
	}
	
	protected void init(Context context, AttributeSet attrs){
		super.init(context, attrs);
	}
	
	public void setValue(Object o) {
		super.setValue(o);
		if (o != null){
			// Non-Date values are stored but leave the boxes as they were. Setting the box text
			// runs the watchers, which write the same hour and minute back into this Date and set
			// modified unless fireEvent is false.
			boolean isDate = o instanceof Date;
			if (isDate){
				this.fieldHour.setText(pad(((Date)o).getHours()));
				this.fieldMinutes.setText(pad(((Date)o).getMinutes()));
			}
		}
	}
	
    /**
     * This initializer runs after the base constructor has called createField, but the click
     * handler reads the field only on a click, after construction is done.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                updateDisplay(hourOfDay, minute);
            }
        };
    
    private void updateDisplay(int hour, int minutes) {
		// Filling the boxes runs their watchers, which is how a time picked in the dialog reaches
		// value.
		this.fieldHour.setText(pad(hour));
		this.fieldMinutes.setText(pad(minutes));
    }
    
    
    /**
     * Adds a leading zero below 10: 7 gives "07", 12 gives "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

	public void registerTextChangeListener() {
		if (this.fieldHour != null) {
			this.fieldHour.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (fireEvent){
						modified = true;
					}
					oldValue = value;
					// With no value yet, the current date and time are used as the base, and only
					// the hour is replaced.
					if (value == null){
						value = new java.util.Date();
					}
					// Any non-Date value is left alone, though modified and oldValue are still
					// updated.
					if (value instanceof Date){
						((Date)value).setHours("".equals(fieldHour.getText().toString())? 0 : Integer.parseInt(fieldHour.getText().toString()));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {}
				
			});
		}
		if (this.fieldMinutes != null) {
			this.fieldMinutes.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if (fireEvent){
						modified = true;
					}
					oldValue = value;
					// Same rule as the hour watcher, applied to the minute.
					if (value == null){
						value = new java.util.Date();
					}
					if (value instanceof Date){
						((Date)value).setMinutes("".equals(fieldMinutes.getText().toString())? 0 : Integer.parseInt(fieldMinutes.getText().toString()));
					}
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

	@Override
	public View getDataField() {
		// Only the hour box is returned, not the minute box or the button.
		return this.fieldHour;
	}
	
    public static class InputFilterMinMax implements InputFilter {

        private int min;
        private int max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        /**
         * Returning null keeps the edit as typed. Returning "" replaces the inserted characters
         * with nothing, which drops an insertion but still lets a deletion through, since its
         * source is already empty. Erasing the last digit parses "" and fails, yet still empties
         * the box this way.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate is the old text with the edited range replaced by the new
                // characters. Example: "2" then "5" gives 25, which is rejected for 0–23.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()).toString());
                if (isInRange(min, max, input)){
                    return null;
                }
            } catch (NumberFormatException nfe) { }
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Accepts the bounds in either order: (0, 23) and (23, 0) both allow 0 through 23
            // inclusive.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
