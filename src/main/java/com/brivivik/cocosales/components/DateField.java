/*
 * Date input field that shows a calendar button next to a text view. Pressing the button opens a
 * retained DatePickerFragmentDialog preset to the current value, or to now when the field is
 * empty. A chosen date becomes the field's value as a Date, is shown as dd/MM/yyyy, and is passed
 * on to an optional external listener.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.field.DataField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateField extends DataField{
	protected TextView textValue;
	
	/**
	 * External listener set through setDateDialogFragmentListener; it is called after the field
	 * has stored a picked date.
	 */
	protected DatePickerFragmentDialog.DateDialogFragmentListener sListener;
	
	protected Button date;
	/**
	 * Created on the first button press and reused afterwards; setRetainInstance keeps it across
	 * configuration changes.
	 */
	protected DatePickerFragmentDialog fragmentDialog;
	
	public DateField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Display format: two-digit day and month and a four-digit year, separated by slashes.
	 */
	protected SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
	protected SimpleDateFormat sdfDb=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void createField(final Context context) {
		textValue=new TextView(context);
		textValue.setHint(hintText);
		textValue.setTextColor(textColor);
		textValue.setGravity(4);
		textValue.setTextSize(textSize);
		
		date=new Button(context);
		date.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixel(40,context),Utils.convertDpToPixel(40,context)));
		date.setBackgroundResource(R.drawable.date);
		date.setPadding(1, 1, 1, 1);
		date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (fragmentDialog==null){
					fragmentDialog=DatePickerFragmentDialog.newInstance(v.getContext(), R.string.date_service, Calendar.getInstance());
					fragmentDialog.setRetainInstance(true);
				}
				
				Calendar c=Calendar.getInstance();
				Object o=getValue();
				// An empty string counts as no value; any other value must be a Date for this
				// cast.
				Date date=(Date)(("".equals(o))?null:o);
				if (date==null){
					date=new java.util.Date();
					c.setTime(date);
					fragmentDialog.setDate(c);
				}else{
					c.setTime(date);
					fragmentDialog.setDate(c);
				}
				
				// The context may be wrapped one or more times; the AppCompatActivity is found
				// by walking the base contexts.
				if (context instanceof AppCompatActivity){
					fragmentDialog.show(((AppCompatActivity)context).getSupportFragmentManager(),
							"datepicker");
				}else{
					fragmentDialog.show(findActivity(context).getSupportFragmentManager(), "datepicker");
				}
				
				// The callback is replaced on every press, so only the latest one is active. It
				// updates the text, stores the Date and then notifies sListener.
				fragmentDialog.setDateDialogFragmentListener(new DatePickerFragmentDialog.DateDialogFragmentListener() {
					
					@Override
					public void dateDialogFragmentDateSet(Calendar date) {
						textValue.setText(sdf.format(date.getTime()));
						setValue(date.getTime());
						if (sListener!=null){
							sListener.dateDialogFragmentDateSet(date);
						}
					}
				});
			}
		});
		
		LinearLayout container=new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		
		container.addView(date);
		container.addView(textValue);
		addView(container);
	}

	@Override
	public View getDataField() {
		return textValue;
	}
	@Override
	public Object getValue() {
		return super.getValue();
	}
	public String getTextValue(){
		return textValue.getText().toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	@Override
	public void setValue(Object value){
		super.setValue(value);
		if (value instanceof Date){
			textValue.setText(sdf.format(value));
		}else if (value==null||"".equals(value)){
			textValue.setText("");
		}
	}

	
	public void setDateDialogFragmentListener(DatePickerFragmentDialog.DateDialogFragmentListener listener){
		sListener=listener;
	}

	/**
	 * Walks ContextWrapper base contexts until it finds an AppCompatActivity, and returns null if
	 * the chain ends without one.
	 */
	private static AppCompatActivity findActivity(Context context){
		while (context instanceof ContextWrapper){
			if (context instanceof AppCompatActivity){
				return (AppCompatActivity)context;
			}
			context=((ContextWrapper)context).getBaseContext();
		}
		return null;
	}
}
