/*
 * Renders a list of debt records as rows where a user can mark debts for payment, edit the
 * outstanding amount, and see a running total of what is being paid. Each row is inflated once and
 * reused, and its views live in a ViewHolder. Two listeners connect the row to shared state: the
 * per-row `checks` list and the record values held in `entityResult`. Each listener finds its row
 * by reading the position tag that getView stores on the row's views. Whenever a check or an
 * amount changes, recalculateTotal adds up the checked rows and writes the sum into the supplied
 * total TextView.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.CalcField;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.db.entity.EntityResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DebtEntityResultViewAdapter extends EntityResultViewAdapter {

	/**
	 * Text colour used for a checked row, and for a normal row apart from the outstanding field,
	 * which turns red when unchecked.
	 */
	protected int rowSelectedColor = Color.rgb(51, 181, 229);	
	protected int rowColor = Color.LTGRAY;	
	/**
	 * One flag per record, indexed by row position, sized from the record count. The checkbox
	 * listener writes it, getView restores each row's checkbox from it, and recalculateTotal reads
	 * it to decide which rows count.
	 */
	protected ArrayList<Boolean> checks;
	/**
	 * With 0, getView hides both the checkbox and the calculator button. Any other value shows
	 * them.
	 */
	protected int mode = 0;	
	/**
	 * Receives the formatted payment total each time recalculateTotal runs.
	 */
	protected TextView txTotal; 

	public DebtEntityResultViewAdapter(Context context, int textViewResourceId, EntityResult entityResult, TextView textViewTotal) {
		super(context, textViewResourceId, entityResult);
		checks = new ArrayList<Boolean>(Collections.nCopies(entityResult.calculateRecordNumber(), false));
		txTotal = textViewTotal;
	}

	/**
	 * Rebuilds the flags as all false for the current record count. It does not touch the
	 * displayed total or the visible checkboxes.
	 */
	public void clearSelected(){
		checks = new ArrayList<Boolean>(Collections.nCopies(entityResult.calculateRecordNumber(), false));
	} 
	
    private final class ViewHolder {
        public TextView tvDocument;
        public TextView tvDate;
        public TextView tvAmount;
        public CalcField tvOutstanding;
        public TextView tvInitialOutstanding;
        public TextView tvPaymentDate;
        public CheckBox chkPayment;
    }
    
	public View getView(int position, View convertView, ViewGroup parent) {
        
		ViewHolder holder = null;
		
        if (convertView == null) {
			convertView = mInflater.inflate(textViewResourceId, parent, false);
            
            holder = new ViewHolder();           
            holder.tvDocument = (TextView) convertView.findViewById(R.id.document);
            holder.tvDate = (TextView) convertView.findViewById(R.id.date);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.amount);
            
            holder.tvOutstanding = (CalcField) convertView.findViewById(R.id.outstanding);
            holder.tvInitialOutstanding = (TextView) convertView.findViewById(R.id.initial_outstanding);
            
            // Final copy so the anonymous listeners can reach this row view's widgets. The
            // listeners are tied to the view, not to a record, so they read the record position
            // from tags when they fire.
            final ViewHolder viewHolder = holder;
            
            ((TextView)holder.tvOutstanding.getDataField()).addTextChangedListener(new TextWatcher() {

				@SuppressWarnings("unchecked")
				@Override
				public void afterTextChanged(Editable s) {
					// Stores the edited text in the "pendiente" column list at this row's
					// position. recalculateTotal later reads that column back through
					// getRecordValues.
					List<String> lista = (List<String>) entityResult.get("pendiente");
					String text = ((TextView)viewHolder.tvOutstanding.getDataField()).getText().toString();
					lista.set((Integer)viewHolder.tvOutstanding.getTag(), text);
					// The row counts as selected whenever the edited amount differs from the
					// initial one. For example, initial 120.5 and edited 100 gives 20.5, which is
					// not zero, so the box is checked. Editing it back to 120.5 unchecks it.
					if ((Double.parseDouble(viewHolder.tvInitialOutstanding.getText().toString()) - Double.parseDouble(viewHolder.tvOutstanding.getValue().toString())) != 0.0 ){
						viewHolder.chkPayment.setChecked(true);
					}else{
						viewHolder.chkPayment.setChecked(false);
					}
					recalculateTotal();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				
					
				}
            	
           });
            holder.tvPaymentDate = (TextView) convertView.findViewById(R.id.datepayment);
            holder.chkPayment = (CheckBox) convertView.findViewById(R.id.select_for_payment);
            // Each check change does three things: it saves the flag, restyles the row, and resets
            // the outstanding amount. Setting that text also fires the text watcher above.
            holder.chkPayment.setOnCheckedChangeListener(  new CheckBox.OnCheckedChangeListener() {

        		@Override
        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        			
        			// The position comes from the tag that getView refreshes on every bind, so a
        			// recycled view updates the record it currently shows.
        			int position = (Integer) buttonView.getTag();
        			
        			checks.set(position, buttonView.isChecked());
        			
    				
        			if (buttonView.isChecked()){        				
    		    	    final int cColorSelect = rowSelectedColor;
    		    	    viewHolder.tvDocument.setTextColor(cColorSelect);
    		        	viewHolder.tvDate.setTextColor(cColorSelect);
    		        	viewHolder.tvAmount.setTextColor(cColorSelect);
    		        	((TextView)viewHolder.tvOutstanding.getDataField()).setTextColor(cColorSelect);
    		        	viewHolder.tvOutstanding.getCalcButton().setVisibility(View.GONE);
    		        	String outstanding = ((TextView)viewHolder.tvOutstanding.getDataField()).getText().toString();
    		        	Map<Object, Object> map = entityResult.getRecordValues(position);
    		        	// Only an untouched record, where outstanding still equals initial, is set
    		        	// to "0.0", which means paying it in full. An amount the user already
    		        	// edited is kept.
    		        	if (map.get("pendiente").equals(map.get("pendienteinicial"))){
    		        		((TextView)viewHolder.tvOutstanding.getDataField()).setText("0.0");
    		        	}
    		        	viewHolder.tvPaymentDate.setTextColor(cColorSelect);
    				}else{
    					final int cColorNormal = rowColor;
    			    	  viewHolder.tvDocument.setTextColor(cColorNormal);
    			        	viewHolder.tvDate.setTextColor(cColorNormal);
    			        	viewHolder.tvAmount.setTextColor(cColorNormal);
    			        	((TextView)viewHolder.tvOutstanding.getDataField()).setTextColor(Color.RED);
    			        	viewHolder.tvOutstanding.getCalcButton().setVisibility(View.VISIBLE);
    			        	
    			        	// Unchecking restores the initial outstanding amount, which cancels
    			        	// any partial payment typed for this row.
    			        	Map<Object, Object> map = entityResult.getRecordValues(position);
    			        	
    			        	((TextView)viewHolder.tvOutstanding.getDataField()).setText(map.get("pendienteinicial").toString()); 			        	
    			        	viewHolder.tvPaymentDate.setTextColor(cColorNormal);
    					
    				}

    				recalculateTotal();
        			
        		}
        		
        	});

			convertView.setTag(holder);
            convertView.setTag(R.id.document, holder.tvDocument);
            convertView.setTag(R.id.date, holder.tvDate);
            convertView.setTag(R.id.amount, holder.tvAmount);
            convertView.setTag(R.id.outstanding, holder.tvOutstanding);
            convertView.setTag(R.id.initial_outstanding, holder.tvInitialOutstanding);
            convertView.setTag(R.id.datepayment, holder.tvPaymentDate);
            convertView.setTag(R.id.select_for_payment, holder.chkPayment);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is read with toString, so each of these keys is expected to be present in
        // the record.
        Hashtable<Object, Object> recordValues = (Hashtable<Object, Object>) getItem(position);
        if (recordValues != null) {
			final String document = (String) recordValues.get("documento").toString();
			final String date = (String) recordValues.get("fecha").toString();
			final String amount = (String) recordValues.get("importe").toString();
			final String outstanding = (String) recordValues.get("pendiente").toString();
			final String initialOutstanding = (String) recordValues.get("pendienteinicial").toString();
			final String paymentDate = (String) recordValues.get("vencimiento").toString();


            // The tags are set before any value. setValue and setChecked below can fire the
            // listeners, which need to see the current row's position.
            holder.tvDocument.setTag(position);
            holder.tvDate.setTag(position);
            holder.tvAmount.setTag(position);
            holder.tvOutstanding.setTag(position);
            holder.tvInitialOutstanding.setTag(position);            
            holder.tvPaymentDate.setTag(position);
            holder.chkPayment.setTag(position);
            
            holder.tvDocument.setText(document);
            holder.tvDate.setText(date);
            holder.tvAmount.setText(amount);
            // The initial amount is filled in before setValue, because the text watcher fired by
            // setValue compares against this field.
            holder.tvInitialOutstanding.setText(initialOutstanding);           
            holder.tvOutstanding.setValue(outstanding);
            holder.tvOutstanding.setAmount(Double.parseDouble(recordValues.get("pendienteinicial").toString()));
            if (mode == 0){ 
            	holder.tvOutstanding.getCalcButton().setVisibility(View.GONE);
            }else{
            	holder.tvOutstanding.getCalcButton().setVisibility(View.VISIBLE); 
            }
            holder.tvPaymentDate.setText(paymentDate);
            // Restores the saved flag, because a recycled checkbox still shows the state of
            // whichever row used it before.
            holder.chkPayment.setChecked(checks.get(position));
            if (mode == 0){ 
            	holder.chkPayment.setVisibility(View.GONE);
            }else{
            	holder.chkPayment.setVisibility(View.VISIBLE); 
            }
            
		}
        return convertView;

    }  

	/**
	 * Adds initial minus current outstanding for each checked row. For example, rows of 120.5→100
	 * and 50→0 give 20.5 + 50 = 70.5. The sum is passed to Utils.round with 2 and the euro string
	 * is appended.
	 */
	protected void recalculateTotal(){
		double total = 0d;		
		for (int i = 0; i< checks.size() ; i++){
			if (checks.get(i)==true){
				Hashtable<Object, Object> recordValues = entityResult.getRecordValues(i);
				
				total = total + Double.parseDouble(recordValues.get("pendienteinicial").toString()) - Double.parseDouble(recordValues.get("pendiente").toString());
			}
		}		
		txTotal.setText(Double.toString(Utils.round(total, 2)) + mContext.getResources().getString(R.string.euro));
	}
	
	/**
	 * Returns the live list itself, so changes made by the caller affect this adapter.
	 */
	public ArrayList<Boolean> getChecks(){
		return checks;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	
}
