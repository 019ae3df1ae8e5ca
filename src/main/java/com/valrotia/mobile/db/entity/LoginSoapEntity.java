/*
 * Opens and closes a user session on a SOAP web service through ksoap2. startSession sends user
 * and password as an initSession request and, on a numeric reply, keeps the user and the returned
 * id. endSession sends that stored id back and resets it to -1 when the service answers 0. Both
 * calls build a SOAP 1.1 envelope from the SoapManager's namespace and URL, so init must supply
 * that manager before either call runs.
 */
package com.valrotia.mobile.db.entity;

import com.valrotia.mobile.webservice.soap.SoapManager;

import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class LoginSoapEntity implements ISession{

    private String user;

    /**
     * Holds the id returned by startSession: 0 until one succeeds, -1 after endSession gets a 0
     * reply.
     */
    private int sessionId;

    public static final String DATASOURCE = "datasource";

    private SoapManager datasource ;

    public LoginSoapEntity(Hashtable<Object, Object> init){
        this.init(init);
    }

    public void init(Hashtable<Object, Object> init){
        // The cast requires a SoapManager under DATASOURCE; without that entry the field stays
        // null and both session calls depend on it.
        this.datasource = (SoapManager) init.get(DATASOURCE);
    }

    @Override
    public int startSession(String user, String password) throws Exception {

        String namespace = datasource.getNamespace();
        SoapObject request = new SoapObject(namespace, "initSession");
        PropertyInfo userLogin = new PropertyInfo();
        userLogin.setNamespace(namespace);
        userLogin.setName("userLogin");
        userLogin.setValue(user);
        userLogin.setType(String.class);
        userLogin.setNamespace(namespace);
        request.addProperty(userLogin);
        PropertyInfo password1 = new PropertyInfo();
        password1.setName("userPassword");
        password1.setValue(password);
        password1.setType(String.class);
        password1.setNamespace(namespace);
        request.addProperty(password1);
        PropertyInfo sessionId = new PropertyInfo();
        sessionId.setName("sessionId");
        // This sessionId argument is fixed at 1; the id kept afterwards is the one the service
        // returns.
        sessionId.setValue(1);
        sessionId.setType(Integer.class);
        sessionId.setNamespace(namespace);
        request.addProperty(sessionId);

        String operation = "initSession";

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // The endpoint is the manager's URL with ?wsdl appended. The SOAP action below is
        // namespace and operation name joined with no separator, so any separator must already end
        // the namespace string.
        AndroidHttpTransport httpTransport = new AndroidHttpTransport(this.datasource.getUrl() + "?wsdl");

        httpTransport.call(namespace + operation, envelope);
        // If the out property is a primitive, it becomes the new id: out 42 stores the user and
        // 42, then returns 42. A non-numeric out makes parseInt throw. A SoapFault becomes an
        // Exception carrying its fault string, and any other reply reaches the empty-result
        // exception.
        if (envelope.bodyIn instanceof SoapObject) {
            SoapObject result = (SoapObject) envelope.bodyIn;
            Object obj = (result).getProperty("out");
            if (obj instanceof SoapPrimitive) {
                this.user = user;
                this.sessionId = Integer.parseInt(obj.toString());
                return this.sessionId;
            }
        }else if(envelope.bodyIn instanceof SoapFault){
            SoapFault result = (SoapFault) envelope.bodyIn;
            String message = result.faultstring;
            throw new Exception(message);
        }
        throw new Exception("Web service result is empty.");
    }

    @Override
    public int endSession() throws Exception {

        String namespace = datasource.getNamespace();
        SoapObject request = new SoapObject(namespace, "endSession");
        PropertyInfo sessionID = new PropertyInfo();
        sessionID.setNamespace(namespace);
        sessionID.setName("sessionID");
        // Sends the id stored by the last successful startSession, or 0 if none ran.
        sessionID.setValue(sessionId);
        sessionID.setType(Integer.class);
        sessionID.setNamespace(namespace);
        request.addProperty(sessionID);

        PropertyInfo sleepingMiliseconds = new PropertyInfo();
        sleepingMiliseconds.setName("sleepingMiliseconds");
        sleepingMiliseconds.setValue(10);
        sleepingMiliseconds.setType(Integer.class);
        sleepingMiliseconds.setNamespace(namespace);
        request.addProperty(sleepingMiliseconds);


        String operation = "endSession";

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        AndroidHttpTransport httpTransport = new AndroidHttpTransport(this.datasource.getUrl() + "?wsdl");

        httpTransport.call(namespace + operation, envelope);
        if (envelope.bodyIn instanceof SoapObject) {
            SoapObject result = (SoapObject) envelope.bodyIn;
            Object obj = (result).getProperty("out");
            if (obj instanceof SoapPrimitive) {
                int reponse = Integer.parseInt(obj.toString());
                // Only a reply of 0 closes the session. Any other number, a non-primitive out or
                // an unknown body returns -1 and keeps the stored id; the user is not cleared.
                if(reponse == 0){
                    this.sessionId = -1;
                    return reponse;
                }
            }
        }else if(envelope.bodyIn instanceof SoapFault){
            SoapFault result = (SoapFault) envelope.bodyIn;
            String message = result.faultstring;
            throw new Exception(message);
        }
        return -1;
    }

    @Override
    public int getSessionId(){
        return this.sessionId;
    }
    @Override
    public String getUser(){
        return this.user;
    }

}
