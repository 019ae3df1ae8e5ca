/*
 * Lifecycle contract for barcode readers that mirrors activity callbacks; onCreate supplies the
 * context and the listener that receives scans.
 */
package com.brivivik.cocosales.barcode;

import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public interface IBarcodeReader {

  void onCreate(WeakReference<Context> mCtx, Bundle savedInstanceState, IBarcodeResultListener barcodeResultListener);

  void onResume();

  void onPause();

  void onDestroy();

  void onStart();

  void onStop();
}
