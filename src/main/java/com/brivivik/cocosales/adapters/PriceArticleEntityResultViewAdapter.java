/*
 * Binds rows of an EntityResult, each a Hashtable with "codtarifa", "descripciontarifa" and "pvp",
 * to a list in which one rate can be chosen. Tapping a rate code checks it, unchecks the one
 * chosen before, and copies its price into textResult and its code into textCodTarifa when that
 * view was given. Because list rows are recycled, the choice is stored as a position in
 * checkedPosition. oldChecked points at the view that currently shows the checked row.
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

public class PriceArticleEntityResultViewAdapter extends EntityResultViewAdapter {

    protected TextView textResult;
    protected TextView textCodTarifa;
    protected CheckedTextView oldChecked;
    /**
     * -1 means no rate chosen yet, so no position matches and every row is drawn unchecked.
     */
    private int checkedPosition = -1;


    public PriceArticleEntityResultViewAdapter(Context context, int textViewResourceId, EntityResult entityResult, TextView text) {
        this(context, textViewResourceId, entityResult, text, null);
    }
    public PriceArticleEntityResultViewAdapter(Context context, int textViewResourceId, EntityResult entityResult, TextView text, TextView textCodTarifa) {
        super(context, textViewResourceId, entityResult);
        this.textResult = text;
        this.textCodTarifa = textCodTarifa;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final PriceArticleViewHolder holder;
        if (convertView == null) {
            convertView = this.mInflater.inflate(this.textViewResourceId, parent, false);
            holder = new PriceArticleViewHolder();

            holder.txCodtarifa = (CheckedTextView) convertView.findViewById(R.id.rate);

            final View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Unchecks the view that was checked before, so only one rate shows as chosen.
                    if(PriceArticleEntityResultViewAdapter.this.oldChecked != null) {
                        PriceArticleEntityResultViewAdapter.this.oldChecked.setChecked(false);
                    }
                    holder.txCodtarifa.setChecked(true);
                    PriceArticleEntityResultViewAdapter.this.textResult.setText(holder.txPvp.getText());
                    if(PriceArticleEntityResultViewAdapter.this.textCodTarifa != null) {
                        PriceArticleEntityResultViewAdapter.this.textCodTarifa.setText(holder.txCodtarifa.getText());
                    }
                    PriceArticleEntityResultViewAdapter.this.oldChecked = holder.txCodtarifa;
                    // Reads the position stored on the view by the latest bind, so a recycled view
                    // reports the row it shows now, not the row it was created for.
                    PriceArticleEntityResultViewAdapter.this.checkedPosition = ((Integer) holder.txCodtarifa.getTag()).intValue();
                }
            };
            holder.txCodtarifa.setOnClickListener(listener);

            holder.txDescripcionTarifa = (TextView) convertView.findViewById(R.id.rate_desc);

            holder.txPvp = (TextView) convertView.findViewById(R.id.pvp);



            // The holder goes in the plain tag for reuse, and each child view also goes under its
            // own id key.
            convertView.setTag(holder);
            convertView.setTag(R.id.rate,holder.txCodtarifa);
            convertView.setTag(R.id.rate_desc,holder.txDescripcionTarifa);
            convertView.setTag(R.id.pvp,holder.txPvp);

        } else {
            holder = (PriceArticleViewHolder) convertView.getTag();
        }

        // Each bind stamps the current position on the views, which the click listener reads back.
        holder.txCodtarifa.setTag(Integer.valueOf(position));
        holder.txDescripcionTarifa.setTag(Integer.valueOf(position));
        holder.txPvp.setTag(Integer.valueOf(position));
        boolean checked = position == this.checkedPosition;
        holder.txCodtarifa.setChecked(checked);
        // When a recycled view now shows the chosen row, oldChecked follows it, so the next tap
        // unchecks the right view.
        if (checked) {
            this.oldChecked = holder.txCodtarifa;
        }

        try {
            Hashtable elemento = (Hashtable) this.getItem(position);
            if (elemento != null)
            {

                Object valobj = elemento.get("codtarifa");
                Object vallab = elemento.get("descripciontarifa");
                Object valpvp = elemento.get("pvp");

               // Missing keys are shown as empty text rather than "null".
               holder.txCodtarifa.setText(valobj != null ? valobj.toString(): "");
               holder.txDescripcionTarifa.setText(vallab != null ? vallab.toString():"");
               holder.txPvp.setText(valpvp!= null ? valpvp.toString():"");

            }

        } catch (Exception e) {
            Log.e("EntityResultViewAdapter", "Error ...", e);
            // Any failure while reading or showing the row is logged and rethrown as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }

        return convertView;
    }
    /**
     * Overrides the row count kept in the inherited count field.
     */
    public void setCount(int count){
        this.count = count;

    }

    static class PriceArticleViewHolder {
        CheckedTextView txCodtarifa;
        TextView txDescripcionTarifa;
        TextView txPvp;
    }
}
