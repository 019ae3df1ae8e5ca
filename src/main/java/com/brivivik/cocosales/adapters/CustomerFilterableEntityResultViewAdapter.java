/*
 * A list adapter for customer records from an EntityResult. Each row shows commercial name, code,
 * fiscal name and a pending amount recalculated by DebtsUtils. The cart icon appears when the
 * customer's code is in a list of codes, loaded once at construction from OrderUtils when the
 * MOSTRAR_AVISO_DOCUMENTOS_HOY preference is on. Views are recycled through a holder kept in the
 * view's tag.
 */
package com.brivivik.cocosales.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.debts.DebtsUtils;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CustomerFilterableEntityResultViewAdapter extends FilterableEntityResultViewAdapter {

    protected boolean modo_pp;

    /**
     * Customer codes; stays empty when the warning preference is off.
     */
    protected List<String> cart = new ArrayList<>();

    public CustomerFilterableEntityResultViewAdapter(FragmentActivity context, int textViewResourceId,
                                                     EntityResult objects, String[] visibleColumns) {
        super( context, textViewResourceId, objects, visibleColumns);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean warning = prefs.getBoolean("MOSTRAR_AVISO_DOCUMENTOS_HOY", SyncDownSettings.DEFAULT_MOSTRAR_AVISO_DOCUMENTOS_HOY);

        if(warning)
            cart = OrderUtils.getPendantAndTodaySentDocuments(new WeakReference<>(mContext));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CustomerViewHolder holder;

        if(convertView == null){
            convertView = mInflater.inflate(textViewResourceId, parent, false);
            holder = new CustomerViewHolder();

            holder.txNomcom = (TextView) convertView.findViewById(R.id.nomcom);
            holder.txPendiente = (TextView) convertView.findViewById(R.id.pendiente);
            holder.txCodigo = (TextView) convertView.findViewById(R.id.codigo);
            holder.txNomfis = (TextView) convertView.findViewById(R.id.nomfis);
            holder.butCart = (Button) convertView.findViewById(R.id.added_to_cart);
            // Not focusable, so the button does not take focus from the row.
            holder.butCart.setFocusable(false);
            convertView.setTag(holder);
            convertView.setTag(R.id.nomcom, holder.txNomcom);
            convertView.setTag(R.id.pendiente, holder.txPendiente);
            convertView.setTag(R.id.codigo, holder.txCodigo);
            convertView.setTag(R.id.nomfis, holder.txNomfis);
            convertView.setTag(R.id.added_to_cart, holder.butCart);
        }else{
            holder = (CustomerViewHolder) convertView.getTag();
        }

        // Each child view is tagged with the row position it currently shows, because recycled
        // views move between rows.
        holder.txNomcom.setTag(position);
        holder.txPendiente.setTag(position);
        holder.butCart.setTag(position);
        holder.txCodigo.setTag(position);
        holder.txNomfis.setTag(position);


        try{
            Hashtable customer = (Hashtable) this.getItem(position);
            if(customer != null){
                holder.txNomcom.setText((CharSequence) customer.get("nomcom"));
                Double pendiente = 0.0;
                // `codex` is read through `toString`, so each record needs a `codex` value.
                String codex = customer.get("codex").toString();
                // Without a `pendiente` key the amount shows 0.0; with one, the stored value is
                // parsed and adjusted by DebtsUtils.
                if (codex != null && customer.containsKey("pendiente"))
                {
                    // A non-numeric value throws NumberFormatException, which the catch logs and
                    // rethrows as IllegalArgumentException.
                    pendiente = Double.parseDouble(customer.get("pendiente").toString());
                    pendiente = DebtsUtils.calculateCurrentDebts(new WeakReference<>(mContext), codex, pendiente);
                }
                else
                {
                    pendiente = 0.0;
                }
                        holder.txPendiente.setText(String.valueOf(pendiente));
                holder.txCodigo.setText((CharSequence) customer.get("codex"));

                holder.txNomfis.setText((CharSequence) customer.get("nomfis"));

                //Si el cliente aparece en el carrito se hace visible el icono
                boolean in_cart = (cart.indexOf(codex) >= 0) ? true : false;
                if(in_cart){
                    holder.butCart.setVisibility(View.VISIBLE);
                }else
                    holder.butCart.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }catch(Exception ex){
            Log.e("EntityResultViewAdapter", "Error ...", ex);
            throw new IllegalArgumentException(ex);
        }
    }


    static class CustomerViewHolder {

        TextView txCodigo;
        TextView txNomfis;
        TextView txNomcom;
        TextView txPendiente;
        Button butCart;
    }

}
