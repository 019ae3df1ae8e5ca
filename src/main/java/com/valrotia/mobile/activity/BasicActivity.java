/*
 * Base activity bound to one entity. It sends query, insert and update requests to background
 * tasks, packing filter keys, attribute values and the entity name into an Intent's extras.
 * setEntityResult receives a result and copies the first record into TextViews whose tag matches
 * the attribute name. Fields are found by view tag under the content view. A recursive walk of
 * that view tree collects the tags, and the list is cached the first time it is asked for.
 * getModifiedValues gathers the current values of data components flagged as modified.
 */
package com.valrotia.mobile.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrotia.mobile.EntityConstant;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.IDataComponent;
import com.valrotia.mobile.task.ExecuteInsertTask;
import com.valrotia.mobile.task.ExecuteQueryTask;
import com.valrotia.mobile.task.ExecuteUpdateTask;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Activity with methods to execute a query on server.
 *
 */
public class BasicActivity extends AppCompatActivity implements IEntityResultActivity {

	/**
	 * Sent as the ENTITY_KEY extra of every request built here.
	 */
	protected String entityName;

	protected EntityResult entityResult;

	/**
	 * Filled once by getAttributeList, so views added after the first call are not in it.
	 */
	protected Vector<String> attributeList;

	public BasicActivity(String entityName) {
		super();
		this.entityName = entityName;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Metodo para hacer consultas basicas sobre el servidor.
	 */
	public void query(Hashtable<Object, Object> kv, Vector<Object> av) {
		// The Intent only carries extras to the task; it is handed to execute and not started as
		// an activity here.
		Intent iQuery = new Intent(this.getApplicationContext(), BasicActivity.class);
		iQuery.putExtra(EntityConstant.KV_KEY, kv);
		iQuery.putExtra(EntityConstant.AV_KEY, av);
		iQuery.putExtra(EntityConstant.ENTITY_KEY, getEntityName());
		// execute returns at once without waiting for the task.
		new ExecuteQueryTask(this).execute(iQuery);
	}

	/**
	 * Metodo para hacer insert sobre el servidor.
	 * 
	 */
	public void insert(Hashtable<Object, Object> av) {
		// Insert sends attribute values and the entity name only, with no KV_KEY extra.
		Intent intent = new Intent(this.getApplicationContext(), BasicActivity.class);
		intent.putExtra(EntityConstant.AV_KEY, av);
		intent.putExtra(EntityConstant.ENTITY_KEY, getEntityName());
		new ExecuteInsertTask(this).execute(intent);
	}

	/**
	 * Metodo para hacer update sobre el servidor.
	 * 
	 * @param av
	 *            Atributos a actualizar.
	 * @param keys
	 *            Claves del registro a actualizar.
	 */
	public void update(Hashtable<Object, Object> av, Hashtable<Object, Object> keys) {
		Intent intent = new Intent(this.getApplicationContext(), BasicActivity.class);
		intent.putExtra(EntityConstant.AV_KEY, av);
		intent.putExtra(EntityConstant.KV_KEY, keys);
		intent.putExtra(EntityConstant.ENTITY_KEY, getEntityName());

		// Unlike query and insert, this waits on get(), so the caller blocks until the task ends.
		AsyncTask<Intent, Void, EntityResult> exec = new ExecuteUpdateTask(this).execute(intent);
		EntityResult eResult = null;
		try {
			eResult = exec.get();
			// A null result makes getCode throw. The catch logs that together with interruption or
			// task failure.
			eResult.getCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setEntityResult(EntityResult eResult) {
		// The result is stored before the null check, so passing null clears the previous result.
		this.entityResult = eResult;
		if (eResult == null) {
			return;
		}
		// Views are filled only when the code is 0 and at least one record exists, and only from
		// record 0.
		if ((eResult.getCode() == 0) && (entityResult.calculateRecordNumber() > 0)) {
			Hashtable<Object, Object> v = entityResult.getRecordValues(0);
			Enumeration<Object> en = v.keys();
			View activityView = findViewById(android.R.id.content);

			while (en.hasMoreElements()) {
				// Keys are cast to String, so any other key type throws ClassCastException.
				String att = (String) en.nextElement();
				Object value = v.get(att);
				View view = activityView.findViewWithTag(att);
				if (view instanceof TextView) {
					TextView texView = (TextView) view;
					// A Hashtable cannot hold null values, so value is never null here.
					texView.setText(value.toString());
				}
			}
		}
	}

	/**
	 * Sets the field is modified or not.
	 *
	 * @param fields
	 * @param modified
	 */
	public void setModifiedFields(Vector<String> fields, boolean modified) {
		// Tags that match no IDataComponent are skipped.
		View view = findViewById(android.R.id.content);
		for (int i = 0; i < fields.size(); i++) {
			View field = view.findViewWithTag(fields.get(i));
			if (field instanceof IDataComponent) {
				((IDataComponent) field).setModified(modified);
			}
		}
	}

	public Hashtable<Object, Object> getDataFieldValues() {
		return new Hashtable<>();
	}

	/**
	 * Only makes sure the attribute cache is built; no field value changes.
	 */
	public void clearFields() {
		getAttributeList();
	}

	public Vector getDataComponentList() {
		return getAttributeList();
	}

	/**
	 * Returns a vector with the tags of all fields in this activity.
	 */
	public Vector getAttributeList() {
		if (attributeList == null) {
			attributeList = retrieveAttributes();
		}
		return attributeList;
	}

	protected Vector<String> retrieveAttributes() {
		Vector<String> tagList = new Vector<>();
		// If the content view is not a ViewGroup, the list stays empty.
		View view = findViewById(android.R.id.content);
		if (view instanceof ViewGroup) {
			processViewGroup(tagList, (ViewGroup) view);
		}
		return tagList;
	}

	/**
	 * IDataComponent is tested before ViewGroup, so such a component adds its own tag and its
	 * children are not visited. Plain ViewGroups are only descended into and their own tags are
	 * skipped. Example: a layout tagged "x" holding an EditText tagged "name" yields ["name"].
	 * Duplicate tags are kept.
	 */
	protected void processViewGroup(Vector tagList, ViewGroup group) {
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof IDataComponent) {
				Object tag = child.getTag();
				if (tag != null) {
					tagList.add(tag);
				}
			} else if (child instanceof ViewGroup) {
				processViewGroup(tagList, (ViewGroup) child);
			} else {
				Object tag = child.getTag();
				if (tag != null) {
					tagList.add(tag);
				}
			}
		}
	}

	public String getEntityName() {
		return this.entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setValues(Map<Object, Object> values, boolean ignoreSetEvent) {
		// The negation of ignoreSetEvent is passed to setFireEvent, and the component's previous flag is
		// restored after the value is set. Keys with no IDataComponent are skipped, so plain
		// TextViews are not set here.
		Enumeration en = Collections.enumeration(values.keySet());
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
			IDataComponent dc = getDataComponent(key.toString());
			if (dc != null) {
				boolean wantFireEvent = dc.isFireEvent();
				dc.setFireEvent(!ignoreSetEvent);
				setFieldValue(key.toString(), values.get(key));
				dc.setFireEvent(wantFireEvent);
			}
		}
	}

	/**
	 * Passes false for ignoreSetEvent, so components fire events while values are set.
	 */
	public void setValues(Map<Object, Object> values) {
		setValues(values, false);
	}

	/**
	 * Data components receive the value even when it is null. A TextView keeps its old text when
	 * value is null. A missing or other view is ignored.
	 */
	public void setFieldValue(String attribute, Object value) {
		View view = findViewById(android.R.id.content);
		View component = view.findViewWithTag(attribute);
		if (component instanceof IDataComponent) {
			IDataComponent dc = (IDataComponent) component;
			dc.setValue(value);
		} else if (component instanceof TextView) {
			TextView textView = (TextView) component;
			if (value != null) {
				textView.setText(value.toString());
			}

		}
	}

	public IDataComponent getDataComponent(String attribute) {
		View view = findViewById(android.R.id.content);
		View component = view.findViewWithTag(attribute);
		if (component instanceof IDataComponent) {
			IDataComponent dc = (IDataComponent) component;
			return dc;
		}
		return null;
	}

	/**
	 * Walks the view tree again instead of using the cache, so the current layout is used. A
	 * modified component whose value is null makes Hashtable.put throw NullPointerException.
	 */
	public Hashtable<Object, Object> getModifiedValues() {
		Hashtable<Object, Object> values = new Hashtable<Object, Object>();
		Vector<String> attrs = retrieveAttributes();
		for (int i = 0; i < attrs.size(); i++) {
			IDataComponent dc = getDataComponent(attrs.get(i));
			if ((dc != null) && (dc.isModified())) {
				values.put(attrs.get(i), getFieldValue(attrs.get(i)));
			}

		}
		return values;
	}

	/**
	 * Plain TextViews return null here even when they show text.
	 */
	public Object getFieldValue(String attribute) {
		View view = findViewById(android.R.id.content);
		View component = view.findViewWithTag(attribute);
		if (component instanceof IDataComponent) {
			IDataComponent dc = (IDataComponent) component;
			return dc.getValue();
		}
		return null;
	}

}
