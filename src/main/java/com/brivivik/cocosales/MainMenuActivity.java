/*
 * Runs the main menu shown after a company has been picked. The title is the current company's
 * entry in Data.Companies.getCompanies(). A warning shows when the last sync down is 12 hours old
 * or more. The buttons open the customer, order and payment lists or start the sync down and sync
 * up tasks. onStart fetches the document series on a background thread when SerieUtils reports
 * none loaded, and onPause interrupts that thread if it is still running.
 */
package com.brivivik.cocosales;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.brivivik.cocosales.customer.CustomerListActivity;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.order.OrderListActivity;
import com.brivivik.cocosales.payment.PaymentListActivity;
import com.brivivik.cocosales.series.SerieUtils;
import com.brivivik.cocosales.sync.SyncDownTask;
import com.brivivik.cocosales.sync.SyncUpDocumentTask;
import com.google.android.material.snackbar.Snackbar;
import com.valrotia.mobile.activity.BasicActivity;
import com.valrotia.mobile.activity.BasicLoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class that manages the main menu screen
 */
public class MainMenuActivity extends BasicLoginActivity {

	protected Button butCustomers;
	protected Button butPayments;
	protected Button butOrders;
	protected Button butSyncDown;
	protected Button butSyncUp;
	protected SharedPreferences prefs;
	
	private Thread threadSeries;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main_menu);

		final ActionBar actionBar = this.getSupportActionBar();
		if ( actionBar != null ) {
			// The current company from Data.Companies is the key used to fetch the title entry
			// from getCompanies().
			actionBar.setTitle((CharSequence) Data.Companies.getCompanies().get(Data.Companies.getCurrentCompany(new WeakReference<Context>(this))));
			actionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			this.setTitle((CharSequence) Data.Companies.getCompanies().get(Data.Companies.getCurrentCompany(new WeakReference<Context>(this))));
		}

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// "L" is used when the work mode was never set. Only "PP" changes the screen, relabelling
		// the customers button as suppliers.
		final String workMode = prefs.getString("MODO_FUNCIONAMIENTO", "L");

		TextView warning = (TextView) this.findViewById(R.id.last_syncdown_warning);

		// -1 means no sync down has been recorded. The warning then keeps whatever visibility the
		// layout gives it.
		long lastSync = this.prefs.getLong("LAST_SYNCDOWN", -1);

		if (lastSync != -1) {
			long nowInLong = new Date().getTime();
			long ms12Hours = 12L*DateUtils.HOUR_IN_MILLIS;
			// For example, a sync 13 hours ago gives 13h ≥ 12h, so the warning shows. A sync 11
			// hours ago hides it.
			if ( (nowInLong - lastSync) >= ms12Hours ) {
				warning.setVisibility(View.VISIBLE);
			} else {
				warning.setVisibility(View.GONE);
			}
		}

		this.butCustomers = (Button) this.findViewById(R.id.butCustomers);
		if ( this.butCustomers != null ) {
			if ( workMode.equals("PP") ) {
				this.butCustomers.setText(R.string.suppliers);
			}
			this.butCustomers.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					Intent intent = new Intent(view.getContext() , CustomerListActivity.class);
			    	MainMenuActivity.this.startActivity(intent);
				}
			});
		}

		this.butOrders = (Button) this.findViewById(R.id.butOrders);
		this.butOrders.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(view.getContext() , OrderListActivity.class);
		    	MainMenuActivity.this.startActivity(intent);
			}
		});

		this.butPayments = (Button) this.findViewById(R.id.butPayments);
		this.butPayments.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(view.getContext() , PaymentListActivity.class);
		    	MainMenuActivity.this.startActivity(intent);
			}
		});

		this.butSyncDown = (Button) this.findViewById(R.id.butSyncDown);
		this.butSyncDown.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(MainMenuActivity.this , BasicActivity.class);
				new SyncDownTask(MainMenuActivity.this).execute(intent);
			}
		});

		this.butSyncUp = (Button) this.findViewById(R.id.butSyncUp);
		this.butSyncUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(MainMenuActivity.this , BasicActivity.class);
				// Starts a sync up task given an empty list, with a plain BasicActivity intent as
				// its argument, like the sync down button.
				new SyncUpDocumentTask(MainMenuActivity.this, new ArrayList<>(),"").execute(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The check runs on each start, so series still missing after an interrupted fetch are
		// requested again.
		boolean hasSeries = SerieUtils.isSeriesLoaded(new WeakReference<Context>(this));
		if (hasSeries == false) {

			Snackbar.make(findViewById(android.R.id.content), "Consultando series con el servidor...", Snackbar.LENGTH_SHORT)
			        .setAction("Action", null).show();

			// The fetch runs off the UI thread. The snackbar is only a notice and does not wait
			// for the result.
			this.threadSeries = new Thread(new Runnable() {
				@Override
				public void run() {
					if ( hasSeries == false ) {
						SerieUtils.refresh(new WeakReference<Context>(MainMenuActivity.this), false);
					}
				}
			});
			this.threadSeries.start();

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The home arrow behaves like the back button, which opens the login screen.
		if (id == android.R.id.home) {
			this.onBackPressed();
			return true;
		} else if ( id == R.id.item_settings) {
			this.startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Interrupting only asks the thread to stop. Whether the refresh ends early depends on
		// SerieUtils.
		if ( this.threadSeries != null && this.threadSeries.isAlive() ) {
			this.threadSeries.interrupt();
		}
	}

	@Override
	public void onBackPressed() {

		// Opens the login screen instead of running the default back handling, and this activity
		// is not finished.
		startActivity(new Intent(this, LoginActivity.class));
	}

}
