/*
 * Base list fragment that overrides query so the request runs through CocoQueryTask, passing the
 * filter, attributes and entity name under the same extras keys the activity uses.
 */
package com.brivivik.cocosales.components.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.cocosales.sync.CocoQueryTask;
import com.valrotia.mobile.activity.BasicListActivity;
import com.valrotia.mobile.activity.fragment.BasicListFragment;

import java.lang.ref.WeakReference;

public abstract class CocoListFragment extends BasicListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Start the query task. In this case uses the task CocoQueryTask
     */
    @Override
    public void query() {
        try {
            // The Intent only carries the filter, attribute list and entity name to the task, and
            // the filter receives a weak reference to the host activity. Failures are logged under
            // the fragment's tag.
            Intent form_intent = new Intent(getActivity().getApplicationContext(), BasicListActivity.class);
            form_intent.putExtra("keys_values", this.getFilter(new WeakReference<>(getActivity())));
            form_intent.putExtra("attributes_values", this.getAttributeList());
            form_intent.putExtra("entity_name_key", this.getEntityName());


            CocoQueryTask task = new CocoQueryTask(this.getActivity(), this);
            task.execute(form_intent);
        } catch (Exception ex) {
            Log.e(this.getTag(), ex.getMessage());
        }

    }

}
