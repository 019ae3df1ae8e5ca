/*
 * Binds order lines from a database cursor to RecyclerView rows, reading each column by a fixed
 * index. It pushes the quantity, unit, price, tariff, discount and observation values into each
 * row's editing components. Which of those components appear is decided once per ViewHolder from
 * shared preferences. The delete button hands the line id of the clicked row to the
 * OnItemClickListenerViewHolder, and swapCursor replaces the data and redraws all rows.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.LineDiscountField;
import com.brivivik.cocosales.components.LineObsField;
import com.brivivik.cocosales.components.LinePriceField;
import com.brivivik.cocosales.components.LineQuantityField;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.sync.SyncDownSettings;

import java.util.List;

public class LineFilterableAdapter extends RecyclerView.Adapter<LineFilterableAdapter.ViewHolder> {

  /**
   * Reads depend on the cursor's current position, and both binding and id lookup move it with
   * moveToPosition first.
   */
  private Cursor items;

  /**
   * getIdByPosition reads the id through this index, while onBindViewHolder reads column 0
   * directly.
   */
  public static int COLUMN_ID_IDX = 0; //All cursor must contain line id.

  private OnItemClickListenerViewHolder listener;
  private Context mContext;
  protected boolean modo_pp;
  protected List<String> cart;
  private String fixedTarifa;

  public LineFilterableAdapter(Context aContext, OnItemClickListenerViewHolder listener, String idFixedTarifa) {
    this.mContext = aContext;
    this.listener = listener;
    this.fixedTarifa = idFixedTarifa;

  }

  /**
   * Returns -1 when no cursor is set or the cursor cannot move to the position, for example -1 for
   * a holder that is no longer in the adapter.
   */
  private int getIdByPosition(int position) {
    int id = -1;
    if (this.items != null && this.items.moveToPosition(position)) {
      id = this.items.getInt(COLUMN_ID_IDX);
    }
    return id;
  }

  @Override
  public LineFilterableAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater  = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.fragment_customer_new_order_line_item, parent, false);
    LineFilterableAdapter.ViewHolder holder = new LineFilterableAdapter.ViewHolder(view);
    return holder;
  }

  /**
   * Stays at zero until a cursor is supplied.
   */
  @Override
  public int getItemCount() {
    int result=0;
    if (this.items != null) {
      result = this.items.getCount();
    }
    return result;
  }

  /**
   * A null cursor leaves the current data in place; any other cursor causes every row to be
   * rebound.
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
  public void onBindViewHolder(LineFilterableAdapter.ViewHolder holder, int position) {
    // Expects a cursor to be set, since the adapter reports rows only when items is non-null.
    items.moveToPosition(position);

    // Relies on this column layout: 0 line id, 2 article code, 3 article, 4 and 7 the two unit
    // codes, 5 and 6 the two quantities, 8 price, 9 discount, 10 observations, 11 tariff code, 17
    // lote, 18 cost price, 19 max discount and 22 fcad.
    int lineId = items.getInt(0);
    String codArticulo = items.getString(2);
    holder.txArticleCode.setText(codArticulo);
    String articulo = items.getString(3);
    holder.txArticle.setText(articulo);
    double udsVal = items.getDouble(5);
    double udsVal2 = items.getDouble(6);
    String coduv = items.getString(4);
    String coduv2 = items.getString(7);
    String lote = items.getString(17);
    String fcad = items.getString(22);
    holder.udsField.setValue(udsVal);
    holder.udsField.setCoduvValue(coduv);
    // A missing second unit code hides the second quantity and unit. Their values are still set
    // below, so a recycled row is overwritten either way.
    if (coduv2 != null) {
      holder.udsField.setText2Visibility(true);
      holder.udsField.setCoduv2Visibility(true);
    } else {
      holder.udsField.setText2Visibility(false);
      holder.udsField.setCoduv2Visibility(false);
    }
    holder.udsField.setText2Value(String.valueOf(udsVal2));
    holder.udsField.setCoduv2Value(coduv2);
    holder.udsField.setTextLoteValue(lote);
    holder.udsField.setCodArticulo(codArticulo);
    holder.udsField.setTextFcad(fcad);
    holder.udsField.setLineId(lineId);

    String codTarifa = items.getString(11);
    holder.txCodTarifa.setText(codTarifa);
    double pvpVal = items.getDouble(8);
    holder.pvpField.setLineId(lineId);
    holder.pvpField.setArticle(codArticulo);
    holder.pvpField.setCodTarifa(codTarifa);
    // The price field gets the fixed tariff only when the adapter was built with one.
    if (fixedTarifa != null) {
      holder.pvpField.setFixedTarifa(fixedTarifa);
    }
    holder.pvpField.setValue(pvpVal);

    double dtoVal = items.getDouble(9);
    holder.dtoField.setValue(dtoVal);

    double costPrice = items.getDouble(18);
    double maxDiscount = items.getDouble(19);
    holder.dtoField.setLineId(lineId);
    holder.dtoField.setCostPrice(costPrice);
    holder.dtoField.setUds(udsVal);
    // The discount works on the line amount before discount; for example, 3 units at 2.50 give
    // 7.5.
    holder.dtoField.setTotalToDiscount(pvpVal * udsVal);
    holder.dtoField.setMaxDiscount(maxDiscount);

    // The shown total comes from OrderUtils.calculateBrutoLinea, using the quantity, price and
    // discount.
    double total = OrderUtils.calculateBrutoLinea(udsVal, pvpVal, dtoVal, 0.0, 2);
    holder.txTotal.setText(String.valueOf(total));

    String obs = items.getString(10);
    holder.txObs.setText(obs);
    holder.obsButton.setLineId(lineId);
    holder.obsButton.setValue(obs);
  }

  public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    TextView txArticleCode;
    TextView txArticle;
    LineQuantityField udsField;
    LinePriceField pvpField;
    LineObsField obsButton;
    TextView txCodTarifa;
    LineDiscountField dtoField;
    TextView txTotal;
    TextView txObs;
    Button deleteButton;

    public ViewHolder(View itemView) {
      super(itemView);

      udsField = itemView.findViewById(R.id.uds);
      pvpField = itemView.findViewById(R.id.pvp);
      txCodTarifa = itemView.findViewById(R.id.codtarifa);
      obsButton = itemView.findViewById(R.id.butObs);
      txArticle = itemView.findViewById(R.id.article);
      txArticleCode = itemView.findViewById(R.id.article_code);
      dtoField = itemView.findViewById(R.id.discount);
      txTotal = itemView.findViewById(R.id.total);
      txObs = itemView.findViewById(R.id.obs);
      deleteButton = itemView.findViewById(R.id.removerow);

      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // getAdapterPosition gives the holder's position at click time, so the id stays correct
          // after rows move. If the holder has left the adapter, the listener receives -1.
          listener.onClick(ViewHolder.this, null, getIdByPosition(getAdapterPosition()));
        }
      });

      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);

      // Preferences are read only when a holder is created, so a change affects only holders
      // created after it.
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
      boolean permitir_dto_linea = preferences.getBoolean("PERMITIR_DTO_LINEA", SyncDownSettings.DEFAULT_PERMITIR_DTO_LINEA);
      boolean isPP = preferences.getString("MODO_FUNCIONAMIENTO", "PC").equals("PP");
      boolean isTipoPrecioLinea = preferences.getString("TIPO_PRECIO", "PC").equals("L");

      // In "PP" mode the price, total and discount are all hidden. Otherwise only the discount is
      // hidden, and only when PERMITIR_DTO_LINEA is off.
      if (isPP) {
        pvpField.setVisibility(View.GONE);
        txTotal.setVisibility(View.GONE);
        dtoField.setVisibility(View.GONE);
      } else if (!permitir_dto_linea) { //Si no esta activo el permitir dto en linea
        dtoField.setVisibility(View.GONE);
      }

      // A TIPO_PRECIO of "L" hides the tariff code.
      if (isTipoPrecioLinea) {
        txCodTarifa.setVisibility(View.GONE);
      }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
      // Returning true consumes the long press, so no further long-click handling runs.
      return true;
    }
  }
}
