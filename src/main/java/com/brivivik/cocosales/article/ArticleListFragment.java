/*
 * Shows the articles of one rate for the current company in a RecyclerView, read straight from the
 * local SQLite view varticulos and narrowed by a search text and an optional family picked in a
 * sliding drawer. onCreate reads the rate code and order id from the arguments, and onViewCreated
 * wires the drawer, the family list, the search box and the floating button, then posts the first
 * refreshList. refreshList rebuilds the cursor through createCursor and posts the cursor swap and
 * the hiding of the loading label to the UI thread. The adapter reports checked articles back
 * through notifyArticlesChecked, which shows or hides the button; clicking the button hands the
 * checked ids to callbackAddAll and clears them.
 */
package com.brivivik.cocosales.article;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.ArticleFilterableAdapter;
import com.brivivik.cocosales.adapters.FamilyIndexableAdapter;
import com.brivivik.cocosales.adapters.OnItemClickListenerViewHolder;
import com.brivivik.cocosales.components.IndexableListView;
import com.brivivik.cocosales.customer.interfaces.OnItemCheckListener;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.SelectedItem;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrotia.mobile.context.ContextManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleListFragment extends Fragment implements OnItemClickListenerViewHolder, ICartItemListener, IOrderListener, OnItemCheckListener {

	protected SlidingDrawer slidingDrawer;
	protected EditText etSearchView;
	protected IndexableListView listFamiliesGroup;
	protected String familyGroup;
	protected boolean sliderOpened = false;
	protected boolean modo_pp;
	protected String codTarifa;
	protected Button butClearSearch;
	private Cursor cursor;
	private RecyclerView listRecyclerView;
	private RecyclerView.Adapter adapter;
	private FloatingActionButton butAddSelectedToOrder;
	ISelectedListItemActivityListener callback;
	IAddAllSelectedListener callbackAddAll;
	private TextView tvLoading;
	private View rootView;
	/**
	 * Starts at -1, but onCreate overwrites it from the arguments, and setOrderId can replace it
	 * later.
	 */
	private int orderId = -1;

	public void setArticleListListener(ISelectedListItemActivityListener listener) {
		callback = listener;
	}

	public void setAddAllSelectedToOrderListener(IAddAllSelectedListener listener) {
		callbackAddAll = listener;
	}

	@Override
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// Expects an arguments bundle; a missing "orderid" key yields 0, the Bundle default for
		// ints.
		codTarifa = arguments.getString("codtarifa");
		orderId = arguments.getInt("orderid");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// True only when the stored mode is exactly "PP"; a missing preference falls back to "PC"
		// and gives false.
		modo_pp = (prefs.getString("MODO_FUNCIONAMIENTO", "PC").equals("PP"));
	}


	/**
	 * Picks one of four queries depending on whether a family is chosen and whether the search
	 * text is empty. The text is upper-cased, wrapped in % and bound as a parameter, so typing
	 * "cola" matches any row whose codex, articulo or pvp contains "COLA". Only the query with no
	 * family and no search also returns codfamilia. This reads etSearchView, so it can run only
	 * after onViewCreated has assigned that field.
	 */
	public Cursor createCursor(){
		String filterSearch = etSearchView.getText().toString();
		Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity()));
		PreventaSQLiteManager sqlHelper = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
		SQLiteDatabase db = sqlHelper.getApplicationDatabase();
		Cursor auxCursor = null;
		if(this.familyGroup == null) {
			if (filterSearch != null && filterSearch.length() > 0) {
				auxCursor = db.rawQuery("select id, codex, articulo, pvp, obs from varticulos where idej = ? and codtarifa = ? and (upper(codex) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) order by articulo ASC",
						new String[]{String.valueOf(idej), codTarifa, "%" + filterSearch.toUpperCase() + "%" , "%" + filterSearch.toUpperCase() +  "%", "%" + filterSearch.toUpperCase() + "%"});
			} else {
				auxCursor = db.rawQuery("select id, codex, articulo, pvp, obs, codfamilia from varticulos where idej = ? and codtarifa = ? order by articulo ASC",
						new String[]{String.valueOf(idej), codTarifa});
			}
		} else {
			if (filterSearch != null && filterSearch.length() > 0) {
				auxCursor = db.rawQuery("select id, codex, articulo, pvp, obs from varticulos where idej = ? and codtarifa = ? and (upper(codex) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) and codfamilia = ? order by articulo ASC",
						new String[]{String.valueOf(idej), codTarifa, "%" + filterSearch.toUpperCase() + "%" , "%" + filterSearch.toUpperCase() +  "%", "%" + filterSearch.toUpperCase() + "%", this.familyGroup});
			} else {
					auxCursor = db.rawQuery("select id, codex, articulo, pvp, obs from varticulos where idej = ? and codtarifa = ? and codfamilia = ? order by articulo ASC",
						new String[]{String.valueOf(idej), codTarifa, this.familyGroup});
			}
		}
		return auxCursor;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
									 Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_article_list, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		////// SLIDER INIT
		slidingDrawer = (SlidingDrawer) rootView.findViewById(R.id.sliding_drawer);
		// The drawer listeners keep sliderOpened in step with the drawer and leave the drawer
		// clickable only while it is open.
		if(slidingDrawer != null) {
			this.slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				public void onDrawerOpened() {
					slidingDrawer.setClickable(true);
					sliderOpened = true;
				}
			});
			this.slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
				public void onDrawerClosed() {
					slidingDrawer.setClickable(false);
					sliderOpened = false;
				}
			});
		}

		//////SETTING SLIDER TITLE
		familyGroup = Data.Families.getCurrentFamily();
		// The handle shows the family label plus the description as vertical text. If the
		// description equals the "all families" string, familyGroup becomes null so the queries
		// skip the family condition, and that null is stored back as the current family.
		if(familyGroup != null){
			String test = Data.Families.getFamilyDescription(familyGroup);
			String qtag2 = Utils.transformTextVertical(this.getResources().getString(R.string.family_text) + test);
			((Button) this.slidingDrawer.getHandle()).setText(qtag2);
			if (this.getResources().getString(R.string.family_all).equalsIgnoreCase(test)){
				this.familyGroup = null;
			}
			Data.Families.setCurrentFamily(familyGroup);
		}
		//// FAMILIES GROUP
		listFamiliesGroup= (IndexableListView) rootView.findViewById(R.id.list_family_group);
		if(listFamiliesGroup != null){
			// Descriptions are sorted, blanks are removed, and the "all families" entry is put at
			// index 0 so it always heads the list.
			ArrayList<String> familyDescriptions = Data.Families.getFamilyDescriptions();
			Collections.sort(familyDescriptions);
			familyDescriptions.removeAll(Collections.singleton(""));
			familyDescriptions.add(0,this.getResources().getString(R.string.family_all));
			listFamiliesGroup.setAdapter(new FamilyIndexableAdapter(getActivity(), android.R.layout.simple_list_item_1, familyDescriptions));
			listFamiliesGroup.setFastScrollEnabled(true);
			listFamiliesGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					//// SET SLIDER TITLE
					TextView textView = (TextView) itemView;
					String test = textView.getText().toString();
					// The tapped description is stored first and the family code is read back from
					// Data.Families, because the queries filter on the code, not on the text.
					Data.Families.setCurrentFamilyGroup(test);
					familyGroup = Data.Families.getCurrentFamily();
					String qtag2 = Utils.transformTextVertical(getResources().getString(R.string.family_text) + test);
					((Button) slidingDrawer.getHandle()).setText(qtag2);

					if (ArticleListFragment.this.getResources().getString(R.string.family_all).equalsIgnoreCase(test)){
						familyGroup = null;
					}
					refreshList();
					// Clicking the handle of the open drawer closes it once the new family has
					// been applied.
					slidingDrawer.getHandle().performClick();
				}
			});
		}
		tvLoading = (TextView)rootView.findViewById(R.id.tv_loading);
		// Stays visible until a refreshList that succeeds hides it.
		tvLoading.setVisibility(View.VISIBLE);

		butAddSelectedToOrder = (FloatingActionButton) rootView.findViewById(R.id.but_add_selected_to_order);
		butAddSelectedToOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled while the ids are handed over. Nothing happens when no
				// callbackAddAll is set; otherwise the adapter's checks are reset to an empty
				// list.
				v.setEnabled(false);
				if(callbackAddAll != null) {
					List<Integer> articles = ((ArticleFilterableAdapter) adapter).getCheckedArticles();
					callbackAddAll.addAllSelected(articles);
					((ArticleFilterableAdapter) adapter).setCheckedArticles(new ArrayList<Integer>());
				}
				v.setEnabled(true);
			}
		});
		listRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_article_list);
		listRecyclerView.setHasFixedSize(true);
		// Tells the adapter which articles are already in this order's cart.
		List<String> cartItems = OrderUtils.getCartItems(orderId);
		this.adapter = new ArticleFilterableAdapter(getActivity(), this, this, cartItems);// recarga el listview de articulos
		listRecyclerView.setAdapter(adapter);
		listRecyclerView.setItemViewCacheSize(50);
		listRecyclerView.setDrawingCacheEnabled(true);

		// Posting defers the first load until the view is attached, so the handlers that
		// refreshList checks are available. It also lets etSearchView, which is only assigned
		// further down, exist before createCursor reads it.
		view.post(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});

		//// SEARCH VIEW
		butClearSearch = (Button) rootView.findViewById(R.id.butClearSearch);
		butClearSearch.setVisibility(View.GONE);
		// Clearing the text fires the watcher below, which hides this button and reloads the list.
		butClearSearch.setOnClickListener(view1 -> etSearchView.getHandler().post(() -> etSearchView.setText("")));
		etSearchView = (EditText) rootView.findViewById(R.id.et_search);
		etSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if(etSearchView.getText().length() == 0) {
					butClearSearch.setVisibility(View.GONE);
				} else {
					butClearSearch.setVisibility(View.VISIBLE);
				}
				// Every change schedules its own one-shot timer, and nothing cancels earlier ones.
				// Typing three letters quickly therefore runs three refreshes, each 200 ms after
				// its keystroke, on timer threads; the loading label is shown through the UI
				// handler first.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
						@Override
						public void run() {// refrescamos en un hilo de background
							timer.cancel();
							if(tvLoading != null && tvLoading.getHandler() != null) {
								tvLoading.getHandler().post (new Runnable(){
									public void run() {
										tvLoading.setVisibility(View.VISIBLE);
									}
								});
							}
							refreshList();
						}
					},200
				);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/**
	 * Can run on a timer thread, so only the cursor swap and the label change go through UI
	 * handlers. If the cursor is null or either view is detached, nothing is swapped and the
	 * loading label stays as it is. The posted runnable reads the cursor field when it runs, so it
	 * swaps in the newest cursor.
	 */
	public void refreshList() {
		this.cursor = createCursor();
		if(this.cursor != null && listRecyclerView.getHandler() != null && tvLoading.getHandler() != null) {
			listRecyclerView.getHandler().post(new Runnable() {
				@Override
				public void run() {
					((ArticleFilterableAdapter) adapter).swapCursor(cursor);
				}
			});
			tvLoading.getHandler().post (new Runnable(){
				public void run() {
					tvLoading.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onClick(RecyclerView.ViewHolder holder, SelectedItem cartSelectedItem, int position) {
		// Needs setArticleListListener to have been called before the first click.
		callback.onArticleClicked(holder, cartSelectedItem, position);
	}

	@Override
	public boolean onLongClick(RecyclerView.ViewHolder holder, SelectedItem cartSelectedItem, int position) {
		callback.onArticleLongClicked(holder, cartSelectedItem, position);
		// Returning true marks the long click as consumed.
		return true;
	}

	@Override
	public void notifyArticlesChecked(List<Integer> articlesIds) {
			// The add button is visible only while at least one article is checked.
			if (articlesIds.size() > 0) {
				butAddSelectedToOrder.show();
			} else {
				butAddSelectedToOrder.hide();
			}
	}

	@Override
	public void setCartItems(List<String> cartItemsCodex) {
		// Calls made before onViewCreated creates the adapter are dropped.
		if(adapter != null) {
			((ArticleFilterableAdapter) adapter).setCartItems(cartItemsCodex);
		}
	}

}
