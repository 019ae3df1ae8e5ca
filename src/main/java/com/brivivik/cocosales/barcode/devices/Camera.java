/*
 * Reader that stores the context and listener in onCreate and drops both in onDestroy. Its other
 * lifecycle callbacks are empty, and it does not itself call the listener.
 */
package com.brivivik.cocosales.barcode.devices;

import android.content.Context;
import android.os.Bundle;

import com.brivivik.cocosales.barcode.IBarcodeReader;
import com.brivivik.cocosales.barcode.IBarcodeResultListener;

import java.lang.ref.WeakReference;

public class Camera implements IBarcodeReader {

  // Constants
  private static String TAG = Camera.class.getName();

  // Variables
  private WeakReference<Context> ctx;
  private IBarcodeResultListener barcodeResultListener;

  @Override
  public void onCreate(WeakReference<Context> ctx, Bundle savedInstanceState, IBarcodeResultListener barcodeResultListener)
  {

    this.ctx = ctx;
    this.barcodeResultListener = barcodeResultListener;
  }

  @Override
  public void onResume()
  {

  }

  @Override
  public void onPause()
  {

  }

  @Override
  public void onDestroy()
  {

    // Clearing these references lets the context and listener be collected after the owning screen
    // ends.
    this.ctx = null;
    this.barcodeResultListener = null;
  }

  @Override
  public void onStart()
  {

  }

  @Override
  public void onStop()
  {

  }
}
