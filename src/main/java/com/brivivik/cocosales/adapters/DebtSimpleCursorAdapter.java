/*
 * Binds debt rows from a database cursor into a list where each row has a checkbox to mark it for
 * payment. The column indices are looked up once in the constructor. getView moves the shared
 * cursor to the requested row, fills a reused ViewHolder, and restores the check state from a
 * per-position flag list. The checkbox listener writes that flag list and recolours the row: blue
 * for a checked row, and near-black with a red outstanding amount otherwise.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.brivivik.cocosales.R;

import java.util.ArrayList;
import java.util.Collections;

public class DebtSimpleCursorAdapter extends SimpleCursorAdapter {

    /**
     * The cursor, layout and inflater are kept here so getView can bind rows itself instead of
     * relying on the parent's from/to mapping.
     */
    private final Context mContext;
    private final int mLayout;
    private final Cursor mCursor;
    private final LayoutInflater mLayoutInflater;
 
    /**
     * Column indices are resolved once from the constructor's cursor. getColumnIndex gives -1 for
     * a missing column, and getString would then fail during binding.
     */
    private final int mDocumentCursorPosition;
    private final int mDateCursorPosition;
    private final int mAmountCursorPosition; 
    private final int mOutstandingCursorPosition;
    private final int mPaymentDateCursorPosition;	
	/**
	 * One flag per cursor row, all false at first. Its size is fixed from the cursor count at
	 * construction.
	 */
	protected ArrayList<Boolean> checks;

	public DebtSimpleCursorAdapter(Context context, int layout, Cursor cursor,
			String[] from, int[] to, int flags) {
		super(context, layout, cursor, from, to, flags);
		
        mContext = context;
        mLayout = layout;
        mCursor = cursor;
        
        
        mDocumentCursorPosition = mCursor.getColumnIndex("documento");
        mDateCursorPosition = mCursor.getColumnIndex("fecha");
        mAmountCursorPosition = mCursor.getColumnIndex("importe");
        mOutstandingCursorPosition = mCursor.getColumnIndex("pendiente");
        mPaymentDateCursorPosition = mCursor.getColumnIndex("vencimiento");
        
        mLayoutInflater = LayoutInflater.from(mContext);
		checks = new ArrayList<Boolean>(Collections.nCopies(cursor.getCount(), false));
		
	}
	
    private final class ViewHolder {
        public TextView tvDocument;
        public TextView tvDate;
        public TextView tvAmount;
        public TextView tvOutstanding;
        public TextView tvPaymentDate;
        public CheckBox chkPayment;
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
        // The cursor is shared, so it must be positioned before the getString calls below. If the
        // move fails, the view is returned unbound, and it may be null.
        if (mCursor.moveToPosition(position)) {
            ViewHolder holder = null;
            if (convertView == null) {
                // The row is inflated without a parent, so the layout parameters in the root of
                // the layout file are not applied.
                convertView = mLayoutInflater.inflate(mLayout, null);
                holder = new ViewHolder();
                holder.tvDocument = (TextView) convertView.findViewById(R.id.document);
                holder.tvDate = (TextView) convertView.findViewById(R.id.date);
                holder.tvAmount = (TextView) convertView.findViewById(R.id.amount);
                holder.tvOutstanding = (TextView) convertView.findViewById(R.id.outstanding);
                holder.tvPaymentDate = (TextView) convertView.findViewById(R.id.datepayment);
                holder.chkPayment = (CheckBox) convertView.findViewById(R.id.select_for_payment);
                
                final ViewHolder viewHolder = holder;
                
                holder.chkPayment.setOnCheckedChangeListener(  new CheckBox.OnCheckedChangeListener() {

            		@Override
            		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            			
        					// The position is read from the tag refreshed in getView, so a
        					// recycled row updates the flag of the record it currently shows.
        					int	position = (Integer) buttonView.getTag();
                			checks.set(position, buttonView.isChecked());
                			if (buttonView.isChecked()){ 										
            			    	    // Blue highlight for a row selected for payment. The same
            			    	    // value is repeated in getView.
            			    	    final int cColorSelect = Color.rgb(51, 181, 229);
            			    	    viewHolder.tvDocument.setTextColor(cColorSelect);
            			        	viewHolder.tvDate.setTextColor(cColorSelect);
            			        	viewHolder.tvAmount.setTextColor(cColorSelect);
            			        	viewHolder.tvOutstanding.setTextColor(cColorSelect);
            			        	viewHolder.tvPaymentDate.setTextColor(cColorSelect);            			        	
          				}else{
    	    					 // Near-black for an unselected row. The outstanding amount is
    	    					 // shown in red instead.
    	    					 final int cColorNormal = Color.rgb(9, 9, 9);
    			    	  viewHolder.tvDocument.setTextColor(cColorNormal);
    			        	viewHolder.tvDate.setTextColor(cColorNormal);
    			        	viewHolder.tvAmount.setTextColor(cColorNormal);
    			        	viewHolder.tvOutstanding.setTextColor(Color.RED);
    			        	viewHolder.tvPaymentDate.setTextColor(cColorNormal);
    					
    				}				    				
            		}
            		
            	});
                
                
                convertView.setTag(holder);
                convertView.setTag(R.id.document, holder.tvDocument);
                convertView.setTag(R.id.date, holder.tvDate);
                convertView.setTag(R.id.amount, holder.tvAmount);
                convertView.setTag(R.id.outstanding, holder.tvOutstanding);                
                convertView.setTag(R.id.datepayment, holder.tvPaymentDate);
                convertView.setTag(R.id.select_for_payment, holder.chkPayment);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }         

            
            final String document = mCursor.getString(mDocumentCursorPosition);
            final String date = mCursor.getString(mDateCursorPosition);
            final String amount = mCursor.getString(mAmountCursorPosition);   
            final String outstanding = mCursor.getString(mOutstandingCursorPosition);
            final String paymentDate = mCursor.getString(mPaymentDateCursorPosition);              

            // The tags are set before setChecked below, because that call can fire the listener,
            // which reads the tag.
            holder.tvDocument.setTag(position);
            holder.tvDate.setTag(position);
            holder.tvAmount.setTag(position); 
            holder.tvOutstanding.setTag(position);
            holder.tvPaymentDate.setTag(position);
            holder.chkPayment.setTag(position);
            
            holder.tvDocument.setText(document);
            holder.tvDate.setText(date);
            holder.tvAmount.setText(amount);
            
            holder.tvOutstanding.setText(outstanding);
            holder.tvPaymentDate.setText(paymentDate);
            // A recycled checkbox keeps the previous row's state, so the stored flag is applied
            // for this position.
            holder.chkPayment.setChecked(checks.get(position));
            
			// The colours are set here as well as in the listener. setChecked only fires the
			// listener when the state changes, and a recycled view may carry another row's
			// colours.
			if (checks.get(position) == true){
			    final int cColorSelect = Color.rgb(51, 181, 229);
			    holder.tvDocument.setTextColor(cColorSelect);
			  	holder.tvDate.setTextColor(cColorSelect);
			  	holder.tvAmount.setTextColor(cColorSelect);
			  	holder.tvOutstanding.setTextColor(cColorSelect); 
			  	holder.tvPaymentDate.setTextColor(cColorSelect);    		        	              
			}else{			
				 final int cColorNormal = Color.rgb(9, 9, 9);
		    	  holder.tvDocument.setTextColor(cColorNormal);
		        	holder.tvDate.setTextColor(cColorNormal);
		        	holder.tvAmount.setTextColor(cColorNormal);
		        	holder.tvOutstanding.setTextColor(Color.RED);
		        	holder.tvPaymentDate.setTextColor(cColorNormal);
					}

        }
        return convertView;

    }
	
	/**
	 * Returns the live flag list, not a copy.
	 */
	public ArrayList<Boolean> getChecks(){
		return checks;		
	}

}
