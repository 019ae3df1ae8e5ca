/*
 * Dialog fragment for editing an order observation and a payment method, each offered as a combo
 * whose selection is copied into text fields. onCreateView inflates the panel. onViewCreated then
 * wires the Accept and Cancel buttons, hooks both combos and fills the fields from the "obs" and
 * "fpago" arguments, looking up the payment description through OrderUtils. Accept dismisses the
 * dialog and passes the three field texts to the ConfirmationDialogFragmentListener; Cancel
 * dismisses it and calls onNegativeClick. The listener gets what the fields show, whether that
 * came from the arguments or from a combo pick.
 */
package com.brivivik.cocosales.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.order.OrderUtils;

import java.lang.ref.WeakReference;

public class ObsFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {
	protected TextView textObs;
	protected TextView textFpago;
	protected TextView textDescFpago;	
	protected ExtendedReferenceComboDataField comboObs;
	protected ExtendedReferenceComboDataField comboFpago;
	private View panelObs;
	private ConfirmationDialogFragmentListener listener;

	
	public static ObsFragmentDialog newInstance(){
		ObsFragmentDialog fr = new ObsFragmentDialog();
		return fr;
	}
	
	public String getObsValue() {
		return this.textObs.getText().toString();
	}
	
	public String getFpagoValue() {
		Object n = this.comboFpago.getValue();
		// Gives an empty string rather than null when the payment combo has no value.
		String result = n == null ? "" : n.toString();
		return result;
	}
	
	public String getFpagoText() {
		// Reads the description column "denofp" of the selected payment row, or an empty string
		// when it is absent.
		Object n = this.comboFpago.getValueColumn("denofp");
		String result = n == null ? "" : n.toString();
		return result;
	}

	public void onAttach(Activity activity){
		super.onAttach(activity);
	}
	
	public void onDetach(){
		super.onDetach();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.but_accept) {
			// Dismisses before calling the listener, so the callback runs while the dialog is
			// already closing; the listener is optional.
			dismiss();
			if (this.listener != null) {
				listener.onPositiveClick (
						this.textObs.getText().toString(),
						this.textFpago.getText().toString(),
						this.textDescFpago.getText().toString()
				);
			}
		} else if (viewId == R.id.but_cancel) {
			dismiss();
			if (this.listener != null) {
				listener.onNegativeClick ();
			}
		}
	}

	public void setConfirmationDialogFragmentListener(ConfirmationDialogFragmentListener listener) {
		this.listener = listener;
	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		// Inflated without a parent and kept in panelObs, which onViewCreated and
		// registerListeners search for each child view.
		panelObs = factory.inflate(R.layout.comp_obs_line, null);
		return panelObs;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Needs panelObs from onCreateView, since the buttons are found inside it.
		registerListeners();

		this.textObs = (TextView) panelObs.findViewById(R.id.obs_text);
		this.textFpago = (TextView) panelObs.findViewById(R.id.fpago_codex);
		this.textDescFpago = (TextView) panelObs.findViewById(R.id.fpago_desc);
		this.comboObs = (ExtendedReferenceComboDataField) panelObs.findViewById(R.id.obs_combo);		
		((Spinner) this.comboObs.getDataField()).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A null row view leaves the observation text as it is; otherwise the text of the
				// row's child tagged "obs" replaces it.
				if (view != null) {
					ObsFragmentDialog.this.textObs.setText(((TextView)view.findViewWithTag("obs")).getText());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		this.comboFpago = (ExtendedReferenceComboDataField) panelObs.findViewById(R.id.fpago_combo);
		((Spinner) this.comboFpago.getDataField()).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Copies the row's "codex" and "denofp" children into the code and description
				// fields, or clears both when no row view is given.
				if (view != null) {
					ObsFragmentDialog.this.textFpago.setText(((TextView)view.findViewWithTag("codex")).getText());
					ObsFragmentDialog.this.textDescFpago.setText(((TextView)view.findViewWithTag("denofp")).getText());	
				} else {
					ObsFragmentDialog.this.textFpago.setText("");
					ObsFragmentDialog.this.textDescFpago.setText("");	
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});

		// getArguments must be set or this line throws; these lines run after both combo listeners
		// are registered.
		this.textObs.setText(getArguments().getString("obs"));
		this.textFpago.setText(getArguments().getString("fpago"));
		// The description is looked up from the payment code instead of being read from the
		// arguments.
		this.textDescFpago.setText(OrderUtils.getFPagoDesc(getArguments().getString("fpago"),new WeakReference<Context>(getActivity())));
	}

	public void registerListeners(){
		panelObs.findViewById(R.id.but_accept).setOnClickListener(this);
		panelObs.findViewById(R.id.but_cancel).setOnClickListener(this);
	}	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (this.listener != null) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				listener.onPositiveClick (
						this.textObs.getText().toString(),
						this.textFpago.getText().toString(),
						this.textDescFpago.getText().toString()
						);
			}
			listener.onNegativeClick ();
		}
	}
	
	public interface ConfirmationDialogFragmentListener{
		/**
		 * Arguments arrive in the order observation text, payment code, payment description, all
		 * read from the dialog's text fields.
		 */
		public void onPositiveClick (String sObs, String fPago, String description);
		public void onNegativeClick ();
	}
}
