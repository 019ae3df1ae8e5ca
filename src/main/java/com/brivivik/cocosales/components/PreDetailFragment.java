/*
 * Abstract detail fragment that finds the record to show and hands it to setValues once the view
 * exists. The record comes from the "record" argument when present, otherwise from the current
 * customer of an ICustomer activity. Either source is used only when the host is a
 * CocoFragmentActivity. onItemSelected swaps in a new record later.
 */
package com.brivivik.cocosales.components;

import android.os.Bundle;
import android.view.View;

import com.brivivik.cocosales.components.activity.CocoFragmentActivity;
import com.brivivik.cocosales.customer.interfaces.ICustomer;
import com.valrotia.mobile.activity.fragment.BasicFragment;

import java.util.Map;

public abstract class PreDetailFragment extends BasicFragment {

	protected Map<Object, Object> values;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getActivity() instanceof CocoFragmentActivity) {
			if ((getActivity() instanceof ICustomer) || ((getArguments() != null) && getArguments().containsKey("record"))) {
				if ((getArguments() != null) && getArguments().containsKey("record")) {
					// The argument wins over the activity's current customer when both exist.
					this.values = (Map<Object, Object>)getArguments().getSerializable("record");
				} else {
					if (getActivity() instanceof ICustomer) {
						Bundle customerData = ((ICustomer)getActivity()).getCurrentCustomer();
						// Assumes getCurrentCustomer returns a bundle; a bundle without "record"
						// leaves values null and nothing is shown.
						if (customerData.containsKey("record")) {
							this.values = (Map<Object, Object>)customerData.get("record");
						}
					}
				}
			}
		}	
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (this.values != null) {
			this.setValues(this.values);
		}
	}

	public void onItemSelected(Bundle data){
		this.values = (Map<Object, Object>)data.get("record");
		// A bundle without "record" sets values to null and leaves the fields showing what they
		// had before.
		if (this.values != null){
			this.setValues(this.values);
		}
	}
}
