package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;

import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.ISession;
import com.valrotia.mobile.db.entity.LoginSoapEntity;
import com.valrotia.mobile.db.entity.RestEntity;
import com.valrotia.mobile.db.entity.SoapEntity;
import com.valrotia.mobile.webservice.soap.SoapManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.Vector;

/** The framework's remote entities, configured as context entries would be, against the backend stand-in. */
public class RemoteEntityTest extends AppTestCase {

	@Test
	public void aRestEntityQueriesInsertsUpdatesAndDeletesRemotely() throws Exception {
		// The context entries read below are taken only after the main menu is open for this
		// company.
		openMainMenu("Cocina Sur 2026");
		Hashtable<Object, Object> params = new Hashtable<Object, Object>();
		params.put(RestEntity.DATASOURCE, ContextManager.get("linkup_restful"));
		params.put(RestEntity.ENTITY_NAME, "EClientes");
		RestEntity customers = new RestEntity(params);
		// The same session number is passed to every query, insert, update and delete below.
		int session = ((ISession) ContextManager.get("LoginEntity")).startSession("ana", "ana123");

		Hashtable<Object, Object> byCode = new Hashtable<Object, Object>();
		byCode.put("codex", "C0002");
		Vector<Object> name = new Vector<Object>();
		name.add("nomcom");
		EntityResult found = customers.query(byCode, name, session);
		assertEquals("Ultramarinos Ruiz", found.getRecordValues(0).get("nomcom"));
		assertEquals(1, found.size() - 2);

		Hashtable<Object, Object> row = new Hashtable<Object, Object>();
		row.put("idej", 1);
		row.put("codex", "R0001");
		row.put("nomcom", "Remoto");
		// The new row carries idej 1 as well as its code and name.
		assertEquals(0, customers.insert(row, session).getCode());
		// byCode is changed in place, so the query, update and delete that follow all filter on
		// R0001 rather than C0002.
		byCode.put("codex", "R0001");
		assertEquals("Remoto", customers.query(byCode, name, session).getRecordValues(0).get("nomcom"));

		Hashtable<Object, Object> renamed = new Hashtable<Object, Object>();
		renamed.put("nomcom", "Remoto Nuevo");
		// The first map holds the new values and the second the filter, so only the nomcom column
		// of R0001 changes.
		assertEquals(0, customers.update(renamed, byCode, session).getCode());
		assertEquals("Remoto Nuevo", customers.query(byCode, name, session).getRecordValues(0).get("nomcom"));

		assertEquals(0, customers.delete(byCode, session).getCode());
		assertEquals(0, customers.query(byCode, name, session).calculateRecordNumber());
		// Updating after the delete finds no matching record, so the code is expected to be 1, not
		// 0.
		assertEquals(1, customers.update(renamed, byCode, session).getCode());
	}

	@Test
	public void aSoapLoginOpensTheSessionThatASoapEntityQueriesWith() throws Exception {
		// This test opens no main menu, so it creates the context itself before putting the login
		// into it.
		ContextManager.create(RuntimeEnvironment.getApplication());
		Hashtable<Object, Object> service = new Hashtable<Object, Object>();
		service.put(SoapManager.URL, "http://127.0.0.1:" + backend.getPort() + "/WSSoap_Linkup");
		service.put(SoapManager.NAMESPACE, "http://cocosales.example/ws/");
		Hashtable<Object, Object> params = new Hashtable<Object, Object>();
		// One parameter table serves both the login and the SoapEntity, so they share the
		// SoapManager and the EClientes entity name.
		params.put(LoginSoapEntity.DATASOURCE, new SoapManager(service));
		params.put(SoapEntity.ENTITY_NAME, "EClientes");
		LoginSoapEntity login = new LoginSoapEntity(params);
		// Registered under LoginEntity, the same key the REST test reads its login from.
		ContextManager.put("LoginEntity", login);
		// A wrong password yields session 0 instead of a session number.
		assertEquals(0, login.startSession("ana", "wrong"));
		int session = login.startSession("ana", "ana123");

		SoapEntity customers = new SoapEntity(params);
		Hashtable<Object, Object> byCode = new Hashtable<Object, Object>();
		byCode.put("codex", "C0002");
		Vector<Object> name = new Vector<Object>();
		name.add("nomcom");
		EntityResult found = customers.query(byCode, name, session);
		assertEquals("Ultramarinos Ruiz", found.getRecordValues(0).get("nomcom"));
		assertEquals(1, found.calculateRecordNumber());

		// session + 1 is not the session just opened, so this query must be refused.
		EntityResult refused = customers.query(byCode, name, session + 1);
		assertEquals(1, refused.getCode());
		assertEquals("Invalid session", refused.getMessage());
		// Closing the SOAP session is expected to give 0.
		assertEquals(0, login.endSession());
	}
}
