/*
 * A form field for an end date: a text view shows the stored value as dd/MM/yyyy, with the
 * end-date hint until a value is set, and a button beside it opens a date picker. The picker opens
 * on the current value, and a chosen date comes back through setValue. Callers also use setValue,
 * which turns String input into a Date where it can. createField builds both views and the click
 * handler, and the dialog is created on the first click and reused after that.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.field.DataField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFromField extends DataField {

	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	protected Button date;
	protected TextView textValue;
	protected DatePickerFragmentDialog fragmentDialog;

	/**
	 * Creates a new instance of DateFromField.
	 *
	 * @param context the context
	 * @param attrs   the attrs
	 */
	public DateFromField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void createField(final Context context) {
		textValue = new TextView(context);
		textValue.setHint(R.string.date_start);
		textValue.setTextColor(textColor);
		date = new Button(context);

		date.setBackgroundResource(R.drawable.date);
		date.setPadding(1, 1, 1, 1);

		date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fragmentDialog == null) {
					fragmentDialog = DatePickerFragmentDialog.newInstance(v.getContext(), R.string.date_start,
							Calendar.getInstance());

					fragmentDialog.setRetainInstance(true);
				}
				if (context instanceof AppCompatActivity) {
					Calendar calendar = Calendar.getInstance();
					// An empty field opens the picker on today's date
					Object current = getValue();
					if (current instanceof Date) {
						calendar.setTime((Date) current);
					}
					fragmentDialog.setDate(calendar);

					fragmentDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "datepicker");
					fragmentDialog.setDateDialogFragmentListener(new DatePickerFragmentDialog.DateDialogFragmentListener() {

						@Override
						public void dateDialogFragmentDateSet(Calendar calendar) {
							textValue.setText(sdf.format(calendar.getTime()));
							setValue(calendar.getTime());
						}
					});
				}
			}
		});

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
		layoutParams.weight = 48.0f;
		this.setLayoutParams(layoutParams);
		FrameLayout.LayoutParams textLayoutparams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);

		addView(textValue, textLayoutparams);
		LinearLayout.LayoutParams dateLayoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL);
		dateLayoutparams.weight = 48.0f;
		addView(date, dateLayoutparams);

	}

	@Override
	public View getDataField() {
		return textValue;
	}

	@Override
	public Object getValue() {
		return super.getValue();
	}

	/**
	 * Get the value as is on the TextView.
	 *
	 * @return a String
	 */
	public String getTextValue() {
		return textValue.getText().toString();
	}

	@Override
	public void setValue(Object value) {
		// Parse date
		if (value instanceof String) {
			SimpleDateFormat usFormat = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
			SimpleDateFormat euFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);
			try {
				try {
					value = usFormat.parse((String) value);
				} catch (Exception e) {
					value = euFormat.parse((String) value);
				}
			} catch (ParseException e) {
				try {
					value = sdf.parse((String) value);
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			}
		}
		super.setValue(value);
		if (value instanceof Date) {
			textValue.setText(sdf.format(value));
		}
	}

}
