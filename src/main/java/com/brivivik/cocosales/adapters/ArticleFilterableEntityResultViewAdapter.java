/*
 * Lists article records from an EntityResult and tracks two per-record flags, each indexed by
 * model row: `checks`, set by each row's checkbox, and `cart`, which controls the cart icon.
 * Tapping a row opens a calculator dialog. On confirm, a lote picker opens first when the
 * PERMITIR_LOTES preference is on. `articlePositiveClick` then reads the calculator value, writes
 * quantity, unit and lote into the record, and marks the record in `cart`. A long press opens a
 * contextual dialog for the article instead. Both flag lists are sized to the record count when
 * they are built, and view positions are mapped to model rows through `convertRowIndexToModel`
 * before either list is touched.
 */
package com.brivivik.cocosales.adapters;

import android.content.SharedPreferences;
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

public class ArticleFilterableEntityResultViewAdapter extends FilterableEntityResultViewAdapter  {

    /**
     * Created on the first tap and reused for every later tap. `articlePositiveClick` reads its
     * value and conversion, so it must be the same instance the user just confirmed.
     */
    protected IFragmentDialogComponent fragmentDialog;
    protected IFragmentDialogComponent fragmentLoteDialog;
    protected ContextualFragmentDialog fragmentContextualDialog;
    /**
     * True only when the MODO_FUNCIONAMIENTO preference equals "PP"; a missing preference defaults
     * to "PC", which gives false.
     */
    protected boolean modo_pp;

    //Indica que articulos se deben añadir al carro
    private volatile ArrayList<Boolean> checks;
    /**
     * One flag per record, set to TRUE by `articlePositiveClick`. A TRUE flag makes the row's cart
     * button visible.
     */
    protected ArrayList<Boolean> cart;

    public ArticleFilterableEntityResultViewAdapter(FragmentActivity context, int textViewResourceId,
                                                    EntityResult objects, String[] visibleColumns) {
        super(context, textViewResourceId, objects, visibleColumns);
        // Both lists start all FALSE and hold exactly one entry per record. Any model index passed
        // to them must be below that count, or ArrayList throws IndexOutOfBoundsException.
        checks = new ArrayList<Boolean>(Collections.nCopies(objects.calculateRecordNumber(), Boolean.FALSE));
        cart = new ArrayList<Boolean>(Collections.nCopies(objects.calculateRecordNumber(), Boolean.FALSE));
        modo_pp = PreferenceManager.getDefaultSharedPreferences(mContext).getString("MODO_FUNCIONAMIENTO", "PC").equals("PP");
    }

    /**
     * Returns the live list itself, so callers see later checkbox changes and can also change it.
     */
    public synchronized ArrayList<Boolean> getChecks(){
        return checks;
    }

    /**
     * Negative positions such as -1 are ignored. A position at or past the list size throws from
     * `ArrayList.set`.
     */
    public void setToCart(int position, boolean add){
        if(position >= 0){
            cart.set(position, add);
        }
    }

    /**
     * Replaces the list with an all-FALSE one sized to the current record count. There is no
     * `notifyDataSetChanged` here, so visible icons only change on the next redraw.
     */
    public void resetCart(){
        cart = new ArrayList<Boolean>(Collections.nCopies(entityResult.calculateRecordNumber(), Boolean.FALSE));
    }

    /**
     * The list is rebuilt rather than filled, so it also takes on the current record count. The
     * notify call redraws the checkboxes.
     */
    public void selectAll(){
        checks = new ArrayList<Boolean>(Collections.nCopies(entityResult.calculateRecordNumber(), Boolean.TRUE));
        notifyDataSetChanged();
    }

