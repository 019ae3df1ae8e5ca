/*
 * Abstract list activity bound to one entity. In onCreate, if no result exists and the mode is 0,
 * it queries the entity using the subclass's filter. The attribute list comes from tags in the
 * item layout. Each result is wrapped in an EntityResultViewAdapter built with that item layout
 * and set as the list adapter. Subclasses supply the entity name, the filter and the item layout.
 */
package com.valrotia.mobile.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrotia.mobile.EntityConstant;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.task.ExecuteQueryTask;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Activity with methods to execute a query on server and access to entity result
 * data in a listview.
 * 
 *
 */
public abstract class BasicListActivity extends ListActivity implements IEntityResultActivity {
	/**
	 * Set a value other than 0 before super.onCreate runs to skip the initial query; setMode
	 * called later does not undo it.
	 */
	protected int mode = 0;
	protected EntityResult entityResult;
	protected Vector<String> attributeList;
	protected Intent bindIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The attributes come from the item layout rather than the content view, so this needs no
		// content view.
		if ((getEntityResult() == null) && (mode == 0)) {
			query();
		}
	}

	public void query() {
		try {
			Intent iQuery = new Intent(this.getApplicationContext(), BasicListActivity.class);
			Hashtable kv = getFilter();
			iQuery.putExtra(EntityConstant.KV_KEY, kv);
			iQuery.putExtra(EntityConstant.AV_KEY, getAttributeList());
			iQuery.putExtra(EntityConstant.ENTITY_KEY, getEntityName());
			new ExecuteQueryTask(this).execute(iQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public abstract String getEntityName();

	public abstract Hashtable<Object, Object> getFilter();

	public abstract int getItemResource();

	@Override
	protected void onStart() {
		super.onStart();
	}

	public EntityResult getEntityResult() {
		return this.entityResult;
	}

	@Override
	public void setEntityResult(EntityResult eResult) {
		this.entityResult = eResult;
		// The adapter is rebuilt for every result, including a null one.
		setListAdapter(new EntityResultViewAdapter(this, getItemResource(), getEntityResult()));
	}

	public Vector getAttributeList() {
		if (attributeList == null) {
			attributeList = retrieveAttributes();
		}
		return attributeList;
	}

	protected Vector<String> retrieveAttributes() {
		Vector<String> attrs = new Vector<String>();
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent only to read its tags, and is then discarded.
		View view = inflater.inflate(getItemResource(), null, false);
		if (view instanceof ViewGroup) {
			processViewGroup(attrs, (ViewGroup) view);
		}
		return attrs;
	}

	/**
	 * Views are not checked for IDataComponent. Nested ViewGroups are descended into and only leaf
	 * tags are kept. The root's own tag is never added, and a root that is not a ViewGroup gives
	 * an empty list.
	 */
	protected void processViewGroup(Vector attrs, ViewGroup group) {
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				processViewGroup(attrs, (ViewGroup) child);
			} else {
				Object tag = child.getTag();
				if (tag != null) {
					attrs.add(tag);
				}
			}
		}
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
