package android.device;

import android.device.scanner.configuration.Triggering;

/**
 * Stand-in for the scan service of Urovo/Unitech devices (EA300), which is not served here and
 * needs the device. The device broadcasts each decoded code as the intent
 * android.intent.ACTION_DECODE_DATA with the extras barcode (bytes), length and barcodeType; a
 * scan is that broadcast, sent to the app.
 */
public class ScanManager {

	public static final String ACTION_DECODE = "android.intent.ACTION_DECODE_DATA";

	private boolean open;
	private boolean decoding;
	private int outputMode;
	private Triggering triggerMode = Triggering.CONTINUOUS;

	public boolean openScanner() {
		open = true;
		return true;
	}

	public boolean closeScanner() {
		open = false;
		decoding = false;
		return true;
	}

	public boolean switchOutputMode(int mode) {
		outputMode = mode;
		return true;
	}

	public Triggering getTriggerMode() {
		return triggerMode;
	}

	public void setTriggerMode(Triggering mode) {
		triggerMode = mode;
	}

	public boolean startDecode() {
		decoding = open;
		return decoding;
	}

	public boolean stopDecode() {
		decoding = false;
		return true;
	}

	/** Parameter 200000 is the broadcast action of the decoded data, 200002 its extra. */
	public String[] getParameterString(int[] ids) {
		String[] values = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = ids[i] == 200000 ? ACTION_DECODE : ids[i] == 200002 ? "barcode" : null;
		}
		return values;
	}
}
