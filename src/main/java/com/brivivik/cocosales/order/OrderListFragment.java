/*
 * Shows the documents of entity "EDocumentos" in a list with a header row that holds a search box,
 * a send button and three state buttons. Results arrive through setEntityResult, which wraps them
 * in a filterable adapter. getFilter supplies the query criteria, which are the current company
 * plus the state chosen with the header buttons. The search box filters the adapter 100 ms after
 * each edit. A row click maps the list position to the model row, stores the customer and order
 * data in Data, and hands the record to the host activity's Callbacks, which onAttach requires the
 * activity to implement.
 */
package com.brivivik.cocosales.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.FilterableEntityResultViewAdapter;
import com.brivivik.cocosales.adapters.OrderFilterableEntityResultViewAdapter;
import com.brivivik.cocosales.components.activity.CocoListFragment;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sync.SyncUpDocumentTask;
import com.valrotia.mobile.activity.BasicActivity;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class OrderListFragment extends CocoListFragment {

	/**
	 * State currently shown, sent by getFilter as the "estado" criterion; it starts as
	 * "PENDIENTE", matching the unsent button that is highlighted at start-up.
	 */
	private String viewEstado = "PENDIENTE";

	Button butViewUnsent, butViewDrafts, butViewSent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void setEntityResult(EntityResult entityResult) {
		// A null result is stored, but the adapter already on the list is left in place.
		this.entityResult = entityResult;
		if (this.entityResult != null) {
			// The adapter receives these record column names along with the layout and the result.
			FilterableEntityResultViewAdapter adapter = new OrderFilterableEntityResultViewAdapter(
					this.getActivity(), this.getItemResource(),
					this.entityResult, new String[] {
							"nomcom", "codex",
							"estado", "tipodocumento" });
			this.setListAdapter(adapter);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.registerForContextMenu(getListView());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the attachToRoot flag is ignored, so the header is returned unattached
		// and is added to the list below.
		View view1 = inflater.inflate(R.layout.fragment_list_docs_header, null,
				true);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}

		EditText searchView = (EditText) view1.findViewWithTag("search");
		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty. Only to initialize and override that
				// method.
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Empty. Only to initialize and override that
				// method.
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit creates its own single-use Timer; run() cancels it so its background
				// thread ends after the one pass.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						ListAdapter listAdapter = OrderListFragment.this
								.getListAdapter();
						if (listAdapter instanceof Filterable) {
							Filter filter = ((Filterable) listAdapter)
									.getFilter();
							// The text is read from the view when the task runs, not from s, so
							// the filter uses whatever was typed by then.
							CharSequence text = searchView.getText();
							filter.filter(text);
						}
					}
				}, 100);
			}
		});
		// Adding the header shifts every data row down by one list position, which
		// getSelectedPosition undoes.
		this.getListView().addHeaderView(view1);
		Button send = (Button) view1.findViewWithTag("send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), BasicActivity.class);
				// The task gets an empty list and a null third argument, with an intent aimed at
				// BasicActivity.
				new SyncUpDocumentTask(getActivity(), new ArrayList(),
						null).execute(intent);
			}
		});
	
		View.OnClickListener estadoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button tag picks the state: "view_unsent" gives PENDIENTE, "view_drafts"
				// gives BORRADOR, and any other tag gives ENVIADO.
				String tag = v.getTag().toString();
				if (viewEstado.equalsIgnoreCase(tag)) return;
				
				// All three buttons are reset to white first, so only the one chosen below is left
				// with the orange border.
				butViewDrafts.setBackground(getResources().getDrawable(R.color.white));
				butViewSent.setBackground(getResources().getDrawable(R.color.white));
				butViewUnsent.setBackground(getResources().getDrawable(R.color.white));
				
				if (tag.equalsIgnoreCase("view_unsent")){
					viewEstado = "PENDIENTE"; 
					butViewUnsent.setBackground(getResources().getDrawable(R.drawable.borderroundedorange));
				}
				else if (tag.equalsIgnoreCase("view_drafts")){ 
					viewEstado = "BORRADOR";
					butViewDrafts.setBackground(getResources().getDrawable(R.drawable.borderroundedorange));
				}else{
					viewEstado = "ENVIADO";
					butViewSent.setBackground(getResources().getDrawable(R.drawable.borderroundedorange));
				}
				
				// Reloads the list now that viewEstado has changed.
				query();
				
			}
		};
		// The listener reads these fields only when a button is clicked, so they can be assigned
		// after it is created; unsent is highlighted first to match the initial viewEstado.
		butViewUnsent = (Button) view1.findViewById(R.id.but_view_unsent);
		butViewUnsent.setBackground(getResources().getDrawable(R.drawable.borderroundedorange));
		butViewUnsent.setOnClickListener(estadoClickListener);
		butViewDrafts = (Button) view1.findViewById(R.id.but_view_drafts);
		butViewDrafts.setOnClickListener(estadoClickListener);
		butViewSent = (Button) view1.findViewById(R.id.but_view_sent);
		butViewSent.setOnClickListener(estadoClickListener);
	}

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Bundle bundle);
	}

	/**
	 * A default implementation of the {@link Callbacks} interface that only
	 * prints a message. Used when this fragment is not attached to an activity.
	 */
	public static Callbacks sCallbacks = new Callbacks() {
		// Fallback used before attach and after detach; it only prints.
		@Override
		public void onItemSelected(Bundle bundle) {
			System.out.println("item selected");
		}
	};

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sCallbacks;

	@Override
	public void onAttach(Context context) {
		// Fails fast so mCallbacks can be cast without a check.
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
		// Falls back to the default so later clicks do not reach a detached activity.
		super.onDetach();

		// Reset the active callbacks interface to the default implementation.
		mCallbacks = sCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int posi, long id) {
		super.onListItemClick(listView, view, posi, id);
		// Switches the list to single-choice mode on the first click, so the clicked row can be
		// shown as checked.
		this.setActivateOnItemClick(true);
		Bundle arguments = new Bundle();

		// The raw position counts the header and filtered rows, so it is converted before the
		// record is read.
		int position = getSelectedPosition(listView, posi);

		Hashtable<Object, Object> selectedDocument = this.entityResult
				.getRecordValues(position);

		Hashtable<Object, Object> customerData = new Hashtable<Object, Object>();

		// The customer code is stored in the document as "codcliente" but is published under
		// "codex".
		customerData.put("codex",
				selectedDocument.get("codcliente"));

		Object idTarifa = selectedDocument.get("codtarifa");
		// Hashtable rejects null values, so a missing rate is left out of customerData, and the
		// document gets an empty string for it.
		if (idTarifa != null)
			customerData.put("codtarifa", idTarifa);
		else
			selectedDocument.put("codtarifa", "");

		customerData
				.put("nomcom", selectedDocument.get("nomcom"));

		Data.Customer.setCustomerDataSelected(customerData);
		// Documents without a state are treated as "PENDIENTE" before they become the selected
		// order.
		if (!selectedDocument.containsKey("estado"))
			selectedDocument.put("estado", (Object) "PENDIENTE");
		Data.Order.setOrderDataSelected(selectedDocument);
		// Hashtable is Serializable, so the whole record travels in the Bundle.
		arguments.putSerializable("record", selectedDocument);
		mCallbacks.onItemSelected(arguments);

	}

	/**
	 * Example: with one header and a filter that hides rows, clicked position 3 becomes adapter
	 * row 2. convertRowIndexToModel then maps row 2 to its index in the full entity result. The
	 * ListView wraps the adapter in a HeaderViewListAdapter once headers exist, so it is unwrapped
	 * first.
	 */
	public int getSelectedPosition(ListView listView, int position) {
		position -= listView.getHeaderViewsCount();
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter hvla = (HeaderViewListAdapter) listAdapter;
			listAdapter = hvla.getWrappedAdapter();
		}
		if (listAdapter instanceof FilterableEntityResultViewAdapter) {
			FilterableEntityResultViewAdapter dla = (FilterableEntityResultViewAdapter) listAdapter;
			position = dla.convertRowIndexToModel(position);
		}
		return position;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no row is activated, so onViewCreated restores only a real
		// position.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	public void setActivatedPosition(int position) {
		// INVALID_POSITION unchecks the previously activated row instead of checking a row.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	@Override
	public Hashtable getFilter(WeakReference<Context> contextRef) {
		Hashtable hash = new Hashtable();
		// Limits the query to the current company and the state selected in the header.
		hash.put("idej",
				Data.Companies.getCurrentCompany(contextRef));
		hash.put("estado", viewEstado);
		return hash;
	}

	@Override
	public Vector getAttributeList() {
		// No extra attributes are requested.
		Vector v = new Vector();
		return v;
	}

	@Override
	public int getItemResource() {
		return R.layout.activity_order_list_item;
	}

	@Override
	public String getEntityName() {
		return "EDocumentos";
	}

}
