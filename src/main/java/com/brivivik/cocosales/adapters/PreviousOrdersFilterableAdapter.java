/*
 * Shows a cursor of previously ordered articles in a RecyclerView and tracks which of them the
 * user has ticked. Cursor column 1 holds the article id, 2 the code, 3 the name, 4 the price and 5
 * the notes. Each ViewHolder reads and writes the adapter's shared checkedItemsList of ids and
 * reports every change through checkListener. Row taps rebuild an ArticleItem from the displayed
 * text and pass it, with the row's article id, to the click listener. A cart marker is shown for
 * rows whose code appears in cartItems.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.customer.interfaces.OnItemCheckListener;
import com.brivivik.cocosales.model.ArticleItem;

import java.util.ArrayList;
import java.util.List;

public class PreviousOrdersFilterableAdapter extends RecyclerView.Adapter<PreviousOrdersFilterableAdapter.ViewHolder>{


    private OnItemClickListenerViewHolder listener;
    private Cursor items;
    protected boolean modo_pp;
    private OnItemCheckListener checkListener;
    private Context mContext;
    protected List<String> cartItems;
    private List<Integer> checkedItemsList = new ArrayList<>();
    /**
     * Cursor column holding the article id; onBindViewHolder reads the same column 1 directly.
     */
    public static int COLUMN_ID_IDX = 1;

    public PreviousOrdersFilterableAdapter(Context context, OnItemClickListenerViewHolder listener, OnItemCheckListener checkListener, List cartItems){
            mContext = context;
            this.listener = listener;
            this.checkListener = checkListener;
            this.cartItems = cartItems;
        }

    /**
     * Keeps the given list object itself, so later ticks and unticks change the caller's list, and
     * it notifies the listener at once so it starts from this selection.
     */
    public void setCheckedArticles(List<Integer> checkedArticles){
        this.checkedItemsList = checkedArticles;
        this.checkListener.notifyArticlesChecked(checkedItemsList);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Integer> getCheckedArticles(){
        return checkedItemsList;
    }

    /**
     * Returns -1 when there is no cursor or the position is out of range, including
     * RecyclerView.NO_POSITION (-1), because moveToPosition then returns false.
     */
    private int getIdByPosition(int position) {
        if(items != null && items.moveToPosition(position)){
            return items.getInt(COLUMN_ID_IDX);
        }
        return -1;
    }

    @Override
    public PreviousOrdersFilterableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_customer_previous_orders_list_item, parent, false);

        PreviousOrdersFilterableAdapter.ViewHolder vh = new PreviousOrdersFilterableAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public int getItemCount() {
        if(items != null) {
            return items.getCount();
        }else{
            return 0;
        }
    }

    public void setCartItems(List<String> cartItems){
        this.cartItems = cartItems;
        notifyDataSetChanged();
    }

    /**
     * A null cursor is ignored, so the previous cursor and its rows stay in place.
     */
    public void swapCursor(Cursor cursor){
        if(cursor != null) {
            items = cursor;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor(){
        return items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        TextView txArticle;
        TextView txArticleCode;
        TextView txPvp;
        TextView txObs;
        CheckBox chkAddOrder;
        List cartItems = new ArrayList();
        Button butCart;


        public ViewHolder(View itemView) {
            super(itemView);

            chkAddOrder = itemView.findViewById(R.id.add_to_order);
            chkAddOrder.setOnCheckedChangeListener(this);


            txArticleCode = itemView.findViewById(R.id.article_code);
            txArticle = itemView.findViewById(R.id.article);
            txPvp = itemView.findViewById(R.id.pvp);
            txObs = itemView.findViewById(R.id.obs);
            butCart = itemView.findViewById(R.id.added_to_cart);
            butCart.setFocusable(false);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
                // The price is parsed back from the text onBindViewHolder wrote with
                // String.valueOf, e.g. 12.5 is shown as "12.5" and parses to 12.5.
                ArticleItem data = new ArticleItem(txArticleCode.getText().toString(),txArticle.getText().toString(),Double.parseDouble(txPvp.getText().toString()));
                listener.onClick(this, data,getIdByPosition(getAdapterPosition()));

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            int articleId = getIdByPosition(getAdapterPosition());
            // Skips rows that no longer map to a cursor row, such as a holder being unbound.
            if(articleId < 0) {
                return;
            }
            // The indexOf guard keeps each id in the list once, even when the box is set checked
            // again.
            if(isChecked && checkedItemsList.indexOf(articleId)<0) {
                checkedItemsList.add(articleId);
            }else if(!isChecked){
                chkAddOrder.setChecked(false);
                // List.remove(int) removes by index, so the id's index is looked up first; with id
                // 7 at index 0, index 0 is removed, not the eighth entry.
                int indexRemove = checkedItemsList.indexOf(articleId);
                if(indexRemove>=0) {
                    checkedItemsList.remove(indexRemove);
                }

            }
            checkListener.notifyArticlesChecked(checkedItemsList);

        }


        @Override
        public boolean onLongClick(View v) {
            ArticleItem data = new ArticleItem(txArticleCode.getText().toString(),txArticle.getText().toString(),Double.parseDouble(txPvp.getText().toString()));
            return listener.onLongClick(this, data,getIdByPosition(getAdapterPosition()));
        }
    }



    @Override
    public void onBindViewHolder(PreviousOrdersFilterableAdapter.ViewHolder holder, int position) {

        items.moveToPosition(position);
        String code = items.getString(2);
        holder.txArticleCode.setText(code);
        int articleId = items.getInt(1);
        String articleName = items.getString(3);
        holder.txArticle.setText(articleName);
        double pvp = items.getDouble(4);
        holder.txPvp.setText(String.valueOf(pvp));
        String notes = items.getString(5);
        holder.txObs.setText(notes);
        // setChecked only calls onCheckedChanged when the state actually changes, and that call
        // updates checkedItemsList and checkListener to match.
        int checkedIndex = this.checkedItemsList.indexOf(articleId);

        if(checkedIndex < 0 ) {
            holder.chkAddOrder.setChecked(false);
        }else{
            holder.chkAddOrder.setChecked(true);
        }

        // cartItems holds article codes, so the row's code is looked up, not its id.
        boolean added_to_cart =  (this.cartItems.indexOf(code))<0? false : true;

        if(added_to_cart){
            holder.butCart.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE, not GONE, keeps the marker's space so row layout does not shift.
            holder.butCart.setVisibility(View.INVISIBLE);
        }

    }

}
