package com.brivivik.cocosales;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.article.ArticleListActivity;
import com.brivivik.cocosales.customer.CustomerDetailActivity;
import com.brivivik.cocosales.customer.CustomerListActivity;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stub.backend.BackendStandIn;

/**
 * Base of the app's tests. Robolectric keeps static state between tests in one sandbox, while
 * every test gets a new application with its own data folder: the context singleton and the data
 * caches are cleared so each test starts the app as a fresh install. The backend stand-in runs
 * in-process on a free port of this machine, and URL_API points at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

	protected BackendStandIn backend;

	@Before
	public void freshInstall() throws Exception {
		Field singleton = ContextManager.class.getDeclaredField("singletonContext");
		singleton.setAccessible(true);
		singleton.set(null, null);
		Data.Companies.reset();
		Data.Start.reset(new WeakReference<Context>(RuntimeEnvironment.getApplication()));
		backend = new BackendStandIn(new File("stubs/backend/data.json")).start(0);
		setUrl("http://127.0.0.1:" + backend.getPort() + "/WSRestful_Linkup");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected void setUrl(String url) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("URL_API", url).commit();
	}

	/**
	 * Logs in as ana from LoginActivity, picks the company and returns the main menu that the app
	 * opens, created with the intent it was started with.
	 */
	protected MainMenuActivity openMainMenu(String company) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((Button) login.findViewById(R.id.show_validate)).performClick();
		((TextView) login.findViewById(R.id.user)).setText("ana");
		((TextView) login.findViewById(R.id.password)).setText("ana123");
		((Button) login.findViewById(R.id.validate)).performClick();
		ListView companies = login.findViewById(R.id.list_companies);
		waitFor(() -> companies.getAdapter().getCount() == 2);
		ShadowLooper.idleMainLooper();
		int position = companies.getAdapter().getItem(0).equals(company) ? 0 : 1;
		shadowOf(companies).performItemClick(position);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
	}

	/**
	 * Syncs the company's data down from the main menu, answering its confirmation and its closing
	 * message, and returns the main menu that the app then opens again.
	 */
	protected static MainMenuActivity syncDown(MainMenuActivity menu) throws Exception {
		waitFor(() -> count("select count(*) from series") > 0);
		((Button) menu.findViewById(R.id.butSyncDown)).performClick();
		acceptDialog();
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(menu).getLong("LAST_SYNCDOWN", -1) > 0);
		acceptDialog();
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		return next(menu, MainMenuActivity.class);
	}

	/** Starts the activity the given one started last, with that intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Writes what the activity shows to target/screens/NAME.png, to look at. */
	protected static void screenshot(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	protected static SQLiteDatabase db() {
		return ((PreventaSQLiteManager) ContextManager.get("sqlite_local")).getApplicationDatabase();
	}

	protected static String stringOf(String sql) {
		return DatabaseUtils.stringForQuery(db(), sql, null);
	}

	protected static long count(String sql) {
		return DatabaseUtils.longForQuery(db(), sql, null);
	}

	/** From the main menu to the detail of the customer at position 0 (Bar La Plaza). */
	protected CustomerDetailActivity openCustomer() throws Exception {
		return openCustomer(() -> { });
	}

	/** The same, running beforeTap once the customer list shows. */
	protected CustomerDetailActivity openCustomer(Runnable beforeTap) throws Exception {
		MainMenuActivity menu = syncDown(openMainMenu("Cocina Sur 2026"));
		((Button) menu.findViewById(R.id.butCustomers)).performClick();
		CustomerListActivity customers = next(menu, CustomerListActivity.class);
		RecyclerView list = customers.findViewById(R.id.rv_customer_list);
		waitFor(() -> list.getAdapter().getItemCount() == 2);
		beforeTap.run();
		ShadowLooper.idleMainLooper();
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		return next(customers, CustomerDetailActivity.class);
	}

	/** Waits for the app's (androidx) alert dialog and answers it with its positive button. */
	protected static androidx.appcompat.app.AlertDialog acceptDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** The customer detail's button that starts a document of that type. */
	protected static View documentButton(CustomerDetailActivity detail, String type) {
		LinearLayout buttons = detail.findViewById(R.id.customer_doc_button_panel);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (buttons.getChildAt(i).getTag().toString().startsWith(type + "#")) {
				return buttons.getChildAt(i);
			}
		}
		return null;
	}

	protected static ArticleListActivity startDocument(CustomerDetailActivity detail, String type) throws Exception {
		documentButton(detail, type).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		return next(detail, ArticleListActivity.class);
	}

	/** Shows page n of the order screen and returns its recycler view. */
	protected static RecyclerView page(ArticleListActivity order, int n, int listId) throws Exception {
		ViewPager pages = order.findViewById(R.id.viewPager);
		pages.setCurrentItem(n);
		ShadowLooper.idleMainLooper();
		RecyclerView list = order.findViewById(listId);
		return list;
	}

	/** Taps the article at position on the articles page and accepts the quantity calculator. */
	protected static void addArticle(ArticleListActivity order, int position) throws Exception {
		RecyclerView articles = page(order, 1, R.id.rv_article_list);
		waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getItemCount() == 4);
		ShadowLooper.idleMainLooper();
		articles.findViewHolderForAdapterPosition(position).itemView.performClick();
		DialogFragment calculator = dialog(order, "calculator");
		waitFor(() -> calculator.getView() != null);
		RecyclerView lots = calculator.getView().findViewById(R.id.rv_lote_list);
		if (lots.getVisibility() == View.VISIBLE && lots.getAdapter().getItemCount() > 0) {
			lots.measure(0, 0);
			lots.layout(0, 0, 300, 300);
			lots.findViewHolderForAdapterPosition(0).itemView.performClick();
		}
		calculator.getView().findViewById(R.id.but_accept).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types keys on a calculator-like dialog panel and accepts it. */
	protected static void type(View panel, int... keys) {
		for (int key : keys) {
			panel.findViewById(key).performClick();
		}
		panel.findViewById(R.id.but_accept).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static RecyclerView linesPage(ArticleListActivity order) throws Exception {
		RecyclerView lines = page(order, 2, R.id.rv_lines_list);
		waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getItemCount() > 0);
		ShadowLooper.idleMainLooper();
		return lines;
	}

	protected static Button firstButton(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				return (Button) child;
			}
			if (child instanceof ViewGroup && firstButton((ViewGroup) child) != null) {
				return firstButton((ViewGroup) child);
			}
		}
		return null;
	}

	/** Opens the drawer, taps the row of its list that reads label and returns the list. */
	protected static ListView pickInDrawer(SlidingDrawer drawer, String label) {
		drawer.open();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) drawer.getContent();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		ShadowLooper.idleMainLooper();
		return list;
	}

	/** Waits for the dialog fragment of that tag to show its dialog, and returns it. */
	protected static DialogFragment dialog(androidx.fragment.app.FragmentActivity activity, String tag) throws Exception {
		waitFor(() -> {
			DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
		});
		ShadowLooper.idleMainLooper();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}
}
