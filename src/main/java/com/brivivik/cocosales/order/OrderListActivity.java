package com.brivivik.cocosales.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.activity.CocoFragmentActivity;
import com.brivivik.cocosales.order.interfaces.IOrder;

import java.util.Hashtable;
import java.util.List;

/**
 * An activity representing a list of Ids. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link OrderDetailActivity} representing item details. On tablets, the
 * activity presents the list of Ids and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link OrderListFragment} and the item details (if present) is a
 * {@link OrderDetailFragment}.
 * <p>
 * This activity also implements the required {@link OrderListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class OrderListActivity extends CocoFragmentActivity implements OrderListFragment.Callbacks, IOrder {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;

	/**
	 * Last selected order, returned by getCurrentOrder. It is empty until the first selection, so
	 * a detail fragment then finds no "record".
	 */
	protected Bundle orderData = new Bundle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTablet()) {
			setContentView(R.layout.activity_order_twopane);
		} else {
			setContentView(R.layout.activity_order_list);
		}

		// Two-pane mode follows from the inflated layout having the detail container, not from
		// isTablet alone.
		if (findViewById(R.id.order_detail_container) != null) {
			// The detail container view is present only in the two-pane
			// layout. If this view is present, then the activity should be
			// in two-pane mode.
			mTwoPane = true;

			// This transaction holds no fragment operation.
			getSupportFragmentManager().beginTransaction().commit();

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((OrderListFragment) getSupportFragmentManager().findFragmentById(R.id.order_list))
				.setActivateOnItemClick(true);

			ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		else {
			ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	/**
	 * Callback method from {@link OrderListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(Bundle bundle) {
		orderData = bundle;
		// Every active fragment that implements the callbacks gets the selection, which is how a
		// detail fragment on screen updates in place.
		List<Fragment> fragments = getActiveFragments();
		for (int i = 0; i < fragments.size(); i++) {
			Fragment frag = fragments.get(i);
			if (frag instanceof OrderListFragment.Callbacks) {
				((OrderListFragment.Callbacks) frag).onItemSelected(bundle);
			}
		}
		if (mTwoPane) {
			OrderDetailFragment fragment = new OrderDetailFragment();
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.order_detail_container, fragment).addToBackStack(null).commit();
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, OrderDetailActivity.class);
			// The record must be a Hashtable here; the detail screen reads it back from the intent
			// as a Map.
			detailIntent.putExtra("record", (Hashtable) bundle.get("record"));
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
		// Home finishes this activity rather than navigating up.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Bundle getCurrentOrder() {
		return orderData;
	}

	@Override
	public String getEntityName() {
		return "EDocumentos";
	}
}
