package org.ksoap2.serialization;

/** Stand-in for ksoap2's simple value (see org.ksoap2.SoapEnvelope): the text of an element of no mapped type. */
public class SoapPrimitive {

	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
