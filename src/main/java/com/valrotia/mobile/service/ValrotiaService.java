/*
 * Android service that can be both bound and started. onCreate fetches the notification manager.
 * onStartCommand saves the start intent and creates the ContextManager from the application
 * context. onBind hands clients a binder whose getService returns this instance for direct calls,
 * and onDestroy cancels the notification identified by a string resource id. The static
 * checkNetwork helper reports whether any network is connected and shows a toast when none is.
 */
package com.valrotia.mobile.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.brivivik.cocosales.R;
import com.valrotia.mobile.context.ContextManager;

import java.io.Serializable;

public class ValrotiaService extends Service implements Serializable {

	// Name of this service
	public static final String VALROTIA_SERVICE_NAME = "ValrotiaService";
	protected Intent initialIntent;
	private NotificationManager mNM;

	// Unique Identification Number for the Notification.
	private int VALROTIA_SERVICE_NOTIFICATION = R.string.valrotia_service_started;

	/**
	 * Class used for the client Binder.
	 */
	public class ValrotiaServiceBinder extends Binder {
		/**
		 * Works only for clients in the same process, since it returns the service object itself
		 * rather than a remote proxy.
		 */
		public ValrotiaService getService() {
			return ValrotiaService.this;
		}
	}

	protected void onHandleIntent(Intent intent) {
		Log.d(this.getPackageResourcePath(), "handling...");
	}

	@Override
	public void onCreate() {
		Log.d(getPackageResourcePath(), "creating Valrotia service...");
		mNM = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(getPackageResourcePath(), "onBinding...");
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new ValrotiaServiceBinder();
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent arg1, int startId) {
		if (arg1 == null) {
			this.initialIntent = arg1;
		}
		super.onStart(arg1, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY lets the system restart the service after it is killed, and such a restart
		// may deliver a null intent, so setup runs only when an intent is present.
		if (intent != null) {
			this.initialIntent = intent;
			Log.d(getPackageResourcePath(), "starting...");
			ContextManager.create(this.getApplicationContext());
		}

		return START_STICKY;

	}

	@Override
	public void onDestroy() {
		// Cancel the persistent notification.
		mNM.cancel(VALROTIA_SERVICE_NOTIFICATION);

	}
	/**
	 * return if exists network connection
	 */ 
	public static boolean checkNetwork(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean check = false;

		NetworkInfo[] info = connectivity.getAllNetworkInfo();

		// Stops at the first connected network. If none is connected, check stays false.
		for (int i = 0; i < info.length; i++) {

			if (info[i].isConnected()) {
				check = true;
				break;
			}			
		}
		if (!check) {
			Toast.makeText(context, context.getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
		return check;
	}
	
}
