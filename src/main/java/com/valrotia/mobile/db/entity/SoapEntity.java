/*
 * SoapEntity implements IEntity by sending each query, insert, update or delete as a SOAP 1.1
 * request to a remote service and turning the reply into an EntityResult. Every operation follows
 * the same path: it builds a SoapObject named after the operation, adds its inputs converted by
 * OWSUtils together with the session id, this entity's name and the current user, registers the
 * same type mappings, posts the envelope to the datasource URL and reads envelope.bodyIn. The two
 * fields set by init are the only state, and they are shared by all four operations. A datasource
 * must be present before any call, because each call reads its namespace and URL from it.
 */
package com.valrotia.mobile.db.entity;

import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.webservice.soap.SoapManager;
import com.valrotia.mobile.webservice.soap.serializable.OWSBasicData;
import com.valrotia.mobile.webservice.soap.serializable.OWSComplexData;
import com.valrotia.mobile.webservice.soap.serializable.OWSComplexDataVector;
import com.valrotia.mobile.webservice.soap.serializable.OWSDoubleData;
import com.valrotia.mobile.webservice.soap.serializable.OWSDoubleDataVector;
import com.valrotia.mobile.webservice.soap.serializable.OWSDoubleVector;
import com.valrotia.mobile.webservice.soap.serializable.OWSEntityResult;
import com.valrotia.mobile.webservice.soap.serializable.OWSGenericData;
import com.valrotia.mobile.webservice.soap.serializable.OWSHashData;
import com.valrotia.mobile.webservice.soap.serializable.OWSResponse;
import com.valrotia.mobile.webservice.soap.serializable.OWSUtils;
import com.valrotia.mobile.webservice.soap.serializable.OWSVectorData;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class SoapEntity implements IEntity {

	/**
	 * Key under which init expects the SoapManager in the parameters table.
	 */
	public static final String	DATASOURCE	= "datasource";		//$NON-NLS-1$
	/**
	 * Key under which init expects the entity name in the parameters table; that name is sent as
	 * the entityName property of every request.
	 */
	public static final String	ENTITY_NAME	= "entityName";		//$NON-NLS-1$

	/**
	 * Sent unchanged as the entityName parameter, so it must match a name the remote service
	 * knows; it is null if the key was absent.
	 */
	private String				entityName;
	/**
	 * Supplies both the XML namespace and the endpoint URL; it is read again on every call, so
	 * replacing it affects only later requests.
	 */
	private SoapManager			datasource;

	public SoapEntity(Hashtable<Object, Object> parameters) {
		init(parameters);
	}

	/**
	 * A missing key leaves the matching field null, and a value of the wrong type fails here with
	 * a ClassCastException; a null table fails with a NullPointerException.
	 */
	public void init(Hashtable<Object, Object> parameters) {
		this.datasource = (SoapManager) parameters.get(SoapEntity.DATASOURCE);
		this.entityName = (String) parameters.get(SoapEntity.ENTITY_NAME);
	}

	/**
	 * Later operations read their namespace and URL from this manager, so an operation already
	 * running keeps the values it has read.
	 */
	public void setDatasource(SoapManager datasource) {
		this.datasource = datasource;
	}

	public SoapManager getDatasource() {
		return this.datasource;
	}

	/**
	 * The request carries five properties in this order: keysValues as OWSHashData, av as
	 * OWSVectorData, sessionId, entityName and userName; the server's reply or fault is mapped to
	 * the returned EntityResult.
	 */
	@Override
	public EntityResult query(Hashtable<Object, Object> keysValues, List<Object> attributes, int sessionId)
			throws Exception {
		// This one namespace is used for the request element, each property, envelope.xsd, every
		// type mapping and the SOAPAction prefix, so all of them change together when the
		// datasource changes.
		String namespace = this.datasource.getNamespace();
		SoapObject soapReq = new SoapObject(namespace, "query");

		PropertyInfo pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("keysValues");
		pi.setType(OWSHashData.class);
		// The plain Hashtable is turned into the serializable form that the OWSHashData type
		// declared above expects.
		Object wsKeysValues = OWSUtils.hashtable2WSFormat(keysValues);
		pi.setValue(wsKeysValues);
		pi.setNamespace(namespace);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("av");
		pi.setType(OWSVectorData.class);
		// Copies the list because vector2WSFormat takes a Vector; a null attributes list throws a
		// NullPointerException here, before any network call.
		Vector<Object> wsAttributes = new Vector<Object>(attributes);
		pi.setValue(OWSUtils.vector2WSFormat(wsAttributes));
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("sessionId");
		// The int is autoboxed to an Integer, which matches the declared type.
		pi.setValue(sessionId);
		pi.setType(Integer.class);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("entityName");
		pi.setValue(this.entityName);
		pi.setType(String.class);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("userName");
		// The user name is read from ContextManager at call time, so a request carries whoever is
		// current when it is built, not when the entity was created.
		pi.setValue(ContextManager.getUser());
		pi.setType(String.class);
		soapReq.addProperty(pi);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		// Using the service namespace as xsd and turning off .NET style makes ksoap2 write types
		// with the service's own prefix instead of the .NET convention.
		envelope.xsd = namespace;
		envelope.dotNet = false;

		envelope.setOutputSoapObject(soapReq);
		// Each mapping lets ksoap2 turn a reply element with that name into the matching OWS
		// class; without them, nested data would come back as generic SoapObjects and the cast to
		// OWSResponse would not apply.
		envelope.addMapping(namespace, OWSBasicData.class.getSimpleName(), OWSBasicData.class);

		envelope.addMapping(namespace, OWSComplexData.class.getSimpleName(), OWSComplexData.class);
		envelope.addMapping(namespace, OWSDoubleData.class.getSimpleName(), OWSDoubleData.class);
		envelope.addMapping(namespace, OWSComplexDataVector.class.getSimpleName(), OWSComplexDataVector.class);
		envelope.addMapping(namespace, OWSDoubleDataVector.class.getSimpleName(), OWSDoubleDataVector.class);
		envelope.addMapping(namespace, OWSDoubleVector.class.getSimpleName(), OWSDoubleVector.class);
		// The result element is named out rather than after its class, so it is mapped to
		// OWSEntityResult by that name.
		envelope.addMapping(namespace, "out", OWSEntityResult.class);
		envelope.addMapping(namespace, OWSGenericData.class.getSimpleName(), OWSGenericData.class);
		envelope.addMapping(namespace, OWSHashData.class.getSimpleName(), OWSHashData.class);
		envelope.addMapping(namespace, OWSVectorData.class.getSimpleName(), OWSVectorData.class);

		// Maps the operation's response wrapper to OWSResponse; this name must match the operation
		// name used in the SoapObject above, or bodyIn will not be an OWSResponse.
		envelope.addMapping(namespace, "queryResponse", OWSResponse.class);

		// The "?wsdl" suffix is appended to the datasource URL, and the combined string is the
		// address the envelope is posted to.
		AndroidHttpTransport transport = new AndroidHttpTransport(this.datasource.getUrl() + "?wsdl"); //$NON-NLS-1$
		transport.debug = true;
		try {
			// The SOAPAction is the namespace joined directly to the operation name with no
			// separator, so the namespace must end with whatever delimiter the server expects.
			transport.call(namespace + "query", envelope);
		} catch (Exception e) {
			// Transport and parse errors are only printed, so the method carries on and decides
			// the outcome from bodyIn alone.
			e.printStackTrace();
		}

		String aux = transport.requestDump;
		String aux2 = transport.responseDump;
		// Three outcomes: a parsed response becomes the converted EntityResult; a SOAP fault
		// becomes an EntityResult with code 1 and the fault string as its message; anything else,
		// such as no reply after a failed call, returns null.
		if (envelope.bodyIn instanceof OWSResponse) {
			return OWSUtils.owsEntityResult2EntityResult(((OWSResponse) envelope.bodyIn).getOut());
		} else if (envelope.bodyIn instanceof SoapFault) {
			EntityResult res = new EntityResult();
			res.setCode(1);
			res.setMessage(((SoapFault) envelope.bodyIn).faultstring);
			return res;
		} else
			return null;
	}

	/**
	 * Same protocol as query, but the row data goes in one property named insertValues and there
	 * is no attribute list; the reply wrapper is insertResponse.
	 */
	@Override
	public EntityResult insert(Hashtable<Object, Object> attributesValues, int sessionId) throws Exception {
		String namespace = this.datasource.getNamespace();
		SoapObject soapReq = new SoapObject(namespace, "insert");

		PropertyInfo pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("insertValues");
		pi.setType(OWSHashData.class);
		// Converts the column-to-value table in the same way query converts its keys.
		Object wsKeysValues = OWSUtils.hashtable2WSFormat(attributesValues);
		pi.setValue(wsKeysValues);
		pi.setNamespace(namespace);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("sessionId");
		pi.setValue(sessionId);
		pi.setType(Integer.class);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("entityName");
		pi.setValue(this.entityName);
		pi.setType(String.class);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("userName");
		pi.setValue(ContextManager.getUser());
		pi.setType(String.class);
		soapReq.addProperty(pi);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.xsd = namespace;
		envelope.dotNet = false;

		envelope.setOutputSoapObject(soapReq);
		envelope.addMapping(namespace, OWSBasicData.class.getSimpleName(), OWSBasicData.class);

		envelope.addMapping(namespace, OWSComplexData.class.getSimpleName(), OWSComplexData.class);
		envelope.addMapping(namespace, OWSDoubleData.class.getSimpleName(), OWSDoubleData.class);
		envelope.addMapping(namespace, OWSComplexDataVector.class.getSimpleName(), OWSComplexDataVector.class);
		envelope.addMapping(namespace, OWSDoubleDataVector.class.getSimpleName(), OWSDoubleDataVector.class);
		envelope.addMapping(namespace, OWSDoubleVector.class.getSimpleName(), OWSDoubleVector.class);
		envelope.addMapping(namespace, "out", OWSEntityResult.class);
		envelope.addMapping(namespace, OWSGenericData.class.getSimpleName(), OWSGenericData.class);
		envelope.addMapping(namespace, OWSHashData.class.getSimpleName(), OWSHashData.class);
		envelope.addMapping(namespace, OWSVectorData.class.getSimpleName(), OWSVectorData.class);

		// Must stay in step with the insert operation name, or a good reply will fall through to
		// the null return.
		envelope.addMapping(namespace, "insertResponse", OWSResponse.class);

		AndroidHttpTransport transport = new AndroidHttpTransport(this.datasource.getUrl() + "?wsdl"); //$NON-NLS-1$
		transport.debug = true;
		try {
			transport.call(namespace + "insert", envelope);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String aux = transport.requestDump;
		String aux2 = transport.responseDump;
		if (envelope.bodyIn instanceof OWSResponse) {
			return OWSUtils.owsEntityResult2EntityResult(((OWSResponse) envelope.bodyIn).getOut());
		} else if (envelope.bodyIn instanceof SoapFault) {
			EntityResult res = new EntityResult();
			res.setCode(1);
			res.setMessage(((SoapFault) envelope.bodyIn).faultstring);
			return res;
		} else
			return null;
	}

	/**
	 * Sends two hashtables: attributesValues holds the new values and keysValues picks the rows to
	 * change; both are converted separately with hashtable2WSFormat before the usual sessionId,
	 * entityName and userName.
	 */
	@Override
	public EntityResult update(Hashtable<Object, Object> attributesValues, Hashtable<Object, Object> keysValues,
			int sessionId) throws Exception {
		String namespace = this.datasource.getNamespace();
		SoapObject soapReq = new SoapObject(namespace, "update");

		PropertyInfo pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("attributesValues");
		pi.setType(OWSHashData.class);
		Object wsKeysValues = OWSUtils.hashtable2WSFormat(attributesValues);
		pi.setValue(wsKeysValues);
		pi.setNamespace(namespace);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("keysValues");
		pi.setType(OWSHashData.class);
		// A second conversion is needed because the keys are a separate OWSHashData parameter, not
		// part of the values table.
		Object wsKeyValues2 = OWSUtils.hashtable2WSFormat(keysValues);
		pi.setValue(wsKeyValues2);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("sessionId");
		pi.setValue(sessionId);
		pi.setType(Integer.class);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("entityName");
		pi.setValue(this.entityName);
		pi.setType(String.class);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("userName");
		pi.setValue(ContextManager.getUser());
		pi.setType(String.class);
		soapReq.addProperty(pi);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.xsd = namespace;
		envelope.dotNet = false;

		envelope.setOutputSoapObject(soapReq);
		envelope.addMapping(namespace, OWSBasicData.class.getSimpleName(), OWSBasicData.class);

		envelope.addMapping(namespace, OWSComplexData.class.getSimpleName(), OWSComplexData.class);
		envelope.addMapping(namespace, OWSDoubleData.class.getSimpleName(), OWSDoubleData.class);
		envelope.addMapping(namespace, OWSComplexDataVector.class.getSimpleName(), OWSComplexDataVector.class);
		envelope.addMapping(namespace, OWSDoubleDataVector.class.getSimpleName(), OWSDoubleDataVector.class);
		envelope.addMapping(namespace, OWSDoubleVector.class.getSimpleName(), OWSDoubleVector.class);
		envelope.addMapping(namespace, "out", OWSEntityResult.class);
		envelope.addMapping(namespace, OWSGenericData.class.getSimpleName(), OWSGenericData.class);
		envelope.addMapping(namespace, OWSHashData.class.getSimpleName(), OWSHashData.class);
		envelope.addMapping(namespace, OWSVectorData.class.getSimpleName(), OWSVectorData.class);

		// The reply wrapper is updateResponse, and it is mapped to OWSResponse like the other
		// operations.
		envelope.addMapping(namespace, "updateResponse", OWSResponse.class);

		AndroidHttpTransport transport = new AndroidHttpTransport(this.datasource.getUrl() + "?wsdl"); //$NON-NLS-1$
		transport.debug = true;
		try {
			transport.call(namespace + "update", envelope);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String aux = transport.requestDump;
		String aux2 = transport.responseDump;
		// Fault handling is the same as in query: code 1 plus the fault string, and null when
		// neither a response nor a fault was parsed.
		if (envelope.bodyIn instanceof OWSResponse) {
			return OWSUtils.owsEntityResult2EntityResult(((OWSResponse) envelope.bodyIn).getOut());
		} else if (envelope.bodyIn instanceof SoapFault) {
			EntityResult res = new EntityResult();
			res.setCode(1);
			res.setMessage(((SoapFault) envelope.bodyIn).faultstring);
			return res;
		} else
			return null;
	}

	/**
	 * Sends only the keys, in a property named deleteKeys, plus the three shared properties; the
	 * outcome is handled exactly as in the other three operations.
	 */
	@Override
	public EntityResult delete(Hashtable<Object, Object> keysValues, int sessionId) throws Exception {
		String namespace = this.datasource.getNamespace();
		SoapObject soapReq = new SoapObject(namespace, "delete");

		PropertyInfo pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("deleteKeys");
		pi.setType(OWSHashData.class);
		Object wsKeysValues = OWSUtils.hashtable2WSFormat(keysValues);
		pi.setValue(wsKeysValues);
		pi.setNamespace(namespace);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("sessionId");
		pi.setValue(sessionId);
		pi.setType(Integer.class);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("entityName");
		pi.setValue(this.entityName);
		pi.setType(String.class);
		soapReq.addProperty(pi);

		pi = new PropertyInfo();
		pi.setNamespace(namespace);
		pi.setName("userName");
		pi.setValue(ContextManager.getUser());
		pi.setType(String.class);
		soapReq.addProperty(pi);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		envelope.xsd = namespace;
		envelope.dotNet = false;

		envelope.setOutputSoapObject(soapReq);
		envelope.addMapping(namespace, OWSBasicData.class.getSimpleName(), OWSBasicData.class);

		envelope.addMapping(namespace, OWSComplexData.class.getSimpleName(), OWSComplexData.class);
		envelope.addMapping(namespace, OWSDoubleData.class.getSimpleName(), OWSDoubleData.class);
		envelope.addMapping(namespace, OWSComplexDataVector.class.getSimpleName(), OWSComplexDataVector.class);
		envelope.addMapping(namespace, OWSDoubleDataVector.class.getSimpleName(), OWSDoubleDataVector.class);
		envelope.addMapping(namespace, OWSDoubleVector.class.getSimpleName(), OWSDoubleVector.class);
		envelope.addMapping(namespace, "out", OWSEntityResult.class);
		envelope.addMapping(namespace, OWSGenericData.class.getSimpleName(), OWSGenericData.class);
		envelope.addMapping(namespace, OWSHashData.class.getSimpleName(), OWSHashData.class);
		envelope.addMapping(namespace, OWSVectorData.class.getSimpleName(), OWSVectorData.class);

		// The reply wrapper deleteResponse must match the operation name sent in the SoapObject
		// above.
		envelope.addMapping(namespace, "deleteResponse", OWSResponse.class);

		AndroidHttpTransport transport = new AndroidHttpTransport(this.datasource.getUrl() + "?wsdl"); //$NON-NLS-1$
		transport.debug = true;
		try {
			transport.call(namespace + "delete", envelope);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String aux = transport.requestDump;
		String aux2 = transport.responseDump;
		// A successful delete still returns the server's own EntityResult, so the caller must read
		// its code to know whether any rows were removed.
		if (envelope.bodyIn instanceof OWSResponse) {
			return OWSUtils.owsEntityResult2EntityResult(((OWSResponse) envelope.bodyIn).getOut());
		} else if (envelope.bodyIn instanceof SoapFault) {
			EntityResult res = new EntityResult();
			res.setCode(1);
			res.setMessage(((SoapFault) envelope.bodyIn).faultstring);
			return res;
		} else
			return null;
	}

}
