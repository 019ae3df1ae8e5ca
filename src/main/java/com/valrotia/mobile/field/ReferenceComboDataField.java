/*
 * Spinner field whose choices load lazily from a named entity. When a touch finds the cache stale,
 * fill runs a query task for the configured columns, installs an adapter over the result and opens
 * the list. Each item is read as a Map from column to value: getValue returns the entry for the
 * cod column, and getValueColumn returns any other column. init reads the entity, columns,
 * separator, cache lifetime and parent keys from XML. needRefresh and fill share lastCacheTime to
 * decide when to query again.
 */
package com.valrotia.mobile.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.activity.ReferenceComboAdapter;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.task.ExecuteQueryTask;
import com.valrotia.mobile.util.ApplicationManager;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Visual spinner component for selecting one value from a list of values. When the user clicks on it
 * the possible values are read from the database. The list of values returned comes from the
 * execution of a select by the application managed entity specified by the <code>entity</code>
 * attribute. The different attributes of the table involved are specified by the <code>cols</code>
 * attribute. Contextual help for XML tag {@code resource:entity}.
 */

public class ReferenceComboDataField extends DataField  {

	protected Spinner field;
	
	protected List<Object> cols;
		
	protected String entity;

	protected String cod;
	
	protected String separator;
	
	protected List<Object> visiblecols;
	
	protected List<Object> parentkeys;
	
	protected Hashtable<Object, Object> hParentkeyEquivalences;

	/**
	 * Time in milliseconds of the last refresh. Zero means nothing is cached and forces the next
	 * touch to query.
	 */
	protected long lastCacheTime = 0;
	
	/**
	 * Cache lifetime in milliseconds, 600000 unless the XML sets it. Zero makes every touch query
	 * again.
	 */
	protected int cacheTime;
	
	public ReferenceComboDataField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/* (non-Javadoc)
	 * @see com.valrotia.mobile.field.DataField#createLabel(android.content.Context)
	 */
	protected void createLabel(Context context) {
		super.createLabel(context);
	}
	
	protected void createField(Context context) {
		this.field = new Spinner(context);
		this.field.setMinimumHeight(46);
		this.field.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event)
			{			
				// On release with a stale cache, the touch is consumed and fill opens the spinner
				// itself once the data arrives. Otherwise returning false lets the spinner open
				// its current list.
				if (MotionEvent.ACTION_UP == event.getAction() && needRefresh())
				{
					fill();
					return true;
				}			
				return false;
			}}); 
		addView(this.field, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
	}
	
	
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReferenceComboDataField);
		this.entity = a.getString(R.styleable.ReferenceComboDataField_entity);
		this.cod = a.getString(R.styleable.ReferenceComboDataField_cod);
		this.separator = a.getString(R.styleable.ReferenceComboDataField_separator);
		this.cacheTime = a.getInteger(R.styleable.ReferenceComboDataField_cache, 600000);
		String s = a.getString(R.styleable.ReferenceComboDataField_cols);
		if ( s != null) {
			this.cols = ApplicationManager.getTokensAt(s, ";");
		}
		s = a.getString(R.styleable.ReferenceComboDataField_visiblecols);
		if ( s != null) {
			this.visiblecols = ApplicationManager.getTokensAt(s, ";");
		}
		s = a.getString(R.styleable.ReferenceComboDataField_parentkeys);
		if (s != null) {
			// The string is parsed with ';' and ':' separators into a table. parentkeys copies the
			// table's key set, so its order is the Hashtable's iteration order, which need not
			// match the XML.
			this.hParentkeyEquivalences = ApplicationManager.getTokensAt(s, ";", ":");
			this.parentkeys = new Vector<Object>(this.hParentkeyEquivalences.keySet());
		}
		a.recycle();
	}
	
	protected boolean needRefresh()
	{
		long lastUpdate = lastCacheTime;
		long currentTime = System.currentTimeMillis();
		
		// The time is stamped as soon as this returns true, before the query has run. Example with
		// the default 600000: after a fill at 1000000 ms, a touch at 1500000 ms (gap 500000)
		// reuses the list, and one at 1700000 ms (gap 700000) reloads it.
		if (cacheTime == 0 || (lastUpdate == 0) || (currentTime - lastUpdate > this.cacheTime))
		{
			lastCacheTime = currentTime;
			return true;
		}
		
		return false;
	}
	
	public void setValue(Object value) {
		this.field.setSelection(0);
	}

	public Object getValue() {
		Object returnObject = null;
		if (this.field.getSelectedItem() == null)
			return null;
		else  {
			// Items come from the adapter built in fill and are cast to Map. The value is the
			// entry under the cod column, or null if the record lacks it.
			Map<Object,Object> recordAttributes = (Map<Object,Object>)this.field.getSelectedItem();
			returnObject = recordAttributes.get(this.cod);
		}
		return returnObject;
	}
	
	public Object getValueColumn(Object col) {
		Object returnObject = null;
		if (this.field.getSelectedItem() == null)
			return null;
		else  {
			Map<Object,Object> recordAttributes = (Map<Object,Object>)this.field.getSelectedItem();
			returnObject = recordAttributes.get(col);
		}
		return returnObject;
	}

	
	public void fill() {
		Hashtable<Object,Object> keysValues = new Hashtable<Object,Object>();
		Intent intent = new Intent(getContext(), ReferenceComboDataField.class);
		// No keys are sent, so the query is not filtered. The columns go as a Vector copy of cols.
		intent.putExtra("keys_values", keysValues);
		intent.putExtra("attributes_values", new Vector<Object>(this.cols));
		intent.putExtra("entity_name_key", this.entity);
		new ExecuteQueryTask(getContext()){
			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(EntityResult entityResult) {
				super.onPostExecute(entityResult);
				if (entityResult != null) {
					field.setAdapter(new ReferenceComboAdapter(context, ReferenceComboDataField.this.cod,ReferenceComboDataField.this.visiblecols, ReferenceComboDataField.this.separator, entityResult));
					field.setSelection(-1);
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Opens the freshly filled list, in place of the touch that onTouch
							// consumed.
							field.performClick();
						}
					});
				} else {
					// Nothing was loaded, so the next touch queries again.
					ReferenceComboDataField.this.lastCacheTime = 0;
				}
			}
		}.execute(intent);
	}
	
	public View getDataField() {
		return this.field;
	}
}
