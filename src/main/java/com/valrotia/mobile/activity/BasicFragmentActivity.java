/*
 * Base fragment-hosting activity bound to one entity. It sends query, insert and update requests
 * to background tasks through Intent extras, and keeps the results that setEntityResult receives.
 * Fields are found by view tag under the content view, and their tags are collected once and
 * cached. Attached fragments are tracked through weak references. If no result exists and the mode
 * is 0 when onPostCreate runs, query() is called with getFilter as the filter and the cached tags
 * as the attribute list.
 */
package com.valrotia.mobile.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valrotia.mobile.EntityConstant;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.IDataComponent;
import com.valrotia.mobile.task.ExecuteInsertTask;
import com.valrotia.mobile.task.ExecuteQueryTask;
import com.valrotia.mobile.task.ExecuteUpdateTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BasicFragmentActivity extends AppCompatActivity implements IEntityResultActivity {
	/**
	 * No constructor sets this; subclasses assign it or call setEntityName before any request.
	 */
	protected String entityName;
	/**
	 * Starts at INSERT_MODE (1). onPostCreate queries only when mode is 0, which a subclass must set
	 * in its onCreate.
	 */
	protected int mode = EntityConstant.INSERT_MODE;
	/**
	 * A non-null value here stops the automatic query in onPostCreate.
	 */
	protected EntityResult entityResult;

	protected Vector<String> attributeList;

	/**
	 * Weak references let detached fragments be collected. Entries are never removed;
	 * getActiveFragments skips cleared or detached ones.
	 */
	List<WeakReference<Fragment>> fragList = new ArrayList<>();

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment((fragment));
		// add fragment to the list
		this.fragList.add(new WeakReference(fragment));
	}

	/**
	 * Returns a new list, in attach order, holding only the fragments that are still referenced
	 * and added.
	 */
	public List<Fragment> getActiveFragments() {
		ArrayList<Fragment> ret = new ArrayList<Fragment>();
		for (WeakReference<Fragment> ref : this.fragList) {
			Fragment f = ref.get();
			if ((f != null) && (f.isAdded())) {
				ret.add(f);
			}
		}
		return (ret);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onCreate and onStart, so a mode set in a subclass's onCreate is
		// already in effect here.
		if ((getEntityResult() == null) && (mode == 0)) {
			query();
		}
	}

	/**
	 * The tags come from the content view, so the layout must be set before this runs. Any
	 * exception while building or starting the request is printed and swallowed.
	 */
	public void query() {
		try {
			Intent iQuery = new Intent(this.getApplicationContext(), BasicFragmentActivity.class);
			Hashtable kv = getFilter();
			iQuery.putExtra(EntityConstant.KV_KEY, kv);
			iQuery.putExtra(EntityConstant.AV_KEY, getAttributeList());
			iQuery.putExtra(EntityConstant.ENTITY_KEY, getEntityName());
			new ExecuteQueryTask(this).execute(iQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public EntityResult getEntityResult() {
		return this.entityResult;
	}

	/**
	 * Metodo para hacer consultas basicas sobre el servidor.
	 */
	public void query(Hashtable<Object, Object> kv, Vector<Object> av) {
		Intent iQuery = new Intent(this.getApplicationContext(), BasicFragmentActivity.class);
		iQuery.putExtra(EntityConstant.KV_KEY, kv);
		iQuery.putExtra(EntityConstant.AV_KEY, av);
		iQuery.putExtra(EntityConstant.ENTITY_KEY, getEntityName());
		new ExecuteQueryTask(this).execute(iQuery);
	}

	/**
	 * Metodo para hacer insert sobre el servidor.
	 * 
	 */
	public void insert(Hashtable<Object, Object> av) {
		Intent intent = new Intent(this.getApplicationContext(), BasicFragmentActivity.class);
		intent.putExtra(EntityConstant.AV_KEY, av);
		intent.putExtra(EntityConstant.ENTITY_KEY, getEntityName());
		// Insert sends no KV_KEY extra.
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
		Intent intent = new Intent(this.getApplicationContext(), BasicFragmentActivity.class);
		intent.putExtra(EntityConstant.AV_KEY, av);
		intent.putExtra(EntityConstant.KV_KEY, keys);
		intent.putExtra(EntityConstant.ENTITY_KEY, getEntityName());

		// Blocks the caller on get() until the update task ends. A null result makes getCode
		// throw, and the catch below logs it.
		AsyncTask<Intent, Void, EntityResult> exec = new ExecuteUpdateTask(this).execute(intent);
		EntityResult eResult = null;
		try {
			eResult = exec.get();
			eResult.getCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setEntityResult(EntityResult eResult) {
		// Only stores the result; nothing on screen changes here.
		this.entityResult = eResult;
	}

	/**
	 * Sets the field is modified or not.
	 *
	 * @param fields
	 * @param modified
	 */
	public void setModifiedFields(Vector<String> fields, boolean modified) {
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
		// Built once; later calls return the same Vector even if the layout has changed.
		if (attributeList == null) {
			attributeList = retrieveAttributes();
		}
		return attributeList;
	}

	protected Vector<String> retrieveAttributes() {
		Vector<String> tagList = new Vector<>();
		View view = findViewById(android.R.id.content);
		if (view instanceof ViewGroup) {
			processViewGroup(tagList, (ViewGroup) view);
		}
		return tagList;
	}

	/**
	 * IDataComponent is tested first, so such a view adds its own tag and its children are
	 * skipped. Plain ViewGroups are descended into without adding their own tag. Duplicate tags
	 * are kept.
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

	/**
	 * Returns an empty table unless overridden, so the automatic query sends no key filter.
	 */
	public Hashtable getFilter() {
		return new Hashtable();
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Each component's fire-event flag is set to the negation of ignoreSetEvent while the value is
	 * written, then restored. Keys with no data component are skipped, so plain TextViews are not
	 * set here.
	 */
	public void setValues(Map<Object, Object> values, boolean ignoreSetEvent) {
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

	public void setValues(Map<Object, Object> values) {
		setValues(values, false);
	}

	/**
	 * Data components get the value even when it is null. A TextView keeps its text when value is
	 * null.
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
	 * Walks the tree again instead of using the cache. A modified component with a null value
	 * makes Hashtable.put throw NullPointerException.
	 */
	public Hashtable<Object, Object> getModifiedValues() {
		Hashtable<Object, Object> values = new Hashtable<Object, Object>();
		Vector<String> attrs = retrieveAttributes();
		for (int i = 0; i < attrs.size(); i++) {
			IDataComponent dc = this.getDataComponent(attrs.get(i));
			if ((dc != null) && (dc.isModified())) {
				values.put(attrs.get(i), this.getFieldValue(attrs.get(i)));
			}

		}
		return values;
	}

	/**
	 * Plain TextViews return null here.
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
