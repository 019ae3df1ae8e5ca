/*
 * Subclass of ExecuteQueryTask whose only change is the wait dialog shown before the query runs.
 */
package com.brivivik.cocosales.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.activity.IEntityResultActivity;
import com.valrotia.mobile.task.ExecuteQueryTask;

public class CocoQueryTask extends ExecuteQueryTask {

	public CocoQueryTask(Context c) {
		super(c);		
	}

	public CocoQueryTask(Context context, IEntityResultActivity activity) {
	    super(context, activity);
	}

	/**
	 * Replaces the inherited pre-execute step without calling super: it builds a centered,
	 * indeterminate, non-cancelable dialog from the inherited context and stores it in the
	 * inherited dialog field.
	 */
	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context, R.style.CocoThemeWaitDialog);
		dialog.setIndeterminate(true);
		dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.wait));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setMessage(context.getResources().getString(R.string.performing_query));
		dialog.setCancelable(false);
		dialog.show();
	}
}
