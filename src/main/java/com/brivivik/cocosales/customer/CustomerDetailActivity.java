/*
 * Single-pane host for the customer detail screen. It reads the selected record map and id from
 * its launching intent and sets up the action bar. It then forwards the record plus a hasContacts
 * flag to the CustomerDetailFragment declared in its layout. The Up button goes through
 * onBackPressed, and the entity name EClientes is reported to the CocoFragmentActivity base.
 */
package com.brivivik.cocosales.customer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.activity.CocoFragmentActivity;
import com.valrotia.mobile.db.entity.EntityResult;

import java.io.Serializable;
import java.util.Map;

public class CustomerDetailActivity extends CocoFragmentActivity {
	protected SharedPreferences prefs;
	private int customerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_detail);

		// -1 marks a launch without an id extra.
		customerId = getIntent().getIntExtra("id", -1);
		// The record is the Serializable map that CustomerListActivity puts into the intent.
		// getExtras() must be non-null here, or the cast line throws.
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) getIntent().getExtras().get("record");

		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The working mode defaults to "L". Only "PP" swaps in the supplier list title; every
			// other value keeps the default title.
			String workingMode = prefs.getString("MODO_FUNCIONAMIENTO", "L");
			if (workingMode.equals("PP")) {
				actionBar.setTitle(R.string.title_supplier_list);
			}
		}

		// Obtaining the TwoPane fragment passing the arguments
		// And launch the event
		CustomerDetailFragment custDetailFragment = ((CustomerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_customer_detail));
		// The fragment comes from the layout, so it is looked up rather than added. The null check
		// skips forwarding when the layout lacks it.
		if (custDetailFragment != null) {
			Bundle arguments = new Bundle();
			arguments.putSerializable("record", (Serializable) data);
			// hasContacts was computed by the list activity before launching, and it falls back to
			// false when the extra is absent.
			arguments.putSerializable("hasContacts", this.getIntent().getBooleanExtra("hasContacts", false));

			custDetailFragment.onItemSelected(arguments);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {

			// This ID represents the Home or Up button.
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Delegates unchanged to CocoFragmentActivity.
	 */
	@Override
	public void setEntityResult(EntityResult data) {
		super.setEntityResult(data);
	}

	/**
	 * Fixed entity name handed to the base class.
	 */
	@Override
	public String getEntityName() {
		return "EClientes";
	}

}
