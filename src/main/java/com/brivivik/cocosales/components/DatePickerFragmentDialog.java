/*
 * Shows a date picker opened at a stored calendar and reports the picked day to a listener. The
 * calendar is copied both in and out. Only year, month and day are changed, so its time of day
 * survives a pick.
 */
package com.brivivik.cocosales.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog. The picked day, with the time of the date it was opened on, goes to the
 * DateDialogFragmentListener.
 */
public class DatePickerFragmentDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface DateDialogFragmentListener {
		void dateDialogFragmentDateSet(Calendar date);
	}

	protected Calendar date = Calendar.getInstance();
	protected int titleRes;
	protected DateDialogFragmentListener listener;

	public static DatePickerFragmentDialog newInstance(Context context, int titleRes, Calendar date) {
		DatePickerFragmentDialog dialog = new DatePickerFragmentDialog();
		dialog.titleRes = titleRes;
		dialog.setDate(date);
		return dialog;
	}

	public void setDate(Calendar date) {
		// Copied so that a pick never changes the caller's calendar.
		this.date = (Calendar) date.clone();
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, date.get(Calendar.YEAR),
				date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// A zero resource means no title is set.
		if (titleRes != 0) {
			dialog.setTitle(titleRes);
		}
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		date.set(year, month, dayOfMonth);
		if (listener != null) {
			// The listener gets its own copy, so changing it leaves the dialog's calendar alone.
			listener.dateDialogFragmentDateSet((Calendar) date.clone());
		}
	}
}
