/*
 * Converts between plain Java values (Vector, Hashtable, SearchValue and scalars) and the OWS wire
 * types used for SOAP, in both directions. Outbound, vector2WSFormat and hashtable2WSFormat wrap
 * each element with fillComplexData, which turns a scalar into an OWSBasicData holding its class
 * name and toString text and nests values that are already OWS structures. An empty collection
 * becomes a generic marker that carries only a class name. Inbound, listOWSComplexData2Hashtable,
 * listOWSDoubleData2Hashtable and owsEntityResult2EntityResult walk the tree recursively and
 * rebuild scalars through value2ObjectDependsOnType, which picks a parser from the recorded class
 * name. All methods are static and share no state.
 */
package com.valrotia.mobile.webservice.soap.serializable;

import com.valrotia.mobile.SearchValue;
import com.valrotia.mobile.db.entity.EntityResult;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*
 * This class accumulates different static utility methods
 */
public class OWSUtils {

	/**
	 * Returns an OWSVectorData, which is itself a List of OWSComplexData. A null argument gives
	 * null because instanceof is false for null. An empty vector gives a vector holding only the
	 * "java.util.Vector" generic marker. Otherwise each element is wrapped in order by
	 * fillComplexData. A nested Vector element is treated there as a List, so only its
	 * OWSComplexData and OWSDoubleData items are carried over.
	 */
	@SuppressWarnings("rawtypes")
	public static List<OWSComplexData> vector2WSFormat(Vector<Object> v) {
		if (!(v instanceof Vector)) {
			return null;
		}
		OWSVectorData resultVector = new OWSVectorData();
		if (v.isEmpty()) {
			OWSGenericData genericData = new OWSGenericData();
			genericData.setClassName("java.util.Vector");
			resultVector.setGeneric(genericData);
		} else {
			List complexData = new ArrayList();
			int size = v.size();
			for (int i = 0; i < size; i++) {
				Object element = v.elementAt(i);
				if (element == null) {
					element = null;
				}
				OWSComplexData owsElement = fillComplexData(new OWSComplexData(), element);
				resultVector.getComplex().add(owsElement);
			}
		}
		return resultVector;
	}

	/**
	 * A null argument gives null, and an empty table gives only the "java.util.Hashtable" generic
	 * marker. Otherwise each entry becomes one OWSDoubleData pair, with the key and the value each
	 * wrapped by fillComplexData. Pairs follow the Hashtable's key enumeration order, not
	 * insertion order.
	 */
	public static OWSHashData hashtable2WSFormat(Hashtable<Object, Object> h) {
		if (!(h instanceof Hashtable)) {
			return null;
		}
		OWSHashData hashtable = new OWSHashData();
		if (h.isEmpty()) {
			OWSGenericData genericData = new OWSGenericData();
			genericData.setClassName("java.util.Hashtable");
			hashtable.setGeneric(genericData);
		} else {
			// The pair list must exist before getDouble().add is called in the loop below.
			hashtable.setDouble(new OWSDoubleVector());
			Enumeration<Object> keys = h.keys();
			while (keys.hasMoreElements()) {
				OWSDoubleData doubleElement = new OWSDoubleData();
				Object key = keys.nextElement();
				Object value = h.get(key);
				// A SearchValue is replaced by its generic record first, so fillComplexData stores
				// it through setGenericData instead of reducing it to toString text.
				if (value instanceof SearchValue) {
					value = createOWSSearchValue(value);
				}
				OWSComplexData keyElement = fillComplexData(new OWSComplexData(), key);
				OWSComplexData valueElement = fillComplexData(new OWSComplexData(), value);
				doubleElement.setKey(keyElement);
				doubleElement.setValue(valueElement);
				hashtable.getDouble().add(doubleElement);
			}
		}
		return hashtable;
	}

