/*
 * Base activity that collects attribute names from tagged views and exchanges data through the
 * valrotia query, insert and update tasks. Each request packs its filter, attribute list and
 * entity name into an Intent as the extras "keys_values", "attributes_values" and
 * "entity_name_key", and the Intent carries them to the task. Form fields are found by view tag
 * under the content root, so tags serve as attribute names for reading and writing values and for
 * tracking modified values. Attached fragments are tracked through weak references, so
 * getActiveFragments can return those still added.
 */
package com.brivivik.cocosales.components.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.activity.IEntityResultActivity;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.IDataComponent;
import com.valrotia.mobile.task.ExecuteInsertTask;
import com.valrotia.mobile.task.ExecuteQueryTask;
import com.valrotia.mobile.task.ExecuteUpdateTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * Special activity qu actuara de interfaz con el ExecuteQueryTask. Realiza las
 * consultas y recoge un EntityResult con los datos.
 *
 */
public class CocoFragmentActivity extends AppCompatActivity implements IEntityResultActivity {

    /**
     * Holds the result passed to setEntityResult; it is null until that is called.
     */
    protected EntityResult entityResult;
    /**
     * Only the value 0 triggers the automatic query in onCreate; the default of 1 leaves querying
     * to callers.
     */
    protected int mode = 1;
    protected String entityName;
    protected Vector<String> attributeList;
    /**
     * Weak references let finished fragments be collected. Entries are never removed and each
     * attach adds one, so a fragment attached twice is listed twice by getActiveFragments.
     */
    List<WeakReference<Fragment>> fragList = new ArrayList<WeakReference<Fragment>>();

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        fragList.add(new WeakReference<Fragment>(fragment));
    }

    public List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<>();
        // Skips entries whose fragment has been collected or is no longer added.
        for (WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if (f != null) {
                if (f.isAdded()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so views created from then on use it.
        Utils.changeActivityTheme(this);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Si el entityResult es nulo significa que aún no se ha hecho la
        // consulta.
        if (this.getEntityResult() == null) {
            // query() calls getAttributeList, which scans and caches only the views present at
            // this moment.
            if (this.mode == 0) {
                this.query();
            }
        }

    }

    /**
     * Start the query task. In this case uses the task ExecuteQueryTask
     */
    public void query() {
        try {
            // The Intent only carries the filter, attributes and entity name as extras to
            // ExecuteQueryTask; any failure while building or starting the task is printed.
            Intent form_intent = new Intent(this, CocoFragmentActivity.class);
            form_intent.putExtra("keys_values", this.getFilter());
            form_intent.putExtra("attributes_values", this.getAttributeList());
            form_intent.putExtra("entity_name_key", this.getEntityName());
            ExecuteQueryTask task = new ExecuteQueryTask(this);
            task.execute(form_intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Gets the EntityResult generated from the query.
     *
     * @return EntityResult
     */
    public EntityResult getEntityResult() {
        return this.entityResult;
    }

    /**
     * Remakes the query. In this case uses the task ExecuteQueryTask
     */
    public void query(Hashtable<Object, Object> keysValues, Vector<Object> attributes) {
        // Unlike query(), here the caller supplies the keys and attributes, and exceptions are not
        // caught.
        Intent form_intent = new Intent(this, CocoFragmentActivity.class);
        form_intent.putExtra("keys_values", keysValues);
        form_intent.putExtra("attributes_values", attributes);
        form_intent.putExtra("entity_name_key", this.getEntityName());
        ExecuteQueryTask task = new ExecuteQueryTask(this);
        task.execute(form_intent);
    }

    /**
     * Insert with the provided data the new data register.
     *
     * @param attributesValues
     *            Table
     */
    public void insert(Hashtable<Object, Object> attributesValues) {
        // Inserts carry the values and the entity name only, with no keys.
        Intent form_intent = new Intent(this, CocoFragmentActivity.class);
        form_intent.putExtra("attributes_values", attributesValues);
        form_intent.putExtra("entity_name_key", this.getEntityName());
        ExecuteInsertTask task = new ExecuteInsertTask(this);
        task.execute(form_intent);
    }

    public void update(Hashtable<Object, Object> attributes, Hashtable<Object, Object> keys) {
        Intent form_intent = new Intent(this, CocoFragmentActivity.class);
        form_intent.putExtra("attributes_values", attributes);
        form_intent.putExtra("keys_values", keys);
        form_intent.putExtra("entity_name_key", this.getEntityName());
        ExecuteUpdateTask task = new ExecuteUpdateTask(this);
        AsyncTask<Intent, Void, EntityResult> result = task.execute(form_intent);
        try {
            // get() waits on the calling thread for the task's result, so update returns only
            // after the task has finished or failed. The returned code is read and then discarded.
            result.get().getCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.valrotia.mobile.activity.IEntityResultActivity#setEntityResult(com.valrotia.mobile.db.entity.EntityResult)
     */
    @Override
    public void setEntityResult(EntityResult entityResult) {
        this.entityResult = entityResult;
    }

    public void setModifiedFields(Vector<String> fields, boolean modified) {
        // Tags that are not found, or that belong to views that are not IDataComponent, are
        // skipped silently.
        View context = this.findViewById(android.R.id.content);
        for (int i = 0; i < fields.size(); i++) {
            View c = context.findViewWithTag(fields.get(i));
            if (c instanceof IDataComponent) {
                ((IDataComponent) c).setModified(modified);
            }
        }

    }

    public Hashtable<Object, Object> getDataFieldValues() {
        return new Hashtable<>();
    }

    public void clearFields() {
        this.getAttributeList();
    }

    public Vector getDataComponentList() {
        return this.getAttributeList();
    }

    public Vector getAttributeList() {
        // The list is built on the first call and then cached, so views added later are not
        // included while attributeList stays set. getModifiedValues bypasses this cache.
        if (this.attributeList == null) {
            this.attributeList = this.retrieveAttributes();
        }
        return this.attributeList;

    }

    /**
     * Gets the activity attributes list to do the query.
     *
     * @return Vector
     */
    protected Vector<String> retrieveAttributes() {
        Vector<String> list = new Vector<>();
        View findViewById = this.findViewById(android.R.id.content);

        if (findViewById instanceof ViewGroup) {
            this.processViewGroup(list, (ViewGroup) findViewById);
        }
        return list;
    }

    /**
     * Depth-first walk that adds non-null tags in layout order. An IDataComponent contributes its
     * tag and its children are not visited. Other ViewGroups are descended without taking their
     * own tag. Plain views with a tag are added too, and duplicate tags are kept.
     */
    protected void processViewGroup(Vector attributes, ViewGroup target) {
        int count = target.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = target.getChildAt(i);
            if (child instanceof IDataComponent) {
                Object attr = child.getTag();
                if (attr != null) {
                    attributes.add(attr);
                }
            } else if (child instanceof ViewGroup) {
                this.processViewGroup(attributes, (ViewGroup) child);
            } else {
                Object attr = child.getTag();
                if (attr != null) {
                    attributes.add(attr);
                }
            }
        }
    }

    public boolean isTablet() {
        int layout = getResources().getConfiguration().screenLayout;
        // True for the large and xlarge screen size classes.
        return (layout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the filter of this view. By default the filter is empty.
     *
     * @return Hastable
     */
    public Hashtable getFilter() {
        return new Hashtable<>();
    }

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }



    /**
     * For each key with a matching data component, the component's fire-event flag is set to fire
     * only while its value is written, then restored to its earlier state. Keys whose tag is
     * missing, or whose view is not an IDataComponent, are skipped, even when a plain TextView
     * carries that tag.
     */
    public void setValues(Map<Object, Object> atributesValues, boolean fire) {
        Iterator<Entry<Object, Object>> it = atributesValues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> e = it.next();
            IDataComponent field = this.getDataComponent(e.getKey().toString());
            if (field != null) {
                boolean fireEventValue = field.isFireEvent();
                field.setFireEvent(fire);
                this.setFieldValue(e.getKey().toString(), e.getValue());
                field.setFireEvent(fireEventValue);
            }
        }
    }

    public void setValues(Map<Object, Object> atributesValues) {
        // Defaults to not firing events.
        this.setValues(atributesValues, false);
    }

    public void setFieldValue(String attr, Object value) {
        View context = this.findViewById(android.R.id.content);
        // findViewWithTag returns the first match in the hierarchy. A plain TextView receives
        // value.toString(), and a null value leaves it unchanged.
        View c = context.findViewWithTag(attr);
        if (c instanceof IDataComponent) {
            ((IDataComponent) c).setValue(value);
        } else if ((c instanceof TextView) && (value != null)) {
            ((TextView) c).setText(value.toString());
        }
    }

    public IDataComponent getDataComponent(String attr) {
        View context = this.findViewById(android.R.id.content);
        View c = context.findViewWithTag(attr);
        if (c instanceof IDataComponent) {
            return (IDataComponent) c;
        }
        return null;
    }

    public Hashtable<Object, Object> getModifiedValues() {
        Hashtable<Object, Object> hash = new Hashtable<>();
        // Reads the attributes freshly instead of from the cached list, so views added since the
        // first scan are included.
        Vector<?> atr = this.retrieveAttributes();
        for (int i = 0; i < atr.size(); i++) {
            IDataComponent table = this.getDataComponent((String) atr.get(i));
            if (table != null) {
                // Only components flagged as modified contribute, keyed by their tag.
                if (table.isModified()) {
                    hash.put(atr.get(i), this.getFieldValue((String) atr.get(i)));
                }
            }
        }
        return hash;
    }

    public Object getFieldValue(String attr) {
        View context = this.findViewById(android.R.id.content);
        View c = context.findViewWithTag(attr);
        if (c instanceof IDataComponent) {
            return ((IDataComponent) c).getValue();
        }
        return null;
    }

}
