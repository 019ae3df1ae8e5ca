/*
 * RecyclerView adapter that shows batch rows from a Cursor, reading columns 1 to 4 as batch,
 * warehouse, real stock and expiry date. swapCursor supplies the data and refreshes the list. On a
 * click or long click, the ViewHolder builds a LoteItem from the displayed texts and passes it to
 * the listener together with the row id read from column COLUMN_ID_IDX.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.model.LoteItem;

public class LoteAdapter extends RecyclerView.Adapter<LoteAdapter.ViewHolder> {

    /**
     * Static, so it is shared by every instance; it must hold the id column index before clicks
     * happen, and it defaults to 0.
     */
    public static int COLUMN_ID_IDX;

    private OnItemClickListenerViewHolder listener;

    private Cursor items;
    private Context mContext;

    /**
     * Returns -1 when no cursor is set or moveToPosition fails, for example when the position is
     * RecyclerView.NO_POSITION.
     */
    private int getIdByPosition(int position){
        if (items != null && items.moveToPosition(position))
            return items.getInt(COLUMN_ID_IDX);

        return -1;
    }

    public LoteAdapter(Context mContext, OnItemClickListenerViewHolder listener) {
        this.mContext = mContext;
        this.listener = listener;
    }

    @Override
    public LoteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.component_lotes_item,parent,false);
        return new LoteAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {

        if (items != null)
            return items.getCount();
        else
            return 0;
    }

    /**
     * Replaces the cursor used by the adapter; a null cursor is ignored.
     */
    public void swapCursor(Cursor newCursor){

        if (newCursor != null){
            items = newCursor;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor(){
        return items;
    }

    @Override
    public void onBindViewHolder(LoteAdapter.ViewHolder holder, int position) {

        // Assumes a cursor is set and uses fixed column indices 1 to 4.
        items.moveToPosition(position);

        String lote_ = items.getString(1);
        holder.txLote.setText(lote_);

        String almacen_ = items.getString(2);
        holder.txAlmacen.setText(almacen_);;

        double stockreal_ = items.getDouble(3);
        holder.txStockReal.setText(String.valueOf(stockreal_));

        String fcad = items.getString(4);
        // Expiry keeps only its first 10 characters; a non-empty value shorter than 10 makes
        // substring throw.
        if (fcad != null && fcad.length() > 0){
            holder.txFcad.setText(fcad.substring(0,10));
        }else{
            holder.txFcad.setText("");
        }

    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        TextView txAlmacen;
        TextView txFcad;
        TextView txLote;
        TextView txStockReal;

        public ViewHolder(View itemView) {
            super(itemView);

            txStockReal = itemView.findViewById(R.id.stockreal);
            txAlmacen = itemView.findViewById(R.id.codalmacen);
            txLote = itemView.findViewById(R.id.lote);
            txFcad = itemView.findViewById(R.id.fcad);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // The item is built from the displayed texts rather than from the cursor.
            LoteItem selectedItem = new LoteItem(txLote.getText().toString(), txFcad.getText().toString());
            listener.onClick(this, selectedItem, getIdByPosition(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {

            LoteItem selectedItem = new LoteItem(txLote.getText().toString(),txFcad.getText().toString());
            // The listener's return value decides whether the long click is consumed.
            return listener.onLongClick(this, selectedItem, getIdByPosition(getAdapterPosition()));
        }
    }
}
