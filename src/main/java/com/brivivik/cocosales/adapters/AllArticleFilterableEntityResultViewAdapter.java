/*
 * Supplies ListView rows for articles taken from an EntityResult, where each item is a Hashtable
 * keyed by "articulo", "codex", "pvp" and "obs". Row views are inflated once and recycled. The
 * click handlers are attached at inflation and read the row's code from the holder stored in the
 * view tag, so they always act on whichever item is currently bound. A tap opens a price-picker
 * dialog and a long press opens a contextual dialog. Both dialogs are kept in fields, created
 * lazily and reused for every row.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.ContextualFragmentDialog;
import com.brivivik.cocosales.components.PricePickerFragmentDialog;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.data.Data;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class AllArticleFilterableEntityResultViewAdapter extends FilterableEntityResultViewAdapter {

    /**
     * True only when the default preferences hold "PP" under "MODO_FUNCIONAMIENTO". A missing key
     * falls back to "PC", which gives false.
     */
    protected boolean modo_pp = false;

    protected ContextualFragmentDialog fragmentContextualDialog;
    protected IFragmentDialogComponent fragmentDialog;

    public AllArticleFilterableEntityResultViewAdapter(FragmentActivity parent, int textViewResourceId, EntityResult entity, String[] columns) {
        super(parent, textViewResourceId, entity, columns);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        modo_pp = sharedPref.getString("MODO_FUNCIONAMIENTO", "PC").equals("PP");
    }

    /**
     * Static class for faster list view rendering
     */
    static class ArticleViewHolder {
        TextView txCodex;
        TextView txArticle;
        TextView txPvp;
        TextView txObs;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ArticleViewHolder holder;

        // When view is not null, we can reuse it directly, there is no need to re-inflate it.
        // Only inflate a new View when the view supplied by ListView is null.
        if (view == null) {
            // Listeners are set only on newly inflated views. A recycled view keeps the handlers
            // it got here and relies on its tag for current data.
            view = mInflater.inflate(this.textViewResourceId, parent, false);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The code and article are taken from the text currently displayed in the row,
                    // not from the underlying item.
                    String codex = ((ArticleViewHolder) view.getTag()).txCodex.getText().toString();
                    String articulo = ((ArticleViewHolder) view.getTag()).txArticle.getText().toString();

                    // The contextual dialog is built once and then gets new arguments on each long
                    // press. Every row shares the same instance.
                    if (fragmentContextualDialog == null) {
                        fragmentContextualDialog = ContextualFragmentDialog.newInstance();
                        fragmentContextualDialog.setRetainInstance(true);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("codarticulo", codex);
                    // The current company is turned into a string with toString, so the dialog
                    // receives the company's string form.
                    bundle.putString("idej", Data.Companies.getCurrentCompany((new WeakReference<Context>(mContext))).toString());
                    bundle.putString("articulo", articulo);
                    bundle.putDouble("value", 0);
                    bundle.putString("codex", codex);


                    fragmentContextualDialog.setArguments(bundle);
                    // This cast assumes the context is an AppCompatActivity. The tap handler below
                    // checks that first, but this one does not.
                    fragmentContextualDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "contextual");
                    return true;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String codex = ((ArticleViewHolder) v.getTag()).txCodex.getText().toString();

                    // The price picker is created once and then reused, in the same way as the
                    // contextual dialog.
                    if (fragmentDialog == null) {
                        fragmentDialog = PricePickerFragmentDialog.newInstance();
                        fragmentDialog.setRetainInstance(true);
                    }
                    // When the context is not an AppCompatActivity the tap does nothing beyond
                    // creating the dialog.
                    if (mContext instanceof AppCompatActivity) {
                        Bundle bundle = new Bundle();
                        bundle.putDouble("value", Double.valueOf(0));
                        bundle.putString("codex", codex);

                        fragmentDialog.setArguments(bundle);
                        fragmentDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "pricePicker");

                        fragmentDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {
                            @Override
                            public void onPositiveClick() {
                            }

                            @Override
                            public void onNegativeClick() {
                                // Do nothing
                            }
                        });

                    }

                }
            });
            holder = new ArticleViewHolder();

            holder.txArticle = view.findViewById(R.id.articulo);
            holder.txCodex  = view.findViewById(R.id.codex);
            holder.txPvp = view.findViewById(R.id.pvp);
            holder.txObs = view.findViewById(R.id.obs);
            // The holder is stored as the plain tag, which getView and both click handlers read
            // back. Each child view is also stored under its own id key.
            view.setTag(holder);
            view.setTag(R.id.articulo, holder.txArticle);
            view.setTag(R.id.codex, holder.txCodex);
            view.setTag(R.id.pvp, holder.txPvp);
            view.setTag(R.id.obs, holder.txObs);
        } else {
            // get view holder back...
            holder = (ArticleViewHolder) view.getTag();
        }

        // Set holder attributes
        holder.txArticle.setTag(position);
        // The bound position is written on the article, code and price views, but not on the
        // remarks view.
        holder.txCodex.setTag(position);
        holder.txPvp.setTag(position);

        try {
            // Get the item reference
            Hashtable<Object, Object> item = (Hashtable<Object, Object>) this.getItem(position);

            // A null item leaves a recycled view showing the texts of the row it last displayed.
            if (item != null) {
                // The values are cast to CharSequence, so a value of any other type throws
                // ClassCastException. That exception is caught below.
                holder.txArticle.setText((CharSequence)item.get("articulo"));
                holder.txCodex.setText((CharSequence)item.get("codex"));

                holder.txPvp.setText((CharSequence)item.get("pvp"));
                holder.txObs.setText((CharSequence)item.get("obs"));
            }
            return view;
        } catch (Exception ex) {
            // Unable to extract record...
            Log.e("EntityResultViewAdapter", "Error ...", ex);
            // Any failure while reading or binding the item is logged and rethrown as
            // IllegalArgumentException, with the original as its cause.
            throw new IllegalArgumentException(ex);
        }
    }

}
