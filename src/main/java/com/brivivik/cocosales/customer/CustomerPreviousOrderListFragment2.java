/*
 * Lists "EBarrido" records filtered by codcliente through the PreListFragment base. The customer's
 * tariff and the current company are added to the inherited filter before the base onCreate runs.
 * When a result arrives, setEntityResult loads rates for its article codes outside PP mode, keeps
 * only the records of the current family, and installs an adapter showing code, name and price. A
 * select-all checkbox selects or unselects every row through that adapter.
 */
package com.brivivik.cocosales.customer;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.PreviousOrderFilterableEntityResultViewAdapter;
import com.brivivik.cocosales.components.PreListFragment;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class CustomerPreviousOrderListFragment2 extends PreListFragment implements CustomerListFragment.Callbacks {
	
	protected boolean modo_pp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both entries are put into the filter before super.onCreate, so they are already present
		// when the base class runs.
		filter.put("codtarifa", Data.Customer.getCustomerDataSelected().get("codtarifa"));
		filter.put("idej", Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity())));
		super.onCreate(savedInstanceState);
		// True only when MODO_FUNCIONAMIENTO is "PP"; the default "PC" gives false.
		modo_pp = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("MODO_FUNCIONAMIENTO", "PC").equals("PP");
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		LayoutInflater inflater2 =
				(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater2.inflate(R.layout.fragment_customer_previous_orders_list_header, null, true);
		return rootView;
	}

	@Override
	public Hashtable getFilter(WeakReference<Context> context) {
		
		return super.getFilter(context);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		CheckBox checkSelectUnselect = (CheckBox) view.findViewById(R.id.selectUnselectAll);
		checkSelectUnselect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The cast requires the list adapter to be the one set in setEntityResult, which
				// exists only after a non-null result has arrived.
				if(isChecked)
					((PreviousOrderFilterableEntityResultViewAdapter)getListAdapter()).selectAll();
				else
					((PreviousOrderFilterableEntityResultViewAdapter)getListAdapter()).unSelectAll();
				
			}
		});
    }

	@Override
	protected Vector<String> retrieveAttributes() {
		// Inflates the item layout without a parent and collects its attributes through
		// processViewGroup. A root view that is not a ViewGroup yields an empty vector.
		Vector<String> vAttributes = new Vector<String>();

		Object obj = 
				((LayoutInflater)getActivity().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
						inflate(getItemResource(), null, false);
		if(obj instanceof ViewGroup){
			processViewGroup(vAttributes, (ViewGroup)obj);
		}		
		return vAttributes;
	}

	@Override
	public void setEntityResult(EntityResult entityResult) {
		// Rates are loaded for the article codes only outside PP mode and only when the result has
		// at least one record.
		if(!modo_pp && entityResult!=null && entityResult.calculateRecordNumber()>0)
			Utils.loadRates((ArrayList)entityResult.get("codarticulo"), new WeakReference<Context>(getActivity()));
		
		// With a family selected, only records whose "familia" equals it are kept. Each kept
		// record is appended with addRecord at the end, keeping the original order.
		if(Data.Families.getCurrentFamily()!=null && entityResult!=null){
			// Filtrar 
			EntityResult filteredEntityResult = new EntityResult();
			String selectedfamily = Data.Families.getCurrentFamily();
			for (int i = 0, n = entityResult.calculateRecordNumber(); i < n; i++) {
				Hashtable k = entityResult.getRecordValues(i);				
				// equals returns false for a record whose "familia" is null or missing, so such
				// records are dropped.
				if(selectedfamily.equals(k.get("familia")))
					filteredEntityResult.addRecord(k, filteredEntityResult.calculateRecordNumber());
			}
			entityResult = filteredEntityResult;
		}
		
		this.entityResult = entityResult;
		// A null result leaves the previous adapter in place, even though the field is now null.
		if(entityResult!=null){
			PreviousOrderFilterableEntityResultViewAdapter adapter =
					new PreviousOrderFilterableEntityResultViewAdapter(
							getActivity(),
							getItemResource(),
							entityResult, new String[] { "codarticulo", "articulo", "pvp"});

			setListAdapter(adapter);
		}
	}
 
	@Override
	public void query() {
		super.query();
	}
	
	@Override
	public Vector getAttributeList() {
		// A new empty vector is returned on every call.
		Vector<String> vAttributes = new Vector<String>();
		return vAttributes;
	}

	@Override
	public String getEntityName() {
		// Entity queried by the base class; its records are filtered on the column named by
		// getFilterColumnKey.
		return "EBarrido";
	}

	@Override
	public String getFilterColumnKey() {
		return "codcliente";
	}

	@Override
	public int getItemResource() {
		return R.layout.fragment_customer_previous_orders_list_item;
	}
}
