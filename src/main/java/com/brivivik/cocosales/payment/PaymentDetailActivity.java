package com.brivivik.cocosales.payment;

import android.os.Bundle;

import com.brivivik.cocosales.components.activity.CocoFragmentActivity;

/**
 * Phone screen of one payment: hosts PaymentDetailFragment, which reads the payment from the
 * "record" extra that PaymentListActivity puts in the intent.
 */
public class PaymentDetailActivity extends CocoFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PaymentDetailFragment()).commit();
		}
	}

	@Override
	public String getEntityName() {
		return "ECobrosClientes";
	}
}
