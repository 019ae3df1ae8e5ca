/*
 * Picks a hardware barcode reader from the device model in Build.MODEL and tells callers whether
 * such a scanner exists. getInstance returns the stored reader if one is set, otherwise a new
 * EDA50K or UnitechEA300 for the listed models and null for any other model. isEnabled and
 * isNativeCamera test the same four names, so they always return opposite values.
 */
package com.brivivik.cocosales.barcode;

import android.os.Build;

import com.brivivik.cocosales.barcode.devices.EDA50K;
import com.brivivik.cocosales.barcode.devices.UnitechEA300;

import java.util.Arrays;

public class BarcodeReaderManager {

  // Variables
  static private IBarcodeReader barcodeReader = null;

  static public IBarcodeReader getInstance() {

    if (barcodeReader != null) {
      return barcodeReader;
    }
    else {
      if (Arrays.asList(new String[] {"EDA50K", "EDA60K", "T20E"}).indexOf(Build.MODEL) >= 0) {
        return new EDA50K();
      }
      else if (Arrays.asList(new String[] {"EA300"}).indexOf(Build.MODEL) >= 0) {
        return new UnitechEA300();
      }
    }

    return null;
  }

  static public boolean isEnabled() {

    return Arrays.asList(new String[] {"EA300", "EDA50K", "EDA60K", "T20E"}).indexOf(Build.MODEL) >= 0;
  }

  static public boolean isNativeCamera() {

    return Arrays.asList(new String[] {"EA300", "EDA50K", "EDA60K", "T20E"}).indexOf(Build.MODEL) < 0;
  }
}
