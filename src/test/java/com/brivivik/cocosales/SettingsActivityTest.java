/*
 * Tests of the settings screen and of the series screen it opens, each starting from a company's
 * main menu that AppTestCase opens. A helper follows the menu's settings item to the activity it
 * starts. The tests read and change preferences, then rebuild activities to see the effect. They
 * also check the local series table through db and count, using waitFor for work that finishes
 * later.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.cocosales.series.SeriesActivity;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends AppTestCase {

	/**
	 * Clicks the settings item and takes the intent the menu started. After checking that it
	 * targets SettingsActivity, it builds the activity from that same intent, so any extras reach
	 * it.
	 */
	private SettingsActivity openSettings(MainMenuActivity menu) {
		shadowOf(menu).clickMenuItem(R.id.item_settings);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void settingsShowTheDownloadedValuesAndAChangedModeTurnsCustomersIntoSuppliers() throws Exception {
		MainMenuActivity menu = openMainMenu("Distribuciones Norte 2026");
		SettingsActivity settings = openSettings(menu);

		// The titles are format strings filled with this company's downloaded values, T for the
		// price type and NO for the foot discount.
		assertEquals(settings.getString(R.string.pref_title_price_type, "T"), settings.findPreference("TIPO_PRECIO").getTitle());
		assertEquals(settings.getString(R.string.pref_title_foot_dto, "NO"), settings.findPreference("PERMITIR_DTO_PIE").getTitle());
		((EditTextPreference) settings.findPreference("MODO_FUNCIONAMIENTO")).setText("PP");

		// A fresh main menu is built after MODO_FUNCIONAMIENTO is set to PP, and its customers
		// button must now read suppliers.
		MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(again.getString(R.string.suppliers), ((Button) again.findViewById(R.id.butCustomers)).getText().toString());
	}

	@Test
	public void theSeriesPreferenceListsTheSeriesAndRefreshesThemFromTheBackend() throws Exception {
		MainMenuActivity menu = openMainMenu("Cocina Sur 2026");
		// Waits for company 1's four series to be stored first, so the list below has a stable
		// count of 4.
		waitFor(() -> seriesCount() == 4);
		SettingsActivity settings = openSettings(menu);
		Preference series = settings.findPreference("SERIES");
		series.getOnPreferenceClickListener().onPreferenceClick(series);
		SeriesActivity seriesActivity = Robolectric.buildActivity(SeriesActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = seriesActivity.findViewById(R.id.list_summary);
		assertEquals(4, list.getAdapter().getCount());

		// Empties the table locally, so only a download from the backend can bring the count back
		// to 4.
		db().execSQL("delete from series");
		((Button) seriesActivity.findViewById(R.id.but_series)).performClick();
		// Waits on both the table and the adapter, since the list must also refresh after the
		// download.
		waitFor(() -> seriesCount() == 4 && list.getAdapter().getCount() == 4);
	}

	@Test
	public void seriesAreNotRefreshedWhilePendingDocumentsExist() throws Exception {
		MainMenuActivity menu = openMainMenu("Cocina Sur 2026");
		waitFor(() -> seriesCount() == 4);
		// A PENDIENTE document for company 1 is what keeps the series from being refreshed.
		ContentValues document = new ContentValues();
		document.put("idej", 1);
		document.put("estado", "PENDIENTE");
		db().insert("documentos", null, document);
		SeriesActivity seriesActivity = Robolectric.buildActivity(SeriesActivity.class).setup().get();
		// The series are deleted after the activity is built, so an empty table shows whether a
		// refresh ran.
		db().execSQL("delete from series");

		((Button) seriesActivity.findViewById(R.id.but_series)).performClick();
		// The refresh button is expected to show a dialog instead of downloading.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		SettingsActivity settings = openSettings(menu);
		Preference series = settings.findPreference("SERIES");
		series.getOnPreferenceClickListener().onPreferenceClick(series);
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		// Gives any download started by the click time to finish, so the empty table proves none
		// ran.
		Thread.sleep(300);
		assertEquals(0, seriesCount());
	}


	/**
	 * Counts only company 1's series.
	 */
	private static long seriesCount() {
		return count("select count(*) from series where idej = 1");
	}
}
