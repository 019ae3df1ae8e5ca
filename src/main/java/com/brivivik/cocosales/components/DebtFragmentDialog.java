/*
 * Shows a customer's debts from the local cartera table in a dialog and lets the user pick entries
 * and record payments against them. onCreateDialog inflates the layout, wires the refresh and
 * payment buttons, and builds the dialog with createDialog. Each time the dialog is shown, mode
 * goes back to READ and setListData reloads the rows. The payment button switches mode between
 * READ and WRITE, and the positive button then starts acceptButtonClick, which opens a
 * payment-method picker; confirming it leads to paymentPositiveClick, which inserts the payments
 * and reloads the list. The fields mode, debAdapter and listSummary are shared by all these steps.
 */
package com.brivivik.cocosales.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.DebtEntityResultViewAdapter;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.debts.DebtsUtils;
import com.brivivik.cocosales.payment.PaymentUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownEntity;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DebtFragmentDialog extends DialogFragment {
	
	/**
	 * <p>Component {@link ListView} used to show the debts.</p>
	 * 
	 */
    protected ListView listSummary = null;
    
    /**
     * <p>The refresh button.</p>
     * 
     */
    protected Button butRefresh;
    
    /** 
     * The mode used to show the data. It can be:
     * <ul>
     * <li>{@link Mode#READ} in order to show just the data. It is the default mode.</li>
     * <li>{@link Mode#WRITE} in order to order to select which entries for which a payment is desired to be performed.</li>
     * </ul>
     */
    protected int mode = Mode.READ;
    
    /**
     * <p>The Dialog listener.</p>
     */
    protected BaseListFragmentDialog.ConfirmationDialogFragmentListener listener = null;
    
    /**
     * <p>The panel that contains the list of debts to show.</p>
     */
    protected View panelListSummary;
    /**
     * <p>The button to activate the payment mode.</p>
     */
    protected Button butInitPayment;
    
    /**
     * Shown only in WRITE mode; it is looked up after createDialog, and only the button clicks
     * read it.
     */
    protected LinearLayout panelTotal;
    /**
     * Passed to each new adapter in setListData; it is null until onCreateDialog has run.
     */
    protected TextView txTotal;
    
    /**
     * <p>The debt list adapter.</p>
     * 
     */
    protected DebtEntityResultViewAdapter debAdapter;
    
    /**
     * Minimum panel width in dp, converted to pixels in onCreateDialog: at density 2.0, 600
     * becomes 1200 px.
     */
    protected int width = 600;
    
    
	
	/**
	 * Plain int constants, compared directly against the mode field and passed to the adapter's
	 * setMode.
	 */
	public static final class Mode {
		/**<p>The mode used to show the data.</p> */
		public static final int READ = 0;
		/**<p>The mode used to select the elements to pay.</p> */
		public static final int WRITE= 1;
	}
	
	/**
     * <p>Only dismissed the <code>DialogFragment</code> if the mode is the <code>READ</code> mode.</p>
     * 
     * @see DialogFragment#onDismiss(DialogInterface)
     */
    public void onDismiss(DialogInterface aDialog) {
    	// In WRITE mode, super.onDismiss is skipped, so the fragment's own dismiss handling does
    	// not run.
    	if (this.mode == Mode.READ)
    		super.onDismiss(aDialog);
    }
	
	//Return the dialog to create 
	public Dialog createDialog() {
		AlertDialog.Builder builder;
		// API 22 and below get the AppCompat light theme explicitly; newer versions use the
		// activity's theme.
		if (Build.VERSION.SDK_INT <= 22) {
			builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light);
		}
		else {
			builder = new AlertDialog.Builder(getActivity());
		}
		
		// panelListSummary must already be inflated, which onCreateDialog does before calling this
		// method.
		Dialog dialog = builder.setIcon(android.R.drawable.btn_star)
		.setView(panelListSummary)
		.setTitle(getTitleDialogStringResourceId())
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// In WRITE mode the positive button starts the payment flow instead of closing the
				// dialog.
				if (DebtFragmentDialog.this.mode == Mode.WRITE) {
					acceptButtonClick();
				}
				else {
					dismiss();
				}
			}

		})
		.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// Every show resets to READ mode and reloads the rows, so the list matches the
				// database when the dialog appears.
				DebtFragmentDialog.this.mode = Mode.READ;
				setListData(getOnShowFilter());
			}
		});
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The listener returns true for every key, so all key events are consumed; only
				// back also dismisses.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					dismiss();
				
				return true;
			}
		});
		
		dialog.setCanceledOnTouchOutside(false);                		
		
		return dialog;
	
	}
	
	/**
	 * Overridable hook; by default it returns an empty table, which setListData(Hashtable)
	 * ignores.
	 */
	public Hashtable<Object, Object> getOnShowFilter() {
		Hashtable<Object, Object> keysValues = new Hashtable<Object, Object>();
		return keysValues;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Converts the dp width to pixels using the screen density.
		float scale = getResources().getDisplayMetrics().density;		
		int width = (int)(this.width * scale);
		
		panelListSummary = (View) getActivity().getLayoutInflater().inflate(getResourceLayoutId(), null);
		panelListSummary.setMinimumWidth(width);
		
		this.listSummary = (ListView) this.panelListSummary.findViewById(getListResourceId());
		this.butRefresh = (Button) this.panelListSummary.findViewById(R.id.butRefresh);
		
		// Built before butInitPayment and panelTotal are looked up; the listeners below read those
		// fields only when clicked.
		Dialog theDialog = createDialog();
		
		if (this.butRefresh != null) {
			this.butRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					// If unsent payments exist, a message with their count is shown and no sync
					// starts.
					int noSentPayments = DebtsUtils.calculateNoSentPayments(new WeakReference<Context>(getActivity()));
					if (noSentPayments > 0)
						Utils.showConfirmDialog(getActivity(), getResources().getString(R.string.cannot_update_debts, noSentPayments));
					else {
						// Downloads "ECartera"; after a non-null result, the list is reloaded from
						// the database.
						SyncDownEntity task = new SyncDownEntity(getActivity(), "ECartera") {
							@Override
							protected void onPostExecute(EntityResult result) {
								super.onPostExecute(result);
								if (result != null) {
									if (listSummary != null) {
										setListData();
									}
								}
							}
						};
						task.execute();
					}
				}
			});
		}

		this.butInitPayment = (Button) this.panelListSummary.findViewById(R.id.butPayment);
		if (this.butInitPayment != null) {
			this.butInitPayment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DebtFragmentDialog.this.mode == Mode.READ) {
						// Enters payment mode: shows the selection header, hides refresh, relabels
						// the positive button to finish, and shows the total panel.
						DebtFragmentDialog.this.mode = Mode.WRITE;
						debAdapter.setMode(DebtFragmentDialog.this.mode);
						panelListSummary.findViewById(R.id.select_for_payment).setVisibility(View.VISIBLE);
						butRefresh.setVisibility(View.GONE);
						AlertDialog dialog = (AlertDialog) getDialog();
						Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						confirmButton.setText(getResources().getString(R.string.finish_payment));
						confirmButton.invalidate();
						butInitPayment.setText(getResources().getString(R.string.cancel_payment));
						panelTotal.setVisibility(View.VISIBLE);
						debAdapter.notifyDataSetChanged();
					}
					else {
						// Leaves payment mode and clears every selection, so no stale ticks remain
						// when payment mode is entered again.
						DebtFragmentDialog.this.mode = Mode.READ;
						debAdapter.setMode(DebtFragmentDialog.this.mode);
						debAdapter.clearSelected();
						panelListSummary.findViewById(R.id.select_for_payment).setVisibility(View.GONE);
						butRefresh.setVisibility(View.VISIBLE);
						AlertDialog dialog = (AlertDialog) getDialog();
						Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						confirmButton.setText(getResources().getString(R.string.accept));
						confirmButton.invalidate();
						butInitPayment.setText(getResources().getString(R.string.init_payment));
						panelTotal.setVisibility(View.GONE);
						debAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		
		this.panelTotal = (LinearLayout)this.panelListSummary.findViewById(R.id.total_panel);
		this.txTotal = (TextView)this.panelListSummary.findViewById(R.id.total);
		
		return theDialog;
	}
	
	/**
	 * The filter argument is not used; the rows always come from the fragment arguments.
	 */
	public void setListData(Hashtable<Object, Object> onShowFilter) {
		setListData();
	}
    
	protected void paymentPositiveClick(String description, String method, String docCobro,
			Date docFecVto, Date docFecEmision, String docCodBanco, String docCif, String docObs) {
		// Payments
		ListView list = (ListView) this.listSummary;
		// Indexes in the adapter's checks line up with the records of its EntityResult, so checked
		// position i is record i.
		DebtEntityResultViewAdapter adapterList = (DebtEntityResultViewAdapter)list.getAdapter();
		
		ArrayList<Boolean> checked = ((DebtEntityResultViewAdapter)this.listSummary.getAdapter()).getChecks();
		EntityResult resultList = adapterList.getEntityResult();
		
		// Sum all the selected recibos and insert the payments to the database
		double totalAmount = calculateTotalAmount(checked,resultList);
		
		// Parallel lists: documents.get(k) was paid importes.get(k). For example, pendienteinicial
		// 100.0 and pendiente 40.0 give an importe of 60.0.
		ArrayList<String> documents = new ArrayList<String>();
		ArrayList<Double> importes = new ArrayList<Double>();
		for (int i = 0; i < checked.size(); i ++) {
			if (checked.get(i) == Boolean.TRUE) {
				Hashtable<Object, Object> record = resultList.getRecordValues(i);
				documents.add((String)record.get("documento"));
				importes.add(Double.valueOf(Double.valueOf(record.get("pendienteinicial").toString()).doubleValue() - Double.valueOf(record.get("pendiente").toString()).doubleValue()));
			}
		}
		
		// When no row is checked, nothing is inserted and the list is not reloaded.
		if (documents.size() > 0) {
			try {
				PreventaSQLiteManager sqlManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");		
				PaymentUtils.insertPayments(sqlManager.getApplicationDatabase(), 
						new WeakReference<Context>(getContext()), 
						documents, 
						importes, 
						totalAmount, 
						method, 
						docCobro, 
						docFecVto, 
						docFecEmision, 
						docCodBanco, 
						docCif, 
						docObs, 
						null);			
				// Update screen -------------
				setListData();			
			}
			catch (Exception ex) {
				// On failure the error is logged and shown to the user, and the list is not reloaded.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
				Utils.showConfirmDialog(getActivity(), ex.toString());
			}
		}
	}
	
	/**
	 * Sums pendienteinicial minus pendiente over the checked rows, then rounds to two decimals.
	 * For example, rows with differences 60.0 and 15.5 give 75.5.
	 */
	public double calculateTotalAmount(ArrayList<Boolean> checked, EntityResult resultList) {
		double totalAmount = 0.0d;
		for (int i = 0; i < checked.size(); i ++) {
			if (checked.get(i) == Boolean.TRUE) {
				Hashtable<Object, Object> record = resultList.getRecordValues(i);
				totalAmount += Double.valueOf(record.get("pendienteinicial").toString()) - Double.valueOf(record.get("pendiente").toString()); 
			}
		}
		return Utils.round(totalAmount, 2);
	}
    
	//Update the list data
    public void setListData() {
    	// Requires an arguments bundle holding "idej" and "codcliente".
    	Bundle args = getArguments();   	
    	String idej = args.getString("idej");
    	String codcliente = args.getString("codcliente");      
    	   	
    	Hashtable<Object, Object> filter = new Hashtable<Object, Object>();
    	filter.put("idej", idej);
    	filter.put("codcliente", codcliente);
    	
    	getDialog().setTitle(getTitleOnShow(filter));
    	
    	PreventaSQLiteManager sqlManager = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
    	// executeRawQuery reads idej and codcliente from the arguments itself; it does not use the
    	// filter.
    	Cursor cursor = executeRawQuery(sqlManager.getApplicationDatabase(), filter);
    	
    	EntityResult resultList = PreventaSQLiteManager.cursorToEntityResult(cursor);
    	// removeLocalPayments changes this filter in place, removing codcliente and adding estado.
    	resultList = removeLocalPayments(resultList, filter);
    	
		// Keep a copy of the pending amounts before any edition
		resultList.put("pendienteinicial", new ArrayList<Object>((List<Object>)resultList.get("pendiente")));
		
		// Overridable hook that runs after the pendienteinicial copy is made; by default it
		// returns the list unchanged.
		resultList = processPendiente(resultList);
		// A new adapter replaces the old one on every reload, so previous checks are discarded.
		this.debAdapter = new DebtEntityResultViewAdapter(getActivity(), getListItemResourceId(), resultList, txTotal);
		this.listSummary.setAdapter(this.debAdapter);
    }

	protected EntityResult processPendiente(EntityResult resultList) {
		return resultList;
	}
    
    
    /**
     * Subtracts pending local payments (ECobros with estado PENDIENTE and the same idej) from each
     * debt's pendiente. A debt that is paid exactly is dropped. Any exception is printed, and the
     * list is returned with whatever changes were already made.
     */
    public EntityResult removeLocalPayments(EntityResult resultList, Hashtable<Object, Object> filter) {    	
    	filter.remove("codcliente");
    	filter.put("estado", "PENDIENTE");
    	
    	try {
    		LocalEntity cobrosEntity = (LocalEntity)ContextManager.get("ECobros");
    		EntityResult localPayments = cobrosEntity.query(filter, new Vector<Object>(), ContextManager.getSessionId());
    		
    		if (localPayments.calculateRecordNumber() > 0) {
    			List<Object> documents = (List<Object>)localPayments.get("documento");
    			List<Object> amounts = (List<Object>)localPayments.get("importe");
    			
    			BigDecimal doubleValue = null;
    			
    			// Goes from the last record to the first, because deleteRecord shifts the indexes
    			// of later records.
    			for (int i = resultList.calculateRecordNumber() - 1; i >= 0; i --) {
    				Hashtable<Object, Object> record = resultList.getRecordValues(i);
    				Object document = record.get("documento");
    				BigDecimal pendiente = new BigDecimal(record.get("pendiente").toString());
    				
    				if (documents.indexOf(document) >= 0) {
    					BigDecimal importe = calculateAmountPaid(documents, amounts, document.toString());
    					
    					// compareTo ignores scale, so 100.0 and 100.00 count as fully paid.
    					// Otherwise, pendiente 100 with 30 paid leaves 70.00.
    					if (pendiente.compareTo(importe) == 0 ) 
    						resultList.deleteRecord(i);
    					else {    						
    						List<Object> pendientes = (List<Object>)resultList.get("pendiente");
    						doubleValue = pendiente.subtract(importe);
    						pendientes.set(i, Utils.round(Double.valueOf(doubleValue.toString()),2));    						
    					}
    				}
    			}    			
    		}    		
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return resultList;
	}
    
    /**
     * Sums amounts at every position whose document equals the given one. For documents [A, B, A]
     * with amounts [10, 5, 2.5], A gives 12.5; an absent document gives 0.
     */
    public BigDecimal calculateAmountPaid(List<Object> documents, List<Object> amounts, String document) {
	    	BigDecimal importe = new BigDecimal(0);
	    	
	    	for (int i = 0 ; i < documents.size(); i ++) {
	    		if (documents.get(i).equals(document))
	    			importe = importe.add(new BigDecimal(amounts.get(i).toString()));
	    	}
	    	
	    	return importe;
	}
    
    /**
     * The filter is not used; idej and codcliente are bound from the arguments. id is aliased to
     * _id, and rows come newest fecha first.
     */
    public Cursor  executeRawQuery(SQLiteDatabase db, Hashtable<Object, Object> filter) {
    	Bundle args = getArguments();   	
    	String idej = args.getString("idej");
    	String codcliente = args.getString("codcliente");
    	Cursor cursor = db.rawQuery("select id as _id,documento,fecha,importe,pendiente,vencimiento from cartera where idej = ? and codcliente = ? order by fecha DESC", new String[]{idej, codcliente});
    	return cursor;
    }
    
    
    /**
   	 * <p>The resource id for the dialog layout.</p> 
   	 * 
   	 */
    public int getResourceLayoutId() {
    	return R.layout.comp_fragment_debts;
    }
    
    public int getListResourceId() {
    	return R.id.list_summary;
    }
    
    
    /**
  	 * <p>The resource id for the dialog title.</p> 
  	 * 
  	 */
    public int getTitleDialogStringResourceId() {
    	return R.string.title_dialog_debts;
    }
    
    /**
     * keysValues is ignored; the title is always the plain dialog title string.
     */
    public String getTitleOnShow(Hashtable<Object, Object> keysValues) {
    	String result = getActivity().getResources().getString(getTitleDialogStringResourceId());
    	return result;
	}
    
    public int[] getUIMappingListCols() {
    	int[] resourceId = new int[]{};
    	return resourceId;
    }
    
    /**
	 * <p>The resource id for the list item layout.</p> 
	 * 
	 */
	public int getListItemResourceId() {
		return R.layout.comp_fragment_debts_item;
	}
    
	public String[] getDBMappingListCols() {
		String[] cols = new String[] {};
    	return cols;
    }
    
    /**
	 * <p>Notifies the listener of a click on the dialog buttons.</p>
	 * 
	 */
	public void onClick(DialogInterface aDialog, int arg) {
		// With no listener nothing happens. For the positive button, onPositiveClick runs and then
		// onNegativeClick also runs; any other button runs only onNegativeClick.
		if (this.listener != null)  {		
			if(arg== DialogInterface.BUTTON_POSITIVE) {
				this.listener.onPositiveClick();
			}
			this.listener.onNegativeClick();
		}
	}
	
	protected void acceptButtonClick() {
		// Does nothing further unless at least one check is Boolean.TRUE. With nothing checked, a
		// message is shown and the dialog is dismissed.
		ArrayList<Boolean> checked = ((DebtEntityResultViewAdapter)this.listSummary.getAdapter()).getChecks();
		boolean somethingSelected = false;
		for (int i = 0; i < checked.size(); i ++) {
			Boolean x = checked.get(i);
			if (Boolean.TRUE == x) {
				somethingSelected = true;
				break;
			}
		}
		if (!somethingSelected) {
			Utils.showConfirmDialog(getActivity(), getActivity().getResources().getString(R.string.debs_no_selected));
			dismiss();
		}
		else {
			// The picker gets an empty bundle, and its listener is attached after show is called.
			final IFragmentDialogComponent fragmentPaymentMethodDialog = PaymentMethodPickerFragmentDialog.newInstance();
			fragmentPaymentMethodDialog.setArguments(new Bundle());
			fragmentPaymentMethodDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "paymentMethod");
			fragmentPaymentMethodDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {
				@Override
				public void onPositiveClick() {
					// A null or empty payment method shows a message and records nothing. Either
					// way the debt dialog is dismissed.
					if (fragmentPaymentMethodDialog.getValue() != null && !"".equals(fragmentPaymentMethodDialog.getValue())) {
						paymentPositiveClick(
								((PaymentMethodPickerFragmentDialog)fragmentPaymentMethodDialog).getDescription(),
								fragmentPaymentMethodDialog.getValue().toString(), 
								((PaymentMethodPickerFragmentDialog)fragmentPaymentMethodDialog).getDocCobro(), 
								((PaymentMethodPickerFragmentDialog)fragmentPaymentMethodDialog).getDocFecVto(), 
								((PaymentMethodPickerFragmentDialog)fragmentPaymentMethodDialog).getDocFecEmision(), 
								((PaymentMethodPickerFragmentDialog)fragmentPaymentMethodDialog).getDocCodBanco(), 
								((PaymentMethodPickerFragmentDialog)fragmentPaymentMethodDialog).getDocCif(), 
								((PaymentMethodPickerFragmentDialog)fragmentPaymentMethodDialog).getDocObs());
						dismiss();						
					}
					else {
						Utils.showConfirmDialog(getActivity(), getActivity().getResources().getString(R.string.payment_method_not_specified));
						dismiss();						
					}
				}
				
				@Override
				public void onNegativeClick() {
				}
				
			});
		}		
	}
	
	public void onCancel(final DialogInterface dialog) {
		// Also dismisses the dialog itself after the fragment handles the cancel.
		super.onCancel(dialog);		
		dialog.dismiss();		
	}
}
