/*
 * Shows a single-choice list of codes with their names, read from a cursor. Tapping a row records
 * its code as the selection and refreshes the list. While binding, getView checks only the row
 * whose code equals the stored selection.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.brivivik.cocosales.R;

import java.util.ArrayList;

public class DelegationsSimpleCursorAdapter extends SimpleCursorAdapter {

    private final Context mContext;
    private final int mLayout;
    private final Cursor mCursor;
    private final LayoutInflater mLayoutInflater;
 
    private final int mCodexPosition;
    private final int mNomcomPosition;
	
	/**
	 * The code of the chosen row, compared with each bound row's code. While it is null, no row is
	 * checked.
	 */
	private String selectedItemCodex;
	private String oldSelectedItemCodex;
	protected ArrayList<Boolean> checks;


	public DelegationsSimpleCursorAdapter(Context context, int layout,
			Cursor cursor, String[] from, int[] to, int flags) {
		super(context, layout, cursor, from, to, flags);
        mContext = context;
        mLayout = layout;
        mCursor = cursor;
        
        mLayoutInflater = LayoutInflater.from(mContext);
        // Column indices are looked up once. Every getView moves the shared cursor before reading
        // them.
        mCodexPosition = mCursor.getColumnIndex("codex");
        mNomcomPosition = mCursor.getColumnIndex("nomcom");   
          
	}
	
    private final class ViewHolder {
        public CheckedTextView tvCodex;
        public TextView tvNomCom;        
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
        if (mCursor.moveToPosition(position)) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mLayout, null);
                holder = new ViewHolder();
                holder.tvCodex = (CheckedTextView) convertView.findViewById(R.id.codex);
                holder.tvNomCom = (TextView) convertView.findViewById(R.id.nomcom);               
                           
                convertView.setTag(holder);
                convertView.setTag(R.id.codex, holder.tvCodex);
                convertView.setTag(R.id.nomcom, holder.tvNomCom);
                
                final ViewHolder viewHolder = holder;
				
			// The listener is attached once per inflated view and reads the code from the view at
			// click time, so it stays correct after the view is recycled.
			convertView.setOnClickListener(new View.OnClickListener() {      
                   @Override
                   public void onClick(View v) {
                	   selectedItemCodex = viewHolder.tvCodex.getText().toString();
                	   viewHolder.tvCodex.setChecked(true);
                	   // Refreshing the list rebinds every visible row, which unchecks the
                	   // previously selected one. This is how only one row stays checked.
                	   notifyDataSetChanged();
                   }
               });
                
            } else {
                holder = (ViewHolder) convertView.getTag();
            }         

            final String codex = mCursor.getString(mCodexPosition);
            final String nomcom = mCursor.getString(mNomcomPosition);
  
            holder.tvCodex.setTag(position);
            holder.tvNomCom.setTag(position);

            holder.tvCodex.setText(codex);
            holder.tvNomCom.setText(nomcom);
			// This match decides the checked state on each bind, which replaces whatever a
			// recycled view showed before.
			if (codex.equals(selectedItemCodex))
				holder.tvCodex.setChecked(true);
			else 
				holder.tvCodex.setChecked(false);

       }
        return convertView;
    }
	

	
	public String getSelectedItemCodex() {
		return selectedItemCodex;
	}

	/**
	 * A code set here is shown as checked only after the list rebinds.
	 */
	public void setSelectedItemCodex(String selectedItemCodex) {
		this.selectedItemCodex = selectedItemCodex;
	}

}
