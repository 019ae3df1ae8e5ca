package com.honeywell.aidc;

/** Stand-in for the AIDC failure event (see AidcManager). */
public class BarcodeFailureEvent {

	private final String timestamp = String.valueOf(System.currentTimeMillis());

	public String getTimestamp() {
		return timestamp;
	}
}
