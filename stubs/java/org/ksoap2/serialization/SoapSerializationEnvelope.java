package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for ksoap2's serializing envelope (see org.ksoap2.SoapEnvelope). Writes the SoapObject
 * set with setOutputSoapObject, its KvmSerializable values property by property, simple values as
 * text with an xsi:type in the xsd namespace. Reads the reply as the classes mapped by xsi:type,
 * by the type the owner's PropertyInfo expects, or by element name; any other element becomes a
 * SoapObject when it has child elements, a SoapPrimitive when it has text.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Properties with no namespace of their own are written in their parent's namespace. */
	public boolean dotNet;
	protected Hashtable properties = new Hashtable();
	/** "{namespace}name" to Class, and Class to {namespace, name, Marshal}. */
	private final Hashtable<String, Class> classes = new Hashtable<String, Class>();
	private final Hashtable<Class, Object[]> names = new Hashtable<Class, Object[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void addMapping(String namespace, String name, Class clazz) {
		addMapping(namespace, name, clazz, null);
	}

	public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
		classes.put("{" + namespace + "}" + name, clazz);
		names.put(clazz, new Object[] { namespace, name, marshal });
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject body = (SoapObject) bodyOut;
		writer.startTag(body.getNamespace(), body.getName());
		writeValue(writer, body);
		writer.endTag(body.getNamespace(), body.getName());
	}

	private void writeElement(XmlSerializer writer, String namespace, String name, Object value) throws IOException {
		writer.startTag(namespace, name);
		if (value == null) {
			writer.attribute(xsi, "nil", "true");
		} else {
			writeValue(writer, value);
		}
		writer.endTag(namespace, name);
	}

	private void writeValue(XmlSerializer writer, Object value) throws IOException {
		if (value instanceof SoapObject) {
			SoapObject object = (SoapObject) value;
			for (PropertyInfo info : object.properties) {
				String namespace = info.namespace != null ? info.namespace : dotNet ? object.getNamespace() : "";
				writeElement(writer, namespace, info.name, info.value);
			}
		} else if (value instanceof KvmSerializable) {
			KvmSerializable object = (KvmSerializable) value;
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				object.getPropertyInfo(i, properties, info);
				writeElement(writer, info.namespace == null ? "" : info.namespace, info.name, object.getProperty(i));
			}
		} else {
			Object[] mapping = names.get(value.getClass());
			Marshal marshal = mapping == null ? null : (Marshal) mapping[2];
			String type = mapping != null ? (String) mapping[1] : value instanceof Integer ? "int"
					: value.getClass().getSimpleName().toLowerCase();
			writer.attribute(xsi, "type", "d:" + type);
			if (marshal != null) {
				marshal.writeInstance(writer, value);
			} else {
				writer.text(value.toString());
			}
		}
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = read(parser, null, -1, parser.getNamespace(), parser.getName(), new PropertyInfo());
	}

	/** Reads the element the parser is on, and leaves the parser on its end tag. */
	public Object read(XmlPullParser parser, Object owner, int index, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		String elementNamespace = parser.getNamespace();
		String elementName = parser.getName();
		if ("true".equals(parser.getAttributeValue(xsi, "nil"))) {
			parser.nextText();
			return null;
		}
		String type = parser.getAttributeValue(xsi, "type");
		Class clazz = null;
		if (type != null) {
			int colon = type.indexOf(':');
			clazz = classes.get("{" + (colon < 0 ? "" : parser.getNamespace(type.substring(0, colon))) + "}"
					+ type.substring(colon + 1));
		}
		if (clazz == null && expected != null && expected.type instanceof Class && expected.type != Object.class) {
			clazz = (Class) expected.type;
		}
		if (clazz == null) {
			clazz = classes.get("{" + elementNamespace + "}" + elementName);
		}
		Object[] mapping = clazz == null ? null : names.get(clazz);
		if (mapping != null && mapping[2] != null) {
			return ((Marshal) mapping[2]).readInstance(parser, elementNamespace, elementName, expected);
		}
		if (clazz == String.class) {
			return parser.nextText();
		}
		if (clazz != null && KvmSerializable.class.isAssignableFrom(clazz)) {
			KvmSerializable object;
			try {
				object = (KvmSerializable) clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new XmlPullParserException("Cannot create " + clazz.getName() + ": " + e);
			}
			readSerializable(parser, object);
			return object;
		}
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new SoapObject(elementNamespace, elementName);
				}
				String child = parser.getName();
				object.addProperty(child, read(parser, object, -1, null, child, new PropertyInfo()));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return object != null ? object : new SoapPrimitive(text.toString());
	}

	/**
	 * Reads each child element into the property whose PropertyInfo carries its name; the element
	 * name is passed in info.name, so an object can pick the property it stands for.
	 */
	protected void readSerializable(XmlPullParser parser, KvmSerializable obj) throws IOException, XmlPullParserException {
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			String name = parser.getName();
			for (int i = 0;; i++) {
				if (i >= obj.getPropertyCount()) {
					throw new XmlPullParserException("Unknown property: " + name);
				}
				PropertyInfo info = new PropertyInfo();
				info.name = name;
				obj.getPropertyInfo(i, properties, info);
				if (name.equals(info.name)) {
					obj.setProperty(i, read(parser, obj, i, null, null, info));
					break;
				}
			}
		}
	}
}
