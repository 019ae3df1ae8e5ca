/*
 * Base fragment that treats views in its inflated layout as data fields identified by their tags.
 * onCreateView keeps the root view, and every other method finds fields through it, so they can
 * only be used once the view exists. Values flow in through setValues and setFieldValue, which
 * write into IDataComponent views or text views, and back out through getFieldValue and
 * getModifiedValues, which read only IDataComponent views. Tags found by a depth-first walk under
 * the android.R.id.content view define which attributes getModifiedValues checks.
 */
package com.valrotia.mobile.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valrotia.mobile.field.IDataComponent;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

public abstract class BasicFragment extends Fragment {

    protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as the root for every tag lookup in this class.
        this.rootView = inflater.inflate(getResourceViewId(), container, false);

        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public abstract int getResourceViewId();

    public void setModifiedFields(Vector<String> attributes, boolean modified) {
        // Fields are looked up beneath the view with id android.R.id.content inside this
        // fragment's layout; tags with no IDataComponent are skipped.
        View panel = this.rootView.findViewById(android.R.id.content);
        for (int i = 0; i < attributes.size(); i++) {
            View component = panel.findViewWithTag(attributes.get(i));
            if (component instanceof IDataComponent) {
                ((IDataComponent) component).setModified(modified);
            }
        }
    }

    /**
     * Returns a new empty table on each call.
     */
    public Hashtable<Object, Object> getDataFieldValues() {
        return new Hashtable<Object, Object>();
    }

    public void setValues(Map<Object, Object> values, boolean fireEvents) {
        Iterator<Entry<Object, Object>> itER = values.entrySet().iterator();
        while (itER.hasNext()) {
            Entry<Object, Object> entry = itER.next();
            // Keys without an IDataComponent view are skipped entirely, even if a plain TextView
            // carries that tag.
            IDataComponent component = this.getDataComponent(entry.getKey().toString());
            if (component != null) {
                // The component's own fire-event flag is saved and restored around the write, so
                // the requested setting applies only to this one value.
                boolean bfire = component.isFireEvent();
                component.setFireEvent(fireEvents);
                setFieldValue(entry.getKey().toString(), entry.getValue());
                component.setFireEvent(bfire);
            }
        }
    }

    public void setValues(Map<Object, Object> values) {
        this.setValues(values, false);
    }

    public void setFieldValue(String attr, Object value) {
        // Null values leave the field unchanged rather than clearing it.
        if (value == null) {
            return;
        }
        View component = this.rootView.findViewWithTag(attr);
        if (component instanceof IDataComponent) {
            ((IDataComponent) component).setValue(value);
        } else if (component instanceof TextView) {
            ((TextView) component).setText(value.toString());
        }

    }

    public IDataComponent getDataComponent(String attr) {
        if (this.rootView != null) {
            View component = this.rootView.findViewWithTag(attr);
            if (component instanceof IDataComponent) {
                return (IDataComponent) component;
            }
        }
        return null;
    }

    public Hashtable<Object, Object> getModifiedValues() {
        Hashtable<Object, Object> values = new Hashtable<Object, Object>();
        Vector atts = retrieveAttributes();
        for (int i = 0; i < atts.size(); i++) {
            // Only tagged IDataComponent views that report a change are collected; other tagged
            // views in the list yield null here.
            IDataComponent field = this.getDataComponent(((String) atts.get(i)));
            if ((field != null) && field.isModified()) {
                values.put(atts.get(i), this.getFieldValue(((String) atts.get(i))));
            }
        }
        return values;
    }

    protected Vector<String> retrieveAttributes() {
        Vector<String> attributes = new Vector<String>();
        View v = this.rootView.findViewById(android.R.id.content);
        if (v instanceof ViewGroup) {
            processViewGroup(attributes, (ViewGroup) v);
        }
        return attributes;
    }

    protected void processViewGroup(Vector attributes, ViewGroup vg) {
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = vg.getChildAt(i);
            // A data component is treated as a leaf: its tag is recorded and its children are not
            // searched, even if it is itself a view group.
            if (v instanceof IDataComponent) {
                Object tag = v.getTag();
                if (tag != null) {
                    attributes.add(tag);
                }
            } else if (v instanceof ViewGroup) {
                processViewGroup(attributes, (ViewGroup) v);
            } else {
                // Tagged plain views are recorded too, so the list can include tags of views that
                // are not data fields.
                Object tag = v.getTag();
                if (tag != null) {
                    attributes.add(tag);
                }
            }
        }
    }

    public Object getFieldValue(String s) {
        View c = this.rootView.findViewWithTag(s);
        if (c instanceof IDataComponent) {
            return ((IDataComponent) c).getValue();
        }
        return null;
    }

}
