/*
 * Binds the rows of a database cursor to a RecyclerView of article lines showing code, name, price
 * and remarks, and reports taps and long presses to an injected listener. Each row reads its
 * values from fixed cursor columns: 0 is the row id, and 1 to 4 are the displayed fields. A tap
 * rebuilds an ArticleItem from the texts already on screen and pairs it with the id read from the
 * cursor at the holder's current adapter position.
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
import com.brivivik.cocosales.model.ArticleItem;

public class AllArticleFilterableAdapter extends RecyclerView.Adapter<AllArticleFilterableAdapter.ViewHolder> {

    /**
     * The cursor column that getIdByPosition reads the numeric row id from.
     */
    public static int COLUMN_ID_IDX = 0;

    private Cursor items = null;
    private Context mContext = null;
    private OnItemClickListenerViewHolder listener = null;

    public AllArticleFilterableAdapter(Context context, OnItemClickListenerViewHolder listener) {
        this.mContext = context;
        this.listener = listener;
    }


    /**
     * Returns -1 when no cursor is set or the position cannot be reached, for example when
     * RecyclerView reports NO_POSITION (-1) or an index past the end. Otherwise it moves the
     * shared cursor, so any later read depends on this position.
     */
    private int getIdByPosition(int position) {

        int result = -1;

        if ((this.items == null) || !this.items.moveToPosition(position)) {
            return result;
        }

        result = this.items.getInt(COLUMN_ID_IDX);

        return result;
    }

    /**
     * The holder registers itself as the row's click and long-click listener. The adapter's
     * listener must therefore be non-null before any row is touched.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView txCodex, txArticle, txPvp, txObs;

        public ViewHolder(View itemView) {
            super(itemView);

            txCodex = (TextView) itemView.findViewById(R.id.codex);
            txArticle = (TextView) itemView.findViewById(R.id.articulo);
            txPvp = (TextView) itemView.findViewById(R.id.pvp);
            txObs = (TextView) itemView.findViewById(R.id.obs);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public String getCodex() {
            return txCodex.getText().toString();
        }

        public String getArticle() {
            return txArticle.getText().toString();
        }

        @Override
        public void onClick(View view) {
            // The price is parsed back from the displayed text, so that text must be a valid
            // double. Otherwise NumberFormatException is thrown from the click.
            ArticleItem item = new ArticleItem(txCodex.getText().toString(),
                    txArticle.getText().toString(),
                    Double.parseDouble(txPvp.getText().toString()));

            listener.onClick(this, item, getIdByPosition(getAdapterPosition()));

        }

        @Override
        public boolean onLongClick(View view) {

            ArticleItem item = new ArticleItem(txCodex.getText().toString(),
                    txArticle.getText().toString(),
                    Double.parseDouble(txPvp.getText().toString()));

            // The listener's return value decides whether the long press is consumed.
            return listener.onLongClick(this, item, getIdByPosition(getAdapterPosition()));
        }
    }

    @Override
    public AllArticleFilterableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_all_article_list_item, parent, false);


        ViewHolder holder = new ViewHolder(v);

        return holder;
    }

    @Override
    public int getItemCount() {
        // A null cursor yields zero rows, so onBindViewHolder is never reached without a cursor.
        return items != null ? items.getCount() : 0;
    }

    /**
     * A null argument is ignored and the current cursor stays in use. A non-null one replaces it
     * and redraws every row.
     */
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
    public void onBindViewHolder(AllArticleFilterableAdapter.ViewHolder holder, int position) {

        // Update the cursor position
        this.items.moveToPosition(position);

        // Columns 1 to 4 are read as strings in the order code, article, price and remarks. Column
        // 0 is only used for ids.
        String codex = items.getString(1);

        holder.txCodex.setText(codex);

        String article = items.getString(2);

        holder.txArticle.setText(article);

        String pvp = items.getString(3);

        holder.txPvp.setText(pvp);

        String obs = items.getString(4);

        holder.txObs.setText(obs);
    }

}
