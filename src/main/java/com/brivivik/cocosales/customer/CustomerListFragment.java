/*
 * Shows the current company's customers from the vclientes view in a RecyclerView, filtered by a
 * search box and by an optional customer group picked in a sliding drawer. onViewCreated wires up
 * the drawer, group list, search field, clear button and add button, then posts the first
 * refreshList. Each search edit or group click calls refreshList again: it builds one of four
 * queries and swaps the cursor into CustomerFilterableAdapter through posted runnables. A row tap
 * reloads that customer's full record, stores it in Data.Customer and hands it to the host through
 * Callbacks. onAttach requires the host to implement Callbacks, and onDetach falls back to a
 * printing stub.
 */
package com.brivivik.cocosales.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.brivivik.cocosales.adapters.CustomerFilterableAdapter;
import com.brivivik.cocosales.adapters.FamilyIndexableAdapter;
import com.brivivik.cocosales.adapters.OnItemClickListenerViewHolder;
import com.brivivik.cocosales.components.AddCustomerFragmentDialog;
import com.brivivik.cocosales.components.IndexableListView;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.model.SelectedItem;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSettings;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.db.entity.EntityResultUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A list fragment representing a list of Customers. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link CustomerDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class CustomerListFragment extends Fragment implements OnItemClickListenerViewHolder {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = AdapterView.INVALID_POSITION;

	/**
	 * refreshList reads this text on every call, so each query uses the box's current contents.
	 */
	protected EditText etSearchView;
	protected SharedPreferences prefs;
	protected Button butClearSearch;

	protected Button butAdd;

	/**
	 * Created lazily on the first add click and reused afterwards. Its arguments are replaced with
	 * an empty bundle before each show.
	 */
	protected AddCustomerFragmentDialog addCustomerFragmentDialog;

	private View rootView;
	private RecyclerView listRecyclerView;
	protected IndexableListView listCustomerGroup;
	protected SlidingDrawer slidingDrawer;
	/**
	 * Mirrors the drawer's open state and is set only by the drawer listeners.
	 */
	protected boolean sliderOpened = false;

	/**
	 * Group code used by refreshList. Null means no idgrupo filter, and choosing the "all" entry
	 * also sets it to null.
	 */
	protected String customerGroup;

	/**
	 * Holds the cursor from the latest refreshList. The posted runnable swaps in the method's
	 * final local copy, not this field.
	 */
	Cursor cursor;
	SQLiteDatabase database;

	/**
	 * Declared with the base adapter type, so refreshList casts it to CustomerFilterableAdapter to
	 * call swapCursor.
	 */
	private RecyclerView.Adapter adapter;

	/**
	 * Shown before each query and hidden once a non-null cursor has been posted to the adapter.
	 */
	private TextView tvLoading;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Bundle args);
	}

	/**
	 * A default implementation of the {@link Callbacks} interface that only
	 * prints a message. Used only when this fragment is not attached to an
	 * activity.
	 */
	private static Callbacks sCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Bundle args) {
			// Only prints, so a tap that arrives while the fragment is detached does not reach an
			// old activity.
			System.out.println("item selected");
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public CustomerListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the FragmentManager adds the returned view itself.
		// rootView is kept for the findViewById calls in onViewCreated.
		this.rootView = inflater.inflate(R.layout.fragment_customer_list, container, false);

		return this.rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		this.slidingDrawer = (SlidingDrawer) rootView.findViewById(R.id.sliding_drawer);
		// The drawer is optional in the layout, so its listeners are attached only when it is
		// present.
		if (this.slidingDrawer != null) {
			this.slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					// The drawer is clickable only while open; these two listeners toggle that
					// together with sliderOpened.
					slidingDrawer.setClickable(true);
					sliderOpened = true;
				}
			});
			this.slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
				@Override
				public void onDrawerClosed() {
					slidingDrawer.setClickable(false);
					sliderOpened = false;
				}
			});
		}

		// Starts from the group already stored in Data.CustomerGroup, so an earlier choice is kept
		// when the view is rebuilt.
		this.customerGroup = Data.CustomerGroup.getCurrentGroup();

		if (this.customerGroup != null) {
			String customerDesc = Data.CustomerGroup.getCustomerGroupDescription(this.customerGroup);
			// The handle label is the group prefix string plus the description, passed through
			// Utils.transformTextVertical.
			String handlerDesc = Utils.transformTextVertical(this.getResources().getString(R.string.customer_group_text) + customerDesc);
			((Button) this.slidingDrawer.getHandle()).setText(handlerDesc);
			// Choosing the localized "all" description clears the filter, so refreshList queries
			// without idgrupo.
			if (this.getResources().getString(R.string.customer_all).equalsIgnoreCase(customerDesc)) {
				// Se limpian las selecciones
				this.customerGroup = null;
			}
			// The description, not the code, is written back. The click handler below likewise
			// sets a description and then reads the code through getCurrentGroup.
			Data.CustomerGroup.setCurrentCustomerGroup(customerDesc);
		}

		this.listCustomerGroup = (IndexableListView) rootView.findViewById(R.id.list_customer_group);
		if (this.listCustomerGroup != null) {
			ArrayList<String> titulosFamilies = Data.CustomerGroup.getCustomerDescriptions();
			// Sort first, then drop blank descriptions, then insert "all" at index 0, so it heads
			// the list whatever the sort order.
			Collections.sort(titulosFamilies);
			titulosFamilies.removeAll(Collections.singleton(""));
			titulosFamilies.add(0, this.getResources().getString(R.string.customer_all));
			// create customize adapter and set in listview object
			FamilyIndexableAdapter indexadapter = new FamilyIndexableAdapter(getActivity(), R.layout.row_customer_group, titulosFamilies);

			this.listCustomerGroup.setAdapter(indexadapter);
			this.listCustomerGroup.setFastScrollEnabled(true);

			this.listCustomerGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row view is cast to TextView. Its text is a group description, and
					// setting it then calling getCurrentGroup yields the code used in queries.
					String description = ((TextView) view).getText().toString();

					Data.CustomerGroup.setCurrentCustomerGroup(description);
					customerGroup = Data.CustomerGroup.getCurrentGroup();
					String handleDesc = Utils.transformTextVertical(getResources().getString(R.string.customer_group_text) + description);
					((Button) slidingDrawer.getHandle()).setText(handleDesc);
					if (getResources().getString(R.string.customer_all).equalsIgnoreCase(description)) {
						// Se limpian las selecciones
						customerGroup = null;
					}
					// The list is refreshed first, then a click on the drawer handle toggles the
					// drawer.
					refreshList();
					slidingDrawer.getHandle().performClick();
				}
			});

		}

		tvLoading = (TextView) rootView.findViewById(R.id.tv_loading);
		// Stays visible until the first refreshList hides it.
		tvLoading.setVisibility(View.VISIBLE);

		this.listRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_customer_list);
		// Tells RecyclerView that content changes do not alter its own size, so swaps need no
		// re-layout of the container.
		this.listRecyclerView.setHasFixedSize(true);

		// The fragment itself is the click listener, so row taps come back to onClick and
		// onLongClick below.
		adapter = new CustomerFilterableAdapter(getActivity(), this);
		listRecyclerView.setAdapter(adapter);
		// Keeps up to 50 off-screen item views ready without rebinding.
		listRecyclerView.setItemViewCacheSize(50);

		// cache the views till they are fully drawn
		listRecyclerView.setDrawingCacheEnabled(true);

		this.butClearSearch = (Button) this.rootView.findViewById(R.id.butClearSearch);
		// Hidden until the search box has text; afterTextChanged toggles it.
		this.butClearSearch.setVisibility(View.GONE);
		// The lambda reads etSearchView only when clicked, after the next lines have assigned it.
		// Setting empty text fires afterTextChanged, which hides this button and schedules a
		// refresh.
		this.butClearSearch.setOnClickListener(view1 -> etSearchView.getHandler().post(() -> {
            etSearchView.setText("");
        }));

		this.etSearchView = (EditText) this.rootView.findViewById(R.id.et_search);
		this.etSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (etSearchView.getText().length() == 0) {
					butClearSearch.setVisibility(View.GONE);
				} else {
					butClearSearch.setVisibility(View.VISIBLE);
				}

				// Each edit schedules its own one-shot refresh 200 ms later on a new Timer thread.
				// Tasks from earlier edits still run, so typing "abc" queues three refreshes.
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						// The task runs off the UI thread, so the label change is posted to the
						// view. refreshList then queries on the timer thread and posts its own UI
						// updates.
						tvLoading.post(new Runnable() {
							
							@Override
							public void run() {
								tvLoading.setVisibility(View.VISIBLE);								
							}
						});
						
						refreshList();
					}
				};
				timer.schedule(task, 200);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		this.butAdd = (Button) this.rootView.findViewById(R.id.butAdd);
		this.butAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Create an instance of the dialog fragment and show it
				if (addCustomerFragmentDialog == null) {
					// setRetainInstance keeps this dialog instance across configuration changes,
					// and the null check above reuses it on later clicks.
					addCustomerFragmentDialog = AddCustomerFragmentDialog.newInstance();
					addCustomerFragmentDialog.setRetainInstance(true);
					addCustomerFragmentDialog.setConfirmationDialogFragmentListener(new AddCustomerFragmentDialog.ConfirmationDialogFragmentListener() {

						@Override
						public void onPositiveClick() {

						}

						@Override
						public void onNegativeClick() {
							System.out.println("");
						}
					});
				}
				Bundle args = new Bundle();
				// Clears any previous arguments before attaching a fresh empty bundle, so every
				// show starts with none.
				if (addCustomerFragmentDialog.getArguments() != null) {
					addCustomerFragmentDialog.getArguments().clear();
				}

				addCustomerFragmentDialog.setArguments(args);
				// Shown on the host activity's FragmentManager under the tag "add_customer".
				addCustomerFragmentDialog.show(getActivity().getSupportFragmentManager(), "add_customer");
			}
		});

		// The add button's visibility follows the PERMITIR_CREAR_NUEVO_CLIENTE preference, falling
		// back to the default in SyncDownSettings.
		boolean permitCreateNewCustomer = prefs.getBoolean("PERMITIR_CREAR_NUEVO_CLIENTE",
				SyncDownSettings.DEFAULT_PERMITIR_CREAR_NUEVO_CLIENTE);
		if (permitCreateNewCustomer) {
			this.butAdd.setVisibility(View.VISIBLE);
		} else {
			this.butAdd.setVisibility(View.GONE);
		}
		
		// The first load is posted, so it runs on the UI thread after setup finishes, with
		// etSearchView and the adapter already assigned.
		view.post(new Runnable() {
			
			@Override
			public void run() {
				refreshList();				
			}
		});
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		// Replaces the printing stub, so row taps reach the host until onDetach.
		mCallbacks = (Callbacks) activity;
	}

	/**
	 * Chooses one of four queries from two tests: whether a group filter is set and whether the
	 * search text is empty. Every query is limited to the current company and sorted by orden
	 * ascending, then codex descending. Any exception is logged and leaves the adapter's current
	 * cursor in place.
	 */
	public void refreshList() {

		try {

			String text = etSearchView.getText().toString();
			final Cursor cursor;

			// Bound as text to idej in every query.
			Number idEmpresa = Data.Companies.getCurrentCompany(new WeakReference<>(getActivity()));
			PreventaSQLiteManager manager = (PreventaSQLiteManager) ContextManager
					.get("sqlite_local");
			database = manager.getApplicationDatabase();

			if (this.customerGroup == null) {
				// Search text is upper-cased and wrapped in %, so "ab" binds "%AB%" three times,
				// against upper(nomcom), upper(nomfis) and upper(codex).
				if (text != null && text.length() > 0) {
					cursor = database.rawQuery("select id, codex, nomcom, nomfis, pendiente from vclientes"
							+ " where idej = ? and (upper(nomcom) LIKE ? or upper(nomfis) LIKE ? or upper(codex) LIKE ?)"
							+ " order by orden ASC, codex DESC", new String[] { String.valueOf(idEmpresa),
							"%" + text.toUpperCase() + "%", "%" + text.toUpperCase() + "%", "%" + text.toUpperCase() + "%" });
				} else {
					cursor = database.rawQuery("select id, codex, nomcom, nomfis, pendiente from vclientes"
							+ " where idej = ? "
							+ " order by orden ASC, codex DESC", new String[] { String.valueOf(idEmpresa) });
				}
			} else {
				// idgrupo holds comma-separated group codes. The four tests match the code as the
				// whole value, the last item, a middle item or the first item; for group 7 they
				// match "7", "3,7", "3,7,9" and "7,9", but not "17".
				if (text != null && text.length() > 0) {
					cursor = database.rawQuery("select id, codex, nomcom, nomfis, pendiente from vclientes"
							+ " where idej = ? and (upper(nomcom) LIKE ? or upper(nomfis) LIKE ? or upper(codex) LIKE ?) "
							+ "and (idgrupo=? or idgrupo LIKE ? or idgrupo LIKE ? or idgrupo LIKE ?)"
							+ " order by orden ASC, codex DESC",
							new String[] { String.valueOf(idEmpresa), "%" + text.toUpperCase() + "%", "%" + text.toUpperCase() + "%",
									"%" + text.toUpperCase() + "%", this.customerGroup, "%," + this.customerGroup,
									"%," + this.customerGroup + ",%", this.customerGroup + ",%" });
				} else {
					cursor = database.rawQuery("select id, codex, nomcom, nomfis, pendiente from vclientes"
							+ " where idej = ? and (idgrupo=? or idgrupo LIKE ? or idgrupo LIKE ? or idgrupo LIKE ?)"
							+ " order by orden ASC, codex DESC",
							new String[] { String.valueOf(idEmpresa), this.customerGroup, "%," + this.customerGroup,
									"%," + this.customerGroup + ",%", this.customerGroup + ",%" });
				}
			}

			// Stores the newest cursor in the field before the swap is posted.
			this.cursor = cursor;
			if (cursor != null) {
				// Because refreshList may run on a timer thread, the swap and the label hide go
				// through the views' handlers. getHandler returns null while a view is detached,
				// and the resulting exception ends in the catch below.
				listRecyclerView.getHandler().post(new Runnable() {
					@Override
					public void run() {
						((CustomerFilterableAdapter)adapter).swapCursor(cursor);
					}
				});

				tvLoading.getHandler().post(new Runnable() {
					
					@Override
					public void run() {
						tvLoading.setVisibility(View.GONE);						
					}
				});
				
			}

		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null".
			Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Back to the stub, so a detached fragment no longer calls into the old activity.
		mCallbacks = sCallbacks;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// INVALID_POSITION means no row is activated, and then no key is written.
		if (mActivatedPosition != AdapterView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * The position argument is used as the vclientes id, and row 0 of the result becomes the
	 * selected customer. The record is stored in Data.Customer, then sent to the host as "id" plus
	 * a Serializable "record" map. CustomerListActivity reads that map's codex to check for
	 * contacts.
	 */
	@Override
	public void onClick(RecyclerView.ViewHolder view, SelectedItem item, int position) {
		Bundle args = new Bundle();
		Cursor cursor = ((PreventaSQLiteManager) ContextManager.get("sqlite_local")).getApplicationDatabase().rawQuery(
				"select * from vclientes where id = ?", new String[] { String.valueOf(position) });
		if (cursor != null) {
			EntityResult entityResult = EntityResultUtils.cursorToEntityResult(cursor);
			@SuppressWarnings("unchecked")
			Hashtable<Object, Object> customerSelected = entityResult.getRecordValues(0);
			Data.Customer.setCustomerDataSelected(customerSelected);
			args.putSerializable("id", position);
			args.putSerializable("record", (Serializable) customerSelected);
			mCallbacks.onItemSelected(args);
		}
	}

	@Override
	public boolean onLongClick(RecyclerView.ViewHolder view, SelectedItem item, int position) {
		// Returning true reports the long press as handled, and no other action is taken.
		return true;
	}
}
