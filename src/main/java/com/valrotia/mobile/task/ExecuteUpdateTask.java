/*
 * Runs an entity update in doInBackground and follows the same lookup path as the query task: the
 * entity comes from ContextManager by the "entity_name_key" extra, and the session id from the
 * "LoginEntity" entry. Unlike the query task, both the key table and the attribute table are
 * required, and the attributes are a Hashtable rather than a list. Any missing input or failure
 * produces a null result, which is passed on to the base onPostExecute.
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

public class ExecuteUpdateTask extends ExecuteBaseTask {

	public ExecuteUpdateTask(Context context) {
		super(context);
	}

	public ExecuteUpdateTask(Context context, Bundle bundle) {
		super(context, bundle);
	}

	public ExecuteUpdateTask(Context context, IEntityResultActivity activity) {
		super(context, activity);
	}

	public ExecuteUpdateTask(Context context, IEntityResultActivity activity, Bundle bundle) {
		super(context, activity, bundle);
	}

	@Override
	protected void init(Bundle bundle) {
		// Placed in the bundle before super.init so the base class sees the update message.
		bundle.putString("messageDialog", this.context.getResources().getString(
		        R.string.performing_update));
		super.init(bundle);
	}

	@Override
	protected EntityResult doInBackground(Intent... act) {
		Intent intent = act[0];
		try {
			@SuppressWarnings("unchecked")
			Hashtable<Object, Object> keysValues = (Hashtable<Object, Object>) intent.getExtras().getSerializable(
			        "keys_values");
			// An absent or empty key table stops the task before the entity is touched, so no
			// update runs without keys.
			if ((keysValues == null) || keysValues.isEmpty()) {
				Log.d(ExecuteUpdateTask.class.getCanonicalName(), "Unable to find record to update. Keysvalues empty or null");
				return null;
			}
			@SuppressWarnings("unchecked")
			Hashtable<Object, Object> attributesValues = (Hashtable<Object, Object>) intent.getExtras().getSerializable(
			        "attributes_values");
			// The same guard applies to the values to write; returning null here gives the same
			// result as a failure.
			if ((attributesValues == null) || attributesValues.isEmpty()) {
				Log.d(ExecuteUpdateTask.class.getCanonicalName(),
				        "Unable to find attributes to update. Attributes empty or null");
				return null;
			}
			Object o = ContextManager.get(intent.getExtras().getString("entity_name_key"));
			if (o instanceof IEntity) {
				IEntity entity = (IEntity) o;
				// Attributes go first and keys second, the reverse of the order in the query
				// task's call.
				return entity.update(attributesValues, keysValues, ((ISession) ContextManager.get("LoginEntity")).getSessionId());
			}
		} catch (Exception e) {
			// Covers missing extras, a session entry that is not an ISession, and exceptions
			// thrown by update.
			Log.e(ExecuteUpdateTask.class.getCanonicalName(), e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(EntityResult result) {
		super.onPostExecute(result);
	}

}