    public void unSelectAll(){
        checks = new ArrayList<Boolean>(Collections.nCopies(entityResult.calculateRecordNumber(), Boolean.FALSE));
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ArticleViewHolder holder;

        // Listeners are attached only when a view is inflated. They read the row's data from the
        // view tags at click time, so a recycled view acts for whichever row it currently shows.
        if(convertView == null){
            convertView = mInflater.inflate(textViewResourceId, parent, false);
            final Button but = (Button) convertView.findViewById(R.id.added_to_cart);

            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    // Code and name are taken from the text on screen, not from the record.
                    final String codex = ((ArticleViewHolder) view.getTag()).txCodex.getText().toString();
                    final String articulo = ((ArticleViewHolder) view.getTag()).txArticle.getText().toString();

                    // The contextual dialog is created and retained once; only its arguments are
                    // replaced on each long press.
                    if (fragmentContextualDialog == null) {
                        fragmentContextualDialog = ContextualFragmentDialog.newInstance();
                        fragmentContextualDialog.setRetainInstance(true);
                    }
                    Bundle args = new Bundle();
                    args.putString("codarticulo", codex);
                    args.putString("idej", Data.Companies.getCurrentCompany(new WeakReference<>(mContext)).toString());
                    args.putString("articulo", articulo);
                    args.putDouble("value", 0d);
                    args.putString("codex", codex);
                    fragmentContextualDialog.setArguments(args);
                    fragmentContextualDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "contextual");

                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final String codex = ((ArticleViewHolder)view.getTag()).txCodex.getText().toString();

                    if (fragmentDialog == null) {
                        fragmentDialog = CalculatorFragmentDialog.newInstance();
                        fragmentDialog.setRetainInstance(true);
                    }

                    Bundle args = new Bundle();
                    args.putDouble("value", 1d);
                    args.putDouble("conversion", 1d);
                    args.putString("coduv", PreferenceManager.getDefaultSharedPreferences(getContext())
                            .getString("UD_VENTA_DEFECTO", "U"));
                    // Old arguments are cleared before new ones are set, so no value from an
                    // earlier article carries over.
                    if(fragmentDialog.getArguments() != null)
                        fragmentDialog.getArguments().clear();
                    fragmentDialog.setArguments(args);
                    // The checkbox tag holds the view position, which is converted to a model
                    // index. Capturing it here lets the callbacks below update this record even
                    // after the list has scrolled.
                    final int pos = convertRowIndexToModel((Integer) ((ArticleViewHolder)view.getTag()).chkAddOrder.getTag());
                    fragmentDialog.setCodarticulo(codex);
                    fragmentDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "calculator");

