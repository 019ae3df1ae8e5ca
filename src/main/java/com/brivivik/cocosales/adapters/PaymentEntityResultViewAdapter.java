/*
 * Binds payment records into rows that show id, date, amount, state and customer name, using the
 * same view holder scheme as the other adapters. Every field is read from the Hashtable item with
 * toString before any view is set. The date is then parsed from the database form and reformatted
 * for display, and the new text is written back into the record. When parsing fails, the text read
 * at the start is shown as it is.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.db.entity.EntityResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class PaymentEntityResultViewAdapter extends EntityResultViewAdapter {

    /**
     * English names with kk, an hour from 1 to 24.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
    /**
     * With HH the hour runs 0 to 23, so midnight shows as 00.
     */
    protected SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
    /**
     * Database form of fecha, parsed with the default locale.
     */
    protected SimpleDateFormat sdfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public PaymentEntityResultViewAdapter(Context c, int textViewResourceId,
                                          EntityResult er) {
        super(c, textViewResourceId, er);

    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View row = v;
        ViewHolder holder = null;
        // Inflation and view lookup happen only for a new row; a recycled row gets its holder from
        // the tag.
        if (v == null) {
            row = this.mInflater.inflate(this.textViewResourceId, parent, false);
            holder = new ViewHolder();

            holder.tvId = row.findViewById(R.id.id);
            holder.tvDate = row.findViewById(R.id.date);
            holder.tvAmount = row.findViewById(R.id.amount);
            holder.tvNomCom = row.findViewById(R.id.customer);
            holder.tvState = row.findViewById(R.id.state);
            // The holder goes in the untagged tag that the else branch casts back; the keyed tags
            // expose each view by its id.
            row.setTag(holder);

            row.setTag(R.id.id, holder.tvId);
            row.setTag(R.id.date, holder.tvDate);
            row.setTag(R.id.amount, holder.tvAmount);
            row.setTag(R.id.customer, holder.tvNomCom);
            row.setTag(R.id.state, holder.tvState);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        Hashtable h = (Hashtable) this.getItem(position);

        if (h != null) {

            // All values are read before the date is parsed, so date keeps the stored text if the
            // parse fails.
            String id = h.get("id").toString();
            String date = h.get("fecha").toString();
            String amount = h.get("importe").toString();
            String state = h.get("estado").toString();
            String nomCom = h.get("nomcom").toString();

            // Rows are recycled, so each view is tagged on every bind with the position it now
            // shows.
            holder.tvId.setTag(Integer.valueOf(position));
            holder.tvDate.setTag(Integer.valueOf(position));
            holder.tvAmount.setTag(Integer.valueOf(position));
            holder.tvState.setTag(Integer.valueOf(position));
            holder.tvNomCom.setTag(Integer.valueOf(position));

            holder.tvId.setText(id);

            try {
                Date d = null;

                // A fecha with a time part of 18:45:00 in the database form becomes 18:45 after
                // the date in day/month/year order.
                d = sdfDb.parse(h.get("fecha")
                        .toString());

                String formatted_fecha = sdfFormatted.format(d);
                // Writing the display form back means a later bind of the same record fails this
                // parse and shows that stored text.
                h.put("fecha", formatted_fecha);
                date = formatted_fecha;

            } catch (ParseException e) {

                // Only ParseException is caught here; the row still binds with the unformatted
                // date.
                Log.e(getClass().getName(), e.getMessage());
            }
            holder.tvDate.setText(date);
            holder.tvAmount.setText(amount);
            holder.tvState.setText(state);
            holder.tvNomCom.setText(nomCom);
        }

        return row;
    }

    /**
     * Keeps the five text views of one row together for reuse.
     */
    private final class ViewHolder {

        public TextView tvId;
        public TextView tvDate;
        public TextView tvAmount;
        public TextView tvNomCom;
        public TextView tvState;


    }
}
