/*
 * Base list fragment that loads records for one entity and shows them with
 * EntityResultViewAdapter. The row layout from getItemResource is used twice: inflated once to
 * collect the tags of its leaf views as the attribute list for the query, and again by the adapter
 * for every row, so the requested attributes match the row's views. On creation, when no result is
 * held and mode is 0, query packs the filter, attribute list and entity name into an Intent and
 * runs an ExecuteQueryTask with this fragment as its IEntityResultActivity; setEntityResult
 * installs the adapter.
 */
package com.valrotia.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import com.valrotia.mobile.activity.BasicListActivity;
import com.valrotia.mobile.activity.EntityResultViewAdapter;
import com.valrotia.mobile.activity.IEntityResultActivity;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.task.ExecuteQueryTask;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BasicListFragment extends ListFragment implements IEntityResultActivity {

    protected EntityResult entityResult;
    /** attribute list to get */
    protected Vector<String> attributeList;

    /**
     * Only mode 0 starts a query in onCreate; any other value starts none.
     */
    protected int mode = 0;

    public abstract String getEntityName();

    public abstract Hashtable getFilter(WeakReference<Context> wrc);

    public abstract int getItemResource();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((getEntityResult() == null) && (this.mode == 0)) {
            query();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void query() {
        try {
            // The Intent bundles the filter, attribute list and entity name under fixed extra keys
            // for the task.
            Intent intent = new Intent(getActivity().getApplicationContext(), BasicListActivity.class);
            Hashtable keys = getFilter(new WeakReference<Context>(getActivity()));
            intent.putExtra("keys_values", keys);
            intent.putExtra("attributes_values", this.getAttributeList());
            intent.putExtra("entity_name_key", this.getEntityName());
            ExecuteQueryTask task = new ExecuteQueryTask(getActivity(), this);
            task.execute(intent);
        } catch (Exception e) {
            // A failure is only logged, and the fragment keeps whatever result it held.
            Log.e(this.getTag(), "Query could not be started", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public EntityResult getEntityResult() {
        return this.entityResult;
    }

    @Override
    public void setEntityResult(EntityResult entityResult) {
        this.entityResult = entityResult;
        // A null result leaves the current adapter in place.
        if (this.entityResult != null) {
            setListAdapter(new EntityResultViewAdapter(getActivity(), this.getItemResource(), this.entityResult));
        }
    }

    public Vector getAttributeList() {
        // Computed once by inflating the row layout, then reused for every later query.
        if (this.attributeList == null) {
            this.attributeList = retrieveAttributes();
        }
        return this.attributeList;
    }

    protected Vector<String> retrieveAttributes() {
        Vector<String> attributes = new Vector<String>();
        LayoutInflater mInflater = (LayoutInflater) (getActivity().getApplicationContext())
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent only to read its tags; the view is then discarded.
        View v = mInflater.inflate(this.getItemResource(), null, false);
        if (v instanceof ViewGroup) {
            processViewGroup(attributes, (ViewGroup) v);
        }
        return attributes;
    }

    protected void processViewGroup(Vector attributes, ViewGroup vg) {
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = vg.getChildAt(i);
            // Unlike BasicFragment, every view group is searched, and only non-group views
            // contribute tags, in depth-first order.
            if (v instanceof ViewGroup) {
                processViewGroup(attributes, (ViewGroup) v);
            } else {
                Object tag = v.getTag();
                if (tag != null) {
                    attributes.add(tag);
                }
            }
        }
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
    }
}
