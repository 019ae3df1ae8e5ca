/*
 * Discount field for one line. It gives DiscountFragmentDialog the line total, the discount, the
 * maximum, the cost price and the units, and it switches the dialog into extended mode.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.brivivik.cocosales.util.Utils;

public class DiscountLineField extends DiscountField {

    protected Double maxDiscount;
    protected Double costPrice;
    protected Double uds = 0D;

    public void setMaxDiscount(Double maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public void setCostPrice(Double costPrice) {
        this.costPrice = costPrice;
    }

    public void setUds(Double uds) {
        this.uds = uds;
    }

    public DiscountLineField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTotalDiscounted() {
        // nothing
    }

    @Override
    public void configureDialogValues(Bundle dialogValues) {
        // Fills the argument keys the dialog reads. value_orig is the total after the current
        // discount: 200.0 at 10 gives 200.0 * (1 - 0.10) = 180.0. maxDiscount and costPrice are
        // unboxed here, so their setters must be called first.
        double dValue = this.getTotalToDiscount();
        dialogValues.putDouble("value", Utils.round(dValue, 2));
        dialogValues.putDouble("max_discount", maxDiscount);
        dialogValues.putDouble("discount", Utils.round(((Double) value).doubleValue(), 2));
        dialogValues.putDouble("value_orig", Utils.round(dValue * (1 - (((Double) value) * 0.01)), 2));
        dialogValues.putDouble("uds", uds);
        dialogValues.putDouble("cost_price", costPrice);
        fragmentDialog.setAllowedExtendedDiscountInfo(true);
    }

    @Override
    protected void initValues() {
        // nothing
    }
}
