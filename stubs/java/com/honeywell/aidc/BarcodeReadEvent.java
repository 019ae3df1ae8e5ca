package com.honeywell.aidc;

/** Stand-in for the AIDC read event (see AidcManager). */
public class BarcodeReadEvent {

	private final String barcodeData;

	BarcodeReadEvent(String barcodeData) {
		this.barcodeData = barcodeData;
	}

	public String getBarcodeData() {
		return barcodeData;
	}
}
