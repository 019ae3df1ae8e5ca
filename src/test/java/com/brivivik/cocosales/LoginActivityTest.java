/*
 * Robolectric tests of the login screen. They cover the company list read from table ejercicios
 * and the licence expiry kept as "expires" in the default shared preferences. They also cover
 * checking user and password against the test backend. validate builds a set-up activity, opens
 * the validation form, fills it, taps validate and drains the main looper once. Results that
 * arrive later are polled with waitFor. Where rows are needed at start, they are inserted between
 * create and start, so the list reads them on start.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void startListsTheCompaniesOfTableEjercicios() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
		PreventaSQLiteManager db = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		for (int idej = 1; idej <= 2; idej++) {
			ContentValues row = new ContentValues();
			row.put("idej", idej);
			row.put("ejercicio", "Empresa " + idej);
			db.rawInsert("ejercicios", row);
		}
		LoginActivity activity = controller.start().resume().visible().get();

		ListView companies = activity.findViewById(R.id.list_companies);
		assertEquals(2, companies.getAdapter().getCount());
		// The order of the two companies is not checked, only that "Empresa 1" is one of them.
		assertTrue(Arrays.asList(companies.getAdapter().getItem(0), companies.getAdapter().getItem(1)).contains("Empresa 1"));
	}

	@Test
	public void anExpiredValidationListsNoCompanyUntilValidatedAgain() throws Exception {
		// An expiry one second in the past makes the screen show the expired text and list no
		// company, though one row exists. Validating then brings two companies.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("expires", System.currentTimeMillis() - 1000).commit();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
		db().execSQL("insert into ejercicios (idej, ejercicio) values (1, 'Cocina Sur 2026')");
		LoginActivity activity = controller.start().resume().visible().get();
		ListView companies = activity.findViewById(R.id.list_companies);
		assertEquals(activity.getString(R.string.expired), ((TextView) activity.findViewById(R.id.expire)).getText().toString());
		assertEquals(0, companies.getAdapter().getCount());

		((Button) activity.findViewById(R.id.show_validate)).performClick();
		((TextView) activity.findViewById(R.id.user)).setText("ana");
		((TextView) activity.findViewById(R.id.password)).setText("ana123");
		((Button) activity.findViewById(R.id.validate)).performClick();
		waitFor(() -> companies.getAdapter().getCount() == 2);
	}

	@Test
	public void validateWithoutUserAsksForTheUser() {
		// The empty-user message needs no wait: validate has already drained the looper.
		LoginActivity activity = validate("", "x");

		assertEquals(activity.getString(R.string.user_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void validateDownloadsTheCompaniesAndExtendsTheLicenceAWeek() throws Exception {
		long before = System.currentTimeMillis();
		LoginActivity activity = validate("ana", "ana123");
		ListView companies = activity.findViewById(R.id.list_companies);
		waitFor(() -> companies.getAdapter().getCount() == 2);

		long expires = PreferenceManager.getDefaultSharedPreferences(activity).getLong("expires", -1);
		// The new expiry must fall between a week after the test began and a week after now.
		assertTrue(expires >= before + DateUtils.WEEK_IN_MILLIS && expires <= System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS);
		assertEquals("ana", PreferenceManager.getDefaultSharedPreferences(activity).getString("user", ""));
	}

	@Test
	public void validateWithAWrongPasswordIsRefused() throws Exception {
		LoginActivity activity = validate("ana", "wrong");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(activity.getString(R.string.unauthorized_user), ShadowToast.getTextOfLatestToast());
		// A refused password must leave "expires" unset, read here as the default -1.
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getLong("expires", -1));
	}

	@Test
	public void validateWithoutServerTellsSo() throws Exception {
		// Stops the backend and points the app at its old port, so the connection fails and the
		// fixed error text is shown.
		int port = backend.getPort();
		backend.stop();
		setUrl("http://127.0.0.1:" + port + "/WSRestful_Linkup");
		validate("ana", "ana123");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Error connecting to server", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds a fully set-up activity, so no controller steps are needed by the callers.
	 */
	private static LoginActivity validate(String user, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((Button) activity.findViewById(R.id.show_validate)).performClick();
		((TextView) activity.findViewById(R.id.user)).setText(user);
		((TextView) activity.findViewById(R.id.password)).setText(password);
		((Button) activity.findViewById(R.id.validate)).performClick();
		ShadowLooper.idleMainLooper();
		return activity;
	}
}
