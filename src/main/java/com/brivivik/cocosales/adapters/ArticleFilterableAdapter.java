/*
 * Shows cursor rows as selectable article lines, each with a checkbox for adding it to an order
 * and a marker for articles already in the cart. Selection is kept as a list of cursor row ids,
 * and every change is reported to an OnItemCheckListener. The cart is a list of article codes that
 * is compared with each row's code. Row id lookup, tap handling and price parsing work as in the
 * other cursor adapter: column 0 is the id and columns 1 to 4 are code, article, price and
 * remarks.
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

public class ArticleFilterableAdapter extends RecyclerView.Adapter<ArticleFilterableAdapter.ViewHolder> {

    public static int COLUMN_ID_IDX = 0;
    /**
     * Holds the row ids from cursor column 0 of the checked rows, in the order they were checked.
     * No id is added twice.
     */
    private List<Integer> checkedItemsList = new ArrayList<Integer>();
    private Cursor items = null;
    private Context mContext = null;
    private OnItemClickListenerViewHolder listener = null;
    private OnItemCheckListener checkListener = null;
    /**
     * Holds article codes, matched against column 1 with indexOf. It must be non-null before
     * binding.
     */
    protected List<String> cartItems;
    protected boolean modo_pp;

    /**
     * The list is kept as given, without a copy, and is treated as a list of code strings.
     */
    public ArticleFilterableAdapter(Context context, OnItemClickListenerViewHolder listener, OnItemCheckListener checkListener, List artList) {
        this.mContext = context;
        this.listener = listener;
        this.checkListener = checkListener;
        this.cartItems = artList;
    }

    /**
     * Replaces the selection with the caller's list, which is held by reference. The check
     * listener is notified at once and every row is redrawn to match. The check listener must be
     * non-null.
     */
    public void setCheckedArticles(List<Integer> artList) {
        this.checkedItemsList = artList;
        checkListener.notifyArticlesChecked(this.checkedItemsList);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made by the caller affect which boxes are drawn as
     * checked.
     */
    public List<Integer> getCheckedArticles() {
        return this.checkedItemsList;
    }


    private int getIdByPosition(int position) {

        int result = -1;

        if ((this.items == null) || !this.items.moveToPosition(position)) {
            return result;
        }

        result = this.items.getInt(COLUMN_ID_IDX);

        return result;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_article_list_item, parent, false);

        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.getCount() : 0;
    }

    public void swapCursor(Cursor newCursor) {
        if (newCursor != null) {
            this.items = newCursor;
            notifyDataSetChanged();
        }
    }

    public Cursor getCursor() {
        return this.items;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String codex;
        String article;
        double pvp;
        String obs;
        int id;
        boolean iscartArticle = false;

        // Update the cursor position
        this.items.moveToPosition(position);

        // The row id is needed here to decide the checkbox state from checkedItemsList.
        id = items.getInt(0);

        codex = items.getString(1);

        holder.txArticleCode.setText(codex);

        article = items.getString(2);

        holder.txArticle.setText(article);

        // The price is read as a double and displayed with String.valueOf, so 3 shows as "3.0" and
        // 2.5 shows as "2.5". Tapping a row parses that text back into the ArticleItem.
        pvp = items.getDouble(3);

        holder.txPvp.setText(String.valueOf(pvp));

        obs = items.getString(4);

        holder.txObs.setText(obs);

        // The cart marker is made INVISIBLE rather than GONE, so the row layout keeps the same
        // width with or without it.
        iscartArticle = (cartItems.indexOf(codex) >= 0);

        if (iscartArticle) {
            holder.butCart.setVisibility(View.VISIBLE);
        } else {
            holder.butCart.setVisibility(View.INVISIBLE);
        }

        // The listener is detached while the box is set from the saved state. Otherwise restoring
        // a recycled box would run onCheckedChanged and add or remove ids for the wrong reason.
        holder.chkAddOrder.setOnCheckedChangeListener(null);
        if (checkedItemsList.indexOf(id) < 0) {
            holder.chkAddOrder.setChecked(false);
        } else {
            holder.chkAddOrder.setChecked(true);
        }
        holder.chkAddOrder.setOnCheckedChangeListener(holder);

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        CheckBox chkAddOrder;
        TextView txArticleCode;
        TextView txArticle;
        TextView txPvp, txObs;
        Button butCart;

        public ViewHolder(View itemView) {
            super(itemView);
            chkAddOrder = (CheckBox) itemView.findViewById(R.id.add_to_order);
            chkAddOrder.setOnCheckedChangeListener(this);
            txArticle = (TextView) itemView.findViewById(R.id.article);
            txArticleCode = (TextView) itemView.findViewById(R.id.article_code);
            txPvp = (TextView) itemView.findViewById(R.id.pvp);
            txObs = (TextView) itemView.findViewById(R.id.obs);
            butCart = (Button) itemView.findViewById(R.id.added_to_cart);
            // The button is made non-focusable so that it does not take focus from the row.
            butCart.setFocusable(false);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            ArticleItem item = new ArticleItem(txArticleCode.getText().toString(),
                    txArticle.getText().toString(),
                    Double.parseDouble(txPvp.getText().toString()));

            listener.onClick(this, item, getIdByPosition(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            ArticleItem item = new ArticleItem(txArticleCode.getText().toString(),
                    txArticle.getText().toString(),
                    Double.parseDouble(txPvp.getText().toString()));

            return listener.onLongClick(this, item, getIdByPosition(getAdapterPosition()));
        }

        /**
         * The row is resolved through its id, not its position, so the selection survives
         * reordering or rebinding. A checked box adds its id only if it is not already listed.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = -1;

            id = getIdByPosition(getAdapterPosition());

            if (isChecked && checkedItemsList.indexOf(id) < 0) {
                checkedItemsList.add(id);
            } else if (!isChecked) {
                chkAddOrder.setChecked(false);
                // pos is an int, so remove deletes the entry at that index, not an element equal
                // to the id.
                int pos = checkedItemsList.indexOf(id);
                if (pos >= 0) {
                    checkedItemsList.remove(pos);
                }
            }
            // The listener is told after every change, including a check of an id that was already
            // listed.
            checkListener.notifyArticlesChecked(checkedItemsList);
        }
    }

    /**
     * Replaces the cart codes and redraws all rows so the cart markers follow the new list.
     */
    public void setCartItems(List<String> cartItems) {
        this.cartItems = cartItems;
        notifyDataSetChanged();
    }

}
