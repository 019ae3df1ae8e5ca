/*
 * Ends the current session in the background with an optional, non-cancelable progress dialog.
 * init reads the dialog options with ExecuteBaseTask's keys and default, falling back to the
 * logout message. doInBackground calls endSession on the login entity held by ContextManager and
 * returns its Integer, or null if it throws. onPostExecute only dismisses the dialog.
 */
package com.valrotia.mobile.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.ISession;

/**
 * Operation that executes the logout
 *
 *
 */
public class ExecuteLogoutTask extends AsyncTask<Intent, Void, Integer> {
	
	/**
	 * True if the dialog must be shown. The default value is true. It can be overrided in the operation parameters bundle.
	 */
	public boolean isShowDialog = ExecuteBaseTask.defaultIsShowDialog;

	/**
	 * Message of the dialog.
	 */
	public String messageDialog = "";
	
	/**
	 * Icon to draw next to the message in the dialog.
	 */
	protected Drawable iconDialog;

	protected Context context;
	
	protected Bundle params;

	protected ProgressDialog dialog = null;
	
	  public ExecuteLogoutTask(Context context) {
		  this(context, new Bundle());
	  }

	  public ExecuteLogoutTask(Context context, Bundle params) {
		  this.context = context;
		  init(params);
	  }
	  
	  /**
	   * Initialization method.
	   * @param params the dialog parameters.
	   */
	  protected void init(Bundle params) {
		  this.isShowDialog = params.getBoolean(ExecuteBaseTask.IS_SHOW_DIALOG, ExecuteBaseTask.defaultIsShowDialog);
		  this.iconDialog = context.getResources().getDrawable(params.getInt(ExecuteBaseTask.ICON_DIALOG, R.drawable.wait));
		  this.messageDialog = params.getString(ExecuteBaseTask.MESSAGE_DIALOG);
		  if (this.messageDialog == null) {
			  this.messageDialog = context.getResources().getString(R.string.performing_logout);
		  }
	  }
	/**
	 * The intents passed to execute are ignored, since nothing is read from them.
	 */
	@Override
	protected Integer doInBackground(Intent... arg0) {
		Integer result = null;
		try {
			ISession loginService = (ISession) ContextManager.get("LoginEntity");
			result = loginService.endSession();
		} catch (Exception error) {
			Log.e(ExecuteLogoutTask.class.getCanonicalName(), error.getMessage(), error);
		}
		return result;

		
	}
	
	  @Override
	  protected void onPreExecute() {
		  super.onPreExecute();
		  if (this.isShowDialog) {
			  // The dialog is created here so that it is built on the UI thread just before the
			  // work starts.
			  if ( this.dialog == null ) {
				  this.dialog = createProgressDialog(this.context);
			  }
			  dialog.show();
		  }	  
	  }
  
 	  public ProgressDialog createProgressDialog(Context context) {
		  ProgressDialog dialog = new ProgressDialog(context);
		  dialog.setIndeterminate(true);
		  dialog.setIndeterminateDrawable(this.iconDialog);
		  dialog.setMessage(this.messageDialog);
		  // The dialog is not cancelable, so the back key cannot dismiss it while the logout is
		  // running.
		  dialog.setCancelable(false);
		  return dialog;
	  }
  
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);  
		// A dialog that was never shown or is already closed is left alone. A dismiss that fails
		// with IllegalArgumentException, as when its window is gone, is ignored.
		if ( this.dialog != null && this.dialog.isShowing() ) {
			try {
				this.dialog.dismiss();
			} catch (IllegalArgumentException iae) {}
		}
	}
}
