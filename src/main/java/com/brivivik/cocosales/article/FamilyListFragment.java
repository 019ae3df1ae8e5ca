/*
 * Lists the articles of the selected customer's rate and reports a tapped article to the host
 * activity. onCreate puts the customer's rate code into the filter. query fetches the articles for
 * that rate and, when none are stored, first asks the user to load them. setEntityResult wraps the
 * result in a filterable adapter. A header search field filters that adapter once typing pauses
 * for 500 ms, and a click hands the matching record to the attached Callbacks, which onAttach
 * requires and onDetach replaces with a stub.
 */
package com.brivivik.cocosales.article;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.ArticleFilterableEntityResultViewAdapter;
import com.brivivik.cocosales.components.AlertDialogButtons;
import com.brivivik.cocosales.components.activity.CocoListFragment;
import com.brivivik.cocosales.data.Data;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FamilyListFragment extends CocoListFragment {

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * This default stub is used while detached, so clicks never reach a null listener; it only
     * prints a line.
     */
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(final Bundle item) {
            System.out.println("item selected");
        }
    };

    private Callbacks mCallbacks = sCallbacks;

    /**
     * Within this class only setActivatedPosition changes it; INVALID_POSITION means there is
     * nothing to save.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Returned by getFilter; it holds codtarifa only when a customer is selected.
     */
    protected Hashtable<Object, Object> filter = new Hashtable<Object, Object>();

    protected Map<Object, Object> record = new Hashtable<Object, Object>();

    /**
     * The pending debounce timer, replaced on each edit of the search field.
     */
    private Timer searchTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mode = 1;
        this.record = Data.Customer.getCustomerDataSelected();
        // Without a selected customer, the filter stays empty.
        if (record != null && !record.isEmpty()) {
            filter.put("codtarifa", Data.Customer.getCustomerDataSelected().get("codtarifa"));
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public void query() {
        // The rate code is read from the selected customer on each call, and its description is
        // used only in the dialog text.
        String customerTarifa = Data.Customer.getCustomerDataSelected().get("codtarifa").toString();
        String tarifaDescription = Data.Rates.getRateDescription(customerTarifa);
        EntityResult articlesRate = Data.Articles.getArticlesRate(customerTarifa);
        // A null result and one with no records are treated alike: the user is asked to load the
        // rate's articles before anything is shown.
        if (articlesRate == null || articlesRate.calculateRecordNumber() == 0) {

            AlertDialog.Builder dialogBuilder = new AlertDialogButtons(this.getActivity(), R.style.CocoThemeWaitDialog);
            dialogBuilder.setMessage(this.getResources().getString(R.string.article_not_loaded, customerTarifa, tarifaDescription))
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Loading uses the current company and then re-reads the rate, so
                                // the list is filled from the freshly stored data; any failure is
                                // logged and shown in a toast, and the list stays as it was.
                                Number idej = Data.Companies.getCurrentCompany(new WeakReference<Context>(getActivity()));
                                Data.Articles.loadArticles(customerTarifa, idej);
                                final EntityResult articlesRate = Data.Articles.getArticlesRate(customerTarifa);
                                setEntityResult(articlesRate);

                            } catch (Exception e) {
                                Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel loads nothing and leaves the list without the rate's articles.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog dialog = dialogBuilder.create();
            // The window is sized to its content and centred after create() and before show().
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);

            dialog.show();

        } else {
            setEntityResult(articlesRate);
        }
    }

    @Override
    public Hashtable getFilter(WeakReference<Context> ctx) {
        return this.filter;
    }

    @Override
    public void setEntityResult(EntityResult value) {
        this.entityResult = value;
        // A null value is stored, but the current adapter is kept; a non-null value gets a new
        // adapter bound to codex, articulo and pvp.
        if (value != null) {
            this.setListAdapter(new ArticleFilterableEntityResultViewAdapter(
                    this.getActivity(), getItemResource(), value, new String[]{"codex", "articulo","pvp"}));
        }
    }

    @Override
    public String getEntityName() {
        return "EArticulos";
    }

    @Override
    public int getItemResource() {
        return R.layout.activity_article_list_item;
    }

    @Override
    public Vector getAttributeList() {
        // An empty vector is returned on every call.
        Vector vec = new Vector();
        return vec;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hide the select/unselect all checkbox of the list header
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent returns the header view itself, which is added to the list
        // at the end of this method.
        View listViewHeaderFragment = inflater.inflate(R.layout.fragment_list_header, null, true);
        CheckBox selectUnselectAll = (CheckBox) listViewHeaderFragment.findViewById(R.id.selectUnselectAll);
        selectUnselectAll.setVisibility(View.GONE);

        this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Restores the checked row saved by onSaveInstanceState.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            this.setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        // The search field is found in the header by its "search" tag.
        final EditText searchView = (EditText) listViewHeaderFragment.findViewWithTag("search");
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Each edit cancels the previous timer and schedules a new 500 ms one. The
                // pass filters with the text present when it fires.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // The adapter is checked when the timer fires, since it may be missing or
                        // replaced between the edit and the filter pass.
                        if (getListAdapter() instanceof Filterable) {
                            ((Filterable) getListAdapter()).getFilter().filter(searchView.getText());
                        }
                    }
                }, 500);
            }
        });
        // Once added, the header counts as a list row, which is why clicked positions are offset
        // later.
        this.getListView().addHeaderView(listViewHeaderFragment);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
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

        Bundle args = new Bundle();
        // The record of the clicked row, in the filtered list, is passed on under "record".
        int index = position - listView.getHeaderViewsCount();
        // Clicked positions count header rows: with one header, position 3 is data row 2, and a
        // click on the header gives a negative index and is ignored.
        if (index < 0) {
            return;
        }
        // convertRowIndexToModel maps the row in the filtered view back to its index in
        // entityResult, so filtering does not change which record is sent.
        args.putSerializable("record", entityResult.getRecordValues(((ArticleFilterableEntityResultViewAdapter) getListAdapter()).convertRowIndexToModel(index)));

        mCallbacks.onItemSelected(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real position is stored, so a restore finds no key and leaves the list unchecked.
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

    public void setActivatedPosition(int position) {
        // With INVALID_POSITION, the previously activated row is unchecked; otherwise the new row
        // is checked.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Host activities implement this to receive the record Bundle of a tapped article.
     */
    public interface Callbacks {
        void onItemSelected(Bundle item);
    }
}
