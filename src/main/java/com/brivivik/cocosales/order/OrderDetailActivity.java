package com.brivivik.cocosales.order;

import android.os.Bundle;

import com.brivivik.cocosales.components.activity.CocoFragmentActivity;

/**
 * Phone screen of one document: hosts OrderDetailFragment, which reads the document from the
 * "record" extra that OrderListActivity puts in the intent.
 */
public class OrderDetailActivity extends CocoFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OrderDetailFragment()).commit();
		}
	}

	@Override
	public String getEntityName() {
		return "EDocumentos";
	}
}
