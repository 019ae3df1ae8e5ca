/*
 * A reference combo on a Spinner whose options load on demand. A touch release while needRefresh()
 * is true calls fill, which sends the entity, the columns and the current company, as idej, to an
 * ExecuteQueryTask. When a non-null result arrives, the Spinner gets a new ReferenceComboAdapter
 * with no row selected and is opened. getValue returns the cod column of the selected row.
 */
package com.brivivik.cocosales.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brivivik.cocosales.data.Data;
import com.valrotia.mobile.activity.ReferenceComboAdapter;
import com.valrotia.mobile.db.entity.EntityResult;
import com.valrotia.mobile.field.ReferenceComboDataField;
import com.valrotia.mobile.task.ExecuteQueryTask;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ExtendedReferenceComboDataField extends ReferenceComboDataField {

    public ExtendedReferenceComboDataField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void fill() {
        Intent intent = new Intent(this.getContext(), ReferenceComboDataField.class);
        // keys_values limits the query to the current company, and cols is copied into a Vector
        // for the extra.
        Hashtable keysValues = new Hashtable();

        WeakReference<Context> currentContext = new WeakReference<>(this.getContext());

        keysValues.put("idej", Data.Companies.getCurrentCompany(currentContext));
        intent.putExtra("keys_values", keysValues);
        intent.putExtra("attributes_values", new Vector(this.cols));
        intent.putExtra("entity_name_key", this.entity);
        ExecuteQueryTask queryTask = new ExecuteQueryTask(this.getContext()) {
            @Override
            protected void onPostExecute(EntityResult result) {
                super.onPostExecute(result);
                if (result != null) {
                    ExtendedReferenceComboDataField.this.field.setAdapter(new ReferenceComboAdapter(
                            this.context, ExtendedReferenceComboDataField.this.cod, ExtendedReferenceComboDataField.this.visiblecols,
                            ExtendedReferenceComboDataField.this.separator, result));
                    // INVALID_POSITION leaves no row selected, so getValue returns null until the
                    // user picks one. The next step opens the list through runOnUiThread, which
                    // needs getContext() to be an Activity.
                    ExtendedReferenceComboDataField.this.field.setSelection(Spinner.INVALID_POSITION);
                    ((Activity) ExtendedReferenceComboDataField.this.getContext()).runOnUiThread(new Runnable() {

                        public void run() {
                            // performClick opens the dropdown with the freshly loaded options.
                            ExtendedReferenceComboDataField.this.field.performClick();
                        }
                    });

                }
            }
        };
        queryTask.execute(new Intent[]{intent});

    }

    @Override
    protected void createField(Context context) {
        this.field = new Spinner(context);
        // setMinimumHeight takes pixels, so 46 is not scaled by screen density.
        this.field.setMinimumHeight(46);
        this.field.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Returning true after fill consumes the release, so the Spinner does not open its
                // old list; the task opens it once the data arrives. Otherwise, false lets the
                // Spinner handle the touch as usual.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    // Abrir el dialog de ReferenceComboField
                    if (ExtendedReferenceComboDataField.this.needRefresh()) {
                        ExtendedReferenceComboDataField.this.fill();
                        return true;
                    }
                }
                return false;
            }
        });
        addView(this.field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public Object getValue() {
        if (this.field.getSelectedItem() == null) {
            return null;
        }
        // Each adapter item is a Map row, and the value under cod is the field's value.
        return ((Map) this.field.getSelectedItem()).get(this.cod);
    }
}
