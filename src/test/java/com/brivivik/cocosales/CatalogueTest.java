/*
 * Robolectric tests of the article catalogue reached from a customer detail. openCatalogue opens a
 * customer through the base class and taps the articles button. It then waits until the list
 * adapter holds the four synced articles and drains the main looper so rows can be fetched by
 * position. Each test drives that screen: a tap opens a price dialog, the family drawer filters by
 * family, and a long press opens a tabbed dialog. In that dialog the consumption and stock tabs
 * are reloaded from the backend after the local tables are emptied.
 */
package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.article.AllArticleListActivity;
import com.brivivik.cocosales.customer.CustomerDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class CatalogueTest extends AppTestCase {

	private AllArticleListActivity openCatalogue() throws Exception {
		CustomerDetailActivity detail = openCustomer();
		((Button) detail.findViewById(R.id.butArticles)).performClick();
		// The click only records the activity to start, so the wait comes before next builds it
		// from the detail.
		waitFor(() -> org.robolectric.Shadows.shadowOf(detail).peekNextStartedActivity() != null);
		AllArticleListActivity catalogue = next(detail, AllArticleListActivity.class);
		RecyclerView articles = catalogue.findViewById(R.id.rv_all_article_list);
		waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getItemCount() == 4);
		// findViewHolderForAdapterPosition returns null for rows not yet laid out, so the looper
		// is drained before any test picks a row.
		ShadowLooper.idleMainLooper();
		return catalogue;
	}


	@Test
	public void theCatalogueListsTheRateArticlesAndATapShowsTheirPrices() throws Exception {
		AllArticleListActivity catalogue = openCatalogue();
		RecyclerView articles = catalogue.findViewById(R.id.rv_all_article_list);
		// Position 1 is the second article; its tap is expected to open the dialog tagged
		// "pricePicker", whose list holds three prices.
		articles.findViewHolderForAdapterPosition(1).itemView.performClick();

		DialogFragment prices = dialog(catalogue, "pricePicker");
		// The dialog's view exists only once its fragment transaction has run, so the test polls
		// for it before looking up the list.
		waitFor(() -> prices.getView() != null);
		ListView list = prices.getView().findViewById(R.id.prices_list);
		assertEquals(3, list.getAdapter().getCount());
	}

	/** The family drawer that the user sees: the last one drawn. */
	private static SlidingDrawer topDrawer(View view) {
		// Searches depth first and lets each later drawer found replace the earlier one, so the
		// last drawer in child order wins. A drawer nested in another drawer also replaces it, and
		// null comes back when there is none. With two sibling drawers A then B, B is returned.
		SlidingDrawer top = view instanceof SlidingDrawer ? (SlidingDrawer) view : null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SlidingDrawer inner = topDrawer(((ViewGroup) view).getChildAt(i));
			top = inner != null ? inner : top;
		}
		return top;
	}

	@Test
	public void theFamilyDrawerFiltersTheCatalogueByOneFamilyOrAll() throws Exception {
		AllArticleListActivity catalogue = openCatalogue();
		RecyclerView articles = catalogue.findViewById(R.id.rv_all_article_list);
		// "Aceites" narrows the four articles to two; "Todas" below restores all four.
		pickInDrawer(topDrawer(catalogue.getWindow().getDecorView()), "Aceites");
		waitFor(() -> articles.getAdapter().getItemCount() == 2);
		screenshot(catalogue, "catalogue_family");

		pickInDrawer(topDrawer(catalogue.getWindow().getDecorView()), "Todas");
		waitFor(() -> articles.getAdapter().getItemCount() == 4);
	}

	@Test
	public void aLongPressShowsPricesConsumptionAndStockRefreshedFromTheBackend() throws Exception {
		AllArticleListActivity catalogue = openCatalogue();
		RecyclerView articles = catalogue.findViewById(R.id.rv_all_article_list);
		// A long press on the first row opens the dialog tagged "contextual", with consumption on
		// tab 1 and stock on tab 2.
		articles.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		DialogFragment info = dialog(catalogue, "contextual");
		waitFor(() -> info.getDialog() != null && info.getDialog().isShowing());
		TabHost tabs = info.getDialog().findViewById(android.R.id.tabhost);

		tabs.setCurrentTab(1);
		acceptDialog();
		ListView consumption = info.getDialog().findViewById(R.id.list_summary);
		waitFor(() -> consumption.getAdapter() != null && consumption.getAdapter().getCount() == 2);
		// After consumo is emptied, the refresh must write three rows back while the list still
		// shows two, so the list shows fewer entries than the table holds.
		db().execSQL("delete from consumo");
		((Button) info.getDialog().findViewById(R.id.butRefresh)).performClick();
		waitFor(() -> count("select count(*) from consumo") == 3 && consumption.getAdapter().getCount() == 2);

		// The two listed rows come in no fixed order, so the test picks position 0 when its third
		// column is "F26/00005", else position 1. That row's click opens "linesfromconsumption"
		// with two lines.
		int f5 = "F26/00005".equals(((android.database.Cursor) consumption.getAdapter().getItem(0)).getString(2)) ? 0 : 1;
		org.robolectric.Shadows.shadowOf(consumption).performItemClick(f5);
		DialogFragment lines = dialog(catalogue, "linesfromconsumption");
		waitFor(() -> lines.getDialog() != null && lines.getDialog().isShowing());
		ShadowLooper.idleMainLooper();
		assertEquals(2, ((ListView) lines.getDialog().findViewById(R.id.list_summary)).getAdapter().getCount());
		lines.dismiss();

		tabs.setCurrentTab(2);
		ListView stock = info.getDialog().findViewById(R.id.list_stock);
		waitFor(() -> stock.getAdapter() != null && stock.getAdapter().getCount() == 1);
		// Same check for stock: four rows must come back into the table while the list still shows
		// one.
		db().execSQL("delete from stock");
		((Button) info.getDialog().findViewById(R.id.butRefreshStock)).performClick();
		waitFor(() -> count("select count(*) from stock") == 4 && stock.getAdapter().getCount() == 1);
	}
}
