package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * Stand-in for ksoap2's serializable contract (see org.ksoap2.SoapEnvelope): an object that the
 * envelope writes and reads property by property, each under the name its PropertyInfo gives.
 */
public interface KvmSerializable {

	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
