package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AIDC barcode reader (see AidcManager). It keeps the properties it is given and
 * delivers a scan to its listeners while it is claimed.
 */
public class BarcodeReader {

	public interface BarcodeListener {
		void onBarcodeEvent(BarcodeReadEvent event);

		void onFailureEvent(BarcodeFailureEvent event);
	}

	private static BarcodeReader claimed;

	private final List<BarcodeListener> listeners = new ArrayList<>();
	private final Map<String, Object> properties = new HashMap<>();

	public void addBarcodeListener(BarcodeListener listener) {
		listeners.add(listener);
	}

	public void setProperty(String name, String value) throws UnsupportedPropertyException {
		properties.put(name, value);
	}

	public void setProperties(Map<String, Object> values) {
		properties.putAll(values);
	}

	public void claim() throws ScannerUnavailableException {
		claimed = this;
	}

	public void release() {
		if (claimed == this) {
			claimed = null;
		}
	}

	public void close() {
		release();
		listeners.clear();
	}

	/**
	 * The scanner's trigger: the decoded data goes, as a BarcodeReadEvent, to the listeners of the
	 * claimed reader. Returns false when no reader is claimed.
	 */
	public static boolean scan(String data) {
		BarcodeReader reader = claimed;
		if (reader == null) {
			return false;
		}
		for (BarcodeListener listener : new ArrayList<>(reader.listeners)) {
			listener.onBarcodeEvent(new BarcodeReadEvent(data));
		}
		return true;
	}
}
