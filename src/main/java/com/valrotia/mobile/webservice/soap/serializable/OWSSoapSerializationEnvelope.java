/*
 * A ksoap2 envelope that registers extra marshallers on construction. It also replaces the reading
 * of KvmSerializable objects so that each child element is matched by name against the object's
 * properties. This lets the union-style classes switch their mode from the element they receive,
 * and any element that matches no property stops the parse.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import com.valrotia.mobile.webservice.soap.marshal.MarshalDouble;
import com.valrotia.mobile.webservice.soap.marshal.MarshalInteger;

import java.io.IOException;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OWSSoapSerializationEnvelope extends SoapSerializationEnvelope {

	public OWSSoapSerializationEnvelope(int version) {
		super(version);
		// Runs after the base constructor, so the mappings exist before the envelope is used.
		this.registerTypes();
	}

	// Cycles through the property indexes, passing the element name in info so the object can pick the matching property
	@Override
    protected void readSerializable(XmlPullParser parser, KvmSerializable obj) throws IOException, XmlPullParserException {
        int cnt = obj.getPropertyCount();
        PropertyInfo info = new PropertyInfo();
        // Starts at -1 so the first increment lands on 0. It is kept across elements, so the
        // search for each element resumes after the last matched index, which suits properties
        // that arrive in order.
        int counter = -1;
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            String name = parser.getName();
            int i = cnt;
            // Tries at most cnt indexes, wrapping to 0. For example, with cnt 2 and counter 1, the
            // next element tries index 0 and then index 1.
            for (; i != 0; --i) {
                if (++counter >= cnt) {
                    counter = 0;
                }

				// Reset before every call because getPropertyInfo overwrites info.name, and the
				// union classes read it to choose their mode.
				info.name = name;
                
                obj.getPropertyInfo(counter, properties, info);
                // Accepts a property with no namespace and the same name, an unnamed property at
                // index 0, or one whose name and namespace both equal the element's.
                if ((info.namespace == null && name.equals(info.name))
                		|| (info.name == null && counter == 0)
                        || (name.equals(info.name) && parser.getNamespace().equals(info.namespace))) {
                    // The info just filled is passed to read, so the value is deserialized as the
                    // type the object reported.
                    obj.setProperty(counter, read(parser, obj, counter, null, null, info));
                    break;
                }
            }
            // i reaches 0 only when no index matched, so an undeclared element aborts parsing.
            if (i == 0) {
                throw new RuntimeException("Unknown Property: " + name);
            }
        }
        // Checks that the parser now stands on the closing tag of the object.
        parser.require(XmlPullParser.END_TAG, null, null);
    }

	protected void registerTypes() {
		// Each register call adds its type mappings to this envelope.
		new MarshalDouble().register(this);
		new MarshalFloat().register(this);
		new MarshalInteger().register(this);
	}

}
