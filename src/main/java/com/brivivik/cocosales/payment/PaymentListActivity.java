/*
 * Hosts the payment list and sends a chosen record to the detail view. The layout is picked by
 * isTablet, and two-pane mode is then set only when that layout contains payment_detail_container.
 * Each selection is first passed to the active fragments that implement
 * PaymentListFragment.Callbacks. After that, two-pane mode swaps in a new PaymentDetailFragment
 * that receives the same Bundle, while single-pane mode starts PaymentDetailActivity with the
 * record as an intent extra.
 */
package com.brivivik.cocosales.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.activity.CocoFragmentActivity;

import java.util.Hashtable;
import java.util.List;

public class PaymentListActivity extends CocoFragmentActivity implements PaymentListFragment.Callbacks {

    /**
     * True only when the inflated layout has the detail container. Selections are then shown
     * inside this activity instead of in a separate screen.
     */
    private boolean mTwoPane;
    protected Bundle paymentData = new Bundle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTablet()) { //= La actividad está en un dispositivo de la clase tableta.
            setContentView(R.layout.activity_payment_twopane);
        } else {
            setContentView(R.layout.activity_payment_list);
        }
        // The inflated layout, not isTablet itself, decides two-pane mode.
        if (findViewById(R.id.payment_detail_container) != null) {
            mTwoPane = true;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.commit();
            ((PaymentListFragment) getSupportFragmentManager().findFragmentById(R.id.payment_list)).setActivateOnItemClick(true);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public String getEntityName() {
        return "ECobrosClientes";
    }

    @Override
    public void onItemSelected(Bundle payment) {
        this.paymentData = payment;
        List<Fragment> activeFragments = getActiveFragments();
        // Lets a fragment that is already showing, such as a PaymentDetailFragment, refresh with
        // the new record.
        for (int i = 0; i < activeFragments.size(); i++) {
            Fragment fragment = activeFragments.get(i);
            if (fragment instanceof PaymentListFragment.Callbacks) {
                ((PaymentListFragment.Callbacks) fragment).onItemSelected(payment);
            }
        }
        if (mTwoPane) {
            Fragment fragment = new PaymentDetailFragment();
            // The whole Bundle becomes the fragment's arguments, and PaymentDetailFragment reads
            // its "record" key in onViewCreated.
            fragment.setArguments(payment);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.payment_detail_container, fragment);
            // Each selection goes on the back stack, so Back returns to the previously shown
            // detail.
            ft.addToBackStack(null);
            ft.commit();
        } else {
            Intent detailIntent = new Intent(this, PaymentDetailActivity.class);
            // The record is cast to Hashtable, so any other map type throws ClassCastException
            // here. PaymentDetailFragment reads the extra back as a Map.
            detailIntent.putExtra("record", (Hashtable) payment.get("record"));
            startActivity(detailIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home button finishes this activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
