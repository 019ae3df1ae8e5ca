/*
 * Runs an entity query in the task's doInBackground step and passes the EntityResult to the
 * inherited onPostExecute. The intent extras supply the entity name, the key table and the
 * attribute list; when the table or list is missing, an empty or context-derived default is used.
 * The entity is looked up in ContextManager under the "entity_name_key" extra, and the session
 * under "LoginEntity". init puts the query progress text into the bundle and then delegates to the
 * base class.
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
import com.valrotia.mobile.db.entity.IParamEntity;
import com.valrotia.mobile.db.entity.ISession;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ExecuteQueryTask extends ExecuteBaseTask {

	public ExecuteQueryTask(Context context) {
		super(context);
	}

	public ExecuteQueryTask(Context context, Bundle bundle) {
		super(context, bundle);
	}

	public ExecuteQueryTask(Context context, IEntityResultActivity activity) {
		super(context, activity);
	}

	public ExecuteQueryTask(Context context, IEntityResultActivity activity, Bundle bundle) {
		super(context, activity, bundle);
	}

	@Override
	protected void init(Bundle bundle) {
		// Set before super.init so the base class finds the message already in the bundle; a null
		// bundle fails here.
		bundle.putString("messageDialog", this.context.getResources().getString(
		        R.string.performing_query));
		super.init(bundle);
	}

	@Override
	protected EntityResult doInBackground(Intent... act) {
		Intent intent = act[0];
		try {
			@SuppressWarnings("unchecked")
			Hashtable<Object, Object> keysValues = (Hashtable<Object, Object>) intent.getExtras().getSerializable(
			        "keys_values");
			// A missing table becomes an empty one, so query never receives null keys.
			if (keysValues == null) {
				keysValues = new Hashtable<Object, Object>();
			}
			@SuppressWarnings("unchecked")
			List<Object> attributesValues = (List<Object>) intent.getExtras().getSerializable(
			        "attributes_values");
			// Without explicit attributes, a context that implements IParamEntity supplies its
			// columns; any other context gets an empty list.
			if (attributesValues == null) {
				if (context instanceof IParamEntity) {
					attributesValues = ((IParamEntity) context).getColumns();
				} else {
					attributesValues = new ArrayList<Object>();
				}
			}
			Object o = ContextManager.get(intent.getExtras().getString("entity_name_key"));
			// A null or non-IEntity lookup skips the query and falls through to the final return
			// null.
			if (o instanceof IEntity) {
				IEntity entity = (IEntity) o;
				return entity.query(keysValues, attributesValues, ((ISession) ContextManager.get("LoginEntity")).getSessionId());
			}
		} catch (Exception e) {
			Log.e(ExecuteQueryTask.class.getCanonicalName(), e.getMessage(), e);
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
