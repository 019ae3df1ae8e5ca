package com.honeywell.aidc;

import android.content.Context;

/**
 * Stand-in for Honeywell's AIDC SDK (EDA50K/EDA60K/T20E scanners), which is not served here and
 * needs the device. It hands out one BarcodeReader; scans reach it through BarcodeReader.scan.
 */
public class AidcManager {

	public interface CreatedCallback {
		void onCreated(AidcManager manager);
	}

	public static void create(Context context, CreatedCallback callback) {
		callback.onCreated(new AidcManager());
	}

	public BarcodeReader createBarcodeReader() {
		return new BarcodeReader();
	}

	public void close() {
	}
}
