package com.brivivik.cocosales.components;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.article.IRefreshable;
import com.brivivik.cocosales.components.interfaces.IOrderLine;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.field.DataField;

/**
 * Field which displays the discount of an order line and
 * when it is clicked, it allows to change the discount of the order line and updates it in the database
 *
 * */
public class LineDiscountField extends DataField implements IOrderLine {

    /**
     * Object where the value of the discount is represented
     */
    protected TextView textValue;
    protected TextView textPercent;
    /**
     * Total amount to which the discount is applied
     */
    protected double totalToDiscount;

    protected DiscountFragmentDialog fragmentDialog;

    protected Button dtoButton;
    /**
     * Maximum discount allowed
     */
    protected Double maxDiscount;

    protected Double costPrice;
    /**
     * units of the number of articles in the order line
     */
    protected Double uds = 0d;

    protected int lineId;

    /**
     * Starts as "0" so a previous value exists even before the first setValue.
     */
    protected Object oldValue = "0";

    /**
     * Constructor that calls the father's constructor DataField
     * @param context area information
     * @param attrs context settings
     * */
    public LineDiscountField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getDataField() {
        return this.textValue;
    }

    /**
     * Set the total amount to which the discount is applied
     * @param totalToDiscount total amount to discount
     */
    public void setTotalToDiscount(double totalToDiscount) {
        this.totalToDiscount = totalToDiscount;
    }

