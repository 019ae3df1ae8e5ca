/*
 * Lets a type build an OWSoapable instance from a ksoap2 SoapObject response.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import org.ksoap2.serialization.SoapObject;

public interface OWSoapable {

	public OWSoapable getFromSoapResponse(SoapObject object);

}
