package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for ksoap2's SOAP envelope (ksoap2 is not served here; only what this project calls).
 * Writes a SOAP 1.1 envelope around bodyOut and reads the reply's body into bodyIn, a SoapFault
 * when the server answers with a fault.
 */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public Object bodyIn;
	public Object bodyOut;
	public int version;
	public String env = "http://schemas.xmlsoap.org/soap/envelope/";
	public String enc = "http://schemas.xmlsoap.org/soap/encoding/";
	public String xsd = "http://www.w3.org/2001/XMLSchema";
	public String xsi = "http://www.w3.org/2001/XMLSchema-instance";

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", xsi);
		writer.setPrefix("d", xsd);
		writer.setPrefix("c", enc);
		writer.setPrefix("v", env);
		writer.startTag(env, "Envelope");
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, env, "Envelope");
		if (parser.nextTag() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, env, "Body");
		parser.nextTag();
		if (env.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			SoapFault fault = new SoapFault();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if ("faultcode".equals(parser.getName())) {
					fault.faultcode = parser.nextText();
				} else if ("faultstring".equals(parser.getName())) {
					fault.faultstring = parser.nextText();
				} else {
					skip(parser);
				}
			}
			bodyIn = fault;
		} else {
			parseBody(parser);
		}
	}

	/** Moves the parser from a start tag to its end tag. */
	private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		for (int depth = 1; depth > 0;) {
			int event = parser.next();
			depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
		}
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut != null) {
			writer.text(bodyOut.toString());
		}
	}

	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = parser.nextText();
	}
}
