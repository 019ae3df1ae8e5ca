/*
 * Lists the current company's ECobrosClientes records through a PaymentEntityResultViewAdapter. A
 * header row above the list holds a button that runs SyncUpDocumentTask and a button that opens
 * PaymentSummary. A tapped row is mapped back to its index in the EntityResult, and that record's
 * values are put under "record" in a Bundle. The Bundle is then handed to the host through
 * Callbacks. onAttach rejects hosts that do not implement Callbacks, and after onDetach a static
 * placeholder that only prints a line receives selections.
 */
package com.brivivik.cocosales.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.FilterableEntityResultViewAdapter;
import com.brivivik.cocosales.adapters.PaymentEntityResultViewAdapter;
import com.brivivik.cocosales.components.activity.CocoListFragment;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sync.SyncUpDocumentTask;
import com.valrotia.mobile.activity.BasicActivity;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A fragment representing a list of Items.
 * <p/>
 * <p/>
 * Activities containing this fragment MUST implement the {@link com.brivivik.cocosales.payment.PaymentListFragment.Callbacks}
 * interface.
 */
public class PaymentListFragment extends CocoListFragment {

    /**
     * Bundle key under which onSaveInstanceState stores the activated row.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Placeholder used while no activity is attached, so onListItemClick never calls a null
     * callback.
     */
    private static PaymentListFragment.Callbacks sCallbacks = new PaymentListFragment.Callbacks() {
        @Override
        public void onItemSelected(Bundle bundle) {
            System.out.println("item selected");
        }
    };
    private Callbacks mCallbacks = sCallbacks;
    /**
     * Starts as INVALID_POSITION and is changed only by setActivatedPosition.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    public interface Callbacks {
        void onItemSelected(Bundle record);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        return view;
    }
    @Override
    public void setEntityResult(EntityResult entityResult){
        // The result is stored even when null. In that case the current adapter is kept and no new
        // one is built.
        this.entityResult = entityResult;
        if (entityResult!= null){
            PaymentEntityResultViewAdapter adapter = new PaymentEntityResultViewAdapter(this.getActivity(), getItemResource(), entityResult);
            setListAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is registered for context menus only after the activity exists, when
        // getListView is available.
        registerForContextMenu(getListView());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View myView = inflater.inflate(R.layout.fragment_list_payments_header, null, true);
        // The header takes list position 0, which shifts every data row by one.
        // getSelectedPosition subtracts this offset.
        getListView().addHeaderView(myView);

        Button btnSend = (Button) myView.findViewWithTag("send");
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent basic = new Intent(getActivity(), BasicActivity.class);
                // Unlike the detail screen's send button, this task has no syncUpOK override, so
                // nothing on this screen reacts when it finishes.
                SyncUpDocumentTask task = new SyncUpDocumentTask(getActivity(), null, "");
                task.execute(basic);
            }
        });
        Button btnViewSummary = (Button) myView.findViewWithTag("view_payment_summary");
        btnViewSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PaymentSummary.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Each click switches the list to single-choice mode so the tapped row can show as
        // checked.
        setActivateOnItemClick(true);
        Bundle bundle = new Bundle();
        // Turns the list position into the EntityResult index before the record is read.
        position = getSelectedPosition(listView, position);
        bundle.putSerializable("record", entityResult.getRecordValues(position));
        mCallbacks.onItemSelected(bundle);
    }

    /**
     * Example: with one header and a tap on list position 3, the adapter row is 2. A
     * FilterableEntityResultViewAdapter then maps row 2 to its index in the unsorted, unfiltered
     * model.
     */
    public int getSelectedPosition(ListView listView, int pos) {
        // convert the index to the value before sorting and filtering
        pos = pos - listView.getHeaderViewsCount();
        ListAdapter adapter = listView.getAdapter();
        // With a header added, the list wraps the real adapter in a HeaderViewListAdapter, so the
        // wrapped one must be unwrapped before the type check below.
        if (adapter instanceof HeaderViewListAdapter) {
            //In case header views are added, adapter will be instance of HeaderViewListAdapter
            // thus it is necessary to get the wrapped adapter and then call the filter method
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof FilterableEntityResultViewAdapter) {
            pos = ((FilterableEntityResultViewAdapter) adapter).convertRowIndexToModel(pos);
        }
        return pos;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no row has been activated.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Passing INVALID_POSITION unchecks the previously activated row. Any other value checks that
     * row. Either way it is remembered for onSaveInstanceState.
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
    public Hashtable getFilter(WeakReference<Context> context) {
        // The list is restricted to rows whose idej equals the current company number.
        Number idej = Data.Companies.getCurrentCompany(context);
        Hashtable filter = new Hashtable();
        filter.put("idej", idej);
        return filter;
    }

    @Override
    public Vector getAttributeList() {
        return new Vector(); //Database fields
    }

    @Override
    public String getEntityName() {
        return "ECobrosClientes";
    }

    @Override
    public int getItemResource() {
        return R.layout.activity_payment_list_item;
    }
}
