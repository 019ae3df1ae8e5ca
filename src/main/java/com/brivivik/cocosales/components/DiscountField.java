/*
 * A form field that shows a discount percentage next to a button that opens
 * DiscountFragmentDialog. On click, the stored value is turned into a Double: a trailing "%" is
 * stripped, and null or non-numeric input becomes 0.0. The dialog is then seeded from
 * totalToDiscount and that percentage. Confirming writes the dialog's value back through setValue,
 * which displays it with "%", then runs the setTotalDiscounted hook and notifies the optional
 * DtoDialogFragmentListener.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.customer.CustomerNewOrderFragment;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.field.DataField;

public class DiscountField extends DataField {
	
	/**
	 * Optional; it is notified only when it is non-null.
	 */
	protected DtoDialogFragmentListener sListener;
	/**
	 * Created on the first click, then reused and retained across configuration changes.
	 */
	protected DiscountFragmentDialog fragmentDialog;
	protected Button dtoButton;
	protected TextView textValue;
	
	/**
	 * Set by the caller through setTotalToDiscount; it supplies value_orig for the dialog.
	 */
	protected double totalToDiscount;
	protected double discount = 0.0;
	/**
	 * Holds the value from before the latest setValue call, or "0" if there was none.
	 */
	protected Object oldValue = "0";
	
	protected CustomerNewOrderFragment customerOrderFragment;
		
	public DiscountField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void createField(final Context context) {		
		this.textValue= new TextView(context);
		this.textValue.setHint(R.string.dto_percent);
		this.textValue.setTextColor(this.textColor);
		this.textValue.setGravity(4);
		this.textValue.setTextSize(13.0f);
		
		this.dtoButton = new Button(context);
		// A 40 dp square button, converted to pixels for the current screen.
		this.dtoButton.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixel(40.0f, context), Utils.convertDpToPixel(40.0f, context)));
		this.dtoButton.setBackgroundResource(R.drawable.discount);
		this.dtoButton.setPadding(1, 1, 1, 1);
		
		this.dtoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				if (fragmentDialog == null) {
					fragmentDialog = DiscountFragmentDialog.newInstance();
					fragmentDialog.setRetainInstance(true);
				}
				// The dialog opens only when the context is an AppCompatActivity; any other
				// context does nothing.
				if (context instanceof AppCompatActivity) {
					Bundle bundle = new Bundle();
					
					if (value != null) {
						// Drops the last character when a "%" is present, so "12.5%" becomes
						// "12.5" and then parses to 12.5.
						if (value.toString().contains("%")) {
							DiscountField.this.value = value.toString().substring(0,value.toString().length() - 1 );
						}
						try {
							DiscountField.this.value = Double.parseDouble(DiscountField.this.value.toString());
						}
						catch(Exception e) {
							DiscountField.this.value = 0.0D;							
						}
					} else {
						DiscountField.this.value = 0.0D;
					}

					// The initValues hook runs first, so overrides can prepare values before the
					// dialog arguments are computed.
					initValues();
					configureDialogValues(bundle);
					
					fragmentDialog.setArguments(bundle);
									
					fragmentDialog.setConfirmationDialogFragmentListener(new DiscountFragmentDialog.ConfirmationDialogFragmentListener() {
						@Override
						public void onNegativeClick() {	
							
						}
						
						@Override
						public void onPositiveClick(double valueDto) {
							String val= fragmentDialog.getValue();
							// An empty or null dialog value is stored as "0".
							if (val == null || val.length() == 0) 
								val= "0";

							setValue(val);
							setTotalDiscounted();
							if (sListener != null)
								sListener.dtoDialogFragmentSet(valueDto);
						}
					});
					
					// Prevents showing the same retained fragment twice while it is attached or
					// being removed.
					if (!fragmentDialog.isAdded() && !fragmentDialog.isRemoving())
						fragmentDialog.showNow(((AppCompatActivity)context).getSupportFragmentManager(), "discount");
				}
			}
		});

		LinearLayout rl = new LinearLayout(context);
		rl.setOrientation(LinearLayout.HORIZONTAL);
		rl.addView(dtoButton);
		rl.addView(this.textValue);
				
		this.addView(rl);
	}
	
	/**
	 * <p>Puts the original total, the discount and the total before discount into the dialog arguments.</p>
	 * 
	 */
	public void configureDialogValues(Bundle bundle) {
		// Expects value to already be a Double, as the click handler ensures. "value" reverses the
		// discount: a total of 90 with 10% gives 90 / 0.9 = 100.0.
		double totalDiscounted = getTotalToDiscount();
		bundle.putDouble("value_orig",  Utils.round(totalDiscounted,2));
		bundle.putDouble("discount", Utils.round((Double)this.value,2));
		bundle.putDouble("value", Utils.round(totalDiscounted / (1 - (Double)this.value/100),2));
		fragmentDialog.setAllowedExtendedDiscountInfo(false);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
	}
	
	public void setValue(Object value) {
		// Captures the previous value before replacing it, falling back to "0".
		oldValue = getValue();
		if (oldValue == null) {
			oldValue = "0";
		}
		
		super.setValue(value);
		this.textValue.setText(value + "%");
	}
	
	protected void initValues() {		
		
	}
	
	/**
	 * The TextView, not the button, is the field's data view.
	 */
	public View getDataField() {
		return this.textValue;
	}
	
	/**
	 * Empty hook, called after each confirmed discount.
	 */
	public void setTotalDiscounted() {
	}
	
	public double getTotalToDiscount() {
		return this.totalToDiscount;
	}
	
	public void setTotalToDiscount(double totalToDiscount) {
		this.totalToDiscount = totalToDiscount;
	}
	
	public Object getValue() {
		return super.getValue();		
	}
	
	public void setDtoDialogFragmentListener(
			DtoDialogFragmentListener dtoDialogFragmentListener) {
		this.sListener = dtoDialogFragmentListener;
	}
	
	/**
	 * Receives the double from the dialog's positive click, after the field has been updated.
	 */
	public interface DtoDialogFragmentListener {
		void dtoDialogFragmentSet(double value);
	}
}
