package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** Stand-in for ksoap2's float marshal (see org.ksoap2.SoapEnvelope): xsd float as Float. */
public class MarshalFloat implements Marshal {

	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		return Float.valueOf(parser.nextText());
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		writer.text(instance.toString());
	}

	@Override
	public void register(SoapSerializationEnvelope envelope) {
		// Maps only xsd float, unlike ksoap2, which also maps double and decimal here.
		envelope.addMapping(envelope.xsd, "float", Float.class, this);
	}
}
