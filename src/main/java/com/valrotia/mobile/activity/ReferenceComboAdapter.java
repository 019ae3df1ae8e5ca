/*
 * Spinner adapter that shows each record of an EntityResult as one horizontal row built in code
 * rather than inflated. getItemView adds one TextView per visible column, tagged with that column,
 * with a separator TextView between neighbours; getDropDownView then copies each record value into
 * the view whose tag equals its key. getView reuses the drop-down path, so the closed spinner and
 * its open list look the same. The row count comes once from calculateRecordNumber in the
 * constructor and overrides the count of ArrayAdapter's own list, which this class never fills.
 */
package com.valrotia.mobile.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.IDataComponent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ReferenceComboAdapter extends ArrayAdapter implements SpinnerAdapter {

    protected EntityResult entityResult;
    protected int count = 0;
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<Object> cols;
    protected List<Object> visiblecols;
    protected Object cod;
    protected String separator;

    public ReferenceComboAdapter(Context context, Object cod, List<Object> visiblecols, String separator,
            EntityResult entityResult) {
        // The layout passed to ArrayAdapter is not used for rows, because getView and
        // getDropDownView are both overridden.
        super(context, android.R.layout.simple_spinner_item);
        this.entityResult = entityResult;
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.entityResult != null) {
            this.count = this.entityResult.calculateRecordNumber();
        } else {
            this.count = 0;
        }
        this.visiblecols = visiblecols;
        this.cod = cod;
        this.separator = separator;
    }

    public View getItemView() {
        LinearLayout layout = new LinearLayout(this.mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The minimum height is in pixels, not density-independent units.
        layout.setMinimumHeight(46);
        int i = 0;
        for (i = 0; i < this.visiblecols.size(); i++) {
            TextView tv = new TextView(this.mContext);
            tv.setTag(this.visiblecols.get(i));
            // Every child has weight 1, so spare width is split evenly among values and
            // separators.
            layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            // No separator follows the last column: three columns give five children, value,
            // separator, value, separator, value.
            if (i != this.visiblecols.size() - 1) {
                TextView sep = new TextView(this.mContext);
                // Separators carry no tag, so the binding in getDropDownView never matches or
                // overwrites them.
                sep.setText(this.separator);
                layout.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
        return layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        try {
            View v;
            if (convertView == null) {
                v = getItemView();
            } else {
                v = convertView;
            }
            Hashtable values = (Hashtable) getItem(position);
            if (values != null) {
                Enumeration keys = values.keys();
                while (keys.hasMoreElements()) {
                    Object objectKey = keys.nextElement();
                    String key = objectKey.toString();
                    Object value = values.get(key);
                    // Record keys that are not visible columns find no view and are skipped.
                    View componentView = v.findViewWithTag(key);
                    if (componentView instanceof IDataComponent) {
                        IDataComponent component = (IDataComponent) componentView;
                        component.setValue(value);
                    } else if (componentView instanceof TextView) {
                        TextView component = (TextView) componentView;
                        component.setText(value.toString());
                    } else if (componentView instanceof ImageView) {
                        ImageView component = (ImageView) componentView;
                        // Image values must be byte arrays; undecodable data yields a null bitmap.
                        Bitmap img = BitmapFactory.decodeByteArray((byte[]) value, 0, ((byte[]) value).length);
                        component.setImageBitmap(img);
                    }
                }
            }
            return v;
        } catch (Exception e) {
            Log.e("EntityResultViewAdapter", "Error ...", e);
            // Binding errors are logged and rethrown unchecked instead of returning a half-filled
            // row.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Object getItem(int position) {
        // Each item is the record's table of values, not a display string.
        return entityResult.getRecordValues(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public EntityResult getEntityResult() {
        return this.entityResult;
    }

}