    public void setMaxDiscount(Double maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public void setCostPrice(Double costPrice) {
        this.costPrice = costPrice;
    }

    /**
     * Set the units of the order line
     * @param uds total order line units
     */
    public void setUds(Double uds) {
        this.uds = uds;
    }

    /**
     * @return the total amount to be discounted
     */
    public double getTotalToDiscount() {
        return totalToDiscount;
    }

    /**
     * Fills the bundle with the values shown in the discount dialog
     *  @param bundle object that receives the total, the discount, the discounted value, the units, the cost price and the maximum discount
     * */
    public void configureDialogValues(Bundle bundle) {
        double totalLine = this.getTotalToDiscount();
        bundle.putDouble("value", Utils.round(totalLine, 2));
        // Unboxing into putDouble means maxDiscount, and costPrice below, must be set to non-null
        // values before the dialog is opened.
        bundle.putDouble("max_discount", maxDiscount);
        // discount information
        bundle.putDouble("discount", Utils.round((Double) this.value, 2));
        // Discount is a percentage, so the line keeps (100 - discount)% of the total, rounded to 2
        // decimals. Example: total 200 with discount 15 gives 200 * 0.85 = 170.00.
        double discountLine = Utils.round((totalLine * (1 - (((Double) this.value) * 0.01))), 2);
        bundle.putDouble("value_orig", discountLine);
        // information of the price / units
        bundle.putDouble("uds", uds);
        bundle.putDouble("cost_price", costPrice);
        // The dialog must already exist; the click handler creates it before this method runs.
        this.fragmentDialog.setAllowedExtendedDiscountInfo(true);
    }

    /**
     * Create a new object based on layouts that displays the value of the discount
     *
     * @param context area information
     */
    @Override
    protected void createField(final Context context) {
        int smallButtonSize = Utils.convertDpToPixel(15, context);
        int mediumButtonSize = Utils.convertDpToPixel(30, context);
        int buttonSize = Utils.convertDpToPixel(40, context);
        Utils.convertDpToPixel(45, context);
        int fieldSize = Utils.convertDpToPixel(50, context);
        int totalSize = Utils.convertDpToPixel(65, context);

        PreferenceManager.getDefaultSharedPreferences(context).getString("TIPO_PRECIO", "L");

        textValue = new TextView(context);
        textValue.setHint("0");
        textValue.setGravity(Gravity.CENTER);
        textValue.setTextSize(12);

        // set text colors
        textValue.setTextColor(getResources().getColor(R.color.colorAccent));
        textValue.setHintTextColor(getResources().getColor(R.color.colorAccent));

        textPercent = new TextView(context);
        textPercent.setText(R.string.percent);
        textPercent.setGravity(Gravity.CENTER);
        textPercent.setTextSize(12);

        //Apply text color to text percent
        textPercent.setTextColor(getResources().getColor(R.color.colorAccent));
        textPercent.setHintTextColor(getResources().getColor(R.color.colorAccent));

        //Create dtoButton
        dtoButton = new Button(context);
        // set layout params
        dtoButton.setLayoutParams( new LinearLayout.LayoutParams(buttonSize, buttonSize ));
        // set image
        dtoButton.setBackgroundResource(R.drawable.discount);
        dtoButton.setPadding(1, 1, 1, 1);
        // listener to open the discount screen
        dtoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created once and reused on later clicks; retaining the instance
                // keeps it across configuration changes.
                if(fragmentDialog == null){
                    fragmentDialog = DiscountFragmentDialog.newInstance();
                    fragmentDialog.setRetainInstance(true);
                }
                // The support fragment manager is needed to show the dialog, so a click in any
                // other kind of context does nothing.
                if (context instanceof AppCompatActivity) {
                    Bundle bundle = new Bundle();
                    if (value != null) {
                        // A displayed value such as "12.5%" ends with the percent sign; only the
                        // last character is dropped, giving "12.5".
                        if (value.toString().contains("%"))
                            value = value.toString().substring(0, value.toString().length() - 1);
                        try {
                            // The value is written back as a Double so later casts succeed; text
                            // that cannot be parsed counts as a 0 discount.
                            value = Double.parseDouble(value.toString());
                        } catch (Exception e) {
                            value = 0d;
                        }
                    } else {
                        value = 0d;
                    }
                    configureDialogValues(bundle);
                    fragmentDialog.setArguments(bundle);
                    // show the discount screen
                    fragmentDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "discount");
                    // registration of the dialog listener
                    fragmentDialog.setConfirmationDialogFragmentListener(new DiscountFragmentDialog.ConfirmationDialogFragmentListener() {
                        @Override
                        public void onPositiveClick(double dto) {
                            // update of the discount in the order line
                            OrderUtils.updateOrderLineDto(lineId, dto);
                            // The screen is reloaded so the list shows the discount just saved.
                            if (context instanceof IRefreshable){
                                ((ArticleListActivity)context).refresh();
                            }
                        }
                        @Override
                        public void onNegativeClick() {
                        }
                       });
                }
            }
        });

        // layout of the discount field
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // The container is 50dp wide and 65dp tall, with the button above and the value row below.
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(fieldSize, totalSize, Gravity.TOP));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize, Gravity.CENTER_VERTICAL);
        // setMargins takes pixels, not dp.
        params.setMargins(5,2, 5, 2);
        mainLayout.addView(dtoButton, params);

        // field's layout
        LinearLayout secondLayout = new LinearLayout(context);
        secondLayout.setOrientation(LinearLayout.HORIZONTAL);
        secondLayout.setLayoutParams(new LinearLayout.LayoutParams(fieldSize, smallButtonSize, Gravity.TOP));
        // set the text value params
        LinearLayout.LayoutParams textValueParams = new LinearLayout.LayoutParams(mediumButtonSize, smallButtonSize, Gravity.CENTER_VERTICAL);
        secondLayout.addView(textValue, textValueParams);
        LinearLayout.LayoutParams textPercentParams = new LinearLayout.LayoutParams(smallButtonSize, smallButtonSize, Gravity.CENTER_VERTICAL);
        secondLayout.addView(textPercent, textPercentParams);

        mainLayout.addView(secondLayout);

        // add layout to the field
        this.addView(mainLayout);
    }

    @Override
    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    @Override
    public void setValue(Object newValue) {
      // The previous value is kept before it is overwritten; an unset value is stored as "0".
      oldValue = this.getValue();
      if (oldValue == null)
          oldValue = "0";

        super.setValue(newValue);
        // newValue must not be null, since its text is shown directly.
        this.textValue.setText(newValue.toString());
    }
    public void setTotalDiscounted(){

    }
}
