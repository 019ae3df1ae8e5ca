/*
 * Lists the articles of the selected customer's rate from an in-memory EntityResult in a ListView
 * whose header row holds a search box. query looks up the rate's articles: if none are loaded, it
 * either reports that no rate is selected or offers to load them in a background task. When
 * articles are present, it may load special prices, keeps only the current family if one is set,
 * and hands the result to setEntityResult. setEntityResult builds a filterable adapter over codex,
 * articulo and pvp, and search text filters that adapter after 500 ms. A row click sends the
 * underlying record to the host activity through Callbacks, which onAttach requires the host to
 * implement.
 */
package com.brivivik.cocosales.article;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.ArticleFilterableEntityResultViewAdapter;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.activity.CocoListFragment;
import com.brivivik.cocosales.customer.CustomerUtils;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.task.ExecuteBaseTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ArticleListFragment2 extends CocoListFragment {

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Bundle intentExtras);
	}

	/**
	 * Read in onCreate; after a background article load it decides whether barcodes are
	 * initialized.
	 */
	protected boolean permitir_codigos_barras;
	protected boolean modo_pp;

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	protected Button butClearSearch;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * A default implementation of the {@link Callbacks} interface. Used only
	 * when this fragment is not attached to an activity.
	 */
	private static Callbacks sCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Bundle intentExtras) {
			System.out.println("item selected");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.mode = 1;
		// When a customer is selected, its codtarifa goes into filter, the table getFilter
		// returns. filter is set up at construction, so this put works even though its declaration
		// comes later in the class.
		this.record = Data.Customer.getCustomerDataSelected();
		if(this.record != null && !this.record.isEmpty()) {
			this.filter.put("codtarifa",  Data.Customer.getCustomerDataSelected().get("codtarifa"));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		modo_pp = (prefs.getString("MODO_FUNCIONAMIENTO","PC").equals("PP"));
		// Falls back to the default from SyncDownSettings when the preference is not stored.
		permitir_codigos_barras = prefs.getBoolean("PERMITIR_CODIGOS_BARRAS", SyncDownSettings.DEFAULT_PERMITIR_CODIGOS_BARRAS);

		super.onCreate(savedInstanceState);
	}

	protected Map<Object, Object> record = new Hashtable<Object, Object>();

	@Override
	public void query() {
		this.query(false);
	}
	
	public void query(final boolean openBarcodeScanner) {
		// Expects a selected customer that carries a codtarifa.
		String codtarifa = Data.Customer.getCustomerDataSelected().get("codtarifa").toString();
		String selectedRateDescription = Data.Rates.getRateDescription(codtarifa);
		EntityResult articlesRate = Data.Articles.getArticlesRate(codtarifa);
		// With no articles loaded for the rate, an unknown rate description leads to a plain
		// notice, and a known one leads to an offer to load the articles.
		if(articlesRate == null || articlesRate.calculateRecordNumber() == 0) {
			if(selectedRateDescription == null) {
				// No rate selected
				Utils.showConfirmDialog(getActivity(), getResources().getString(R.string.no_rate_selected));
			} else {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialogButtons(getActivity(), R.style.CocoThemeWaitDialog);
				// The message names both the rate code and its description; Accept starts the load
				// task, Cancel only closes the dialog.
				alertDialogBuilder.setMessage(getResources().getString(R.string.article_not_loaded, codtarifa, selectedRateDescription)).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								Bundle extrasBundle = new Bundle();
								extrasBundle.putString("messageDialog", getResources().getString(R.string.articles_querying));
								ExecuteBaseTask loadArticlesOfferPricesTask_ = new ExecuteBaseTask(getActivity(), extrasBundle) {

									@Override
									protected void onPreExecute() {
										// The progress dialog cannot be cancelled and is passed
										// into loadArticles while the load runs.
										dialog = new ProgressDialog(context, R.style.CocoThemeWaitDialog);
										dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
										dialog.getWindow().setGravity(Gravity.CENTER);
										dialog.setIndeterminate(true);
										dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.wait));
										dialog.setMessage("");
										dialog.setCancelable(false);
										dialog.show();
									}

									@Override
									protected EntityResult doInBackground(Intent... params) {
										// Any exception is only logged. The task still returns
										// whatever getArticlesRate now holds, so a failed load
										// reaches onPostExecute as null or as the earlier state.
										try {
											Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity()));
											Data.Articles.loadArticles(codtarifa, getActivity(), dialog, idej);
											EntityResult res = Data.Articles.getArticlesRate(codtarifa);
											// Rates are loaded only outside PP mode, and barcodes
											// only when the preference allows them; both steps
											// need a non-null result.
											if (!modo_pp && res != null){
												Utils.loadRates((ArrayList<String>) res.get("codex"), new WeakReference<Context>(getActivity()));
											}
											if (permitir_codigos_barras && res != null){
												Data.Barcodes.initialize(idej);
											}
										}catch (Exception e) {
											Log.e(this.getClass().getName(), e.getMessage());
										}
										return Data.Articles.getArticlesRate(codtarifa);
									}

									@Override
									protected void onPostExecute(EntityResult result) {
										super.onPostExecute(result);
										// A null result leaves the current adapter in place.
										if(result != null) {
											setEntityResult(result);
										}
									}
								};
								loadArticlesOfferPricesTask_.execute();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								return;
							}
						});



				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				alertDialog.getWindow().setGravity(Gravity.CENTER);
				alertDialog.show();
			}
		} else {
			// Special prices are loaded for every codex of the rate, but only when the customer
			// has special prices.
			if (CustomerUtils.hasSpecialPrices(new WeakReference<Context>(getActivity()))) {
				Utils.loadSpecialPrices((ArrayList<String>) articlesRate.get("codex"), new WeakReference<Context>(getActivity()));
			}
			// Copies only records whose "familia" equals the current family into a new result.
			// With 10 articles, 3 of them in that family, the list shows 3.
			if(Data.Families.getCurrentFamily() != null) {
				EntityResult entityResult = new EntityResult();
				String familyFilter = Data.Families.getCurrentFamily();
				int RECORD_NUMBER = articlesRate.calculateRecordNumber();
				for (int i = 0; i < RECORD_NUMBER; i++) {
					Hashtable<Object, Object> recordValues = articlesRate.getRecordValues(i);
					if (familyFilter.equals(recordValues.get("familia"))){
						entityResult.addRecord(recordValues, 0);
					}
				}
				this.setEntityResult(entityResult);
			} else {
				this.setEntityResult(articlesRate);
			}
		}
	}
	

	
	@Override
	public Hashtable getFilter(WeakReference<Context> context) {
		return this.filter;
	}

	protected Hashtable<Object, Object> filter = new Hashtable<Object, Object>();
	@Override
	public void setEntityResult(EntityResult entityResult) {
		// The field takes the new value even when it is null, but the adapter is rebuilt only for
		// a non-null result.
		this.entityResult = entityResult;
		if (entityResult != null) {
			// These three columns are the ones passed to the row adapter.
			String[] keys = new String[3];
			keys[0] = "codex";
			keys[1] = "articulo";
			keys[2] = "pvp";
			
			ArticleFilterableEntityResultViewAdapter articleFilterableEntityResultViewAdapter = new ArticleFilterableEntityResultViewAdapter(getActivity(),
					this.getItemResource(), entityResult, keys);
			setListAdapter(articleFilterableEntityResultViewAdapter);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated without a parent, its select-all box is hidden, and it becomes
		// the list's header row further down.
		View inflatedView = inflater.inflate(R.layout.fragment_list_header, null, true);
		
		CheckBox checkBox = (CheckBox) inflatedView.findViewById(R.id.selectUnselectAll);
		checkBox.setVisibility(View.GONE);
		
		// Restore the previously serialized activated item position.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
		
		// The search field is located by its tag rather than by an id.
		final EditText searchView = (EditText) inflatedView.findViewWithTag("search");
		
		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				
				if(searchView.getText().length() == 0) {
					butClearSearch.setVisibility(View.GONE);
				} else {
					butClearSearch.setVisibility(View.VISIBLE);
				}
				
				// Each change schedules its own 500 ms timer, which applies the text as it is when
				// the timer fires. Filtering happens only if the current adapter is Filterable.
				Timer mtimer = new Timer();
				mtimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (getListAdapter() instanceof Filterable) {
							((Filterable) getListAdapter()).getFilter().filter(
									searchView.getText());

						}
					}

				}, 500);
			}
		});
		// Adding this header shifts every row position by one, which onListItemClick corrects for.
		getListView().addHeaderView(inflatedView);
		
		// The watcher above uses this field only after later text changes, by which point it has
		// been assigned here.
		butClearSearch = (Button)inflatedView.findViewById(R.id.butClearSearch);
		butClearSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchView.setText("");			
			}
		});
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the default implementation.
		mCallbacks = sCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		Bundle intent = new Bundle();
		// The record of the clicked row, below the search header and in the filtered list, is sent
		// to the host as the bundle's "record" entry.
		int index = position - listView.getHeaderViewsCount();
		// Taps on the header give a negative index and are ignored. With one header, position 3
		// becomes filtered row 2, and convertRowIndexToModel maps that to its index in
		// entityResult.
		if (index < 0) {
			return;
		}
		intent.putSerializable("record", this.entityResult.getRecordValues(((ArticleFilterableEntityResultViewAdapter) getListAdapter()).convertRowIndexToModel(index)));
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position is saved only when a row is activated, so a restore sees the key only in
		// that case.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}


	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other value checks the given
	 * row. Either way the value is stored.
	 */
	public void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	@Override
	public Vector getAttributeList() {
		// Returns a new empty Vector on every call.
		return new Vector();
	}

	@Override
	public String getEntityName() {
		return "EArticulos";
	}

	@Override
	public int getItemResource() {
		return R.layout.activity_article_list_item;
	}
	
}
