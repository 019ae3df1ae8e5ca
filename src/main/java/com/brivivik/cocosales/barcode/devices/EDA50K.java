package com.brivivik.cocosales.barcode.devices;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brivivik.cocosales.barcode.IBarcodeReader;
import com.brivivik.cocosales.barcode.IBarcodeResultListener;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class EDA50K implements BarcodeReader.BarcodeListener, IBarcodeReader {

  // Constants
  private static String TAG = EDA50K.class.getName();

  // Variables
  private WeakReference<Context> ctx;
  private AidcManager manager;
  private BarcodeReader barcodeReader;
  private IBarcodeResultListener barcodeResultListener;

  // HHP EDA50K
  @Override
  public void onCreate(WeakReference<Context> ctx, Bundle savedInstanceState, IBarcodeResultListener barcodeResultListener)
  {
    // Save vars
    this.ctx = ctx;
    this.barcodeResultListener = barcodeResultListener;

    if (manager == null) {
      // create the AidcManager providing a Context and a
      // CreatedCallback implementation.
      AidcManager.create(ctx.get(), new AidcManager.CreatedCallback() {

        @Override
        public void onCreated(AidcManager aidcManager) {

          manager = aidcManager;
          barcodeReader = manager.createBarcodeReader();
          if (barcodeReader != null)
          {
            // register bar code event listener
            barcodeReader.addBarcodeListener(EDA50K.this);
            try {
              barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
            }
            catch (UnsupportedPropertyException e) {
              String errMsg = "Failed to apply properties to barcode reader";
              Toast.makeText(ctx.get(), errMsg, Toast.LENGTH_SHORT).show();
            }
            ///////////////
            HashMap<String, Object> properties = new HashMap<String, Object>();
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_UPCA_NUMBER_SYSTEM_TRANSMIT", true);
            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DEC_EAN8_ENABLED", true);
            ////////////////
            properties.put("DEC_AZTEC_ENABLED", false);
            properties.put("DEC_CODABAR_ENABLED", false);
            properties.put("DEC_I25_ENABLED", false);
            properties.put("DEC_PDF417_ENABLED", false);
            ////////////////////
            properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_CODE39_MAX_LENGTH", 48);
            properties.put("DEC_WINDOW_MODE", true);
            properties.put("NTF_BAD_READ_ENABLED", false);
            properties.put("DPR_LAUNCH_BROWSER", false);
            // Aplicar nuestras propiedades
            barcodeReader.setProperties(properties);
            //////////////
            // claim scanner
            claim();
          }
        }
      });
    }
  }

  // When the scanner successfully reads a barcode this event will be triggered
  @Override
  public void onBarcodeEvent(BarcodeReadEvent event) {

    Log.d(TAG + " - Barcode: ", event.getBarcodeData());
    if (this.barcodeResultListener != null)
    {
      this.barcodeResultListener.onBarcodeReadEvent(event.getBarcodeData());
    }
  }

  // When the scanner fails to read a barcode this error event will be triggered
  @Override
  public void onFailureEvent(BarcodeFailureEvent event) {

    Log.i(TAG, "Error reading barcode.");
    if (this.barcodeResultListener != null)
    {
      this.barcodeResultListener.onBarcodeFailureEvent(0, event.getTimestamp() + ": Error reading barcode.");
    }
  }

  @Override
  public void onResume() {

    // When our activity resumes, we acquire a claim to the scanner so we can
    // interact with it.
    if (barcodeReader != null) {
      try {
        barcodeReader.claim();
      }
      catch (ScannerUnavailableException e) {
        Log.e(TAG, e.getMessage());
      }
    }
  }

  @Override
  public void onPause() {

    // When our activity pauses, we release the claim to the scanner since we're
    // no longer interacting with it.
    if (barcodeReader != null) {
      // release the scanner claim so we don't get any scanner
      // notifications while paused.
      barcodeReader.release();
    }
  }

  private void claim() {
    // Obtain a claim to the barcode reader hardware.
    if (barcodeReader != null) {
      try {
        barcodeReader.claim();
        Log.d(TAG, "Claim OK");
      }
      catch (ScannerUnavailableException e) {

        Log.e(TAG, e.getMessage());
      }
    }
    else
    {
      Log.e(TAG, "Barcode reader not opened");
    }
  }

  @Override
  public void onDestroy()
  {

    if (barcodeReader != null) {
      // close BarcodeReader to clean up resources.
      barcodeReader.close();
      barcodeReader = null;
    }

    if (manager != null) {
      // close AidcManager to disconnect from the scanner service.
      manager.close();
    }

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
