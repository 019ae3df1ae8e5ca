/*
 * Drives a scanner through ScanManager and receives decoded data as broadcasts, passing each
 * barcode as text to the listener given in onCreate. onCreate stores the context and listener,
 * opens the scanner through initScanner when none is held, and starts decoding. initScanner needs
 * ctx set first, because it registers the receiver and reads the vibrator service through ctx.
 * onPause stops and closes the scanner, clears mScanManager and unregisters the receiver, while
 * onResume reopens it only when mScanManager is null. onDestroy only drops references.
 */
package com.brivivik.cocosales.barcode.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.device.scanner.configuration.Triggering;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.brivivik.cocosales.barcode.IBarcodeReader;
import com.brivivik.cocosales.barcode.IBarcodeResultListener;

import java.lang.ref.WeakReference;

public class UnitechEA300 implements IBarcodeReader {

  // Constants
  private static final String TAG = "UnitechEA300";
  private static final String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";

  // Variables
  private WeakReference<Context> ctx;
  private IBarcodeResultListener barcodeResultListener;

  private ScanManager mScanManager;
  private String barcodeStr;
  private Vibrator mVibrator;

  @Override
  public void onCreate(WeakReference<Context> ctx, Bundle savedInstanceState, IBarcodeResultListener barcodeResultListener)
  {

    this.ctx = ctx;
    this.barcodeResultListener = barcodeResultListener;

    if (mScanManager == null) {
      this.initScanner();
    }

    //make sure scanner is running
    mScanManager.startDecode();
  }

  public void initScanner() {

    mScanManager = new ScanManager();
    mScanManager.openScanner();
    mScanManager.switchOutputMode(0);

    if (mScanManager.getTriggerMode() != Triggering.HOST) {
      mScanManager.setTriggerMode(Triggering.HOST);
    }

    registerReceiver();
    mVibrator = (Vibrator)ctx.get().getSystemService(Context.VIBRATOR_SERVICE);
  }

  @Override
  public void onDestroy()
  {

    this.ctx = null;
    this.barcodeResultListener = null;
    this.mScanManager = null;
    this.mVibrator = null;
  }

  @Override
  public void onStart()
  {

  }

  @Override
  public void onResume()
  {
    // onCreate has already opened the scanner and registered the receiver; registering it again
    // would deliver every scan twice. After onPause it is opened again.
    if (mScanManager == null) {
      this.initScanner();
      mScanManager.startDecode();
    }
  }

  @Override
  public void onPause()
  {

    if (mScanManager != null) {
      mScanManager.stopDecode();
      mScanManager.closeScanner();
      // Nulling the field is what makes onResume open the scanner and register the receiver again.
      mScanManager = null;
    }

    unregisterReceiver();
  }

  @Override
  public void onStop()
  {

  }

  private void registerReceiver() {

    IntentFilter filter = new IntentFilter();

    // Intent action name and data tag parameters of the scanner
    int[] idbuf = new int[]{200000, 200002};
    String[] value_buf = mScanManager.getParameterString(idbuf);

    // When the scanner reports a null or empty action name, the receiver listens for SCAN_ACTION
    // instead.
    if (value_buf != null && value_buf[0] != null && !value_buf[0].equals("")) {
      filter.addAction(value_buf[0]);
    }
    else {
      filter.addAction(SCAN_ACTION);
    }

    ctx.get().registerReceiver(mScanReceiver, filter); // Do not forget to unregister the receiver!!!
  }

  private void unregisterReceiver() {

    ctx.get().unregisterReceiver(mScanReceiver);
  }

  /**
   * Reads the raw bytes and their length from the intent extras and decodes them with the platform
   * default charset; a missing length gives an empty string. Any exception, such as one caused by
   * a missing barcode array, goes to onBarcodeFailureEvent with the exception's message.
   */
  private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      try {
        byte[] barcode = intent.getByteArrayExtra("barcode");
        int barcodelen = intent.getIntExtra("length", 0);
        byte temp = intent.getByteExtra("barcodeType", (byte)0);
        Log.d(TAG, " Code type received: " + temp);

        barcodeStr = new String(barcode, 0, barcodelen);
        barcodeResultListener.onBarcodeReadEvent(barcodeStr);
      }
      catch (Exception e) {
        barcodeResultListener.onBarcodeFailureEvent(0, e.getMessage());
      }
    }
  };
}
