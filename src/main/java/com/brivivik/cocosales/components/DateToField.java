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

public class DateToField extends DataField {

	/**
	 * Serves both for showing the value and as the last parsing fallback in setValue, in the
	 * device default locale; the pattern has no time, so a shown value drops its time of day.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	protected Button date;
	protected TextView textValue;
	/**
	 * Stays null until the first button click; from then on the same instance is shown again, with
	 * a fresh date and listener each time.
	 */
	protected DatePickerFragmentDialog fragmentDialog;

	/**
	 * Creates a new instance of DateToField.
	 *
	 * @param context the context
	 * @param attrs   the attrs
	 */
	public DateToField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void createField(final Context context) {
		textValue = new TextView(context);
		textValue.setHint(R.string.date_end);
		textValue.setTextColor(textColor);

		date = new Button(context);

		date.setBackgroundResource(R.drawable.date);
		date.setPadding(1, 1, 1, 1);
		date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first click builds the dialog; every later click skips this block and
				// reuses it.
				if (fragmentDialog == null) {
					fragmentDialog = DatePickerFragmentDialog.newInstance(v.getContext(), R.string.date_end,
							Calendar.getInstance());

					fragmentDialog.setRetainInstance(true);
				}
				// Without an AppCompatActivity there is no support fragment manager to show the
				// dialog with, so the click does nothing more.
				if (context instanceof AppCompatActivity) {
					Calendar calendar = Calendar.getInstance();
					// An empty field opens the picker on today's date
					Object current = getValue();
					if (current instanceof Date) {
						calendar.setTime((Date) current);
					}
					fragmentDialog.setDate(calendar);

					fragmentDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "datepicker");
					// The listener is replaced on every click; its callback turns the picked
					// Calendar into a Date and passes it to setValue, which stores it and writes
					// the text again.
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
		// This weight, like the button's below, only takes effect when the parent lays its
		// children out as a LinearLayout.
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
		// The base class is given the text view rather than the button as the field's data view.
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

	/**
	 * A String is tried first against an English weekday-month-time-zone pattern. Any exception
	 * there falls to the UK variant, and a ParseException from that falls to dd/MM/yyyy. If all
	 * three fail, the trace is printed and the String itself is stored.
	 */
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
		// The value is stored before the text changes. Only a Date reaches the text view, so null,
		// an unparsed String or any other type leaves the old text showing.
		super.setValue(value);
		if (value instanceof Date) {
			textValue.setText(sdf.format(value));
		}
	}

}
