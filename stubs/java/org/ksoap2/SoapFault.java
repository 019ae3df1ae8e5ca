package org.ksoap2;

import java.io.IOException;

/** Stand-in for ksoap2's SOAP fault (see SoapEnvelope): the fault a server answered with. */
public class SoapFault extends IOException {

	public String faultcode;
	public String faultstring;

	@Override
	public String getMessage() {
		return faultstring;
	}
}
