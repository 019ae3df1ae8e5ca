package com.valrotia.mobile.context;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds the application context from an asset such as valrotiaContext.xml:
 *
 * <pre>
 * &lt;context&gt;
 *   &lt;entry id="key" class="a.b.Class"&gt;
 *     &lt;param name="name"&gt;text&lt;/param&gt;
 *     &lt;param name="timeout" type="int"&gt;30000&lt;/param&gt;
 *     &lt;param name="databasePath" type="datadir"&gt;databases/&lt;/param&gt;
 *     &lt;param name="datasource" ref="otherKey"/&gt;
 *   &lt;/entry&gt;
 * &lt;/context&gt;
 * </pre>
 *
 * Each entry is created in file order with new Class(Hashtable&lt;Object, Object&gt; params); a ref
 * names an entry created before it, type int gives an Integer, and type datadir a path under the
 * application's data folder.
 */
public class ContextParser {

	private static Context applicationContext;

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static Hashtable<String, Object> parse(Context context, String path) {
		applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Hashtable<String, Object> entries = new Hashtable<String, Object>();
		try (InputStream input = applicationContext.getAssets().open(path)) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
			NodeList entryNodes = doc.getElementsByTagName("entry");
			for (int i = 0; i < entryNodes.getLength(); i++) {
				Element entry = (Element) entryNodes.item(i);
				Hashtable<Object, Object> params = new Hashtable<Object, Object>();
				NodeList paramNodes = entry.getElementsByTagName("param");
				for (int j = 0; j < paramNodes.getLength(); j++) {
					Element param = (Element) paramNodes.item(j);
					String type = param.getAttribute("type");
					String text = param.getTextContent().trim();
					Object value;
					if (param.hasAttribute("ref")) {
						value = entries.get(param.getAttribute("ref"));
					} else if ("int".equals(type)) {
						value = Integer.valueOf(text);
					} else if ("datadir".equals(type)) {
						value = applicationContext.getApplicationInfo().dataDir + "/" + text;
					} else {
						value = text;
					}
					if (value != null) {
						params.put(param.getAttribute("name"), value);
					}
				}
				Object instance = Class.forName(entry.getAttribute("class"))
						.getConstructor(Hashtable.class).newInstance(params);
				entries.put(entry.getAttribute("id"), instance);
			}
		} catch (Exception e) {
			Log.e(ContextParser.class.getName(), "Error parsing " + path, e);
			throw new IllegalStateException("Error parsing " + path, e);
		}
		return entries;
	}
}
