/*
 * Dialog that lists the prices available for one article and lets the user pick one, returning the
 * selected price and tariff code to a listener. The article code, starting price and tariff code
 * arrive in the arguments Bundle ("codex", "value", "codtarifa"), which onViewCreated reads before
 * building the list. getPrices first takes the article's tariff rows from the EArticulos entity.
 * When the selected customer has a special price, it appends a row coded "E". The rows are sorted
 * by tariff code and handed to an adapter together with the result and tariff views. Accept or
 * cancel dismisses the dialog and then notifies the listener.
 */
package com.brivivik.cocosales.components;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.PriceArticleEntityResultViewAdapter;
import com.brivivik.cocosales.components.interfaces.BaseConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.CalculatorPriceConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class PricePickerFragmentDialog extends DialogFragment implements View.OnClickListener, IFragmentDialogComponent {

    private View panelPrice;
    protected TextView textResult;
    protected String codex;
    protected ListView listPrices;
    protected TextView textCodTarifa;

    public static PricePickerFragmentDialog newInstance() {
        return new PricePickerFragmentDialog();
    }

    @Override
    public String getValue() {
        // Returns whatever the result view currently shows; at first this is the "value" argument
        // formatted by Double.toString.
        return (String) this.textResult.getText();
    }

    /**
     * The listener
     */
    private BaseConfirmationDialogFragmentListener listener;

    @Override
    public void setConfirmationDialogFragmentListener(
            BaseConfirmationDialogFragmentListener lis) {
        // With no listener set, both buttons only dismiss the dialog.
        this.listener = lis;
    }

    /**
     * This use this method to instantiate your fragment UI. and return a View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final float scale = getResources().getDisplayMetrics().density;

        // On show, the window is widened to 281 dp converted to pixels (for example, a density of
        // 2.0 gives 562 px) and the result text is selected.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final float scale = getResources().getDisplayMetrics().density;
                WindowManager.LayoutParams win = getDialog().getWindow().getAttributes();
                win.width = (int) (281 * scale);
                getDialog().getWindow().setAttributes(win);

                textResult.setSelected(true);
            }

        });
        // Inflated without a parent and kept in panelPrice, where onViewCreated and
        // configurePriceList look up its children.
        this.panelPrice = inflater.inflate(this.getResourceLayout(), null, false);
        return this.panelPrice;
    }

    /**
     * From the View sent to the method <i>onCreateView</i> get the components
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.panelPrice.findViewById(R.id.but_accept).setOnClickListener(this);
        this.panelPrice.findViewById(R.id.but_cancel).setOnClickListener(this);
        this.textResult = (TextView) panelPrice.findViewById(R.id.result);
        this.textCodTarifa = (TextView) panelPrice.findViewById(R.id.codtarifa);


        // The arguments Bundle must be set before the dialog is shown. A missing "value" reads as
        // 0.0 and is displayed as "0.0".
        Bundle b = getArguments();
        this.textResult.setText(Double.toString(b.getDouble("value")));
        String codTarifa = b.getString("codtarifa");
        // A null code leaves the view's layout text in place.
        if (codTarifa != null) {
            this.textCodTarifa.setText(codTarifa);
        }
        this.codex = b.getString("codex");

        // This must run after codex is assigned, because getPrices filters the queries by it.
        this.configurePriceList();
    }

    @Override
    public void onClick(View v) {
        // The tariff code is read before parsing, so a non-numeric result still reports its code
        // while the value falls back to 0.0.
        Double value = 0.0;
        String codTarifa = "";
        try {
            codTarifa = this.textCodTarifa.getText().toString();
            value = Double.parseDouble(this.textResult.getText().toString());
        } catch (Exception e) {
        }

        switch (v.getId()) {
            case R.id.but_accept:
                // The dialog is dismissed first; the listener, cast to the price-confirmation
                // subtype, then receives the parsed value and the tariff code directly.
                this.dismiss();
                if (this.listener != null) {
                    ((CalculatorPriceConfirmationDialogFragmentListener) this.listener).onPositiveClick(value, codTarifa);
                }
                break;
            case R.id.but_cancel:
                this.dismiss();
                if (this.listener != null) {
                    ((CalculatorPriceConfirmationDialogFragmentListener) this.listener).onNegativeClick();
                }
                break;

        }

    }

    public void configurePriceList() {
        this.listPrices = (ListView) this.panelPrice.findViewById(R.id.prices_list);


        EntityResult prices = this.getPrices();
        // Rows are ordered by codtarifa, so the appended special row "E" takes its place in that
        // order.
        prices = Utils.orderEntityResult(prices, "codtarifa", false);
        // The adapter is given the same result and tariff views that getValue and getCodTarifa
        // read back.
        ListAdapter adapter = new PriceArticleEntityResultViewAdapter(this.getActivity(), R.layout.comp_prices_item, prices, this.textResult, this.textCodTarifa);

        this.listPrices.setAdapter(adapter);

    }


    public EntityResult getPrices() {
        Number company = Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));

        EntityResult edatos = new EntityResult();
        final String customer_selected = (String) Data.Customer.getCustomerSelected();

        Vector vAtributos = new Vector(Arrays.<String>asList("pvp", "codtarifa", "descripciontarifa"));
        Hashtable hKeys = new Hashtable();
        hKeys.put("idej", company);
        hKeys.put("codex", this.codex);

        // A failed article query is only printed, which leaves edatos empty; the special-price
        // lookup still runs afterwards.
        try {
            LocalEntity entity = (LocalEntity) ContextManager.get("EArticulos");
            edatos = entity.query(hKeys, vAtributos, ContextManager.getSessionId());

        } catch (Exception el) {
            el.printStackTrace();
        }

        EntityResult result = new EntityResult();
        try {
            // The same key table is reused: the article code moves from key "codex" to
            // "codarticulo", "idej" stays, and the customer is added. A null selected customer
            // makes Hashtable.put throw, which the catch below absorbs, so no special row is
            // added.
            hKeys.put("codarticulo", hKeys.remove("codex"));
            hKeys.put("codcliente", customer_selected);
            Vector vCampos = new Vector<String>(Arrays.<String>asList("pvp"));

            LocalEntity entity = (LocalEntity) ContextManager.get("EPreciosEspeciales");
            result = entity.query(hKeys, vCampos, ContextManager.getSessionId());
            // Only the first special-price record is used. Its pvp becomes a new row appended
            // after the existing ones, with code "E" and the localized special_price label.
            if (result.calculateRecordNumber() > 0) {
                Hashtable hash = result.getRecordValues(0);


                Hashtable hValores = new Hashtable();
                hValores.put("descripciontarifa", this.getActivity().getResources().getString(R.string.special_price));
                hValores.put("codtarifa", "E");
                hValores.put("pvp", hash.get("pvp"));
                edatos.addRecord(hValores, edatos.calculateRecordNumber());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return edatos;
    }

    public int getResourceLayout() {
        return R.layout.comp_prices;
    }

    public String getCodTarifa() {
        return (String) this.textCodTarifa.getText();
    }

    public void setCodTarifa(String codTarifa) {
        this.textCodTarifa.setText(codTarifa);
    }

    /**
     * The article code reaches this dialog through the "codex" argument instead, so this setter
     * stores nothing.
     */
    @Override
    public void setCodarticulo(String codArticulo) {

    }

    @Override
    public void setCodUVenta(String codUVenta) {

    }

    @Override
    public String getCodUVenta() {
        return null;
    }

    @Override
    public double getConversion() {
        return 1;
    }
}
