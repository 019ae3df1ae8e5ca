/*
 * Shows an edit button for one order line's observations. A click builds the observations dialog
 * once, fills it with the current value under "obs", shows it, then registers a listener. On
 * confirm, the listener writes the observations and payment code to the order line held in lineId
 * and refreshes the host if it implements IRefreshable. setLineId and setValue should be called
 * before the first click.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.article.IRefreshable;
import com.brivivik.cocosales.components.interfaces.IOrderLine;
import com.brivivik.cocosales.order.OrderUtils;
import com.valrotia.mobile.field.DataField;

/**
 * Field with a button that opens a dialog to edit the observations of an order line.
 */
public class LineObsField extends DataField implements IOrderLine {

    /**
     * Button that launches the observation pop-up
     * */
    protected Button butObs;
    protected ObsFragmentDialog obsFragmentDialog;
    protected int lineId;

    public LineObsField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void createField(final Context context) {

        //Create button with observations
        butObs = new Button(context);
        butObs.setBackgroundResource(R.drawable.edit);
        butObs.setPadding(1, 1, 1, 1);
        butObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is created only on the first click and then reused, and it is
                // retained across configuration changes.
                if(obsFragmentDialog == null){
                    obsFragmentDialog = ObsFragmentDialog.newInstance();
                    obsFragmentDialog.setRetainInstance(true);
                }
                Bundle bundle = new Bundle();
                // Calls toString on the stored value, so setValue must have given a non-null value
                // before any click.
                bundle.putString("obs", value.toString());
                obsFragmentDialog.setArguments(bundle);
                // Casts the context, so this field must be hosted by an AppCompatActivity.
                obsFragmentDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), "obs");

                obsFragmentDialog.setConfirmationDialogFragmentListener(new ObsFragmentDialog.ConfirmationDialogFragmentListener(){
                    @Override
                    public void onPositiveClick(String obs, String codFormaPago, String descuentoExtra) {
                        // actualiza en la linea del pedido
                        OrderUtils.updateOrderLineObsFpago(lineId, obs, codFormaPago);
                        if (context instanceof IRefreshable)
                            ((IRefreshable)context).refresh();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
            }
        });
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.gravity = Gravity.TOP;
        this.setLayoutParams(fieldParams);
        // A width of zero with weight one lets the button take all the horizontal space left in
        // this field.
        this.addView(butObs, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Button that opens the observations dialog.
     * @return observations button.
     */
    public Button getObsButton() {

        return this.butObs;
    }

    @Override
    public View getDataField() {
        return this.butObs;
    }

    /**
     * Method to set the value associated with the data component.
     *
     * @param value value to set.
     */
    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    @Override
    public Object getValue() {
        // Always returns an empty string, whatever setValue stored; the click handler reads the
        // value field directly instead.
        return "";
    }
}
