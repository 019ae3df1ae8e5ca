package com.brivivik.cocosales.barcode;

/**
 * Receives either decoded barcode text or a failure reason code with a message.
 */
public interface IBarcodeResultListener {

  void onBarcodeReadEvent(String barcodeData);

  void onBarcodeFailureEvent(int reason, String message);
}
