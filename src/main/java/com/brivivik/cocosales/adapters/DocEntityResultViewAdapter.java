/*
 * Lists stored documents with their code, date, state and type, and a print button on each row.
 * Rows reuse a ViewHolder. getView converts the stored date into a day/month/year form and picks
 * an enabled or disabled printer icon. Clicking the button checks the same printable rule again
 * and either shows a message or asks for confirmation. After a yes, it posts a print job for the
 * document's `_id` to `Printer`.
 */
package com.brivivik.cocosales.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.util.Utils;
import com.brivivik.cocosales.util.print.Printer;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.db.entity.EntityResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class DocEntityResultViewAdapter extends EntityResultViewAdapter {
	
	/**
	 * Display format day/month/year, applied to dates parsed with sdfDb.
	 */
	protected SimpleDateFormat sdfFormatted = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);	
	protected SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
	/**
	 * Matches the stored form of the date field, year-month-day with 24-hour time. No locale is
	 * given, so the device default is used.
	 */
	protected SimpleDateFormat sdfDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public DocEntityResultViewAdapter(Context context, int textViewResourceId, EntityResult entityResult) {
		super(context, textViewResourceId, entityResult);
	}
	
    private final class ViewHolder {
        public TextView tvCodex;
        public TextView tvDate;
        public TextView tvState;
        public TextView tvDocType;
        public Button butPrint;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        
		ViewHolder holder = null;
		
        if (convertView == null) {
			convertView = mInflater.inflate(textViewResourceId, parent, false);
            
            holder = new ViewHolder();           
            holder.tvCodex = (TextView) convertView.findViewById(R.id.codex);
            holder.tvDate = (TextView) convertView.findViewById(R.id.date);
            holder.tvState = (TextView) convertView.findViewById(R.id.state);
            holder.tvDocType = (TextView) convertView.findViewById(R.id.doctype);
            holder.butPrint = (Button) convertView.findViewById(R.id.butPrint);
            
           holder.butPrint.setOnClickListener(  new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The position tag is refreshed on every bind, so the button acts on the
					// record currently shown in this recycled view.
					Integer position = (Integer) view.getTag();
					final String _id = (String) entityResult.getRecordValues(position).get("_id");
					final String codex = (String)entityResult.getRecordValues(position).get("codex");
					String estado = (String)entityResult.getRecordValues(position).get("estado");
					String tipodoc = (String)entityResult.getRecordValues(position).get("tipodoc");
					
					// A document is printable only when its type is "F" or "A" and its state is
					// "PENDIENTE". getView uses the same rule for the icon, so the two must be
					// kept in sync.
					boolean imprimible = ((tipodoc.equals("F") || tipodoc.equals("A")) && "PENDIENTE".equals(estado));
					
					if (imprimible == false){
						Utils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.cannot_print_document_invalid_type)); 
					}else{
						// The confirmation dialog uses the app's wait-dialog style. Only the
						// positive button does any work.
						AlertDialog.Builder alertDialog = new AlertDialogButtons(mContext, R.style.CocoThemeWaitDialog);
						
						alertDialog.setMessage(mContext.getResources().getString(R.string.print_document_question, codex))        			
						       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   
										// The print call is posted to the handler of the thread
										// running this click, so it runs after the dialog callback
										// returns.
										new Handler().post(new Runnable() {
											
											@Override
											public void run() {
												// The cast requires the adapter's context to be an
												// AppCompatActivity. The document is identified by
												// its `_id` value.
												Printer.getPrinter().print((AppCompatActivity) mContext, _id, null);												
											}
										});	
						           }

						       })
						       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           }
						       });
						
						AlertDialog alert = alertDialog.create();

						// The window exists once create has run, which is why the size and gravity
						// are set between create and show.
						alert.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						alert.getWindow().setGravity(Gravity.CENTER);
						alert.show();
					}  	           
											
					
				}
            	
           });
            

			convertView.setTag(holder);
            convertView.setTag(R.id.document, holder.tvCodex);
            convertView.setTag(R.id.date, holder.tvDate);
            convertView.setTag(R.id.state, holder.tvState);
            convertView.setTag(R.id.doctype, holder.tvDocType);
            convertView.setTag(R.id.butPrint, holder.butPrint);
            
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        Hashtable<Object, Object> recordValues = (Hashtable<Object, Object>) getItem(position);
        if (recordValues != null) {
			// A missing code is shown as an empty string. The remaining fields are read with
			// toString, so they are expected to be present.
			final String codex = (String) (recordValues.get("codex")!=null?recordValues.get("codex").toString():"");
			final String date = recordValues.get("fecha").toString();
			final String state = recordValues.get("estado").toString();
			final String doctype = recordValues.get("tipodoc").toString();

            holder.tvCodex.setTag(position);
            holder.tvDate.setTag(position);
            holder.tvState.setTag(position);
            holder.tvDocType.setTag(position);
            holder.butPrint.setTag(position);
            

            holder.tvCodex.setText(codex);
           
            // If parsing fails, the stored date text is shown as it is.
            Date d;
            // A stored date such as "yyyy-MM-dd HH:mm:ss" text is reformatted to dd/MM/yyyy.
            try {
            	d = sdfDb.parse(date);
    			holder.tvDate.setText(sdfFormatted.format(d));
			} catch (ParseException e) {
	            Log.e(this.getClass().getName(), e.getMessage());
	            holder.tvDate.setText(date);
			}

			// The icon is chosen on every bind because a recycled button keeps the previous row's
			// background.
			boolean imprimible = ((doctype.equals("F") || doctype.equals("A")) && "PENDIENTE".equals(state));
			if (imprimible){
				holder.butPrint.setBackgroundResource(R.drawable.printer);
			}else{
				holder.butPrint.setBackgroundResource(R.drawable.printer_disabled);
			}

            holder.tvState.setText(state);
            holder.tvDocType.setText(doctype);

		}
        return convertView;

    }


}
