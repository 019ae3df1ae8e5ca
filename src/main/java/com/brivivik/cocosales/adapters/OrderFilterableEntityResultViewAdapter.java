/*
 * Binds order records from the filterable result into list rows through a cached view holder.
 * getView inflates a row only when no recycled view is passed, looks up its five text views once
 * and keeps the holder as the row's tag, then fills them from the Hashtable item at the position.
 * The fecha value is parsed with the database pattern, rewritten into the record in display form
 * and shown, so binding changes the item as well as the view. Any failure outside the date step is
 * logged and rethrown as an IllegalArgumentException.
 */
package com.brivivik.cocosales.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.db.entity.EntityResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class OrderFilterableEntityResultViewAdapter extends FilterableEntityResultViewAdapter {

    /**
     * English day and month names with kk, an hour that runs 1 to 24, so midnight is written as 24
     * here.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
    /**
     * Same field layout with HH (0 to 23) and UK names for days, months and zones.
     */
    protected SimpleDateFormat sdfAndroid5Fallback = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);

    /**
     * With HH the hour runs 0 to 23, so a midnight time shows as 00.
     */
    protected SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
    /**
     * Stored form of fecha, with no locale given, so the default locale applies; a stored time
     * part of 09:30:00 is shown by sdfFormatted as 09:30 and the seconds are dropped.
     */
    protected SimpleDateFormat sdfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public OrderFilterableEntityResultViewAdapter(FragmentActivity mContext, int textViewResourceId, EntityResult result, String[] columns) {
        super(mContext, textViewResourceId, result, columns);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        // A recycled row already carries its holder, so the findViewById lookups run once per
        // inflated row and not on every bind.
        View row = v;
        OrderViewHolder holder = null;
        if (v == null) {

            row = this.mInflater.inflate(this.textViewResourceId, parent, false);

            holder = new OrderViewHolder();
            holder.txcodex = row.findViewById(R.id.codex);
            holder.txtipodoc = row.findViewById(R.id.tipodoc);
            holder.txestado = row.findViewById(R.id.estado);
            holder.txnomcom = row.findViewById(R.id.nomcom);
            holder.txfecha = row.findViewById(R.id.fecha);

            // The holder is the untagged tag that the else branch reads back; the keyed tags also
            // expose each text view by its own id.
            row.setTag(holder);
            row.setTag(R.id.codex, holder.txcodex);
            row.setTag(R.id.estado, holder.txestado);
            row.setTag(R.id.nomcom, holder.txnomcom);
            row.setTag(R.id.tipodoc, holder.txtipodoc);
            row.setTag(R.id.fecha, holder.txfecha);

        } else {
            holder = (OrderViewHolder) row.getTag();
        }

        try {

            // A null item leaves the views as they were, which on a recycled row means the values
            // of the record it showed before.
            Hashtable h = (Hashtable) this.getItem(position);

            if (h != null) {

                holder.txcodex.setText((CharSequence) h.get("codex"));
                holder.txestado.setText((CharSequence) h.get("estado"));
                holder.txtipodoc.setText((CharSequence) h.get("tipodocumento"));

                // Reformat the database date for display and keep the formatted value in the record
                try {
                    Date d = null;

                    // The record keeps the formatted fecha after the first bind. A later bind of
                    // the same item fails this parse, so the stored value is shown as it is.
                    d = sdfDb.parse(h.get("fecha")
                            .toString());

                    // The formatted text is written back under fecha, so later reads of this
                    // record see the display form and not the database form.
                    String formatted_fecha = sdfFormatted.format(d);
                    h.put("fecha", formatted_fecha);
                    holder.txfecha.setText(formatted_fecha);

                } catch (Exception e) {
                    // The date step has its own catch, so a fecha that will not parse still lets
                    // the row bind and show the stored text, or an empty string when fecha is
                    // null.
                    e.printStackTrace();
                    Object storedFecha = h.get("fecha");
                    holder.txfecha.setText(storedFecha != null ? storedFecha.toString() : "");

                }
                holder.txnomcom.setText((CharSequence) h.get("nomcom"));

            }

            return row;
        } catch (Exception ex) {
            // Every exception, checked ones included, leaves getView as an unchecked
            // IllegalArgumentException with the cause attached.
            Log.e("EntityResultViewAdapter", "Error ...", ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Holds the row's text views so a recycled row needs no new lookups.
     */
    static class OrderViewHolder {

        TextView txcodex;
        TextView txtipodoc;
        TextView txestado;
        TextView txnomcom;
        TextView txfecha;

    }
}
