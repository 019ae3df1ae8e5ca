/*
 * Shows payment methods as a single-choice list of checkable codes next to their descriptions. The
 * code and description of the chosen entry are kept in adapter fields that getSelectedCode and
 * getSelectedDescription return. Each new row gets a click listener tied to its own holder. That
 * listener unchecks the view held in oldChecked, checks its own code and records it as the new
 * oldChecked. Binding sets the checked state by comparing the record's code with selectedCode, so
 * a recycled row never keeps a check that belongs to another record.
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

public class PaymentMethodEntityResultViewAdapter extends EntityResultViewAdapter {

    /**
     * The view last checked; the next click unchecks it before checking the new one.
     */
    protected CheckedTextView oldChecked;
    /**
     * Null until the first click, so no row binds as checked before that.
     */
    protected String selectedCode;
    protected String selectedDesc;

    public PaymentMethodEntityResultViewAdapter(Context c, int textViewResourceId,
                                                EntityResult er) {
        super(c, textViewResourceId, er);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View row = v;
        PaymentViewHolder holder = null;
        if (v == null) {
            row = this.mInflater.inflate(this.textViewResourceId, parent, false);
            holder = new PaymentViewHolder();

            holder.txCodex = row.findViewById(R.id.text_codex);
            holder.txDenofp = row.findViewById(R.id.text_denofp);

            // The listener reads this holder, which stays with the row view through recycling, so
            // a click acts on whatever record the row currently shows.
            final PaymentViewHolder viewHolder = holder;

            // Single selection: uncheck the previously checked item and remember the new one
            holder.txCodex.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (oldChecked != null) {
                        oldChecked.setChecked(false);
                    }

                    selectedDesc = (String) viewHolder.txDenofp.getText();
                    selectedCode = (String) viewHolder.txCodex.getText();
                    viewHolder.txCodex.setChecked(true);
                    oldChecked = viewHolder.txCodex;
                }
            });

            row.setTag(holder);

            row.setTag(R.id.text_codex, holder.txCodex);
            row.setTag(R.id.text_denofp, holder.txDenofp);
        } else {
            holder = (PaymentViewHolder) row.getTag();
        }

        // Position tags are refreshed on each bind because the row may have shown another position
        // before.
        holder.txCodex.setTag(Integer.valueOf(position));
        holder.txDenofp.setTag(Integer.valueOf(position));

        try {
            final Hashtable h = (Hashtable) this.getItem(position);

            if (h != null) {

                Object txCodex = h.get("codex");
                holder.txCodex.setText((txCodex != null) ? txCodex.toString() : "");
                // A null codex never counts as selected; a row whose code equals selectedCode is
                // checked and becomes oldChecked, so the next click clears it even after
                // scrolling.
                boolean checked = txCodex != null && txCodex.toString().equals(selectedCode);
                holder.txCodex.setChecked(checked);
                if (checked) {
                    oldChecked = holder.txCodex;
                }

                Object txDenofp = h.get("denofp");
                // A null description shows as an empty string.
                holder.txDenofp.setText((txDenofp != null) ? txDenofp.toString() : "");
            }

            return row;
        } catch (Exception ex) {
            // Any binding failure is logged and rethrown unchecked with its cause.
            Log.e("EntityResultViewAdapter", "Error ...", ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Overwrites the inherited count field directly.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Null until a row has been clicked.
     */
    public String getSelectedCode() {
        return this.selectedCode;
    }

    public String getSelectedDescription() {
        return this.selectedDesc;
    }

    /**
     * Holds the checkable code view and the description view of one row.
     */
    static class PaymentViewHolder {
        CheckedTextView txCodex;
        TextView txDenofp;
    }
}
