/*
 * A RecyclerView adapter over a Cursor of customers. Each row shows code, commercial name, fiscal
 * name, initials and a pending amount recalculated by DebtsUtils. The cart icon appears when the
 * customer's code is in a list of codes, loaded once at construction from OrderUtils and only when
 * the MOSTRAR_AVISO_DOCUMENTOS_HOY preference is on. Taps and long presses go to the supplied
 * listener as a CustomerItem built from the displayed text, plus the row id read from the cursor.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.debts.DebtsUtils;
import com.brivivik.cocosales.model.CustomerItem;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.sync.SyncDownSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomerFilterableAdapter extends RecyclerView.Adapter<CustomerFilterableAdapter.ViewHolder> {

    /**
     * Static, so one column index is shared by every instance. `getIdByPosition` reads the id from
     * this column, which is 0 unless set elsewhere.
     */
    public static int COLUMN_ID_IDX;

    private Cursor items;
    private Context mContext;
    private OnItemClickListenerViewHolder listener;
    protected boolean modo_pp;

    /**
     * Customer codes; stays empty when the warning preference is off.
     */
    protected List<String> cart = new ArrayList<>();

    public CustomerFilterableAdapter(Context context,
                                     OnItemClickListenerViewHolder listener){

        this.mContext = context;
        this.listener = listener;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        boolean warning = prefs.getBoolean("MOSTRAR_AVISO_DOCUMENTOS_HOY", SyncDownSettings.DEFAULT_MOSTRAR_AVISO_DOCUMENTOS_HOY);

        if(warning)
            cart = OrderUtils.getPendantAndTodaySentDocuments(new WeakReference<>(mContext));
    }

    /**
     * Returns -1 when there is no cursor or the position cannot be reached, for example
     * `RecyclerView.NO_POSITION`.
     */
    private int getIdByPosition(int position) {

        if (items != null && items.moveToPosition(position)) {

            return items.getInt(COLUMN_ID_IDX);
        }
        return -1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView txNomcom;
        TextView txPendiente;
        TextView txCodex;
        TextView txNomfis;
        TextView txInitials;
        Button butCart;

        public ViewHolder(View itemView) {
            super(itemView);

            txNomcom = (TextView) itemView.findViewById(R.id.nomcom);
            txPendiente = (TextView) itemView.findViewById(R.id.pendiente);
            txCodex = (TextView) itemView.findViewById(R.id.codex);
            txNomfis = (TextView) itemView.findViewById(R.id.nomfis);
            txInitials = (TextView) itemView.findViewById(R.id.initials);
            butCart = (Button) itemView.findViewById(R.id.added_to_cart);
            butCart.setFocusable(false);


            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            CustomerItem item = new CustomerItem(txCodex.getText().toString(), txNomcom.getText().toString(), txNomfis.getText().toString());
            listener.onClick(this, item, getIdByPosition(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View v) {
            CustomerItem item = new CustomerItem(txCodex.getText().toString(), txNomcom.getText().toString(), txNomfis.getText().toString());
            return listener.onLongClick(this, item, getIdByPosition(this.getAdapterPosition()));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_customer_list_item, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.getCount();
        else
            return 0;
    }

    /**
     * A null cursor is ignored and the current one is kept. The replaced cursor is not closed
     * here.
     */
    public void swapCursor(Cursor cursor)
    {
        if(cursor != null){
            this.items = cursor;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor(){
        return items;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Relies on a fixed column order: 1 code, 2 commercial name, 3 fiscal name, 4 pending
        // amount.
        items.moveToPosition(position);
        String codex = items.getString(1);
        holder.txCodex.setText(codex);
        String nomcom = items.getString(2);
        holder.txNomcom.setText(nomcom);
        String nomfis = items.getString(3);
        holder.txNomfis.setText(nomfis);
        String initials = getInitials(nomcom != null ? nomcom : "");
        holder.txInitials.setText(initials);
        Double pendiente = items.getDouble(4);
        if (codex != null)
        {
            // The stored amount is the base that DebtsUtils adjusts for this customer; a null code
            // shows 0.0 instead.
            pendiente = DebtsUtils.calculateCurrentDebts(new WeakReference<>(mContext), codex, pendiente);
        }
        else
        {
            pendiente = 0.0;
        }
        holder.txPendiente.setText(String.valueOf(pendiente));

        //Si es el codigo esta en el carro se modifica la visibilidad del icono
        boolean in_cart = (cart.indexOf(codex) >= 0)? true : false;
        if (in_cart) 
        {
            holder.butCart.setVisibility(View.VISIBLE);
        }
        else
            holder.butCart.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes the first letter of the first two whitespace-separated words, or the first two letters
     * of a single word. "Ana Lopez" gives "AL" and "Bodega" gives "Bo", while "X" gives "".
     * Leading whitespace yields an empty first part, which becomes a space, so " Ana Lopez" gives
     * " A".
     */
    public String getInitials(String text){

        String [] part = text.split("\\s+");
        String initials = "";
        if(part.length >= 2){
            try{
                if(part[0].length() == 0) part[0] = " ";
                if(part[1].length() == 0) part[1] = " ";
                initials = String.valueOf(new char[]{part[0].charAt(0), part[1].charAt(0)});
            }catch(Exception ex){
                // On failure, the error is logged and an empty string is returned.
                Log.e(this.getClass().getName(), ex.getMessage() + " : " + text);
            }

        } else if(part.length == 1 && part[0].length() >= 2){
            initials = String.valueOf(new char[]{part[0].charAt(0), part[0].charAt(1)});
        }
         return initials;
    }
}
