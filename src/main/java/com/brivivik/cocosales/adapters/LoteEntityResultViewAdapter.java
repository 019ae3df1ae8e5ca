/*
 * Adapter for a list of batches from an EntityResult that allows a single choice. Tapping a batch
 * checks it, unchecks the one tapped before, copies its text into textResult and remembers its
 * position. checkedPosition lets recycled rows show the right check state, and oldChecked tracks
 * which view to uncheck next.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.db.entity.EntityResult;

import java.util.Hashtable;

public class LoteEntityResultViewAdapter extends EntityResultViewAdapter {

    protected TextView textResult;

    /**
     * The view currently checked; it is refreshed on bind so that recycling does not leave a stale
     * reference.
     */
    protected CheckedTextView oldChecked;

    /**
     * The selected record's position, or -1 when nothing is selected.
     */
    private int checkedPosition = -1;


    public LoteEntityResultViewAdapter(Context context, int textViewResourceId, EntityResult entityResult, TextView textResult) {
        super(context, textViewResourceId, entityResult);
        this.textResult = textResult;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
        View typeView;
        final LoteViewHolder viewHolder;
        if (view == null) {
            typeView = mInflater.inflate(textViewResourceId, parent, false);
            viewHolder = new LoteViewHolder();
            viewHolder.txStockReal = (TextView) typeView.findViewById(R.id.realstock);
            viewHolder.txAlmacen = (TextView) typeView.findViewById(R.id.store);
            viewHolder.txLote = (CheckedTextView) typeView.findViewById(R.id.lote);
            viewHolder.txLote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (oldChecked != null) {
                        oldChecked.setChecked(false);
                    }
                    viewHolder.txLote.setChecked(true);
                    textResult.setText(viewHolder.txLote.getText());
                    oldChecked = viewHolder.txLote;
                    // The position comes from the tag set on each bind, so it stays correct after
                    // recycling.
                    checkedPosition = (Integer) viewHolder.txLote.getTag();
                }
            });

            typeView.setTag(viewHolder);
            typeView.setTag(R.id.lote,viewHolder.txLote);
            typeView.setTag(R.id.realstock,viewHolder.txStockReal);
        } else {
            typeView = view;
            viewHolder = (LoteViewHolder)typeView.getTag();
        }

        viewHolder.txLote.setTag(position);
        // A recycled row is checked only if its current position is the selected one, and it then
        // becomes the view to uncheck on the next tap.
        viewHolder.txLote.setChecked(position == checkedPosition);
        if (position == checkedPosition) {
            oldChecked = viewHolder.txLote;
        }
        viewHolder.txAlmacen.setTag(position);
        viewHolder.txStockReal.setTag(position);

        try {
            Hashtable record = (Hashtable)getItem(position);
            if (record != null) {
                Object lote = record.get("lote");
                viewHolder.txLote.setText(lote != null ? lote.toString() : "");
                Object stockreal = record.get("stockreal");
                // A missing stock value is shown as "0", while a missing batch or warehouse is
                // shown as empty text.
                viewHolder.txStockReal.setText(stockreal != null ? stockreal.toString() : "0");
                Object almacen = record.get("almacen");
                viewHolder.txAlmacen.setText(almacen != null ? almacen.toString() : "");
            }
        }
        catch (Exception exception) {
            // Any binding failure is logged and rethrown as an IllegalArgumentException.
            Log.e("EntityResultViewAdapter", "Error ...", exception);
            throw new IllegalArgumentException(exception);
        }
        return typeView;
    }

    /**
     * Sets the inherited count field directly, without notifying the list.
     */
    public void setCount(int count){
        this.count = count;
    }

    static class LoteViewHolder {
        TextView txAlmacen;
        CheckedTextView txLote;
        TextView txStockReal;
    }
}
