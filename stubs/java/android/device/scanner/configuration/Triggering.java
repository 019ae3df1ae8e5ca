package android.device.scanner.configuration;

/** Stand-in for the trigger modes of the Urovo/Unitech scan service (see android.device.ScanManager). */
public enum Triggering {
	HOST, CONTINUOUS, PULSE
}
