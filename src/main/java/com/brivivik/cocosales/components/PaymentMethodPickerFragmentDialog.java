/*
 * Shows a dialog for choosing a payment method of the current company and entering the details of
 * a collection document: number, tax id, bank code, notes, issue date and due date. onCreateDialog
 * binds every input, reads "codex" and fills the list from the local fpago table. It then builds
 * an AlertDialog that has only an OK button. The Back key dismisses the dialog, and touches
 * outside it do not. After OK the listener is notified; callers read the chosen code and
 * description from the list adapter and the entered details through the getters.
 */
package com.brivivik.cocosales.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.PaymentMethodEntityResultViewAdapter;
import com.brivivik.cocosales.components.interfaces.BaseConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.Date;

public class PaymentMethodPickerFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener, IFragmentDialogComponent {
	protected ListView listPaymentMethod;
	protected String codex;

	protected EditText etDocCobro;
	protected EditText etDocCobroCif;
	protected EditText etDocCobroCodBanco;
	protected EditText etDocCobroObs;

	protected DateField dateDocFecEmision;
	protected DateField dateDocFecVto;

	private View panelPaymentMethod;
	private BaseConfirmationDialogFragmentListener listener;
	
	public static PaymentMethodPickerFragmentDialog newInstance() {
		PaymentMethodPickerFragmentDialog fr = new PaymentMethodPickerFragmentDialog();
		return fr;
	}
	
	public String getValue() {
		// Delegates to the list's adapter, so it works only after configurePaymentMethodList has
		// set a PaymentMethodEntityResultViewAdapter; which row counts as selected is decided
		// there.
		return ((PaymentMethodEntityResultViewAdapter)listPaymentMethod.getAdapter()).getSelectedCode();
	}
	
	public String getDescription() {
		return ((PaymentMethodEntityResultViewAdapter)listPaymentMethod.getAdapter()).getSelectedDescription();
	}
	
	public String getDocCobro() {
		return this.etDocCobro.getText().toString();
	}
	
	public Date getDocFecVto() {
		Object oDate = this.dateDocFecVto.getValue();
		// Any value that is not a Date, null included, comes back as null.
		return oDate instanceof Date?(Date)oDate:null;
	}

	public Date getDocFecEmision() {
		Object oDate = this.dateDocFecEmision.getValue();
		return oDate instanceof Date?(Date)oDate:null;
	}
	
	public String getDocObs() {
		return this.etDocCobroObs.getText().toString();
	}
	
	public String getDocCif() {
		return this.etDocCobroCif.getText().toString();
	}
	
	public String getDocCodBanco() {
		return this.etDocCobroCodBanco.getText().toString();
	}

	public void onAttach(Context activity){
		super.onAttach(activity);
	}

	public void onDetach(){
		super.onDetach();
	}

	@Override
	public void setConfirmationDialogFragmentListener(
			BaseConfirmationDialogFragmentListener listener) {
		this.listener = listener;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final float scale = this.getResources().getDisplayMetrics().density;
		// convert the dps to pixels, based on density scale
		final int valuePixels = (int)(281 * scale);

		LayoutInflater factory = getActivity().getLayoutInflater();
		panelPaymentMethod = factory.inflate(R.layout.comp_payment_method, null);
		this.etDocCobro = (EditText) panelPaymentMethod.findViewById(R.id.num_doc_cobro);
		this.etDocCobroCif = (EditText) panelPaymentMethod.findViewById(R.id.doc_cif);
		this.etDocCobroCodBanco = (EditText) panelPaymentMethod.findViewById(R.id.doc_codbanco);
		this.etDocCobroObs = (EditText) panelPaymentMethod.findViewById(R.id.doc_obs);
		this.dateDocFecEmision = (DateField) panelPaymentMethod.findViewById(R.id.doc_fec_emision);
		this.dateDocFecVto = (DateField) panelPaymentMethod.findViewById(R.id.doc_fec_vencimiento);
		// getArguments must be set or this line throws.
		this.codex = getArguments().getString("codex");

		// Must run after panelPaymentMethod is inflated, since the list is looked up inside it.
		configurePaymentMethodList();
		AlertDialog.Builder builder;
		// Devices up to API 22 get the builder with the AppCompat light theme; newer ones get the
		// builder's default theme.
		if(Build.VERSION.SDK_INT <=  Build.VERSION_CODES.LOLLIPOP_MR1) {
			builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}
		Dialog dialog = builder
		.setIcon(android.R.drawable.btn_radio)
		.setView(panelPaymentMethod)
		.setTitle(getResources().getString(R.string.payment_method_selection))
		.setPositiveButton(android.R.string.ok, this)
		.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (dialog instanceof Dialog) {
					Dialog alertDialog = (Dialog) dialog;
					WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
					params.width = valuePixels;
					alertDialog.getWindow().setAttributes(params);
					// Applied on show: the window takes the fixed pixel width and the soft
					// keyboard stays hidden when the dialog opens.
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		});
		 dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		     @Override
		     public boolean onKey(DialogInterface dialogInterface, int keyCode,
		             KeyEvent event) {
		         // Back is consumed and dismisses the fragment directly; every other key falls
		         // through to normal handling.
		         if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	 dismiss();
		        	 return true;
		         }
		         return false;
		     }
		 });
		// Touches outside the window no longer close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener set, OK only closes the dialog. On OK only the positive callback
		// runs. The listener must be a ConfirmationDialogFragmentListener or the cast throws.
		if (this.listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				((ConfirmationDialogFragmentListener)this.listener).onPositiveClick();
			} else {
				((ConfirmationDialogFragmentListener)this.listener).onNegativeClick();
			}
		}
	}
	
	@Override
	public void setCodarticulo(String codarticulo) {
		//non-implemented method
	}

	@Override
	public void setCodUVenta(String codUVenta) {
		//non-implemented method
	}

	@Override
	public String getCodUVenta() {
		// Non-implemented method
		return null;
	}

	@Override
	public double getConversion() {
		// Non-implemented method
		return -1;
	}

	public void configurePaymentMethodList(){
		PaymentMethodEntityResultViewAdapter adapter;
		listPaymentMethod = (ListView) this.panelPaymentMethod.findViewById(R.id.payment_method_list);

		EntityResult payments = this.getPaymentMethods();
		
		adapter = new PaymentMethodEntityResultViewAdapter(
				getActivity(),
				R.layout.comp_payment_method_item,
				payments
				);

		listPaymentMethod.setAdapter(adapter);
	}

	public EntityResult getPaymentMethods(){
		EntityResult result = new EntityResult();
		PreventaSQLiteManager manager = (PreventaSQLiteManager)ContextManager.get("sqlite_local");
		SQLiteDatabase db = manager.getApplicationDatabase();
		Double dataCompany = (Double)Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity()));
		// As in the lot picker, the id travels as the text of a double, so 3 becomes "3.0".
		String companyId = new Double(dataCompany.doubleValue()).toString();
		try{
			// Rows hold the code and description of each payment method, sorted by code in
			// descending order; a failing query is only logged, and the empty result above is
			// returned.
			result = PreventaSQLiteManager.cursorToEntityResult(db.rawQuery("select codex,denofp from fpago where idej= ? order by codex DESC", new String[]{companyId}));
		}catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
