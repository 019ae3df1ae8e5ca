/*
 * Logs in on a background thread while an optional, non-cancelable progress dialog is shown.
 * Dialog settings come from a Bundle using ExecuteBaseTask's keys and default, with the login
 * message as fallback. doInBackground points the REST manager at the configured API URL, then
 * starts a session with the user and password extras and returns its Integer, or null on any
 * failure. onPostExecute only dismisses the dialog, so the result reaches only an override of it.
 */
package com.valrotia.mobile.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.ISession;
import com.valrotia.mobile.webservice.rest.RestManager;

/**
 * Operation that executes the login
 *
 *
 */
public class ExecuteLoginTask extends AsyncTask<Intent, Void, Integer> {
	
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
	
	  public ExecuteLoginTask(Context context) {
		  this(context, new Bundle());
	  }

	  public ExecuteLoginTask(Context context, Bundle params) {
		  this.context = context;
		  init(params);
	  }
	  
	  /**
	   * Initialization method.
	   * @param params the dialog parameters.
	   */
	  protected void init(Bundle params) {
		  this.isShowDialog = params.getBoolean(ExecuteBaseTask.IS_SHOW_DIALOG, ExecuteBaseTask.defaultIsShowDialog);
		  // The icon is a drawable resource id taken from the Bundle, defaulting to the wait
		  // drawable.
		  this.iconDialog = context.getResources().getDrawable(params.getInt(ExecuteBaseTask.ICON_DIALOG, R.drawable.wait));
		  this.messageDialog = params.getString(ExecuteBaseTask.MESSAGE_DIALOG);
		  if (this.messageDialog == null) {
			  this.messageDialog = context.getResources().getString(R.string.performing_login);
		  }
	  }
	  
	  
	@Override
	protected Integer doInBackground(Intent... arg0) {
		
		Intent intent = arg0[0];
		try {
			// get values
			String user = intent.getExtras().getString(USER);
			String password = intent.getExtras().getString(PASSWORD);
			RestManager restManager = (RestManager)ContextManager.get("linkup_restful");
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// The URL comes from the URL_API entry of the default shared preferences, with a
			// built-in address when unset. It is set on both the manager and its inner rest object
			// before the session call.
			String urlApp = settings.getString("URL_API", "https://api.example/WSRestful");
			restManager.setUrl(urlApp);
			restManager.getRest().setUrl(urlApp);
			// Relies on the login entity and the REST manager being registered in ContextManager.
			// If either is missing, the resulting exception is logged and null is returned.
			return ((ISession)ContextManager.get("LoginEntity")).startSession(user,password);
		} catch (Exception error) {
			Log.e(ExecuteLoginTask.class.getCanonicalName(), error.getMessage(), error);
			return null;
		}
	}
	  
	@Override
	protected void onPreExecute() {
		  super.onPreExecute();
		  if (this.isShowDialog) {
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
	  dialog.setCancelable(false);
	  return dialog;
  }
  
	@Override
	protected void onPostExecute(Integer arg0) {
		super.onPostExecute(arg0);
		
		  if ( this.dialog != null && this.dialog.isShowing() ) {
			  try {
				  // Dismissing can throw IllegalArgumentException once the dialog's window is
				  // gone, for example after the activity has closed. That case is ignored.
				  this.dialog.dismiss();
			  } catch (IllegalArgumentException iae) {}
		  }
	}
	

	public static final String USER = "User";
	public static final String PASSWORD = "Password";

}
