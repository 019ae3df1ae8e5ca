/*
 * Lists the articles of earlier orders with a checkbox per row and a marker for articles already
 * added to the cart. Two boolean lists, checks and cart, hold one entry per record and are indexed
 * by model position, which convertRowIndexToModel gives for a filtered row index. Tapping a row
 * opens a calculator dialog for the quantity. Confirming it calls articlePositiveClick directly,
 * or first asks for a batch in a lot picker when the PERMITIR_LOTES preference is on.
 * articlePositiveClick writes the quantity data into the record, marks the cart entry and redraws;
 * a long press opens a contextual dialog for the article.
 */
package com.brivivik.cocosales.adapters;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.components.CalculatorFragmentDialog;
import com.brivivik.cocosales.components.ContextualFragmentDialog;
import com.brivivik.cocosales.components.LotePickerFragmentDialog;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class PreviousOrderFilterableEntityResultViewAdapter extends FilterableEntityResultViewAdapter {

    /**
     * Checkbox state per record, by model position; selectAll and unSelectAll put a new list here,
     * so a list that getChecks returned earlier is not changed by them.
     */
    protected ArrayList<Boolean> checks;
    /**
     * true where articlePositiveClick finished for that record; the row then shows its butCart
     * marker.
     */
    protected ArrayList<Boolean> cart;



    /**
     * Each of these dialogs is reused once created; the lot picker is replaced on every use.
     */
    protected ContextualFragmentDialog fragmentContextualDialog;
    protected IFragmentDialogComponent fragmentDialog;
    protected IFragmentDialogComponent fragmentLoteDialog;

    public PreviousOrderFilterableEntityResultViewAdapter(
            FragmentActivity activity, int textViewResourceId, EntityResult er, String[] datarequested) {
        super(activity, textViewResourceId, er, datarequested);

        // Both lists start all false and sized to the record count at construction.
        checks = new ArrayList<Boolean>(Collections.nCopies(er.calculateRecordNumber(), Boolean.valueOf(false)));
        cart = new ArrayList<Boolean>(Collections.nCopies(er.calculateRecordNumber(), Boolean.valueOf(false)));

    }

    public ArrayList<Boolean> getChecks() {

        return this.checks;
    }

    /**
     * A negative index is ignored; an index at or past the list size throws
     * IndexOutOfBoundsException from ArrayList.set.
     */
    public void setToCart(int index, boolean value) {

        if(index>=0)
            cart.set(index, value);


    }

    /**
     * Rebuilds cart as all false at the current record count; nothing is redrawn here, so the
     * markers change on the next bind.
     */
    public void resetCart(){

        cart = new ArrayList<Boolean>(Collections.nCopies(entityResult.calculateRecordNumber(), Boolean.valueOf(false)));
    }

    /**
     * A new list of true values at the current record count, followed by a redraw so every
     * checkbox shows it.
     */
    public void selectAll() {

        checks = new ArrayList<Boolean>(
                Collections.nCopies(this.entityResult.calculateRecordNumber(), Boolean.valueOf(true)));
        notifyDataSetChanged();
    }

    public void unSelectAll() {

        checks = new ArrayList<Boolean>(
                Collections.nCopies(this.entityResult.calculateRecordNumber(), Boolean.valueOf(false)));
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View row = v;
        PreviousOrderViewHolder holder = null;
        if (v == null) {

            row = this.mInflater.inflate(this.textViewResourceId, parent, false);

            // The long click listener is set once per inflated row and reads the code and name of
            // the record the row shows now through the holder in its tag.
            row.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    String codarticulo = ((PreviousOrderViewHolder) view.getTag()).txArticleCode.getText().toString();
                    String articulo = ((PreviousOrderViewHolder) view.getTag()).txArticle.getText().toString();

                    if (fragmentContextualDialog == null) {
                        fragmentContextualDialog = ContextualFragmentDialog.newInstance();
                        fragmentContextualDialog.setRetainInstance(true);

                    }

                    Bundle args = new Bundle();

                    args.putString("codarticulo", codarticulo);
                    // The current company is passed as text under idej.
                    args.putString("idej",
                            Data.Companies.getCurrentCompany(new WeakReference<>(mContext)).toString());
                    args.putString("articulo", articulo);
                    // The contextual dialog receives 0 as value and the article code under both
                    // codarticulo and codex.
                    args.putDouble("value", 0);
                    args.putString("codex", codarticulo);

                    fragmentContextualDialog.setArguments(args);
                    fragmentContextualDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "contextual");

                    return true;
                }
            });


            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // show() only commits a fragment transaction, so it is run before the row is
                    // enabled again, and a calculator that is already added is not shown twice.
                    if (((AppCompatActivity) mContext).getSupportFragmentManager().findFragmentByTag("calculator") != null) {
                        return;
                    }
                    // The row stays disabled until the dialog's transaction has been run, so
                    // repeated taps cannot start a second calculator.
                    view.setEnabled(false);

                    if (fragmentDialog == null) {
                        fragmentDialog = CalculatorFragmentDialog.newInstance();
                        fragmentDialog.setRetainInstance(true);
                    }

                    Bundle args = new Bundle();

                    // The calculator starts at quantity 1 with conversion 1, and the sales unit
                    // comes from UD_VENTA_DEFECTO, or U when that is not set.
                    args.putDouble("value", 1);
                    args.putDouble("conversion", 1);
                    args.putString("coduv",
                            PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UD_VENTA_DEFECTO", "U"));

                    fragmentDialog.setArguments(args);


                    String codarticle = ((PreviousOrderViewHolder) view.getTag()).txArticleCode.getText().toString();

                    // The checkbox tag holds the row position from the last bind; mapping it to
                    // the model index lets pos keep pointing at the right record while the filter
                    // is active.
                    final int pos = convertRowIndexToModel((Integer) ((PreviousOrderViewHolder) view.getTag()).chkAddOrder.getTag());

                    fragmentDialog.setCodarticulo(codarticle);
                    fragmentDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "calculator");
                    // The listener is attached after show and is called with the same pos whenever
                    // the quantity is confirmed.
                    fragmentDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {

                        @Override
                        public void onPositiveClick() {

                            if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("PERMITIR_LOTES", SyncDownSettings.DEFAULT_PERMITIR_LOTES)) {
                                articlePositiveClick(pos, "");
                            } else {


                                // Batches enabled: ask for the batch before adding the article
                                Hashtable<?, ?> record = entityResult.getRecordValues(pos);
                                Object codex = record.get("codex");


                                if (codex == null) {
                                    codex = record.get("codarticulo");
                                }

                                // A new lot picker is created for each confirmation, and its
                                // listener reads the value from that instance.
                                fragmentLoteDialog = LotePickerFragmentDialog.newInstance();

                                Bundle args = new Bundle();
                                args.putString("codex", codex.toString());

                                fragmentLoteDialog.setCodarticulo(codex.toString());

                                fragmentLoteDialog.setArguments(args);

                                fragmentLoteDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "lote");

                                fragmentLoteDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {

                                    @Override
                                    public void onPositiveClick() {
                                        // An empty batch shows the lote_not_specified message, and
                                        // the article is not added or marked.
                                        if (!fragmentLoteDialog.getValue().equals(""))
                                            articlePositiveClick(pos, fragmentLoteDialog.getValue().toString());
                                        else
                                            Utils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.lote_not_specified));
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });

                    ((AppCompatActivity) mContext).getSupportFragmentManager().executePendingTransactions();
                    view.setEnabled(true);
                }
            });

            holder = new PreviousOrderViewHolder();
            holder.chkAddOrder = row.findViewById(R.id.add_to_order);
            // Writes the new state at the model index of the row's tagged position, so the right
            // record changes even when the list is filtered.
            holder.chkAddOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int absolutePos = convertRowIndexToModel(((Integer) buttonView.getTag())
                            .intValue());
                    checks.set(absolutePos, Boolean.valueOf(buttonView.isChecked()));
                }
            });
            // The article name view is found by its tag, not by its id.
            holder.txArticle = row.findViewWithTag("articulo");
            holder.txArticleCode = row.findViewById(R.id.article_code);
            holder.txPvp = row.findViewById(R.id.pvp);
            holder.txObs = row.findViewById(R.id.obs);
            holder.butCart = row.findViewById(R.id.added_to_cart);
            row.setTag(holder);
            row.setTag(R.id.article, holder.txArticle);
            row.setTag(R.id.article_code, holder.txArticleCode);
            row.setTag(R.id.pvp, holder.txPvp);
            row.setTag(R.id.obs, holder.txObs);
            row.setTag(R.id.add_to_order, holder.chkAddOrder);
            row.setTag(R.id.added_to_cart, holder.butCart);
        } else {
            holder = (PreviousOrderViewHolder) row.getTag();
        }


        // Tags are set before setChecked below, because setChecked fires the checkbox listener,
        // which reads this tag to pick the index it writes.
        holder.chkAddOrder.setTag(Integer.valueOf(position));
        holder.butCart.setTag(Integer.valueOf(position));
        holder.txArticle.setTag(Integer.valueOf(position));
        holder.txArticleCode.setTag(Integer.valueOf(position));
        holder.txPvp.setTag(Integer.valueOf(position));
        holder.txObs.setTag(Integer.valueOf(position));

        try {
            Hashtable h = (Hashtable) this.getItem(position);

            if (h != null) {

                holder.txArticle.setText((CharSequence) h.get("articulo"));


                holder.txArticleCode.setText((CharSequence) h.get("codarticulo"));
                holder.txPvp.setText((CharSequence) h.get("pvp"));


                holder.txObs.setText((CharSequence) h.get("obs"));


                // Checkbox and cart marker are read by model index, so filtering does not move a
                // state onto another record.
                holder.chkAddOrder.setChecked(this.checks.get(convertRowIndexToModel(position)).booleanValue());

                if (cart.get(convertRowIndexToModel(position)))
                    holder.butCart.setVisibility(View.VISIBLE);
                else
                    holder.butCart.setVisibility(View.INVISIBLE);


            }

            return row;
        } catch (Exception ex) {
            Log.e("EntityResultViewAdapter", "Error ...", ex);
            throw new IllegalArgumentException(ex);
        }


    }


    /**
     * Splits the calculator value on '+' and turns each term into units times the conversion
     * factor. For "3+1" with conversion 1, the first term writes uds 3.0 and the second writes uds
     * 1.0 with pvp 0.0. Both terms write to the same record, so after the loop it holds the values
     * of the last term. The record fields are written only when the context is an
     * ArticleListActivity, while cart is marked in every case that reaches the end. Any exception
     * is logged and its message shown, and the cart entry is left unmarked.
     */
    protected void articlePositiveClick(int pos, String lote) {

        String uds = null;
        Double totalUds = Double.valueOf(0);


        String codtarifa = null;
        Hashtable<Object, Object> record = null;

        try {


            String value = fragmentDialog.getValue();
            // A value with no '+' gives one term; "5" with conversion 12 gives uds 60.0.
            String[] operations = value.split("\\+");
            // Two or more '+' are rejected. The exception is logged and shown, and cart is not marked.
            if (operations.length > 2) {

                throw new Exception("Malformed expresión x + y");
            }


            for (int i = 0; i < operations.length; i++) {


                // A term that is not a number, such as the empty first term of "+3", throws
                // NumberFormatException, which is caught below.
                uds = ((Double) (Double.parseDouble(operations[i]) * fragmentDialog.getConversion())).toString();


                String coduvc = fragmentDialog
                        .getCodUVenta();

                if (mContext instanceof ArticleListActivity) {

                    String tipo_precio = PreferenceManager.getDefaultSharedPreferences(mContext).getString("TIPO_PRECIO", "L");
                    boolean useForwardCheck = PreferenceManager.getDefaultSharedPreferences(mContext).getString("MODO_PVP_BARRIDO", "T").equals("T");

                    codtarifa = (String) (Data.Customer.getCustomerDataSelected().get("codtarifa"));

                    record = entityResult.getRecordValues(pos);

                    List list = (List) (entityResult.get("codex"));


                    Object codex = record.get("codex");


                    // Records that have no codex key take their code from codarticulo and store it
                    // under codex.
                    if (codex == null) {
                        codex = record.get("codarticulo");
                        list = (List) (entityResult.get("codarticulo"));
                    }


                    Object oppvp = null;

                    oppvp = 0d;


                    Data.Companies.getCurrentCompany(new WeakReference<>(mContext));


                    // The batch is an empty string when batches are off.
                    record.put("lote", lote);

                    record.put("codex", codex);
                    record.put("uds", uds.toString());
                    record.put("coduv", coduvc);


                    // The second term of "x + y" is added at no charge
                    if (i == 1) {

                        oppvp = 0d;
                        record.put("pvp", oppvp.toString());
                    }
                }
            }

            // Marked only after every term has parsed, then redrawn so the row shows its cart
            // marker.
            cart.set(pos, true);
            notifyDataSetChanged();

        } catch (Exception ex) {

            Log.e(this.getClass().getName(), "Error ...", ex);
            // Shows the exception's message, or its toString when there is no message.
            Utils.showConfirmDialog(mContext, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

    }


    /**
     * Holds the row's checkbox, text views and cart marker so a recycled row needs no new lookups.
     */
    static class PreviousOrderViewHolder {

        CheckBox chkAddOrder;
        TextView txArticle;
        TextView txArticleCode;
        TextView txObs;
        TextView txPvp;

        Button butCart;

    }
}
