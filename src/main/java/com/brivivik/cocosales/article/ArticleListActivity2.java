package com.brivivik.cocosales.article;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.ArticleFilterableEntityResultViewAdapter;
import com.brivivik.cocosales.adapters.FamilyIndexableAdapter;
import com.brivivik.cocosales.adapters.FilterableEntityResultViewAdapter;
import com.brivivik.cocosales.adapters.PreviousOrderFilterableEntityResultViewAdapter;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.CalculatorFragmentDialog;
import com.brivivik.cocosales.components.IndexableListView;
import com.brivivik.cocosales.components.interfaces.ConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.customer.CustomerListActivity;
import com.brivivik.cocosales.customer.CustomerPreviousOrderListFragment;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.discount.DiscountUtils;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.LocalEntity;
import com.valrotia.mobile.task.ExecuteBaseTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An activity listing the articles that can be added to the current order. It
 * shows tabs for the customer's previous orders, for all articles and,
 * optionally, for a barcode scanner.
 * <p>
 * This activity also implements the required
 * {@link FamilyListFragment.Callbacks} interface to listen for item selections.
 */
public class ArticleListActivity2 extends AppCompatActivity implements
		FamilyListFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;

	/**
	 * True only when the "MODO_FUNCIONAMIENTO" preference equals "PP". Because it is static, the
	 * static helpers getPVP, getRate and getDefaultPrice see the value written by the most recent
	 * onCreate, and in that mode they return 0.0 or the given rate without any lookup.
	 */
	protected static boolean modo_pp = false;
	/**
	 * True when the "MODO_PVP_BARRIDO" preference is "T", which is also its default. In
	 * addSelectedArticlesToOrder it makes previous-order lines that carry a quantity take a fresh
	 * price from getPVP instead of keeping their stored pvp.
	 */
	protected static boolean modo_pvp_barrido = false;
	/**
	 * Chooses the path in addArticleToOrder: true adds one unit at once and re-arms the scanner,
	 * false opens the calculator dialog so the user can type a quantity.
	 */
	protected boolean continuousScan = true;

	protected ArticleListFragment articleListFragment;
	protected BarcodeScannerFragment barcodeScannerFragment;
	protected CustomerPreviousOrderListFragment customerPreviousOrderListFragment;
	/**
	 * Created lazily on the first non-continuous add with setRetainInstance(true), then reused
	 * with fresh arguments on each later add.
	 */
	protected IFragmentDialogComponent fragmentDialog;
	protected SlidingDrawer slidingDrawer;
	protected SlidingDrawer slidingDrawerCustomerPrevious;
	protected IndexableListView listFamilies;
	protected IndexableListView listFamiliesCustomerPrevious;
	protected TabHost tabs;
	/**
	 * The wait dialog around the go-to-order click is held in a field so the separate dismiss
	 * runnable can reach it.
	 */
	protected ProgressDialog mdialog = null;
	protected Button but_add_selected_to_order;
	protected Button but_go_to_order;

	protected SharedPreferences prefs;

	/**
	 * Set by the accept button of the exit confirmation; the next onBackPressed then takes the
	 * clear-and-leave branch, which resets it to false.
	 */
	protected boolean acceptedGoBack = false;

	/**
	 * Both drawer flags are kept up to date by the drawer listeners, so onBackPressed can close an
	 * open drawer before it asks to leave.
	 */
	protected boolean sliderOpened = false;
	protected boolean sliderCustomerPreviousOpened = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is chosen from Utils.isTablet. The null checks on drawers, family lists and
		// buttons below let either layout omit those views.
		if (Utils.isTablet(new WeakReference<>(this))) {
			setContentView(R.layout.activity_article_twopane);
		} else {
			setContentView(R.layout.activity_article_list);
		}

		// Preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Any value other than "PP", including the default "PC", gives false. Both branches
		// assign, so a value left by an earlier instance is always overwritten.
		String modo_funcionamiento = prefs.getString("MODO_FUNCIONAMIENTO",
				"PC");

		if ("PP".equals(modo_funcionamiento)) {
			modo_pp = true;
		} else {
			modo_pp = false;
		}

		String valor_opcion = prefs.getString("MODO_PVP_BARRIDO", "T");

		if ("T".equals(valor_opcion)) {
			modo_pvp_barrido = true;
		} else {
			modo_pvp_barrido = false;
		}

		// TABS
		tabs = (TabHost) findViewById(android.R.id.tabhost);

		// A TabHost obtained through findViewById must be set up before tabs are added to it.
		tabs.setup();
		// Selecting the articles tab or the scanner tab refreshes the article list. Any other tab
		// id, which here can only be "tab_previous_orders", refreshes the previous-order list.
		// Both refreshes are called with a null filter.
		tabs.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if ("tab_articles".equals(tabId)
						|| "tab_barcode_scanner".equals(tabId)) {
					refreshArticleList(null);
				} else {
					refreshCustomerPreviousOrderList(null);
				}
			}
		});

		// Tab 0. Each indicator is a TextView whose height is 70 dp and padding 5 dp, converted to
		// pixels with the display density; at a density of 2.0 that gives 140 px of height and 10
		// px of padding.
		TabHost.TabSpec spec1 = tabs.newTabSpec("tab_previous_orders");
		spec1.setContent(R.id.tab_previous_orders);
		// Layout for tab1
		TextView lt1 = new TextView(this);
		lt1.setBackgroundResource(R.drawable.text_borderbottom);
		lt1.setText("Barrido".toUpperCase());
		lt1.setHeight((int) (70 * getResources().getDisplayMetrics().density));
		lt1.setMinHeight((int) (70 * getResources().getDisplayMetrics().density));
		lt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		lt1.setGravity(Gravity.TOP);
		lt1.setPadding(
				(int) (5 * getResources().getDisplayMetrics().density),
				(int) (5 * getResources().getDisplayMetrics().density),
				(int) (5 * getResources().getDisplayMetrics().density),
				(int) (5 * getResources().getDisplayMetrics().density));
		spec1.setIndicator(lt1);
		tabs.addTab(spec1);

		// Tab 1 is the full article list. Its index is the one hidden below for customers marked
		// solo_barrido.
		TabHost.TabSpec spec2 = tabs.newTabSpec("tab_articles");
		spec2.setContent(R.id.tab_articles);
		// Layout for tab2
		TextView lt2 = new TextView(this);
		lt2.setBackgroundResource(R.drawable.text_borderbottom);
		lt2.setText("Todos".toUpperCase());
		lt2.setHeight((int) (70 * getResources().getDisplayMetrics().density));
		lt2.setMinHeight((int) (70 * getResources().getDisplayMetrics().density));
		lt2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		lt2.setGravity(Gravity.TOP);
		lt2.setPadding(
				(int) (5 * getResources().getDisplayMetrics().density),
				(int) (5 * getResources().getDisplayMetrics().density),
				(int) (5 * getResources().getDisplayMetrics().density),
				(int) (5 * getResources().getDisplayMetrics().density));
		spec2.setIndicator(lt2);
		tabs.addTab(spec2);

		Map<Object, Object> customerDataSelected = Data.Customer
				.getCustomerDataSelected();
		if(customerDataSelected.containsKey("solo_barrido")) {
			if(customerDataSelected.get("solo_barrido").equals("S")) { // Cliente que sólo realiza barrido
				tabs.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			}
		}

		// Lector barras
		boolean permitir_codigos_barras = prefs.getBoolean(
				"PERMITIR_CODIGOS_BARRAS",
				SyncDownSettings.DEFAULT_PERMITIR_CODIGOS_BARRAS);
		// The scanner tab is added only when barcodes are allowed, and it becomes index 2 in that
		// case.
		if (permitir_codigos_barras) {
			TabHost.TabSpec spec3 = tabs.newTabSpec("tab_barcode_scanner");
			spec3.setContent(R.id.tab_barcode_scanner);
			// Layout for tab3
			TextView lt3 = new TextView(this);
			lt3.setBackgroundResource(R.drawable.text_borderbottom);
			lt3.setText("Lector Códigos".toUpperCase());
			lt3.setHeight((int) (70 * getResources().getDisplayMetrics().density));
			lt3.setMinHeight((int) (70 * getResources().getDisplayMetrics().density));
			lt3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			lt3.setGravity(Gravity.TOP);
			lt3.setPadding(
					(int) (5 * getResources().getDisplayMetrics().density),
					(int) (5 * getResources().getDisplayMetrics().density),
					(int) (5 * getResources().getDisplayMetrics().density),
					(int) (5 * getResources().getDisplayMetrics().density));
			spec3.setIndicator(lt3);
			tabs.addTab(spec3);
		}

		// The screen always opens on the previous-orders tab, whichever tabs were added.
		tabs.setCurrentTab(0);

		// SLIDING DRAWER
		slidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		if (slidingDrawer != null) {
			// Opening a drawer makes it clickable and sets its flag, and closing reverses both.
			// onBackPressed relies on these flags to close the drawer first.
			slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {

				@Override
				public void onDrawerOpened() {
					slidingDrawer.setClickable(true);
					sliderOpened = true;
				}
			});

			slidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

				@Override
				public void onDrawerClosed() {
					slidingDrawer.setClickable(false);
					sliderOpened = false;
				}
			});
		}

		listFamilies = (IndexableListView) findViewById(R.id.list_families);

		// SLIDING DRAWER
		slidingDrawerCustomerPrevious = (SlidingDrawer) findViewById(R.id.sliding_drawer_customer_previous);
		if (slidingDrawerCustomerPrevious != null) {
			slidingDrawerCustomerPrevious
					.setOnDrawerOpenListener(new OnDrawerOpenListener() {

						@Override
						public void onDrawerOpened() {
							slidingDrawerCustomerPrevious.setClickable(true);
							sliderCustomerPreviousOpened = true;
						}
					});

			slidingDrawerCustomerPrevious
					.setOnDrawerCloseListener(new OnDrawerCloseListener() {

						@Override
						public void onDrawerClosed() {
							slidingDrawerCustomerPrevious.setClickable(false);
							sliderCustomerPreviousOpened = false;
						}
					});
		}
		customerPreviousOrderListFragment = (CustomerPreviousOrderListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.customer_previous_order_list);
		listFamiliesCustomerPrevious = (IndexableListView) findViewById(R.id.list_families_customer_previous);
		if (listFamiliesCustomerPrevious != null) {
			// The family list is sorted, every empty description is removed, and the "all" entry
			// is inserted at position 0 after sorting so it stays first. For example, ["", "B",
			// "A"] becomes ["A", "B"] and then [all, "A", "B"].
			ArrayList<String> descFamilies = Data.Families
					.getFamilyDescriptions();
			Collections.sort(descFamilies);
			descFamilies.removeAll(Collections.singleton(""));
			descFamilies.add(0, getResources().getString(R.string.family_all));
			listFamiliesCustomerPrevious.setAdapter(new FamilyIndexableAdapter(
					this, android.R.layout.simple_list_item_1, descFamilies));
			listFamiliesCustomerPrevious.setFastScrollEnabled(true);
			listFamiliesCustomerPrevious
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The tapped family is shown on the drawer handle as family_text plus
							// the name, passed through Utils.transformTextVertical. Choosing the
							// "all" entry (matched ignoring case) stores null as the current
							// family instead of a name.
							String name = ((TextView) view).getText()
									.toString();
							String tmp = getResources().getString(
									R.string.family_text);
							tmp += name;
							tmp = Utils.transformTextVertical(tmp);
							Button but = (Button) slidingDrawerCustomerPrevious
									.getHandle();
							but.setText(tmp);
							if (getResources().getString(R.string.family_all)
									.equalsIgnoreCase(name)) {
								name = null;
							}
							Data.Families.setCurrentFamily(name);
						}
					});
		}

		// ArticleListFragment
		articleListFragment = (ArticleListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.article_list);

		// Button add to order
		but_add_selected_to_order = (Button) findViewById(R.id.add_order);
		if (but_add_selected_to_order != null) {
			but_add_selected_to_order
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							boolean permitir_lotes = prefs.getBoolean(
									"PERMITIR_LOTES",
									SyncDownSettings.DEFAULT_PERMITIR_LOTES);
							// When "PERMITIR_LOTES" is on, adding checked rows is refused with a
							// confirmation message. Otherwise the work runs through an
							// ExecuteBaseTask that carries its message in the "messageDialog"
							// argument.
							if (permitir_lotes) {
								Utils.showConfirmDialog(
										ArticleListActivity2.this,
										getResources()
												.getString(
														R.string.cannot_add_articles));
							} else {
                                Bundle args = new Bundle();
                                args.putString("messageDialog", getResources().getString(R.string.adding_lines_to_order));

                                ExecuteBaseTask internalTask = new ExecuteBaseTask(ArticleListActivity2.this, args) {

                                    @Override
                                    protected void onPreExecute() {
                                        // onPreExecute assigns the task's inherited dialog field
                                        // and shows it as an indeterminate, non-cancelable wait
                                        // dialog. onPostExecute defers entirely to the base class.
                                        dialog = new ProgressDialog(context,
                                                R.style.CocoThemeWaitDialog);
                                        dialog.getWindow().setLayout(
                                                LayoutParams.WRAP_CONTENT,
                                                LayoutParams.WRAP_CONTENT);
                                        dialog.getWindow().setGravity(
                                                Gravity.CENTER);
                                        dialog.setIndeterminate(true);
                                        dialog.setIndeterminateDrawable(context
                                                .getResources().getDrawable(
                                                        R.drawable.wait));
                                        dialog.setMessage("");
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }

                                    @Override
                                    protected EntityResult doInBackground(
                                            Intent... params) {
                                        EntityResult entityResult = new EntityResult();
                                        return entityResult;
                                    }

                                    @Override
                                    protected void onPostExecute(EntityResult result) {
                                        super.onPostExecute(result);
                                    }
                                };
                                internalTask.execute();
                            }
						}
					});
		}

		// Barcode reader fragment
		barcodeScannerFragment = (BarcodeScannerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_barcode_scanner);
		// The scanner fragment is dereferenced without a null check, so every layout used here
		// must contain fragment_barcode_scanner. Other flows re-press this button through
		// performClick to start the next read.
		barcodeScannerFragment.getBarcodeScannerButton().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						initScan();
					}
				});
		// With barcodes disabled, the fragment keeps its place in the layout but is made
		// invisible, and its button listener is still installed.
		if (!permitir_codigos_barras) {
			barcodeScannerFragment.getView().setVisibility(View.INVISIBLE);
		}

		// Button add order
		but_go_to_order = (Button) findViewById(R.id.go_to_order);
		if (but_go_to_order != null) {
			but_go_to_order.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button is disabled for the duration of the add. Because the click
					// already runs on the UI thread, each runOnUiThread body runs immediately, so
					// the order is: dialog shown, addToOrder run synchronously, dialog dismissed,
					// button re-enabled.
					v.setEnabled(false);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mdialog = new ProgressDialog(v.getContext(),
									R.style.CocoThemeWaitDialog);
							mdialog.getWindow().setLayout(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							mdialog.getWindow().setGravity(Gravity.CENTER);
							mdialog.setIndeterminate(true);
							mdialog.setIndeterminateDrawable(getResources()
									.getDrawable(R.drawable.wait));
							mdialog.setMessage(getResources().getString(
									R.string.adding_lines_to_order));
							mdialog.setCancelable(false);
							mdialog.show();
						}
					});

					addToOrder(new EntityResult(), false);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mdialog != null) {
								mdialog.dismiss();
							}
						}
					});

					v.setEnabled(true);
				}
			});
		}

	}

	public void stopScan() {
		// Starts this same activity class again and then hands an empty EntityResult to addToOrder
		// without a duplicate check. onActivityResult calls this after a scanned article has been
		// added.
		Intent intent = new Intent(this, ArticleListActivity2.class);
		startActivity(intent);
		addToOrder(new EntityResult(), false);
	}

	public void initScan() {

	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both lists are refreshed with no filter each time the activity returns to the
		// foreground, for example after the detail screen closes.
		refreshCustomerPreviousOrderList(null);
		refreshArticleList(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// KEYCODE_UNKNOWN is consumed by returning true; every other key goes to the default
		// handling.
		case KeyEvent.KEYCODE_UNKNOWN:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public EntityResult getOrderLines() {
		EntityResult entityResult = new EntityResult();
		return entityResult;
	}

	public void refreshCustomerPreviousOrderList(List<String> filtro) {

	}

	public void refreshArticleList(List<String> filtro) {

	}

	/**
	 * Merges one article row into the order lines and returns them. A null entityResult is
	 * replaced by a new one that is immediately registered as Data.Order's line data. The row is
	 * modified in place: obs is cleared, codarticulo and the special discount dto are taken from
	 * codex, the selected customer is stored, and iddoc is copied from the first line when the
	 * lines have that column.
	 */
	public static EntityResult addArticleToLine(Context context,
			Hashtable<Object, Object> dataItem, EntityResult entityResult) {
		if (entityResult == null) {
			entityResult = new EntityResult();
			Data.Order.setLineDataSelected(entityResult);
		}
		dataItem.put("obs", "");
		Object codex = dataItem.get("codex");
		if (codex != null) {
			dataItem.put("codarticulo", codex.toString());
			dataItem.put("dto", DiscountUtils.getSpecialDiscount(codex.toString(),
					new WeakReference<Context>(context)));
		}
		dataItem.put("codcliente", Data.Customer.getCustomerSelected());

		if (entityResult.get("iddoc") != null
				&& entityResult.calculateRecordNumber() > 0) {
			dataItem.put("iddoc",
					((Hashtable<?, ?>) entityResult.getRecordValues(0))
							.get("iddoc"));
		}

		// Precondition: "pvp" and "uds" must be present as Strings. A missing value, a non-String
		// value or unparseable text throws here.
		double price = Double.parseDouble((String) dataItem.get("pvp"));
		double uds = Double.parseDouble((String) dataItem.get("uds"));

		// With no lines, existingCols stays an empty list, so the article counts as new. Otherwise
		// codes come from the "codarticulo" column, falling back to "codex", and a code's position
		// in that list is treated as its record index.
		List<?> existingCols = new ArrayList<Object>();
		boolean existsOnOrder = false;
		if (entityResult.calculateRecordNumber() > 0) {
			existingCols = (List<?>) entityResult.get("codarticulo");
			if (existingCols == null) {
				existingCols = (List<?>) entityResult.get("codex");
			}
		}
		existsOnOrder = existingCols.indexOf(codex) >= 0 ? true : false;

		SharedPreferences prefs1 = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean permitir_duplicar_linea = prefs1.getBoolean(
				"PERMITIR_DUPLICAR_LINEA",
				SyncDownSettings.DEFAULT_PERMITIR_DUPLICAR_LINEA);
		// When duplicate lines are allowed, every add becomes a new line at position 0, with total
		// equal to uds times pvp rounded to two decimals; for example, uds 3 and pvp 1.5 give 4.5.
		if (permitir_duplicar_linea) { // Destino como lineas distintas
			dataItem.put("total", Utils.round(uds * price, 2));
			entityResult.addRecord(dataItem, 0);
		} else { // Destino con mismas lineas se suman las cantidades
			if (!existsOnOrder) {
				dataItem.put("total", Utils.round(uds * price, 2));
				entityResult.addRecord(dataItem, 0);
			} else {
				// Merge case: the existing quantity is added to the new one. For example, 2
				// already on the order plus 1 gives uds 3 and total 3 × pvp. The old record is
				// deleted and the merged row is inserted at position 0, so the line moves to the
				// top and uds is now stored as a Double.
				int index = existingCols.indexOf(codex);
				double udsO = Double.parseDouble(entityResult
						.getRecordValues(index).get("uds").toString());
				uds = uds + udsO;
				dataItem.put("uds", uds);
				dataItem.put("total", Utils.round(uds * price, 2));
				entityResult.deleteRecord(index);
				entityResult.addRecord(dataItem, 0);
			}
		}
		return entityResult;
	}

	/**
	 * Builds a one-line result with fixed columns from a single article row, filling dto, obs and
	 * total on the row itself. The row must hold "codex" and String values for "pvp" and "uds";
	 * total is uds times pvp rounded to two decimals.
	 */
	public EntityResult convertArticleToLine(
			Hashtable<Object, Object> dataItem) {
		List<Object> lineColumns = new ArrayList<Object>();
		lineColumns.add("codex");
		lineColumns.add("articulo");
		lineColumns.add("uds");
		lineColumns.add("pvp");
		lineColumns.add("total");
		lineColumns.add("codtarifa");
		lineColumns.add("obs");
		lineColumns.add("dto");
		EntityResult entityResult = new EntityResult(lineColumns);
		dataItem.put("dto", DiscountUtils.getSpecialDiscount(dataItem
				.get("codex").toString(), new WeakReference<Context>(this)));
		dataItem.put("obs", "");
		double price = Double.parseDouble((String) dataItem.get("pvp"));
		double uds = Double.parseDouble((String) dataItem.get("uds"));
		dataItem.put("total", Utils.round(uds * price, 2));
		entityResult.addRecord(dataItem, 0);
		return entityResult;
	}

	/**
	 * Copies the lines of entityResult into destEntityResult, keyed by the "codex" column with a
	 * fallback to "codarticulo". If destEntityResult has neither column, the source is returned
	 * unchanged and the destination is untouched. Every copied row is written with a "codarticulo"
	 * value and inserted at position 0.
	 */
	public static EntityResult adjustOrder(Context context,
			EntityResult entityResult, EntityResult destEntityResult,
			boolean updateLines) {
		// Adaptaciones del destino
		ArrayList<?> existingCols = (ArrayList<?>) destEntityResult
				.get("codex");
		if (existingCols == null) {
			existingCols = (ArrayList<?>) destEntityResult.get("codarticulo");
		}
		if (existingCols == null) {
			return entityResult;
		}
		// Copia de los códigos del destino, se actualiza a la vez que se
		// añaden lineas a destEntityResult
		List<Object> existingColsREF = new ArrayList<Object>(
				existingCols.size());
		for (int i = 0; i < existingCols.size(); i++) {
			existingColsREF.add(existingCols.get(i));
		}
		Hashtable<?, ?> row;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		boolean permitir_duplicar_linea = prefs.getBoolean(
				"PERMITIR_DUPLICAR_LINEA",
				SyncDownSettings.DEFAULT_PERMITIR_DUPLICAR_LINEA);
		for (int i = 0; i < entityResult.calculateRecordNumber(); i++) {
			row = (Hashtable<?, ?>) entityResult.getRecordValues(i);
			Object codArticulo = row.get("codex");
			if (codArticulo == null) {
				codArticulo = row.get("codarticulo");
			}
			int index = existingColsREF.indexOf(codArticulo);
			// In update mode, codes not yet present are added, and codes already in the
			// destination leave that line as it is.
			if (updateLines) { // Modo actualizado
				((Hashtable<Object, Object>) row).put("codarticulo",
						codArticulo);
				// Controlar las lineas que ya existen
				if (index < 0) { // Aún no existe
					destEntityResult.addRecord(row, 0);
					existingColsREF.add(codArticulo);
				} else { // Es un articulo que tenemos
					destEntityResult.getRecordValues(index);
				}
			} else { // Modo aditiva
				// Controlar las lineas que ya existen
				if(existingColsREF.indexOf(codArticulo) >= 0
							&& !permitir_duplicar_linea)
						continue;
					((Hashtable<Object, Object>) row).put("codarticulo",
							codArticulo);
					destEntityResult.addRecord(row, 0);
					existingColsREF.add(codArticulo);
			}
		}

		return destEntityResult;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

	}

	@Override
	public void onItemSelected(Bundle args) {
		// In single-pane mode, the tapped record Hashtable is passed as a Serializable extra to
		// ArticleDetailActivity.
		if (!mTwoPane) {

			Intent detailIntent = new Intent(this,
					ArticleDetailActivity.class);

			Hashtable record = (Hashtable) args.get("record");
			detailIntent.putExtra("record", record);
			startActivity(detailIntent);
        }
	}

	/**
	 * Builds new order lines from the checked rows, using the columns listed below. Checked
	 * previous-order rows take priority: if any is checked, the article-tab checks are ignored. It
	 * is synchronized on the activity, so concurrent calls run one at a time. Lines are inserted
	 * at position 0, so checked rows 0 and 2 produce [row 2, row 0].
	 */
	public synchronized EntityResult addSelectedArticlesToOrder(
			ListView listArticle, ListView listCustomerOrder,
			EntityResult entityResultArticle,
			EntityResult entityResultCustomerOrder) {
		String tipo = prefs.getString("TIPO_PRECIO", "L");
		String tarifa = (String) Data.Customer.getCustomerDataSelected().get(
				"codtarifa");
		Hashtable<Object, Object> parentKeysValues;
		List<Object> lineColumns = new ArrayList<Object>();
		lineColumns.add("codex");
		lineColumns.add("articulo");
		lineColumns.add("uds");
		lineColumns.add("coduv");
		lineColumns.add("pvp");
		lineColumns.add("total");
		lineColumns.add("codtarifa");
		EntityResult destResult = new EntityResult(lineColumns);
		ArrayList<String> articulos;
		// Every previous-order row gets a quantity of 1.0 before the selection is read, so each
		// swept line starts at one unit.
		if (entityResultCustomerOrder != null) { // Al realizar el barrido de un
													// cliente introducimos la
													// cantidad de 1 en todas
													// las lineas
			entityResultCustomerOrder.put("uds", new ArrayList<Double>(
					Collections.nCopies(
							entityResultCustomerOrder.calculateRecordNumber(),
							1.0)));
		}
		articulos = getSelectedPreviousOrderArticles(listCustomerOrder,
				entityResultCustomerOrder);
		// A non-empty selection implies entityResultCustomerOrder is non-null, because
		// getSelectedPreviousOrderArticles returns an empty list for null. The checks list is
		// indexed by record number and must cover every record.
		if (!articulos.isEmpty()) {
			ListAdapter listAdapter = listCustomerOrder.getAdapter();
			if (listAdapter instanceof HeaderViewListAdapter) {
				listAdapter = ((HeaderViewListAdapter) listAdapter)
						.getWrappedAdapter();
			}
			ArrayList<Boolean> checks = ((PreviousOrderFilterableEntityResultViewAdapter) listAdapter)
					.getChecks();
			Number split = null;
			int calculateRecordNumber = entityResultCustomerOrder
					.calculateRecordNumber();
			// Outside PP mode, the rates for all selected codes are loaded once before pricing, so
			// the getPVP calls in the loop can find them.
			if (!modo_pp) {
				Utils.loadRates(articulos, new WeakReference<>(this));
			}
			for (int i = 0; i < calculateRecordNumber; i++) {
				if (checks.get(i)) {
					parentKeysValues = entityResultCustomerOrder
							.getRecordValues(i);
					// Rows without a "codarticulo" value are skipped. The code is moved to "codex"
					// and the customer's tarifa is written to "codtarifa".
					Object o = parentKeysValues.remove("codarticulo");
					if (o != null) {
						parentKeysValues.put("codex", o);
						parentKeysValues.put("codtarifa", tarifa);
						if (!parentKeysValues.containsKey("uds")
								|| parentKeysValues.get("uds").equals(0)) { // Siempre cantidad a 1 si viene vacia o 0
							parentKeysValues.put("uds", 1.0);
							// With price type "L", the stored pvp String is parsed. Any other type
							// looks up getPVP with the current company as split. Either way, total
							// equals pvp because the quantity is one unit.
							if ("L".equals(tipo)) {
								parentKeysValues
										.put("pvp",
												Double.parseDouble((String) parentKeysValues
														.get("pvp")));
							} else {
								split = Data.Companies
										.getCurrentCompany(new WeakReference<>(this));
								String codex = (String) o;
								Double pvp = getPVP(codex, tarifa, split);
								parentKeysValues.put("pvp", pvp);
							}
							parentKeysValues.put("total",
									parentKeysValues.get("pvp"));
						} else { // Aqui se aplicara las cantidades y
									// precios del pedido de barrido
							if (modo_pvp_barrido) {
								String codex = (String) o;
								split = Data.Companies
										.getCurrentCompany(new WeakReference<>(this));
								Double pvp = getPVP(codex, tarifa, split);
								parentKeysValues.put("pvp", pvp);
							}
							// The stored or freshly looked-up pvp becomes the total, parsed from
							// its text form so that both Strings and Doubles are accepted.
							parentKeysValues.put("total", Double
									.parseDouble(parentKeysValues.get("pvp")
											.toString()));
						}
						destResult.addRecord(parentKeysValues, 0);
					}
				}
			}
		} else {
			if (entityResultArticle != null) {
				ListAdapter listAdapter = listArticle.getAdapter();
				if (listAdapter instanceof HeaderViewListAdapter) {
					listAdapter = ((HeaderViewListAdapter) listAdapter)
							.getWrappedAdapter();
				}
				ArrayList<Boolean> checks = ((ArticleFilterableEntityResultViewAdapter) listAdapter)
						.getChecks();
				Hashtable<Object, Object> recordValues;
				Number split = null;
				ArrayList<String> codex = new ArrayList<>();
				for (int i = 0; i < checks.size(); i++) {
					if (checks.get(i)) {
						// The checks list follows view positions, and convertRowIndexToModel maps
						// each one to its model record, so a filtered list still picks the right
						// rows. The first pass only collects codes for loadRates; the second pass
						// builds the lines.
						recordValues = entityResultArticle
								.getRecordValues(((FilterableEntityResultViewAdapter) listAdapter)
										.convertRowIndexToModel(i));
						codex.add((String) recordValues.get("codex"));
					}
				}
				if (!modo_pp) {
					Utils.loadRates(codex, new WeakReference<>(this));
				}
				for (int i = 0; i < checks.size(); i++) {
					if (checks.get(i)) {
						recordValues = entityResultArticle
								.getRecordValues(((FilterableEntityResultViewAdapter) listAdapter)
										.convertRowIndexToModel(i));
						Object o = recordValues.remove("codex");
						if (o != null) {
							recordValues.put("codex", o);
							recordValues.put("codtarifa", tarifa);
							// Only rows without a quantity get one unit, a getPVP price and total
							// equal to pvp. Rows that already carry a quantity are added without
							// their pvp or total being recomputed.
							if (!recordValues.containsKey("uds")
									|| recordValues.get("uds").equals(0)) { // Siempre cantidad a 1 si viene vacia o 0
								recordValues.put("uds", 1.0);
								split = Data.Companies
										.getCurrentCompany(new WeakReference<>(this));
								String strcodex = (String) o;
								Double pvp = getPVP(strcodex, tarifa, split);
								recordValues.put("pvp", pvp);
								recordValues.put("total",
										recordValues.get("pvp"));
							}
							destResult.addRecord(recordValues, 0);
						}
					}
				}
			}
		}
		return destResult;
	}

	/**
	 * Returns the "codarticulo" of each checked previous-order row in record order. The adapter is
	 * cast even when the result is null, so the list must always hold a
	 * PreviousOrderFilterableEntityResultViewAdapter, optionally wrapped for headers.
	 */
	public ArrayList<String> getSelectedPreviousOrderArticles(
			ListView listCustomerOrder, EntityResult entityResultCustomerOrder) {
		ArrayList<String> articles = new ArrayList<String>();
		ListAdapter listAdapter = listCustomerOrder.getAdapter();
		if (listAdapter instanceof HeaderViewListAdapter) {
			listAdapter = ((HeaderViewListAdapter) listAdapter)
					.getWrappedAdapter();
		}
		ArrayList<Boolean> checks = ((PreviousOrderFilterableEntityResultViewAdapter) listAdapter)
				.getChecks();
		int calculateRecordNumber = 0;
		if (entityResultCustomerOrder != null) {
			calculateRecordNumber = entityResultCustomerOrder
					.calculateRecordNumber();
			for (int i = 0; i < calculateRecordNumber; i++) {
				if (checks.get(i)) {
					Hashtable<Object, Object> recordValues = entityResultCustomerOrder
							.getRecordValues(i);
					articles.add((String) recordValues.get("codarticulo"));
				}
			}
		}
		return articles;
	}

	/**
	 * Looks up an article's price for a rate and company split. It first searches the cached
	 * prices of the article for a row with codtarifa "E", which wins over the requested rate.
	 * Otherwise it takes the first row for the given tarifa, and returns 0.0 if nothing is found.
	 * Stored pvp values must be Doubles because of the cast.
	 */
	public static Double getPVP(String codex, String tarifa, Number split) {
		if (modo_pp) {
			return 0.0;
		}

		// preparar valores a comprobar
		Double pvp = 0.0;
		// buscar en lista de precios de artículo
		EntityResult itemData = Data.ArticlePrices.getItemData(codex, split);
		if (itemData != null && itemData.calculateRecordNumber() > 0) {
			List<?> cols = ((List<?>) itemData.get("codtarifa"));
			// For example, cached rows with codtarifa ["1", "E"] give index 1, so the "E" row's
			// pvp is returned whatever tarifa was passed.
			int index = cols.indexOf("E");
			if (index >= 0) {
				Hashtable<?, ?> recordValues = itemData.getRecordValues(index);
				pvp = (Double) recordValues.get("pvp");
				return pvp;
			}
		}
		// buscar precios
		itemData = Data.ArticlePrices.getItemData(codex, tarifa, split);
		if (itemData != null && itemData.calculateRecordNumber() > 0) {
			Hashtable<?, ?> recordValues = itemData.getRecordValues(0);
			pvp = (Double) recordValues.get("pvp");
		}
		return pvp;
	}

	/**
	 * Applies the same "E" check as getPVP but returns the rate code. addArticleToOrder then
	 * prices and stores the line under "E" whenever such a row exists.
	 */
	public static String getRate(String codex, String tarifa, Number split) {
		if (modo_pp) {
			return tarifa;
		}

		// buscar en lista de precios de artículo
		EntityResult itemData = Data.ArticlePrices.getItemData(codex, split);
		if (itemData != null && itemData.calculateRecordNumber() > 0) {
			List<?> cols = ((List<?>) itemData.get("codtarifa"));
			int index = cols.indexOf("E");
			if (index >= 0) {
				return "E";
			}
		}

		return tarifa;
	}

	/**
	 * Queries the EArticulos entity for every rate row of the article, appends the customer's
	 * special price as an extra "E" row when one exists, and returns the pvp of the first row
	 * whose codtarifa equals tarifa. The rows are cached in Data.ArticlePrices for getPVP and
	 * getRate. Any exception, including a null tarifa, is printed and the price found so far (0.0
	 * at the start) is returned without caching.
	 */
	public static Double getDefaultPrice(String codarticulo, String tarifa) {
		if (modo_pp) {
			return 0.0;
		}

		// preparar valores a comprobar
		String codcliente = (String) Data.Customer.getCustomerSelected();
		Double pvp = 0.0;
		// Tarifas
		List<String> av = Arrays
				.asList(new String[] { "pvp", "codtarifa", "descripciontarifa" });
		Vector<Object> ac = new Vector<Object>(av);
		// query
		Hashtable<Object, Object> kv = new Hashtable<Object, Object>();
		kv.put("codex", codarticulo);

		EntityResult entityResult = new EntityResult();
		LocalEntity article;
		try {
			article = (LocalEntity) ContextManager.get("EArticulos");
			entityResult = article.query(kv, ac,
					ContextManager.getSessionId());

			EntityResult entityResultPEsp = new EntityResult();
			// The same key map is reused for the special-price query: the article code is renamed
			// to "codarticulo" and narrowed to the selected customer.
			kv.put("codarticulo", kv.remove("codex"));
			kv.put("codcliente", codcliente);
			List<String> avPEsp = Arrays
					.asList(new String[] { "pvp" });
			Vector<Object> acPEsp = new Vector<Object>(avPEsp);
			LocalEntity pespEntity = (LocalEntity) ContextManager
					.get("EPreciosEspeciales");
			entityResultPEsp = pespEntity.query(kv, acPEsp,
					ContextManager.getSessionId());
			if (entityResultPEsp.calculateRecordNumber() > 0) {
				Hashtable<?, ?> recordPEsp = entityResultPEsp
						.getRecordValues(0);
				Hashtable<Object, Object> rKvPEsp = new Hashtable<Object, Object>();
				rKvPEsp.put("descripciontarifa", "P. especial");
				rKvPEsp.put("codtarifa", "E");
				rKvPEsp.put("pvp", recordPEsp.get("pvp"));
				// The special price is appended after the rate rows, so asking for tarifa "E"
				// returns it, and the cache then holds the "E" row that getPVP prefers.
				entityResult.addRecord(rKvPEsp, entityResult.calculateRecordNumber());
			}

			for (int i = 0; i < entityResult.calculateRecordNumber(); i++) {
				Hashtable<?, ?> recordValues = entityResult
						.getRecordValues(i);
				Object codt = recordValues.get("codtarifa");
				if (tarifa.equals(codt)) {
					pvp = Double.parseDouble(recordValues.get("pvp")
							.toString());
					break;
				}
			}

			Data.ArticlePrices.addArticlePrices(codarticulo, entityResult);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pvp;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String articulo;
		String coduv;
		String codex;
		String barcode = null;
		// Only request code 5 is handled as a scan result. Any other request code ends by pressing
		// the go-to-order button, if the layout has one.
		if(requestCode == 5) {
			if (resultCode == Activity.RESULT_OK) {
				barcode = "TODO";
			}
			// A barcode is resolved to an article through Data.Barcodes. On a hit, the article is
			// added with its sales unit, a toast shows the code and name, and stopScan follows. On
			// a miss or a failed read, a toast is shown and the flow ends through the go-to-order
			// button.
			if (barcode != null) {
				Hashtable<Object, Object> article = Data.Barcodes.getArticleFromBarcode(barcode);
				if (article != null) {
					codex = (String) article.get("codex");
					coduv = (String) article.get("coduv");
					articulo = (String) article.get("articulo");
					addArticleToOrder(codex, coduv);
					Toast.makeText(this, "Código: " + barcode + " \n Artículo: " + articulo, Toast.LENGTH_SHORT).show();
					stopScan();
				} else {
					Toast.makeText(this, "Código: " + barcode + " no encontrado...", Toast.LENGTH_SHORT).show();
					if (but_go_to_order != null) {
						but_go_to_order.performClick();
					}
				}
			} else {
				Toast.makeText(this, "Lectura errónea. Deteniendo lector...", Toast.LENGTH_SHORT).show();
				if (but_go_to_order != null) {
					but_go_to_order.performClick();
				}
			}
		}else{
			if(but_go_to_order != null) {
				but_go_to_order.performClick();
			}
		}
	}

	/**
	 * Passes no sales unit, so the calculator keeps whichever unit it already has.
	 */
	protected void addArticleToOrder(String codex) {
		addArticleToOrder(codex, null);
	}

	protected void addArticleToOrder(String codex, String coduv){
		// Continuous mode adds one unit immediately. The rate passes through getRate and may
		// become "E", codex falls back to codarticulo, and with price type other than "L" pvp
		// comes from getPVP. After the line is merged into Data.Order, the scanner button is
		// pressed again for the next read.
		if (this.continuousScan) {
			Hashtable<Object, Object> article = getArticleData(codex);
			if(article != null) {
				Number split = Data.Companies
						.getCurrentCompany(new WeakReference<>(this));
				String tipo = PreferenceManager.getDefaultSharedPreferences(this).getString("TIPO_PRECIO", "L");
				String tarifa = (String) Data.Customer.getCustomerDataSelected().get("codtarifa");
				tarifa = getRate(codex, tarifa, split);
				if (!article.containsKey("codex")) {
					Object codarticulo = article.get("codarticulo");
					article.put("codex", codarticulo);
				}
				// uds and pvp are stored as Strings because addArticleToLine casts them to String
				// before parsing.
				article.put("uds", Double.valueOf(1.0).toString());
				article.put("coduv", coduv);
				if (!"L".equals(tipo)) {
					Object articulo = article.get("codex");
					String codigo = (String) articulo;
					Double pvp = getPVP(codigo, tarifa, split);
					article.put("pvp", pvp.toString());
				}
				article.put("codtarifa", tarifa);
				Data.Order.setLineDataSelected(addArticleToLine(this, article, getOrderLines()));
				barcodeScannerFragment.getBarcodeScannerButton().performClick();
			}else{
				Toast.makeText(this, "Articulo: " + codex + " no disponible", Toast.LENGTH_SHORT).show();
			}
		} else {

			// Calculator mode. The dialog is shown in a posted runnable, so it opens after the
			// current message finishes, and its listener is attached right after show.
			if (fragmentDialog == null) {
				fragmentDialog = CalculatorFragmentDialog.newInstance();
				fragmentDialog.setRetainInstance(true);
			}
			Bundle bundle= new Bundle();
			bundle.putDouble("value", 1.0);
			fragmentDialog.setArguments(bundle);
			Hashtable<Object, Object> article = this.getArticleData(codex);
			if(article != null) {
				this.fragmentDialog.setCodarticulo(codex);
				if(coduv!=null) {
					this.fragmentDialog.setCodUVenta(coduv);
				}
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						fragmentDialog.show(getSupportFragmentManager(),
								"calculator");
						fragmentDialog.setConfirmationDialogFragmentListener(new ConfirmationDialogFragmentListener() {

							@Override
							public void onPositiveClick() {
								Double value = 0.0;
								try {
									value = Double.parseDouble(fragmentDialog
											.getValue());
									// The typed value is scaled by the dialog's conversion factor;
									// for example, 2 typed with a conversion of 12 gives 24 units.
									// Here the rate is the customer's codtarifa as is, without
									// getRate's "E" substitution.
									value = value * fragmentDialog.getConversion();
									String unidadVenta = fragmentDialog.getCodUVenta();
									String tipo = PreferenceManager
											.getDefaultSharedPreferences(ArticleListActivity2.this)
											.getString("TIPO_PRECIO", "L");

									String tarifa = (String) Data.Customer
											.getCustomerDataSelected().get(
													"codtarifa");

									// preparar valores a comprobar
									Number split = null;
									Object odex = null;
									if (!article.containsKey("codex")) {
										Object codarticulo = article
												.get("codarticulo");
										odex = codarticulo;
									} else {
										odex = article.get("codex");
									}

									article.put("codex", odex);
									article.put("uds", value.toString());
									article.put("coduv", unidadVenta);
									if (!"L".equals(tipo)) {
										// buscar en lista de precios
										split = Data.Companies
												.getCurrentCompany(new WeakReference<>(ArticleListActivity2.this));
										String codex = (String) odex;
										Double pvp = getPVP(codex, tarifa, split);
										article.put("pvp", pvp.toString());
									}
									article.put("codtarifa", tarifa);
									Data.Order.setLineDataSelected(addArticleToLine(
											ArticleListActivity2.this, article, getOrderLines()));
									barcodeScannerFragment
											.getBarcodeScannerButton()
											.performClick();
								} catch (Exception e) {
									// Any failure, such as an unparseable value, is logged. The
									// line is then not added and the scanner is not re-pressed.
									Log.e(getClass().getName(),
											e.getMessage());
								}

							}

							@Override
							public void onNegativeClick() {
								// Cancelling adds nothing but still re-arms the scanner.
								barcodeScannerFragment
										.getBarcodeScannerButton()
										.performClick();
							}
						});
					}
				});
			}else{
				Toast.makeText(this, "Articulo: " + codex + " no disponible", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public Hashtable<Object, Object> getArticleData(String codigo) {
		return null;
	}

	public void addToOrder(EntityResult entityResult, boolean checkDuplicated) {
	}

	@Override
	public void onBackPressed() {
		// Back first closes whichever drawer is open by clicking its handle, which toggles it.
		// Otherwise it asks for confirmation before leaving the order.
		if(sliderOpened){
			slidingDrawer.getHandle().performClick();
		}else if(sliderCustomerPreviousOpened) {
			slidingDrawerCustomerPrevious.getHandle().performClick();
		}else if(!this.acceptedGoBack){
			AlertDialog.Builder builder = new AlertDialogButtons(this,
					R.style.CocoThemeWaitDialog);
			builder.setMessage(R.string.editing_order_question_exit)
					.setPositiveButton(R.string.accept,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Accepting sets the flag and re-enters onBackPressed, which
									// then takes the final branch. Cancelling leaves the user on
									// the screen.
									acceptedGoBack = true;
									onBackPressed();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			alertDialog.getWindow().setGravity(Gravity.CENTER);
			alertDialog.show();
		}else{
			// Leaving resets the flag and clears every shared selection (family, order, contact,
			// customer group, lines and customer) before navigating up to CustomerListActivity.
			acceptedGoBack = false;
			Data.Families.setCurrentFamily(null);
			Data.Order.setOrderDataSelected(new Hashtable<Object, Object>());
			Data.Order.setDocContactData(null,"");
			Data.CustomerGroup.setCurrentCustomerGroup(null);
			Data.Order.setLineDataSelected(null);
			Data.Customer.setCustomerDataSelected(new Hashtable<Object, Object>());
			NavUtils.navigateUpTo(this, new Intent(this,
					CustomerListActivity.class));
		}
	}
}