	/**
	 * Fills element according to the runtime type of object. The order of the checks matters.
	 * Basic and generic data are stored as they are. Lists and OWSVectorData have their items
	 * copied into complexData or doubleData. An OWSHashData has its pairs copied into doubleData,
	 * unless it is the generic empty marker. Anything else becomes basic data. The complexData and
	 * doubleData vectors are created only when the first item of that kind arrives, so they stay
	 * null when no such item exists. Returns the same element it was given.
	 */
	public static OWSComplexData fillComplexData(OWSComplexData element, Object object) {
		if (object instanceof OWSBasicData) {
			element.setBasicData((OWSBasicData) object);
		} else if (object instanceof OWSGenericData) {
			element.setGenericData((OWSGenericData) object);
		} else if ((object instanceof List) || (object instanceof OWSVectorData)) {
			// OWSVectorData extends Vector, so it already matches the List test, and its
			// getComplex returns the object itself. Both arms therefore iterate the same items.
			// Items of any other type are skipped without notice.
			Iterator<OWSComplexData> it = (object instanceof List ? ((List<OWSComplexData>) object).iterator()
					: ((OWSVectorData) object).getComplex().iterator());
			while (it.hasNext()) {
				Object elementOwsComplexData = it.next();
				if (elementOwsComplexData instanceof OWSComplexData) {
					if (element.getComplexData() == null) {
						element.setComplexData(new OWSComplexDataVector());
					}
					element.getComplexData().add((OWSComplexData) elementOwsComplexData);
				}
				if (elementOwsComplexData instanceof OWSDoubleData) {
					if (element.getDoubleData() == null) {
						element.setDoubleData(new OWSDoubleDataVector());
					}
					element.getDoubleData().add((OWSDoubleData) elementOwsComplexData);
				}
			}
		} else if (object instanceof OWSHashData) {
			OWSHashData h = (OWSHashData) object;
			// A non-null generic part marks a table that was empty when it was sent, so no pairs
			// are copied and only the marker is passed on.
			if (h.getGeneric() == null) {
				Iterator<OWSDoubleData> it2 = h.getDouble().iterator();
				while (it2.hasNext()) {
					Object elementOwsDoubleData = it2.next();
					if (elementOwsDoubleData instanceof OWSComplexData) {
						if (element.getComplexData() == null) {
							element.setComplexData(new OWSComplexDataVector());
						}
						element.getComplexData().add((OWSComplexData) elementOwsDoubleData);
					}
					if (elementOwsDoubleData instanceof OWSDoubleData) {
						if (element.getDoubleData() == null) {
							element.setDoubleData(new OWSDoubleDataVector());
						}
						element.getDoubleData().add((OWSDoubleData) elementOwsDoubleData);
					}
				}
			} else {
				element.setGenericData(h.getGeneric());
			}
		} else {
			// Fallback for scalars. For example, Integer 5 becomes className "java.lang.Integer"
			// with value "5", which value2ObjectDependsOnType can parse back on the way in.
			OWSBasicData basic = new OWSBasicData();
			basic.setClassName(object.getClass().getName());
			basic.setValue(object.toString());
			element.setBasicData(basic);
		}
		return element;
	}

	/**
	 * Returns null for anything that is not a SearchValue, including null. The result is a generic
	 * record whose complexData holds the condition first and then the value. When the value is
	 * null, the second entry is left out, so the list has one item.
	 */
	public static OWSGenericData createOWSSearchValue(Object v) {
		if (!(v instanceof SearchValue)) {
			return null;
		}
		SearchValue sv = (SearchValue) v;
		// The condition is boxed to Integer so that it is written as "java.lang.Integer" basic
		// data.
		Integer condition = new Integer(sv.getCondition());
		OWSComplexData conditionElement = fillComplexData(new OWSComplexData(), condition);

		OWSComplexData valueElement = null;

		Object value = (sv.getValue());
		if (value != null) {
			// A Vector value is converted first so that its elements are nested as complex data
			// rather than flattened into a single toString.
			if (value instanceof Vector) {
				value = vector2WSFormat((Vector) value);
			}
			valueElement = fillComplexData(new OWSComplexData(), value);
		}

		OWSGenericData owsGeneric = new OWSGenericData();
		owsGeneric.setClassName("com.valrotia.gui.SearchValue");
		owsGeneric.setComplexData(new OWSComplexDataVector());
		owsGeneric.getComplexData().add(conditionElement);
		if (valueElement != null) {
			owsGeneric.getComplexData().add(valueElement);
		}
		return owsGeneric;
	}

