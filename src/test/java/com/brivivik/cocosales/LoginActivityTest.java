package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;

import org.junit.Test;
import org.robolectric.Robolectric;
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
		assertTrue(Arrays.asList(companies.getAdapter().getItem(0), companies.getAdapter().getItem(1)).contains("Empresa 1"));
	}

	@Test
	public void validateWithoutUserAsksForTheUser() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		((Button) activity.findViewById(R.id.show_validate)).performClick();
		((Button) activity.findViewById(R.id.validate)).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(activity.getString(R.string.user_empty), ShadowToast.getTextOfLatestToast());
	}
}
