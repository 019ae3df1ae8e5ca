/*
 * Deletes one record of a named entity in the background, behind the base task's progress dialog;
 * the base class dismisses the dialog and passes the result on. doInBackground reads the key
 * values and the entity name from the intent extras, then calls the entity's delete with the
 * current session id.
 */
package com.valrotia.mobile.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.activity.IEntityResultActivity;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.IEntity;
import com.valrotia.mobile.db.entity.ISession;

import java.util.Hashtable;

/**
 * Operation that performs the deletion operation.
 */
public class ExecuteDeleteTask extends ExecuteBaseTask {

	  @Override
	  protected void init(Bundle params) {
		  // Runs from the base constructor, where context is already set. It writes the delete
		  // message into the caller's Bundle, replacing any MESSAGE_DIALOG given, before the base
		  // init reads it.
		  params.putString(MESSAGE_DIALOG, this.context.getResources().getString(R.string.performing_delete));
		  super.init(params);
	  }

	  
	  public ExecuteDeleteTask(Context context) {
		  super(context);
	  }

	  public ExecuteDeleteTask(Context context, Bundle params) {
		  super(context, params);
	  }
	  
	  public ExecuteDeleteTask(Context context, IEntityResultActivity invoker) {
		  super(context, invoker);
	  }
	  
	  public ExecuteDeleteTask(Context context, IEntityResultActivity invoker, Bundle params) {
		  super(context, invoker, params);
	  }
	  
  @Override
  protected EntityResult doInBackground(Intent... arg0) {		
	  
	EntityResult result = null;
	Intent intent = arg0[0];
	try {
		// get values
		IEntity entity;
		Hashtable keysValues = (Hashtable)intent.getExtras().getSerializable("keys_values");
		// A null or empty key table never reaches delete, and the task returns null. It also
		// returns null when the name does not map to an IEntity or when any step throws.
		if (keysValues == null || keysValues.isEmpty()) {
			Log.d(ExecuteInsertTask.class.getCanonicalName(), "Unable to find record to delete. Keysvalues empty or null");
		} else {
			Object obj = ContextManager.get(intent.getExtras().getString("entity_name_key"));
			if (obj instanceof IEntity) {
				entity = (IEntity)obj;
				result = entity.delete(keysValues, ((ISession)ContextManager.get("LoginEntity")).getSessionId());
			}
		}
	} catch (Exception error) {
		Log.e(ExecuteInsertTask.class.getCanonicalName(), error.getMessage(), error);
	}
	
	return result;
  }
  


  @Override
  protected void onPreExecute() {
	  super.onPreExecute();
  }

  @Override
  protected void onPostExecute(EntityResult entityResult) {
	  super.onPostExecute(entityResult);
  }

}
