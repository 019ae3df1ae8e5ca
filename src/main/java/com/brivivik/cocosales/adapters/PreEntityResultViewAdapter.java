/*
 * Adds a remove button to rows bound by the base adapter. The button's click deletes the record at
 * the row's tagged position from entityResult, lowers count by one and asks the list to redraw.
 * setCount lets a caller set count directly.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.db.entity.EntityResult;

public class PreEntityResultViewAdapter extends EntityResultViewAdapter {

    public PreEntityResultViewAdapter(Context context, int textViewResourceStringId, EntityResult entityResult) {
        super(context, textViewResourceStringId, entityResult);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View row = super.getView(position, view, parent);
        Button b = row.findViewById(R.id.removerow);
        // The tag is set on every bind, so a recycled button deletes the record the row shows now
        // and not the one it was inflated for.
        b.setTag(Integer.valueOf(position));
        // Removes the row's record from the result and refreshes the list
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Integer pos = (Integer) view.getTag();
                entityResult.deleteRecord(pos);
                // count is lowered with each deleted record so the list size keeps in step with
                // the records left.
                count--;
                notifyDataSetChanged();
            }
        });

        return row;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
