/*
 * Supplies list rows for the records of an EntityResult: getView inflates the row layout given at
 * construction, or reuses a recycled row, and fills it from the record at that position. Each
 * record is read as a Hashtable, and every key is matched to the view in the row whose tag equals
 * that key, so the layout's tags decide which values appear. The row count is taken once from
 * calculateRecordNumber in the constructor and is zero when no result is given.
 */
package com.valrotia.mobile.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.IDataComponent;

import java.util.Enumeration;
import java.util.Hashtable;

public class EntityResultViewAdapter extends BaseAdapter {

    protected EntityResult entityResult;
    protected int count = 0;
    protected int textViewResourceId;
    protected Context mContext;
    protected LayoutInflater mInflater;

    /**
     * Leaves every field unset, so count stays 0 and no rows are shown.
     */
    public EntityResultViewAdapter() {
        //Do nothing
    }

    public EntityResultViewAdapter(Context context, int textViewResourceId, EntityResult entityResult) {
        this.entityResult = entityResult;
        this.mContext = context;
        this.textViewResourceId = textViewResourceId;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.entityResult != null) {
            // Cached here; getCount returns this value and does not ask the result again.
            this.count = this.entityResult.calculateRecordNumber();
        } else {
            this.count = 0;
        }
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Object getItem(int position) {
        return entityResult.getRecordValues(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, this.textViewResourceId);
    }

    public Context getContext() {
        return mContext;
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        try {
            View v;
            // Rows handed back by the list were built by this adapter from the same layout, so
            // only their values need rewriting.
            if (convertView == null) {
                v = mInflater.inflate(resource, parent, false);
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
                    // Keys with no view of that tag are skipped; a view that is both an
                    // IDataComponent and a TextView takes the first branch.
                    View componentView = v.findViewWithTag(key);
                    if (componentView instanceof IDataComponent) {
                        IDataComponent component = (IDataComponent) componentView;
                        component.setValue(value);
                    } else if (componentView instanceof TextView) {
                        TextView component = (TextView) componentView;
                        component.setText(value.toString());
                    } else if (componentView instanceof ImageView) {
                        ImageView component = (ImageView) componentView;
                        // The value must be a byte array of encoded image data; if it cannot be
                        // decoded the bitmap is null and the image is cleared.
                        Bitmap img = BitmapFactory.decodeByteArray((byte[]) value, 0, ((byte[]) value).length);
                        component.setImageBitmap(img);
                    }
                }
            }
            return v;
        } catch (Exception e) {
            // Any failure while inflating or binding, such as a value of the wrong type for its
            // view, is logged and rethrown unchecked.
            Log.e("EntityResultViewAdapter", "Error ...", e);
            throw new IllegalArgumentException(e);
        }
    }

    public EntityResult getEntityResult() {
        return this.entityResult;
    }

}
