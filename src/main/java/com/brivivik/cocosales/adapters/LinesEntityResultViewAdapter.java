/*
 * Binds order-line records from an EntityResult into list rows, each showing units, price, tariff
 * code, line discount, observations, a line total and a delete button. getView builds and wires a
 * row only once, keeping its controls in a LinesViewHolder. On every call it retags those controls
 * with the current position and fills them from that position's record. A TextWatcher shared by
 * the price, units and discount fields recomputes the line total and writes the values back into
 * the EntityResult column lists at the tagged position. It then refreshes the grand total in
 * viewTotal, after taking off the header discount from discountField. Observations are edited
 * through one shared ObsFragmentDialog and written back the same way, and deleting a row removes
 * its record and decrements count.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.CalculatorField;
import com.brivivik.cocosales.components.DiscountField;
import com.brivivik.cocosales.components.DiscountLineField;
import com.brivivik.cocosales.components.ObsFragmentDialog;
import com.brivivik.cocosales.components.PriceField;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.db.entity.EntityResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class LinesEntityResultViewAdapter extends EntityResultViewAdapter {

    /**
     * Created lazily on the first observations click and then reused for every row;
     * setRetainInstance(true) keeps it across configuration changes.
     */
    protected ObsFragmentDialog obsFragmentDialog;

    /**
     * Header discount percentage, applied to the sum of all line totals before it is shown; the
     * constructor casts the passed View, so any other view type throws ClassCastException.
     */
    protected DiscountField discountField;

    /**
     * Grand total label, updated by the watcher only when it is a TextView.
     */
    protected View viewTotal;

    public LinesEntityResultViewAdapter(Context context, int textViewResourceId, EntityResult entityResult, View viewTotal, View discountField) {
        super(context, textViewResourceId, entityResult);
        this.viewTotal = viewTotal;
        this.discountField = (DiscountField) discountField;
    }

    /**
     * Rows are recycled, so listeners are attached once per inflated row and find their record
     * through the position tags set on each call rather than through captured positions.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent){
        View typeView;
        final LinesViewHolder viewHolder;
        // A null view means a fresh row: inflate it, look up its controls and attach listeners;
        // otherwise reuse the holder stored as the view's tag.
        if (view == null) {
            typeView = mInflater.inflate(textViewResourceId, parent, false);
            viewHolder = new LinesViewHolder();
            viewHolder.uds = (CalculatorField) typeView.findViewWithTag("uds");
            viewHolder.txTotal = (TextView) typeView.findViewWithTag("total");
            viewHolder.txArticle = (TextView) typeView.findViewWithTag("articulo");
            viewHolder.txArticleCode = (TextView) typeView.findViewById(R.id.article_code);
            viewHolder.txObs = (TextView) typeView.findViewWithTag("obs");
            viewHolder.txCodTarifa = (TextView) typeView.findViewWithTag("codtarifa");
            viewHolder.pvp = (PriceField) typeView.findViewWithTag("pvp");
            // Settings are read once per inflated row: PERMITIR_DTO_LINEA enables the line
            // discount, MODO_FUNCIONAMIENTO "PP" hides price, total and discount, and TIPO_PRECIO
            // "L" hides the tariff code; with the "PC" defaults neither mode applies.
            SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean bPermitirDtoLinea = prefsPrivate.getBoolean("PERMITIR_DTO_LINEA", SyncDownSettings.DEFAULT_PERMITIR_DTO_LINEA);
            boolean bPreparacion = prefsPrivate.getString("MODO_FUNCIONAMIENTO","PC").equals("PP");
            boolean bUniquePrice = prefsPrivate.getString("TIPO_PRECIO","PC").equals("L");
            viewHolder.txDiscount = (DiscountLineField) typeView.findViewWithTag("discount");
            // Preparation mode wins: it hides the discount whatever PERMITIR_DTO_LINEA says.
            if (bPreparacion ) {
                viewHolder.pvp.setVisibility(View.GONE);
                viewHolder.txTotal.setVisibility(View.GONE);
                viewHolder.txDiscount.setVisibility(View.GONE);
            }else if(!bPermitirDtoLinea){
                viewHolder.txDiscount.setVisibility(View.GONE);
            }
            if(bUniquePrice) {
                viewHolder.txCodTarifa.setVisibility(View.GONE);
            }

            viewHolder.obsButton = (Button) typeView.findViewWithTag("butObs");
            viewHolder.obsButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (obsFragmentDialog == null){
                        obsFragmentDialog = ObsFragmentDialog.newInstance();
                        obsFragmentDialog.setRetainInstance(true);
                    }
                    // The dialog gets this row's current text on every open, and the listener is
                    // replaced on every click, so a positive answer writes only to the row that
                    // was last clicked.
                    Bundle args = new Bundle();
                    args.putString("obs",viewHolder.txObs.getText().toString());;
                    obsFragmentDialog.setArguments(args);
                    obsFragmentDialog.show(((AppCompatActivity)mContext).getSupportFragmentManager(), "obs");
                    obsFragmentDialog.setConfirmationDialogFragmentListener(new ObsFragmentDialog.ConfirmationDialogFragmentListener() {
                        @Override
                        public void onPositiveClick(String str_id, String str_tag, String str_operation) {

                            String obsValue = obsFragmentDialog.getObsValue();
                            viewHolder.txObs.setText(obsValue);

                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
                }
            });

            // Each text change, including the setText done when binding, copies the text into the
            // "obs" column at the position tagged on the field; this is how dialog edits reach the
            // data.
            viewHolder.txObs.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    ((List)entityResult.get("obs")).set((int) viewHolder.txObs.getTag(),viewHolder.txObs.getText().toString());

                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // One watcher serves price, units and discount, so editing any of them reruns the
            // whole row calculation; the setText calls made while binding trigger it as well.
            final TextWatcher txWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // The stored record for this position supplies a fallback whenever a field is
                    // blank.
                    Hashtable<Object,Object> values = entityResult.getRecordValues((int) viewHolder.pvp.getTag());

                    String textPvp = ((TextView) viewHolder.pvp.getDataField()).getText().toString();
                    if ((textPvp == null || "".equals(textPvp))&& values.containsKey("pvp")){
                        textPvp = values.get("pvp").toString();
                    }
                    // Empty text counts as 0 and the price is rounded to 3 decimals; text that is
                    // not numeric makes parseDouble throw NumberFormatException.
                    Double pvp = Utils.round(Double.parseDouble(textPvp.length()==0 ? "0.00" : textPvp), 3);
                    String textuds = ((TextView) viewHolder.uds.getDataField()).getText().toString();
                    if ((textuds == null || "".equals(textuds))&& values.containsKey("uds")){
                        textuds = values.get("uds").toString();
                    }
                    Double uds = Double.parseDouble(textuds.length()==0 ? "0.00" : textuds);

                    // The unit code comes from the units field, falls back to the record, and is
                    // stored in the "coduv" column.
                    String coduv = viewHolder.uds.getTextCoduv().getText().toString();
                    if ((coduv == null || "".equals(coduv))&& values.containsKey("coduv")){
                        coduv = values.get("coduv").toString();
                    }
                    ((List)entityResult.get("coduv")).set((int) viewHolder.uds.getTag(),coduv);



                    String textDto = ((TextView) viewHolder.txDiscount.getDataField()).getText().toString();
                    if ((textDto == null || "".equals(textDto))&& values.containsKey("dto")){
                        textDto = values.get("dto").toString();
                    }
                    // A trailing percent sign is dropped, so "10%" parses as 10.
                    if (textDto.endsWith("%")) {
                        String strTextDto = textDto.substring(0, textDto.length() - 1);
                        textDto = strTextDto;
                    }
                    Double textDtoLinePrev = Double.parseDouble(textDto.length()==0 ? "0.0" : textDto);
                    Double textDtoLine = textDtoLinePrev;


                    // Line total is price × units less the discount percent, rounded to 2
                    // decimals; for example pvp 2.5, uds 4 and dto 10 give 10 − 1 = 9.0.
                    Double total = Utils.round(pvp * uds - textDtoLine / 100 * pvp * uds, 2);

                    viewHolder.txTotal.setText(Double.toString(total));
                    viewHolder.txDiscount.setTotalToDiscount(total);

                    ((List)entityResult.get("pvp")).set((int) viewHolder.pvp.getTag(),pvp);
                    ((List)entityResult.get("uds")).set((int) viewHolder.uds.getTag(),uds);
                    ((List)entityResult.get("dto")).set((int) viewHolder.txDiscount.getTag(),textDtoLine);

                    // Without a "total" column, each line's total is worked out from its price,
                    // units and discount. It feeds only this call's sum.
                    List totalList = (List)entityResult.get("total");
                    if (totalList == null){
                        // Every slot starts at 0.0 and is then filled from its record, assuming
                        // each record has pvp and uds; a missing dto counts as 0, so pvp 3 and uds
                        // 2 give 6.0.
                        totalList = new ArrayList(Collections.nCopies(entityResult.calculateRecordNumber(),new Double(0)));
                        for (int j = 0; j < totalList.size(); j++) {
                            Hashtable line = entityResult.getRecordValues(j);
                            double amount = Double.parseDouble(line.get("pvp").toString()) * Double.parseDouble(line.get("uds").toString());
                            totalList.set(j, Utils.round(amount - (line.get("dto") != null ? Double.parseDouble(line.get("dto").toString()) : 0.0) / 100 * amount, 2));
                        }
                    }
                    if (totalList != null){
                        // The current row's fresh total replaces its entry, so the sum below
                        // reflects the edit in progress.
                        totalList.set((int)viewHolder.txTotal.getTag(),total);
                    }

                    // The tariff code is taken from the price field; when it is blank, the
                    // record's previous code is kept and written both to the "codtarifa" column
                    // and to the visible label.
                    String codtarifa = viewHolder.pvp.getTextCodTarifa().getText().toString();
                    List cods = (List)entityResult.get("codtarifa");
                    String codtarifa_anterior = (String)values.get("codtarifa");
                    // The "codex" code is preferred, with "codarticulo" as the fallback.
                    Object codex = values.get("codex");
                    if (codex == null){
                        codex = values.get("codarticulo");
                    }
                    if (codex != null) {
                        Data.ArticlePrices.getArticlePrices((String)codex);
                    }
                    codtarifa = "".equals(codtarifa) ? codtarifa_anterior : codtarifa;

                    cods.set((int)viewHolder.txCodTarifa.getTag(),codtarifa);
                    viewHolder.txCodTarifa.setText(codtarifa);


                    // Sums every line total, takes off the header discount and shows the result
                    // with the euro suffix; line totals 9.0 and 6.0 with a header discount of 10
                    // give 15 − 1.5 = 13.5.
                    Double suma = 0.0;
                    if (totalList != null && viewTotal instanceof TextView){

                        for (int j = 0; j < totalList.size(); j++){
                            suma += new Double((Double)totalList.get(j));
                        }

                        // A null or blank header discount counts as 0.
                        double dto = (discountField.getValue() != null && !"".equals(discountField.getValue())) ? Double.parseDouble(discountField.getValue().toString()) : 0.0;
                        suma = suma - (dto/100 * suma);
                        ((TextView)viewTotal).setText(Double.toString(Utils.round(suma,2)) + mContext.getResources().getString(R.string.euro));
                    }

                    // A missing dtomax defaults to 100 and a missing or blank coste defaults to 0;
                    // these values go to the discount field.
                    Double dtoMax = Double.parseDouble(values.get("dtomax") != null ? values.get("dtomax").toString() : "100");
                    Double costPrice = Double.parseDouble(values.get("coste") != null && values.get("coste").toString().length() > 0 ? values.get("coste").toString() : "0.00");
                    viewHolder.txDiscount.setCostPrice(costPrice);
                    viewHolder.txDiscount.setUds(uds);
                    // This replaces the discounted total set earlier with the gross pvp × uds, so
                    // the discount field works from the amount before its own discount.
                    viewHolder.txDiscount.setTotalToDiscount(pvp*uds);
                    viewHolder.txDiscount.setMaxDiscount(dtoMax);

                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            };

            ((TextView) viewHolder.pvp.getDataField()).addTextChangedListener(txWatcher);
            ((TextView) viewHolder.uds.getDataField()).addTextChangedListener(txWatcher);
            ((TextView) viewHolder.txDiscount.getDataField()).addTextChangedListener(txWatcher);

            viewHolder.deleteButton = (Button) typeView.findViewById(R.id.removerow);
            viewHolder.deleteButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The "yes" label sits on the negative button and runs the deletion, while
                    // "no" sits on the positive button and does nothing.
                    AlertDialog.Builder builder = new AlertDialogButtons(mContext, R.style.CocoThemeWaitDialog);
                    builder.setMessage(R.string.delete_line_question)
                            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The delete button carries the row position as its tag
                                    Integer row = (Integer) v.getTag();

                                    Hashtable cols = entityResult.getRecordValues(row);
                                    String codex = (String) cols.get("codex");

                                    // Removes the record, decrements the inherited count so the
                                    // adapter size follows it, and asks the list to rebind.
                                    entityResult.deleteRecord(row);
                                    count--;
                                    notifyDataSetChanged();

                                    // Once the last row is gone no row remains to recompute the
                                    // sum, so the grand total is reset to 0.0 with the euro
                                    // suffix.
                                    if (entityResult.calculateRecordNumber() == 0){
                                        ((TextView)viewTotal).setText(Double.toString(Utils.round(0.0,2)) + mContext.getResources().getString(R.string.euro));
                                    }

                                    if (mContext instanceof ArticleListActivity){

                                        List l = (List) entityResult.get("codex");

                                    }

                                }
                            })
                            .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    // The dialog is sized to its content and centred before it is shown.
                    AlertDialog d = builder.create();
                    d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    d.getWindow().setGravity(Gravity.CENTER);
                    d.show();

                }
            });

            // The holder is the view's main tag, and each control is also stored under its own id
            // key.
            typeView.setTag(viewHolder);
            typeView.setTag(R.id.discount,viewHolder.txDiscount);
            typeView.setTag(R.id.article,viewHolder.txArticle);
            typeView.setTag(R.id.article_code,viewHolder.txArticleCode);
            typeView.setTag(R.id.pvp, viewHolder.pvp);
            typeView.setTag(R.id.codtarifa, viewHolder.txCodTarifa);
            typeView.setTag(R.id.butObs, viewHolder.obsButton);
            typeView.setTag(R.id.obs, viewHolder.txObs);
            typeView.setTag(R.id.uds, viewHolder.uds);
            typeView.setTag(R.id.total, viewHolder.txTotal);
            typeView.setTag(R.id.removerow, viewHolder.deleteButton);
        } else {
            typeView = view;
            viewHolder = (LinesViewHolder)typeView.getTag();
        }

        // Positions are retagged on every bind, so listeners created for a recycled row act on the
        // record it now shows.
        viewHolder.deleteButton.setTag(position);
        viewHolder.uds.setTag(position);
        viewHolder.pvp.setTag(position);
        viewHolder.txCodTarifa.setTag(position);
        viewHolder.obsButton.setTag(position);
        viewHolder.txDiscount.setTag(position);
        viewHolder.txObs.setTag(position);
        viewHolder.txTotal.setTag(position);
        viewHolder.deleteButton.setTag(position);

        try {
            Hashtable record = (Hashtable)getItem(position);
            if (record != null) {
                Object codtarifa = record.get("codtarifa");
                // The "codex" code is preferred, with "codarticulo" as the fallback, as in the
                // watcher.
                Object codarticulo = record.get("codex");
                if (codarticulo == null){
                    codarticulo = record.get("codarticulo");
                }
                viewHolder.uds.setCodarticulo(codarticulo.toString());
                viewHolder.pvp.setArticle(codarticulo != null ? codarticulo.toString() : "");
                viewHolder.pvp.getTextCodTarifa().setText((CharSequence) record.get("codtarifa"));
                viewHolder.txArticle.setText((CharSequence) record.get("articulo"));
                viewHolder.txCodTarifa.setText((CharSequence) record.get("codtarifa"));
                viewHolder.txArticleCode.setText((CharSequence) codarticulo);
                // Records must carry dto, pvp and uds as numeric text; any failure is caught
                // below.
                String dtoString = record.get("dto").toString();
                String pvpString = record.get("pvp").toString();
                String udsString = record.get("uds").toString();
                Double dto = Double.parseDouble(dtoString);
                Double pvp = Double.parseDouble(pvpString);
                Double uds = Double.parseDouble(udsString);
                dto = dto != null ? dto : 0.0;
                pvp = pvp != null ? pvp : 0.0;
                pvp = Utils.round(pvp,3);
                uds = uds != null ? uds : 0.0;
                Double dtoMax = Double.parseDouble(record.get("dtomax") != null ? record.get("dtomax").toString() : "100");
                Double costPrice = Double.parseDouble(record.get("coste") != null && record.get("coste").toString().length() > 0 ? record.get("coste").toString() : "0.00");
                viewHolder.txDiscount.setCostPrice(costPrice);
                viewHolder.txDiscount.setUds(uds);
                viewHolder.txDiscount.setTotalToDiscount(pvp*uds);
                viewHolder.txDiscount.setMaxDiscount(dtoMax);

                String coduv = record.get("coduv").toString();
                viewHolder.uds.getTextCoduv().setText(coduv);

                Object obs = record.get("obs");
                viewHolder.txObs.setText(obs != null ? obs.toString() : "");
                // The gross total set here is provisional: the setText calls on units and price
                // that follow fire txWatcher, which puts the discounted total in its place and
                // writes the values back to the columns.
                viewHolder.txDiscount.setValue(dto);
                viewHolder.txTotal.setText(Double.toString(Utils.round(pvp * uds,2)));
                ((TextView) viewHolder.uds.getDataField()).setText(uds.toString());
                ((TextView) viewHolder.pvp.getDataField()).setText(pvp.toString());
                viewHolder.txCodTarifa.setText(record.get("codtarifa").toString());
                viewHolder.pvp.getTextCodTarifa().setText(record.get("codtarifa").toString());
            }
        }
        catch (Exception exception) {
            // Any binding failure is logged and rethrown as an IllegalArgumentException that wraps
            // the cause.
            Log.e("EntityResultViewAdapter", "Error ...", exception);
            throw new IllegalArgumentException(exception);
        }
        return typeView;
    }

    /**
     * Sets the inherited count field directly and does not notify the list.
     */
    public void setCount(int count){
        this.count = count;
    }

    /**
     * Holds the row's controls so recycled views skip the lookups; each control's tag holds the
     * position of the record it shows.
     */
    static class LinesViewHolder {
        Button deleteButton;
        CalculatorField uds;
        TextView txArticle;
        TextView txArticleCode;
        TextView txCodTarifa;
        DiscountLineField txDiscount;
        TextView txObs;
        TextView txTotal;
        PriceField pvp;
        Button obsButton;
    }
}