                    // The listener is set on the shared dialog on every tap, replacing the
                    // previous one, so only the latest row gets the confirmation.
                    fragmentDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {
                        @Override
                        public void onPositiveClick() {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // With lotes allowed the user must first pick a lote; otherwise the
                            // quantity is applied at once with an empty lote.
                            boolean lotes = prefs.getBoolean("PERMITIR_LOTES", SyncDownSettings.DEFAULT_PERMITIR_LOTES);

                            if (lotes) {
                                Hashtable<Object, Object> record = entityResult.getRecordValues(pos);
                                // Falls back to `codarticulo` when the record has no `codex`.
                                Object id = record.get("codex");
                                if (id == null)
                                    id = record.get("codarticulo");

                                // A new lote picker is made on each confirmation, unlike the
                                // reused calculator dialog.
                                fragmentLoteDialog = LotePickerFragmentDialog.newInstance();
                                Bundle args = new Bundle();
                                args.putString("codex", id.toString());

                                fragmentLoteDialog.setCodarticulo(id.toString());
                                fragmentLoteDialog.setArguments(args);

                                fragmentLoteDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "lote");
                                fragmentLoteDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {
                                    @Override
                                    public void onPositiveClick() {

                                        // An empty lote shows a message and leaves both the record
                                        // and the `cart` flag unchanged.
                                        if(!fragmentLoteDialog.getValue().equals(""))
                                            articlePositiveClick(pos, fragmentLoteDialog.getValue().toString());
                                        else
                                            Utils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.lote_not_specified));
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                });
                            }else
                                articlePositiveClick(pos, "");
                        }

                        @Override
                        public void onNegativeClick() {

                        }

                    });

                    view.setEnabled(true);
                }
            });

            holder = new ArticleViewHolder();
            holder.chkAddOrder = (CheckBox) convertView.findViewById(R.id.add_to_order);
            // Stores the checkbox state at the row's model index, found through the position tag.
            holder.chkAddOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    int index = convertRowIndexToModel((Integer) buttonView.getTag());
                    checks.set(index, buttonView.isChecked());
                }
            });

            holder.txArticle = (TextView) convertView.findViewById(R.id.articulo);
            holder.txCodex = (TextView) convertView.findViewById(R.id.codex);
            holder.txPvp = (TextView) convertView.findViewById(R.id.pvp);
            holder.txObs = (TextView) convertView.findViewById(R.id.obs);

            holder.butCart = but;

            // The holder is the main tag; the per-id tags expose each child view to code that
            // looks them up by id.
            convertView.setTag(holder);
            convertView.setTag(R.id.articulo, holder.txArticle);
            convertView.setTag(R.id.codex, holder.txCodex);
            convertView.setTag(R.id.pvp, holder.txPvp);
            convertView.setTag(R.id.obs, holder.txObs);
            convertView.setTag(R.id.add_to_order, holder.chkAddOrder);
            convertView.setTag(R.id.added_to_cart, holder.butCart);

        }else{
            holder = (ArticleViewHolder) convertView.getTag();
        }

        // Position tags must be updated before `setChecked` below. That call fires the checkbox
        // listener, which reads this tag; with a stale tag the listener would write into the
        // previous row's entry in `checks`.
        holder.chkAddOrder.setTag(position);
        holder.butCart.setTag(position);
        holder.txArticle.setTag(position);
        holder.txCodex.setTag(position);
        holder.txPvp.setTag(position);
        holder.txObs.setTag(position);

        try{

            Hashtable object = (Hashtable) this.getItem(position);
            if(object != null){
                holder.txArticle.setText((CharSequence) object.get("articulo"));
                holder.txCodex.setText((CharSequence) object.get("codex"));
                holder.txPvp.setText((CharSequence) object.get("pvp"));
                holder.txObs.setText((CharSequence) object.get("obs"));

                //Si ha sido seleccionado se marca el check
                holder.chkAddOrder.setChecked(checks.get(convertRowIndexToModel(position)));

                if(cart.get(convertRowIndexToModel(position))){
                    holder.butCart.setVisibility(View.VISIBLE);
                }else
                    holder.butCart.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }catch(Exception ex){
            Log.e("EntityResultViewAdapter", "Error ...", ex);
            // Any binding error, such as a ClassCastException from a column that is not a
            // CharSequence, is logged and rethrown unchecked.
            throw new IllegalArgumentException(ex);
        }
    }


    static class ArticleViewHolder {

        CheckBox chkAddOrder;
        Button butCart;
        TextView txArticle;
        TextView txCodex;
        TextView txPvp;
        TextView txObs;
    }

    /**
     * Reads the calculator value as "x" or "x+y" and multiplies each part by the dialog's
     * conversion. In an ArticleListActivity, each part writes lote, codex, uds and coduv into the
     * same record. For "3+1" with conversion 2, the first pass writes uds "6.0", then the second
     * writes uds "2.0" and pvp "0.0". In any other context, only the `cart` flag is set.
     */
    protected void articlePositiveClick(int pos, String lote){

        Double unidades, paquetes = 0d;
        try {

            // Splits on a literal plus sign: "3" gives one part and "3+1" gives two.
            String[] vuniaux = fragmentDialog.getValue().split("\\+");

            // Three or more parts, as in "1+2+3", go to the catch and are shown to the user.
            if(vuniaux.length > 2)
                throw new Exception("Malformed expresión x + y");
            // Counts the parts handled so far; a count of 2 marks the second part of "x+y".
            int countpquete = 0;
            // Every part is parsed before the record is touched.
            for(String uniaux : vuniaux)
                Double.parseDouble(uniaux);
            for(String uniaux : vuniaux) {

                unidades = Double.parseDouble(uniaux) * fragmentDialog.getConversion();

                countpquete++;

                String coduv = fragmentDialog.getCodUVenta();

                if (mContext instanceof ArticleListActivity) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String tarifa = prefs.getString("TIPO_PRECIO", "L");

                    String codtarifa = (String) Data.Customer.getCustomerDataSelected().get("codtarifa");
                    Hashtable<Object, Object> record = entityResult.getRecordValues(pos);
                    Object id = record.get("codex");
                    if (id == null)
                        id = record.get("codarticulo");

                    Data.Companies.getCurrentCompany(new WeakReference<>(mContext));

                    record.put("lote", lote);
                    record.put("codex", id);
                    record.put("uds", unidades.toString());
                    record.put("coduv", coduv);

                    //La segunda parte de la expresión x + y va sin precio
                    if (countpquete == 2) {
                        record.put("pvp", "0.0");
                    }
                }
            }
            // Reached only when every part parsed, so a failed entry leaves the cart icon hidden.
            cart.set(pos, Boolean.TRUE);
            notifyDataSetChanged();

        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "Error ...", ex);
            // Shows the exception message, or the exception's `toString` when it has no message.
            Utils.showConfirmDialog(mContext, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }
}
