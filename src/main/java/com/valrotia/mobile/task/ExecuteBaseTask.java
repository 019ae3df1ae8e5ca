package com.valrotia.mobile.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.activity.IEntityResultActivity;
import com.valrotia.mobile.db.entity.EntityResult;

/**
 * This abstract class is a generic operation used to throw an entity operation and draw a dialog while
 * the operation is executed. It is a subclass of <code>AsyncTask</code> where the <code>doInBackground</code>
 * is not defined.
 */

public abstract class ExecuteBaseTask extends AsyncTask<Intent, Void, EntityResult> {

	/**
	 * These are keys read from the params Bundle in init.
	 */
	public static final String IS_SHOW_DIALOG = "isShowDialog";

	public static final String ICON_DIALOG = "iconDialog";

	public static final String MESSAGE_DIALOG = "messageDialog";
	
	/**
	 * True if the dialog must be shown. By default it is true, although it can be overrided in subclasses.
	 */
	public static boolean defaultIsShowDialog = true;
	
	/**
	 * True if the dialog must be shown. The default value is true. It can be overrided in the operation parameters bundle.
	 */
	public boolean isShowDialog = defaultIsShowDialog;

	/**
	 * Message of the dialog.
	 */
	public String messageDialog = "";
	
	/**
	 * Icon to draw next to the message in the dialog.
	 */
	protected Drawable iconDialog;

	protected Context context;
	
	protected IEntityResultActivity invoker;
	
	protected Bundle params;

	protected ProgressDialog dialog = null;
	  
	  public ExecuteBaseTask(Context context) {
		  this(context, null, new Bundle());
	  }

	  public ExecuteBaseTask(Context context, Bundle params) {
		  this(context, null, params);
	  }
	  
	  public ExecuteBaseTask(Context context, IEntityResultActivity invoker) {
		  this(context, invoker, new Bundle());
	  }
	  
	  public ExecuteBaseTask(Context context, IEntityResultActivity invoker, Bundle params) {
		  this.context = context;
		  this.invoker = invoker;
		  // context is assigned first because init and its subclass overrides read resources
		  // through it.
		  init(params);
	  }

	  /**
	   * Initialization method.
	   * @param params the dialog parameters.
	   */
	  protected void init(Bundle params) {
		  this.isShowDialog = params.getBoolean(IS_SHOW_DIALOG, defaultIsShowDialog);
		  // The icon defaults to the wait drawable when no resource id is passed.
		  this.iconDialog = context.getResources().getDrawable(params.getInt(ICON_DIALOG, R.drawable.wait));
		  this.messageDialog = params.getString(MESSAGE_DIALOG);
		  // A missing message falls back to the generic performing text; an explicit empty string
		  // is kept.
		  if (this.messageDialog == null) {
			  this.messageDialog = context.getResources().getString(R.string.performing);
		  }
	  }
	  
	  
	  @Override
	  protected void onPreExecute() {
		  super.onPreExecute();
		  if (this.isShowDialog) {
			  // The dialog is created lazily, once per task.
			  if ( this.dialog == null ) {
				  this.dialog = createProgressDialog(this.context);
			  }
			  dialog.show();
		  }	  
	  }
	  
  	  protected abstract EntityResult doInBackground(Intent...arg0);

  	  public ProgressDialog createProgressDialog(Context context) {
  		  ProgressDialog dialog = new ProgressDialog(context);
		  dialog.setIndeterminate(true);
		  dialog.setIndeterminateDrawable(this.iconDialog);
		  dialog.setMessage(this.messageDialog);
		  // The dialog cannot be cancelled, so the user cannot dismiss it while the operation
		  // runs.
		  dialog.setCancelable(false);
		  return dialog;
  	  }

	  @Override
	  protected void onPostExecute(EntityResult entitiyResult) {
		  super.onPostExecute(entitiyResult);
		  
		  if ( this.dialog != null && this.dialog.isShowing() ) {
			  try {
				  this.dialog.dismiss();
			  } catch (IllegalArgumentException iae) {}
		  }
		  
		  // The result, null included, goes to the explicit invoker first. Otherwise it goes to
		  // the context if it accepts results, and otherwise nowhere.
		  if (this.invoker != null) {
			  this.invoker.setEntityResult(entitiyResult);
		  } else if (this.context instanceof IEntityResultActivity) {
			  ((IEntityResultActivity)this.context).setEntityResult(entitiyResult);
		  }
	  }

}
