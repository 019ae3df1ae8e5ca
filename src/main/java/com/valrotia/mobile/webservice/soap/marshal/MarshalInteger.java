/*
 * A ksoap2 marshaller that maps the XML Schema "integer" type to Integer: once registered on an
 * envelope, incoming element text is parsed into an Integer and outgoing values are written with
 * toString().
 */
package com.valrotia.mobile.webservice.soap.marshal;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalInteger implements Marshal {

	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		// Trimming lets whitespace around the digits pass; any other non-numeric text, or a number
		// outside the int range, throws NumberFormatException.
		return Integer.parseInt(parser.nextText().trim());
	}

	@Override
	public void register(SoapSerializationEnvelope cm) {
		// Only the xsd "integer" name is mapped, so other integer type names are not handled by
		// this marshaller.
		cm.addMapping(cm.xsd, "integer", Integer.class, this);
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object obj) throws IOException {
		writer.text(obj.toString());
	}

}
