package com.brivivik.cocosales.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.SlidingDrawer;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivivik.cocosales.MainMenuActivity;
import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.IndexableListView;
import com.brivivik.cocosales.customer.interfaces.ICustomer;
import com.brivivik.cocosales.util.Utils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * An activity representing a list of Customers. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link CustomerDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link CustomerListFragment} and the item details (if present) is a
 * {@link CustomerDetailFragment}.
 * <p>
 * This activity also implements the required {@link CustomerListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class CustomerListActivity extends AppCompatActivity implements CustomerListFragment.Callbacks, ICustomer {

	/**
	 * True only when the layout holds the detail container; decides whether a selection updates
	 * the side pane or starts CustomerDetailActivity.
	 */
	private boolean mTwoPane;

	/**
	 * Last selection arguments returned by getCurrentCustomer; an empty Bundle until something is
	 * selected.
	 */
	private Bundle clientData;

	protected SharedPreferences prefs;

	protected CustomerListFragment customerListFragment;
	protected IndexableListView listCustomerGroup;
	protected SlidingDrawer slidingDrawer;
	protected boolean sliderOpened = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.clientData = new Bundle();

		// Tablets get the two-pane layout, but mTwoPane is still set from the presence of the
		// container view below.
		if (Utils.isTablet(new WeakReference<>(this))) {
			setContentView(R.layout.activity_customer_twopane);
		} else {
			setContentView(R.layout.activity_customer_list);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String workingMode = prefs.getString("MODO_FUNCIONAMIENTO", "L");
			if (workingMode.equals("PP")) {
				actionBar.setTitle(R.string.title_supplier_list);
			}
		}

		this.customerListFragment = (CustomerListFragment) getSupportFragmentManager().findFragmentById(R.id.customer_list);

		if (findViewById(R.id.customer_detail_container) != null) {
			// The detail container view is only present in the two-pane
			// layout. If this view is present, then the activity should be
			// in two-pane mode.
			mTwoPane = true;

		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onItemSelected(Bundle args) {
		this.clientData = args;
		int id = args.getInt("id");
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) args.getSerializable("record");

		// The contact lookup runs on the UI thread for every selection, and the record must
		// contain codex.
		boolean hasContacts = ContactUtils.hasContacts(data.get("codex").toString(), new WeakReference<>(this));

		// Also written into args, so the side pane and getCurrentCustomer see the same flag.
		args.putBoolean("hasContacts", hasContacts);

		if (mTwoPane) {
			// In two-pane mode, show the selection in the detail fragment
			// of this activity.
			((CustomerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_customer_detail)).onItemSelected(args);
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, CustomerDetailActivity.class);
			detailIntent.putExtra("id", id);
			detailIntent.putExtra("record", (Serializable) data);
			detailIntent.putExtra("hasContacts", hasContacts);

			startActivity(detailIntent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {

			// This ID represents the Home or Up button.
			moveBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Bundle getCurrentCustomer() {
		return this.clientData;
	}

	/**
	 * Back never finishes this screen; it always opens the main menu.
	 */
	@Override
	public void onBackPressed() {
		this.moveBack();
	}

	/**
	 * Starts MainMenuActivity without finishing this activity, so this activity stays beneath the
	 * menu in the task.
	 */
	public void moveBack() {
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivity(intent);
	}
}