	/**
	 * Returns a Vector with one entry per input item, in order. A null list gives an empty Vector.
	 * For each item, basic data is checked first, then non-empty complexData (recursing into a
	 * nested Vector), then non-empty doubleData (a nested Hashtable). An item with none of these
	 * adds a null placeholder.
	 */
	public static Vector<Object> listOWSComplexData2Hashtable(List<OWSComplexData> list) {
		Vector<Object> result = new Vector<Object>();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				OWSComplexData owsComplexData = list.get(i);

				if (owsComplexData.getBasicData() != null) {
					OWSBasicData ows = owsComplexData.getBasicData();
					Object element = value2ObjectDependsOnType(ows.getClassName(), ows.getValue());
					// Basic data whose type is unknown or unparseable decodes to null and is not
					// added, so later entries move up one position, unlike the null placeholder
					// below.
					if (element != null) {
						result.add(element);
					}
				} else if ((owsComplexData.getComplexData() != null) && (owsComplexData.getComplexData().size() != 0)) {
					Vector<Object> element = listOWSComplexData2Hashtable(owsComplexData.getComplexData());
					if (element != null) {
						result.add(element);
					}
				} else if ((owsComplexData.getDoubleData() != null) && (owsComplexData.getDoubleData().size() != 0)) {
					Hashtable<Object, Object> element = listOWSDoubleData2Hashtable(owsComplexData.getDoubleData());
					if (element != null) {
						result.add(element);
					}
				} else {
					result.add(null);
				}

			}
		}
		return result;
	}

	/**
	 * Rebuilds a Hashtable from pairs, decoding the key and the value with the same precedence:
	 * basic, then complex, then double data. Pairs with a missing side, or a side that decodes to
	 * null, are skipped, because Hashtable rejects null keys and values. When two pairs decode to
	 * equal keys, the later pair wins. A null list gives an empty table.
	 */
	@SuppressWarnings("rawtypes")
	public static Hashtable<Object, Object> listOWSDoubleData2Hashtable(List<OWSDoubleData> list) {
		Hashtable<Object, Object> result = new Hashtable<Object, Object>();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				OWSDoubleData owsDoubleData = list.get(i);
				OWSComplexData ows_key = owsDoubleData.getKey();
				OWSComplexData ows_value = owsDoubleData.getValue();
				if ((ows_key != null) && (ows_value != null)) {
					Object key = null;
					if (ows_key.getBasicData() != null) {
						OWSBasicData aux = ows_key.getBasicData();
						key = value2ObjectDependsOnType(aux.getClassName(), aux.getValue());
					} else if ((ows_key.getComplexData() != null) && (ows_key.getComplexData().size() != 0)) {
						key = listOWSComplexData2Hashtable(ows_key.getComplexData());
					} else if ((ows_key.getDoubleData() != null) && (ows_key.getDoubleData().size() != 0)) {
						key = listOWSDoubleData2Hashtable(ows_key.getDoubleData());
					}
					Object value = null;
					if (ows_value.getBasicData() != null) {
						OWSBasicData aux = ows_value.getBasicData();
						value = value2ObjectDependsOnType(aux.getClassName(), aux.getValue());
					} else if ((ows_value.getComplexData() != null) && (ows_value.getComplexData().size() != 0)) {
						value = listOWSComplexData2Hashtable(ows_value.getComplexData());
					} else if ((ows_value.getDoubleData() != null) && (ows_value.getDoubleData().size() != 0)) {
						value = listOWSDoubleData2Hashtable(ows_value.getDoubleData());
					}
					if ((key != null) && (value != null)) {
						result.put(key, value);
					}
				}
			}
		}
		return result;
	}

	/**
	 * A null argument gives an empty EntityResult. Otherwise the code and message are copied
	 * first, so they are kept even when the data turns out to be empty. The data pairs are then
	 * read by index and decoded with the same rules as listOWSDoubleData2Hashtable.
	 */
	public static EntityResult owsEntityResult2EntityResult(OWSEntityResult ser) {
		EntityResult resultDB = new EntityResult();
		if (ser != null) {
			resultDB.setCode(ser.getCode());
			resultDB.setMessage(ser.getMessage());
			OWSHashData owsHashtable = ser.getData();
			// A generic marker means an empty table was sent, so the result is returned with no
			// entries.
			if (owsHashtable.getGeneric() != null) {
				return resultDB;
			}
			for (int i = 0; i < owsHashtable.size(); i++) {
				OWSDoubleData owsDoubleData = owsHashtable.get(i);
				OWSComplexData ows_key = owsDoubleData.getKey();
				OWSComplexData ows_value = owsDoubleData.getValue();
				if ((ows_key != null) && (ows_value != null)) {
					Object key = null;
					if (ows_key.getBasicData() != null) {
						OWSBasicData aux = ows_key.getBasicData();
						key = value2ObjectDependsOnType(aux.getClassName(), aux.getValue());
					} else if ((ows_key.getComplexData() != null) && (ows_key.getComplexData().size() != 0)) {
						key = listOWSComplexData2Hashtable(ows_key.getComplexData());
					} else if ((ows_key.getDoubleData() != null) && (ows_key.getDoubleData().size() != 0)) {
						key = listOWSDoubleData2Hashtable(ows_key.getDoubleData());
					}
					Object value = null;
					if (ows_value.getBasicData() != null) {
						OWSBasicData aux = ows_value.getBasicData();
						value = value2ObjectDependsOnType(aux.getClassName(), aux.getValue());
					} else if ((ows_value.getComplexData() != null) && (ows_value.getComplexData().size() != 0)) {
						value = listOWSComplexData2Hashtable(ows_value.getComplexData());
					} else if ((ows_value.getDoubleData() != null) && (ows_value.getDoubleData().size() != 0)) {
						value = listOWSDoubleData2Hashtable(ows_value.getDoubleData());
					}
					if ((key != null) && (value != null)) {
						resultDB.put(key, value);
					}
				}
			}
		}
		return resultDB;
	}

	/**
	 * Matches the class name case-insensitively, in the fixed order shown, and returns the parsed
	 * value. For example, ("java.lang.Double", "2.5") gives Double 2.5. A null class name gives
	 * null silently. An unknown name is logged and also gives null. Parse errors thrown by the
	 * number, time and timestamp parsers reach the caller. Only the URL parser catches its own
	 * failure.
	 */
	protected static Object value2ObjectDependsOnType(String className, String value) {
		if (isString(className)) {
			return value2String(value);
		} else if (isInteger(className)) {
			return value2Integer(value);
		} else if (isBoolean(className)) {
			return value2Boolean(value);
		} else if (isDouble(className)) {
			return value2Double(value);
		} else if (isBigDecimal(className)) {
			return value2BigDecimal(value);
		} else if (isFloat(className)) {
			return value2Float(value);
		} else if (isLong(className)) {
			return value2Long(value);
		} else if (isShort(className)) {
			return value2Short(value);
		} else if (isByte(className)) {
			return value2Byte(value);
		} else if (isCharacter(className)) {
			return value2Character(value);
		} else if (isByteArray(className)) {
			return value2ByteArray(value);
		} else if (isDate(className)) {
			return value2Date(value);
		} else if (isTime(className)) {
			return value2Time(value);
		} else if (isTimestamp(className)) {
			return value2Timestamp(value);
		} else if (isURL(className)) {
			return value2URL(value);
		} else if (className != null) {
			printErrorParsingInformation(className, value);
		}
		return null;
	}

	protected static boolean isString(String className) {
		return "java.lang.String".equalsIgnoreCase(className);
	}

	protected static boolean isInteger(String className) {
		return "java.lang.Integer".equalsIgnoreCase(className);
	}

	protected static boolean isDouble(String className) {
		return "java.lang.Double".equalsIgnoreCase(className);
	}

	protected static boolean isFloat(String className) {
		return "java.lang.Float".equalsIgnoreCase(className);
	}

	protected static boolean isShort(String className) {
		return "java.lang.Short".equalsIgnoreCase(className);
	}

	protected static boolean isLong(String className) {
		return "java.lang.Long".equalsIgnoreCase(className);
	}

	private static boolean isBigDecimal(String className) {
		return "java.math.BigDecimal".equalsIgnoreCase(className);
	}

	protected static boolean isCharacter(String className) {
		return "java.lang.Character".equalsIgnoreCase(className);
	}

	protected static boolean isByte(String className) {
		return "java.lang.Byte".equalsIgnoreCase(className);
	}

	protected static boolean isBoolean(String className) {
		return "java.lang.Boolean".equalsIgnoreCase(className);
	}

	/**
	 * "[B" is the JVM class name of byte[], as getClass().getName() reports it. "ByteArray" is
	 * accepted as an alternative spelling.
	 */
	protected static boolean isByteArray(String className) {
		if ("[B".equalsIgnoreCase(className)) {
			return true;
		}
		if ("ByteArray".equalsIgnoreCase(className)) {
			return true;
		}
		return false;
	}

	protected static boolean isDate(String className) {
		return "java.sql.Date".equalsIgnoreCase(className);
	}

	protected static boolean isTime(String className) {
		return "java.sql.Time".equalsIgnoreCase(className);
	}

	protected static boolean isTimestamp(String className) {
		return "java.sql.Timestamp".equalsIgnoreCase(className);
	}

	protected static boolean isURL(String className) {
		return "java.net.URL".equalsIgnoreCase(className);
	}

	protected static String value2String(String value) {
		return new String(value);
	}

	protected static Integer value2Integer(String value) {
		return new Integer(value);
	}

	protected static Double value2Double(String value) {
		return new Double(value);
	}

	protected static Float value2Float(String value) {
		return new Float(value);
	}

	protected static Short value2Short(String value) {
		return new Short(value);
	}

	protected static Long value2Long(String value) {
		return new Long(value);
	}

	protected static Object value2BigDecimal(String value) {
		return new BigDecimal(value);
	}

	/**
	 * Only the first character is kept. An empty string throws StringIndexOutOfBoundsException.
	 */
	protected static Character value2Character(String value) {
		return new Character(value.charAt(0));
	}

	protected static Byte value2Byte(String value) {
		return new Byte(value);
	}

	/**
	 * Gives true only for "true" in any letter case. Any other text, including null, gives false
	 * rather than an exception.
	 */
	protected static Boolean value2Boolean(String value) {
		return new Boolean(value);
	}

	/**
	 * Encodes with the platform default charset.
	 */
	protected static byte[] value2ByteArray(String value) {
		return value.getBytes();
	}

	/**
	 * Uses the java.util.Date(String) parsing constructor, so the result is a java.util.Date even
	 * for the "java.sql.Date" class name. Text that cannot be parsed throws
	 * IllegalArgumentException.
	 */
	protected static Date value2Date(String value) {
		return new Date(value);
	}

	/**
	 * Time.valueOf expects hh:mm:ss, and Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f...].
	 * Other text throws IllegalArgumentException.
	 */
	protected static Time value2Time(String value) {
		return Time.valueOf(value);
	}

	protected static Timestamp value2Timestamp(String value) {
		return Timestamp.valueOf(value);
	}

	/**
	 * A malformed URL is reported on both stdout and stderr and decodes to null, so callers drop
	 * that entry.
	 */
	protected static URL value2URL(String value) {
		try {
			return new URL(value);
		} catch (MalformedURLException e) {
			System.out.println("VALROTIA WEB SERVICES: (WSUtils.java) The URL format is incorrect");
			System.err.println("VALROTIA WEB SERVICES: (WSUtils.java) The URL format is incorrect");
			return null;
		}
	}

	/**
	 * Writes to stdout only. The value line is printed only when both the class name and the value
	 * are non-null.
	 */
	protected static void printErrorParsingInformation(String className, String value) {
		System.out.println("");
		System.out.println("VALROTIA WEB SERVICES: (WSUtils.java) Some of the data types sent are not allowed");
		if (className != null) {
			System.out.println(
					"VALROTIA WEB SERVICES: (WSUtils.java) In this case, the invalid type sent is: " + className);
		}
		if ((className != null) && (value != null)) {
			System.out.println("VALROTIA WEB SERVICES: (WSUtils.java) which has the value: " + value);
		}
		System.out.println("VALROTIA WEB SERVICES: (WSUtils.java) Allowed data types are:");
		System.out.println("                             java.lang.Integer, java.lang.Double, java.lang.Float, java.lang.Short ");
		System.out.println("                             java.lang.Long, java.lang.Character, java.lang.Byte, java.lang.Boolean ");
		System.out.println("                             java.sql.Date, java.sql.Time, java.sql.Timestamp, java.net.URL, java.sql.Clob, java.sql.Blob ");
		System.out.println("                             and also byte[] writing ByteArray as its class in the field ValueType");
		System.out.println("");

	}

	/**
	 * Builds one Class per element, in the vector's order. Every element must be non-null, because
	 * getClass is called on each one.
	 */
	@SuppressWarnings("rawtypes")
	public static Class[] values2Class(Vector<Object> values) {
		Class[] result = new Class[values.size()];
		int size = values.size();
		for (int i = 0; i < size; i++) {
			result[i] = values.get(i).getClass();
		}
		return result;
	}

	/**
	 * Convert vector under {@link Object} array.
	 * 
	 * @param v
	 *            vector.
	 * @return Object array.
	 */
	public static Object[] vector2ObjectArray(Vector<Object> v) {
		// Copies by index, so the array keeps the vector's order and any null elements. An empty
		// vector gives a zero-length array.
		Object[] array = new Object[v.size()];
		int size = v.size();
		for (int i = 0; i < size; i++) {
			array[i] = v.get(i);
		}
		return array;
	}
}
