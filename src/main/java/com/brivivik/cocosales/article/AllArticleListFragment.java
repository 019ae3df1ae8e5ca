/*
 * Lists the current company's articles for the selected customer's tariff in a RecyclerView. The
 * list can be narrowed to one family, picked in a sliding drawer, and by free text typed into a
 * search box. onViewCreated wires the drawer, the family list, the adapter and the search box, and
 * each change of family or text calls refreshList. refreshList picks one of four SQL queries on
 * varticulos and posts the resulting cursor to the adapter. familyGroup, codTarifa and the search
 * text are the state those queries share; a tap opens a price picker for the row's codex, and a
 * long press opens a contextual dialog.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.AllArticleFilterableAdapter;
import com.brivivik.cocosales.adapters.FamilyIndexableAdapter;
import com.brivivik.cocosales.adapters.OnItemClickListenerViewHolder;
import com.brivivik.cocosales.components.ContextualFragmentDialog;
import com.brivivik.cocosales.components.IndexableListView;
import com.brivivik.cocosales.components.PricePickerFragmentDialog;
import com.brivivik.cocosales.components.interfaces.CalculatorPriceConfirmationDialogFragmentListener;
import com.brivivik.cocosales.components.interfaces.IFragmentDialogComponent;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.SelectedItem;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AllArticleListFragment extends Fragment implements OnItemClickListenerViewHolder{

	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private RecyclerView listRecyclerView;
	/**
	 * Fallback callbacks used while the fragment is not attached, so mCallbacks is never null; it
	 * only prints a line.
	 */
	private static Callbacks sCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Bundle bundle) {
			System.out.println("item selected");
		}
	};
	protected Button butClearSearch;
	protected boolean modo_pp;
	private RecyclerView.Adapter adapter;
	protected SharedPreferences prefs;
	private Callbacks mCallbacks = sCallbacks;
	private int mActivatedPosition = AdapterView.INVALID_POSITION;
	protected EditText etSearchView;
	/**
	 * Family code bound to codfamilia in refreshList; null means no family filter, which is also
	 * how the localized "all families" choice is stored.
	 */
	protected String familyGroup;
	private TextView tvLoading;
	private View rootView;
	protected SlidingDrawer slidingDrawer;
	protected boolean sliderOpened = false;
	protected IndexableListView listFamiliesGroup;
	protected String codTarifa;
	protected IFragmentDialogComponent fragmentDialog;
	protected ContextualFragmentDialog fragmentContextualDialog;
	/**
	 * Replaced in onCreate by the selected customer's data.
	 */
	protected Map<Object, Object> record = new Hashtable<Object,Object>();
	/**
	 * Most recent cursor produced by refreshList.
	 */
	private Cursor cursor;
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		void onItemSelected(Bundle resultValues);
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public AllArticleListFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		record = Data.Customer.getCustomerDataSelected();
		// The fragment arguments must exist and carry "codtarifa", since every query in
		// refreshList binds it as the tariff parameter.
		codTarifa = getArguments().getString("codtarifa");
	}

		
	@Override
	public void onClick(RecyclerView.ViewHolder holder, SelectedItem item, int position) {		
		String codex = ((AllArticleFilterableAdapter.ViewHolder)holder).getCodex();
		// The dialog is created once and reused; later taps only replace its arguments and
		// listener, and retaining the instance keeps it across configuration changes.
		if (this.fragmentDialog == null)
		{
			this.fragmentDialog = PricePickerFragmentDialog.newInstance();
			this.fragmentDialog.setRetainInstance(true);
		}
		Bundle arg=new Bundle();
		// The picker starts at 0.0 and receives the tapped row's codex.
		arg.putDouble("value", 0.0);
		arg.putString("codex", codex);
		fragmentDialog.setArguments(arg);
		fragmentDialog.show(getActivity().getSupportFragmentManager(), "pricePicker");
		fragmentDialog.setConfirmationDialogFragmentListener(new CalculatorPriceConfirmationDialogFragmentListener() {
			
			@Override
			public void onPositiveClick(double pvp, String warehouse) {
			
			}
			
			@Override
			public void onNegativeClick() {
				
			}
		});
	}

	@Override
	public boolean onLongClick(final RecyclerView.ViewHolder holder, SelectedItem item,	int position) {
		// The holder must be an AllArticleFilterableAdapter.ViewHolder, or the cast throws
		// ClassCastException.
		AllArticleFilterableAdapter.ViewHolder ivHolder = (AllArticleFilterableAdapter.ViewHolder)holder;
		String codex = ivHolder.getCodex();
		String codarticulo = ivHolder.getArticle();
		if (fragmentContextualDialog == null) {
			fragmentContextualDialog = ContextualFragmentDialog.newInstance();
			fragmentContextualDialog.setRetainInstance(true);
		}

		Bundle arg=new Bundle();
		// The dialog receives the row's codex under both codarticulo and codex, plus the current
		// company id and the holder's article value.
		arg.putString("codarticulo", codex);
		arg.putString("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(this.getActivity())).toString());
		arg.putString("articulo", codarticulo);
		arg.putDouble("value", 0.0);
		arg.putString("codex", codex);
		fragmentContextualDialog.setArguments(arg);

		fragmentContextualDialog.show(((AppCompatActivity)getActivity()).getSupportFragmentManager(), "contextual");
		// Reports the long press as handled.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_all_article_list, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The drawer may be missing from the layout; its listeners only keep sliderOpened and the
		// drawer's clickability in step with its open state.
		slidingDrawer = (SlidingDrawer)rootView.findViewById(R.id.sliding_drawer);
		if (slidingDrawer != null) {
			slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

				@Override
				public void onDrawerOpened() {
					slidingDrawer.setClickable(true);
					sliderOpened = true;
				}
			});
			slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

				@Override
				public void onDrawerClosed() {
					slidingDrawer.setClickable(false);
					sliderOpened = false;
				}
			});
		}

		// Restores the family kept in Data.Families and labels the drawer handle with its
		// description. If the description equals the localized "all" string, the filter is cleared
		// to null and that null is written back.
		familyGroup = Data.Families.getCurrentFamily();
		if (familyGroup != null) {
			String description = Data.Families.getFamilyDescription(String.valueOf(familyGroup));
			String title = Utils.transformTextVertical(getResources().getString(R.string.family_text)+description);
			Button drawerButton = (Button)this.slidingDrawer.getHandle();
			drawerButton.setText(title);
			if (getResources().getString(R.string.family_all).equalsIgnoreCase(description)) {
				familyGroup = null;
			}
			Data.Families.setCurrentFamily(familyGroup);
		}
		
		listFamiliesGroup = (IndexableListView)rootView.findViewById(R.id.list_family_group);
		if (listFamiliesGroup != null) {
			// Sorting happens before the empty entries are removed and before the "all" entry is
			// inserted at index 0, so "all" stays first; for example "B", "", "A" becomes "all",
			// "A", "B".
			ArrayList<String> dataFamiliesGroup = Data.Families.getFamilyDescriptions();
			Collections.sort(dataFamiliesGroup);
			dataFamiliesGroup.removeAll(Collections.singleton(""));
			dataFamiliesGroup.add(0, getResources().getString(R.string.family_all));
			listFamiliesGroup.setAdapter(new FamilyIndexableAdapter(this.getActivity(),android.R.layout.simple_list_item_1,
					dataFamiliesGroup));
			listFamiliesGroup.setFastScrollEnabled(true);
			listFamiliesGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The clicked row's text is a family description. It is stored in
					// Data.Families, and the current family is read back as the filter value,
					// unless the row is the "all" entry, which clears the filter.
					String description = ((TextView)view).getText().toString();
					Data.Families.setCurrentFamilyGroup(description);
					familyGroup = Data.Families.getCurrentFamily();
					String title = Utils.transformTextVertical(getResources().getString(R.string.family_text)+description);
					Button drawerButton = (Button)slidingDrawer.getHandle();
					drawerButton.setText(title);

					if (getResources().getString(R.string.family_all).equalsIgnoreCase(description)) {
						familyGroup = null;
					}
					refreshList();
					// Clicking the handle toggles the drawer, closing it once the list has been
					// requeried.
					slidingDrawer.getHandle().performClick();
				}
				
			});
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		tvLoading = (TextView) rootView.findViewById(R.id.tv_loading);
		// Stays visible until refreshList posts the step that hides it.
		tvLoading.setVisibility(View.VISIBLE);
		listRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_all_article_list);
		adapter = new AllArticleFilterableAdapter(getActivity(), this);
		listRecyclerView.setAdapter(adapter);
		listRecyclerView.setItemViewCacheSize(50);
		listRecyclerView.setDrawingCacheEnabled(true);
		// The first query is posted to run after onViewCreated returns, by which time
		// etSearchView, assigned below, is set; refreshList reads it at once.
		view.post(new Runnable() {
            public void run() {
            	refreshList();
            }
        });
		butClearSearch = (Button) rootView.findViewById(R.id.butClearSearch);
		butClearSearch.setVisibility(View.GONE);
		butClearSearch.setOnClickListener((View v) -> {

			// Clearing the text fires afterTextChanged, which hides this button and requeries the
			// list.
			etSearchView.getHandler().post(() -> {

					etSearchView.setText("");
			});
		});
		etSearchView = (EditText) rootView.findViewById(R.id.et_search);
		etSearchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the search box holds text.
				if (etSearchView.getText().length() == 0){
					butClearSearch.setVisibility(View.GONE);
				}
				else
					butClearSearch.setVisibility(View.VISIBLE);
				// Each text change schedules its own one-shot Timer. The task cancels the timer's
				// thread when it runs 200 ms later, so five fast keystrokes run refreshList five
				// times.
				Timer ti = new Timer();
				// Refresh shortly after typing, off the UI thread
				ti.schedule(new TimerTask() {
					
					@Override
					public void run() {
						ti.cancel();
						// The TimerTask runs on the timer's thread, so the view change is posted
						// to the UI thread.
						tvLoading.post(new Runnable() {
							
							@Override
							public void run() {
								tvLoading.setVisibility(View.VISIBLE);
							}
						});
						refreshList();
					}
				}, 200);
			}
		});

	}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			// Activities containing this fragment must implement its callbacks.
			if (!(context instanceof Callbacks)) {
				throw new IllegalStateException(
						"Activity must implement fragment's callbacks.");
			}

			mCallbacks = (Callbacks) context;
		}

		@Override
		public void onDetach() {
			super.onDetach();

			// Drops the reference to the detached activity by restoring the fallback.
			mCallbacks = sCallbacks;
		}

		/**
		 * Synchronized so calls from the UI thread and from the search timers run one at a time
		 * and don't interleave their cursor assignments. The query depends on two things, whether
		 * familyGroup is null and whether the search text is empty. Text is matched as an
		 * upper-cased substring against codex, articulo and pvp; typing "ab" binds "%AB%" three
		 * times. Only the unfiltered, no-search query also selects codfamilia.
		 */
		public synchronized void refreshList() {
			String search = etSearchView.getText().toString();
			// The company id is bound through String.valueOf, so a null company becomes the text
			// "null".
			Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(this.getActivity()));
			SQLiteDatabase db = ((PreventaSQLiteManager)ContextManager.get("sqlite_local")).getApplicationDatabase();
			String query = "";
			if (familyGroup == null){
				if(search!=null&&search.length()>0){
					query = "select id, codex, articulo, pvp, obs from varticulos where " +
							"idej = ? and codtarifa = ? and (upper(codex) LIKE ? " +
							"or upper(articulo) LIKE ? or upper(pvp) LIKE ?) " +
							"order by articulo ASC";
					cursor = db.rawQuery(query, new String[] {String.valueOf(idej),codTarifa, 
						 "%"+search.toUpperCase()+"%", "%"+search.toUpperCase()+"%", "%"+search.toUpperCase()+"%"
					 });
				}else{
					query = "select id, codex, articulo, pvp, obs, codfamilia from varticulos where idej = ? and codtarifa = ? order by articulo ASC";
					cursor = db.rawQuery(query, new String[] {String.valueOf(idej),codTarifa});
				}
			}else{
				if(search!=null&&search.length()>0){
					query = "select id, codex, articulo, pvp, obs from varticulos where " +
						"idej = ? and codtarifa = ? and (upper(codex) LIKE ? or upper(articulo) LIKE ? or upper(pvp) LIKE ?) and codfamilia = ? " +
						"order by articulo ASC";
					cursor = db.rawQuery(query, new String[] {String.valueOf(idej),codTarifa, "%"+search.toUpperCase()+"%",
						 "%"+search.toUpperCase()+"%", "%"+search.toUpperCase()+"%", familyGroup
					 });
				}else{
					query = "select id, codex, articulo, pvp, obs from varticulos where idej = ? and codtarifa = ? and codfamilia = ? order by articulo ASC";
					cursor = db.rawQuery(query, new String[] {String.valueOf(idej),codTarifa, familyGroup});
				}
			}
			// The swap and the hiding of the loading text happen only when the query returned a
			// cursor. The runnable swaps in the cursor this call produced, so results are shown in
			// the order the queries finished.
			final Cursor result = cursor;
			if (cursor != null){	
				listRecyclerView.post(new Runnable() {
					@Override
					public void run() {
						((AllArticleFilterableAdapter)adapter).swapCursor(result);
					}
				});
				// Hides the loading text only after a query has produced a cursor.
				tvLoading.post(new Runnable() {
					

					@Override
					public void run() {
						tvLoading.setVisibility(View.GONE);
					}
				});
			}
		}
		

}
