/*
 * Abstract list fragment that shows the rows of one entity belonging to the selected customer,
 * with a search header that filters the loaded rows as the user types. The filter is keyed by the
 * subclass's column name and set to the selected customer. query sends that filter, the attribute
 * list and the entity name to an ExecuteQueryTask that calls back into this fragment. Loading runs
 * on creation when a customer is already selected, and again on every onItemSelected.
 */
package com.brivivik.cocosales.components;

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
import android.widget.ListAdapter;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.components.activity.CocoListFragment;
import com.brivivik.cocosales.customer.CustomerListFragment;
import com.brivivik.cocosales.data.Data;
import com.valrotia.mobile.task.ExecuteQueryTask;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class PreListFragment extends CocoListFragment implements CustomerListFragment.Callbacks {
	
	protected Map<Object, Object> record = new Hashtable<Object, Object>();
	protected Hashtable<Object, Object> filter = new Hashtable<Object, Object>();
	protected Button butClearSearch;
	
	public abstract String getFilterColumnKey();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the mode is already in place while the superclass
		// initializes.
		this.mode = 1;
		super.onCreate(savedInstanceState);
		this.record = (Map<Object, Object>)Data.Customer.getCustomerDataSelected();
		// With no selected customer or an empty record, nothing is queried here.
		if ((this.record != null) && (!this.record.isEmpty())) {
			this.filter.put(this.getFilterColumnKey(), Data.Customer.getCustomerSelected());
			this.query();
		}
	}
	
	public Hashtable getFilter(WeakReference<Context> context){
		// The context is ignored; the same Hashtable is returned on each call.
		return this.filter;
	}
	
	@Override
	public void onItemSelected(Bundle data){
		this.record = (Map<Object, Object>)Data.Customer.getCustomerDataSelected();
		this.filter.put(this.getFilterColumnKey(), Data.Customer.getCustomerSelected());
		this.query();
	}

	@Override
	public void query() {
		try {
			// The intent only carries the query extras: it targets the current activity's class
			// and is handed to the task rather than started.
			Intent eIntent = new Intent(getActivity(), getActivity().getClass());
			eIntent.putExtra("keys_values",getFilter(new WeakReference<Context>(getActivity()))); 
			eIntent.putExtra("attributes_values", this.getAttributeList()); 
			eIntent.putExtra("entity_name_key", this.getEntityName());
			ExecuteQueryTask task = new ExecuteQueryTask(getActivity(), this);
			task.execute(new Intent[] { eIntent });

		} catch (Exception err) {
			// A failure to build or start the task is only logged.
			err.printStackTrace();
		}		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		View header = inflater.inflate(R.layout.fragment_list_header, null, true); 
		final EditText searchView = (EditText) header.findViewWithTag("search");
		this.butClearSearch = (Button) header.findViewById(R.id.butClearSearch);
		this.butClearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchView.setText("");
			}
		});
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
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the search field has text.
				if (searchView.getText().length() == 0) {
					PreListFragment.this.butClearSearch.setVisibility(View.GONE);
				} else {
					PreListFragment.this.butClearSearch.setVisibility(View.VISIBLE);
				}
				// Each text change starts its own Timer, whose task filters the adapter 100 ms
				// later, off the main thread, with the text current at that moment.
				Timer t = new Timer();
				t.schedule(new TimerTask(){

					public void run() {

						ListAdapter adapter = getListAdapter();

						if (adapter instanceof Filterable) {
							Filterable filterableAdapter = (Filterable)adapter;
							Filter filter = filterableAdapter.getFilter();
							filter.filter(searchView.getText());
						}
					}

				}, 100);
			}
		});
		// The header is added after super.onViewCreated, once getListView can return the list.
		getListView().addHeaderView(header);
	}
	
	@Override
	protected Vector<String> retrieveAttributes(){
		Vector<String> attr = new Vector<String>();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View item = inflater.inflate(this.getItemResource(), null, false);	
		// A layout whose root is not a ViewGroup yields an empty attribute list; otherwise
		// processViewGroup collects attributes from the view tree.
		if (item instanceof ViewGroup) {
			ViewGroup root = (ViewGroup)item;
			this.processViewGroup(attr, root);
		}

		return attr;
	}
}
