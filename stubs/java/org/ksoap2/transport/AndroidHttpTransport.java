package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for ksoap2's HTTP transport (see org.ksoap2.SoapEnvelope): posts the envelope to the
 * URL with its SOAPAction and reads the reply (a fault comes with status 500) into it. With debug
 * on, requestDump and responseDump keep both texts.
 */
public class AndroidHttpTransport {

	public boolean debug;
	public String requestDump;
	public String responseDump;
	private final String url;

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		XmlSerializer writer = factory.newSerializer();
		writer.setOutput(request, "UTF-8");
		envelope.write(writer);
		writer.flush();
		requestDump = debug ? request.toString("UTF-8") : null;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// This stub wraps the action in quotes, so a null action is sent as "null". ksoap2 sends
		// the action as given, and sends an empty quoted pair for null.
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try (OutputStream out = connection.getOutputStream()) {
			request.writeTo(out);
		}
		byte[] response;
		try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			response = in.readAllBytes();
		} finally {
			connection.disconnect();
		}
		responseDump = debug ? new String(response, StandardCharsets.UTF_8) : null;

		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new ByteArrayInputStream(response), null);
		envelope.parse(parser);
	}
}
