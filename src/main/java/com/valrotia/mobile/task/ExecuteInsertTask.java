/*
 * Inserts a record into a named entity in the background, behind the base task's progress dialog;
 * the base class dismisses the dialog before handing the result on. doInBackground takes the
 * attribute table and the entity name from the intent extras, then passes them to the entity's
 * insert with the current session id.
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
 * Operation that performs the insertion operation.
 *
 *
 */
public class ExecuteInsertTask extends ExecuteBaseTask {

	  @Override
	  protected void init(Bundle params) {
		  // Called from the base constructor after context is set. The insert message overwrites
		  // any MESSAGE_DIALOG already in the caller's Bundle.
		  params.putString(MESSAGE_DIALOG, this.context.getResources().getString(R.string.performing_insert));
		  super.init(params);
	  }
	  
	  public ExecuteInsertTask(Context context) {
		  super(context);
	  }

	  public ExecuteInsertTask(Context context, Bundle params) {
		  super(context, params);
	  }
	  
	  public ExecuteInsertTask(Context context, IEntityResultActivity invoker) {
		  super(context, invoker);
	  }
	  
	  public ExecuteInsertTask(Context context, IEntityResultActivity invoker, Bundle params) {
		  super(context, invoker, params);
	  }
	  
	@SuppressWarnings("unchecked")
    @Override
	protected EntityResult doInBackground(Intent... arg0) {
		
		EntityResult result = null;
		Intent intent = arg0[0];
		try {
			// get values
			IEntity entity;
			
			Hashtable attributes = (Hashtable)intent.getExtras().getSerializable("attributes_values");
			// Empty or missing attributes skip the insert and yield null. Null also results when
			// the looked-up object is not an IEntity or when anything throws, including a cast of
			// an extra that is not a Hashtable.
			if (attributes==null || attributes.isEmpty()) {
				Log.d(ExecuteInsertTask.class.getCanonicalName(), "Unable to find attributes to insert. Attributes empty or null");
			} else {
				Object obj = ContextManager.get(intent.getExtras().getString("entity_name_key"));
				if (obj instanceof IEntity) {
					entity = (IEntity)obj;
					result = entity.insert(attributes, ((ISession)ContextManager.get("LoginEntity")).getSessionId());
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
