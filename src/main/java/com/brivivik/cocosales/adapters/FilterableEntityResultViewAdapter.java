/*
 * Shows the records of an EntityResult in a list and lets a text filter narrow them. Each record
 * has a flag in filterIndexes, and the filter rewrites these flags and then notifies the view.
 * getCount, getItem and getView see only the shown rows. They translate a view position into a
 * record index through convertRowIndexToModel before reading that record's column values.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.IDataComponent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class FilterableEntityResultViewAdapter extends EntityResultViewAdapter implements Filterable {

	private transient Filter filter;
	
	/** The filter indexes: 1 for a visible row, -1 for a filtered out row. */
	private transient List<Integer> filterIndexes;

	/**
	 * The names of columns to filter (The rest of the columns will be ignored
	 * to filter).
	 */
	private transient String[] filterableColumns;
	
	/**
	 * The record count is taken once here, and every record starts visible. Filtering later writes
	 * flags by record index, so the EntityResult must not grow past this count.
	 */
	public FilterableEntityResultViewAdapter(Context context, int textViewResourceId, EntityResult er,String[] filterableColumns) {
		super();
		this.entityResult = er;
		this.mContext = context;
		this.textViewResourceId = textViewResourceId;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(this.entityResult != null) {
			this.count = this.entityResult.calculateRecordNumber();
		} else {
			this.count = 0;
		}
		// Init the filters.
		this.filterIndexes = new ArrayList<Integer>(this.count);
		for (int i = 0; i < this.count; i++) {
			this.filterIndexes.add(Integer.valueOf(1));
		}
		
		this.filterableColumns = filterableColumns;

		// performFiltering returns empty results, and all matching happens in publishResults. That
		// method runs mustFilter for every record on the thread where Android delivers published
		// results.
		this.filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				return new FilterResults();
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				int rowCount = getEntityResult().calculateRecordNumber();

				// Go through the adapter and remove (filter out) rows.
				for (int r = 0; r < rowCount; r++) {
					if (mustFilter(constraint, r)) {
						// The row does not match filter --> filter it
						filterIndexes.set(r, -1);
					} else {
						// The row matches filter --> show it.
						filterIndexes.set(r, 1);
					}
				}

				notifyDataSetChanged();
			}
		};
	}
	
	public List<Integer> getFilterIndexes() {
		return this.filterIndexes;
	}
	
	/**
	 * Counts shown rows on each call by scanning all the flags, so it is linear in the record
	 * count.
	 */
	@Override
	public int getCount() {
		int total = 0;
		for (int i = 0; i < filterIndexes.size(); i++) {
			if (filterIndexes.get(i).equals(1)) {
				total++;
			}
		}
		return total;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			View view = convertView;

			if (view == null) {
				view = mInflater.inflate(textViewResourceId, parent, false);
			}
			Hashtable<Object, Object> ht;
			// The item is the record's column map. Each key is used as a view tag, and the child
			// view with that tag receives the value.
			ht = (Hashtable<Object, Object>) this.getItem(position);
			if(ht != null) {
				Enumeration<?> keys = ht.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement().toString();
					Object value = ht.get(key);
					View vw = view.findViewWithTag(key);
					// IDataComponent is tested first, so a view that is both an IDataComponent and
					// a TextView gets setValue rather than setText. Values for an ImageView must
					// be byte arrays holding an encoded image.
					if (vw instanceof IDataComponent) {
						((IDataComponent) vw).setValue(value);
					} else if (vw instanceof TextView) {
						((TextView)vw).setText(value.toString());
					} else if (vw instanceof ImageView) {
						Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) value, 0, ((byte[]) value).length);
						((ImageView) vw).setImageBitmap(bitmap);
					}
				}
			}

			return view;
		} catch (Exception e) {
			Log.e("EntityResultViewAdapter", "Error ...", e);
			throw new IllegalArgumentException(e);
		}
	}
	   
	@Override
	public Filter getFilter() {
		return this.filter;
	}
	
	@Override
	public Object getItem(int position) {
		Object object = null;
		object = this.entityResult.getRecordValues(convertRowIndexToModel(position));
		return object;
	}
	
	/**
	 * Walks the flags, counting shown rows, and returns the record index where that count reaches
	 * viewRowIndex. For example, with flags [1, -1, 1], view row 1 maps to record 2. If no such
	 * record exists, the view index is returned unchanged.
	 */
	public int convertRowIndexToModel(int viewRowIndex) {
		int modelRowIndex = -1;
		int current = -1;
		for (int i = 0; i < this.filterIndexes.size(); i++) {
			if (this.filterIndexes.get(i).equals(1)) {
				current++;
			}
			if (current == viewRowIndex) {
				modelRowIndex = i;
				break;
			}
		}
		if (modelRowIndex == -1) {
			return new Integer(viewRowIndex);
		} else {
			return modelRowIndex;
		}
	}
	
	/**
	 * Checks whether the row must be filtered out: returns true when the
	 * concatenated values of the filterable columns do not contain the
	 * filter string (case insensitive).
	 */
	public boolean mustFilter(CharSequence filterString, int row) {
		// A row is hidden unless its text matches. So a row with no filterable columns is shown
		// only for an empty filter string.
		boolean filterOut = true;
		
		Hashtable<Object, Object> rowHT = getEntityResult().getRecordValues(row);
		// Each column value is preceded by a space, and null values add nothing. For example,
		// columns holding "Ana" and null give " Ana ", which the filter "an" matches once both are
		// upper-cased.
		StringBuilder buffer = new StringBuilder();
		for (int j = 0; j < this.filterableColumns.length; j++) {
			buffer.append(" ");
			Object value = rowHT.get(this.filterableColumns[j]);
			buffer.append(value != null ? value.toString() : "");
		}
		if (buffer.toString().toUpperCase().contains(filterString.toString().toUpperCase())) {
			filterOut = false;
		}
		
		return filterOut;
	}
}
