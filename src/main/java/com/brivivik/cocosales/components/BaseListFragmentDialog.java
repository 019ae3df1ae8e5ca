/*
 * Template for dialogs that show the result of one database query as a list. onCreateDialog
 * inflates the subclass layout and locates its list and a refresh button. createDialog then builds
 * an OK-only dialog whose show event takes a filter from getOnShowFilter and passes it to
 * setListData. setListData sets the title, runs the subclass query against the local database and
 * binds the cursor through the subclass column-to-view mapping. Subclasses supply the layout,
 * list, item and title resources, the query and both mappings, and may override the filter and the
 * title.
 */
package com.brivivik.cocosales.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;

import java.util.Hashtable;

/**
 * Display any list Dialog with exact BD query on parameter
 */
public abstract class BaseListFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener {

    protected View panelListSummary;
    protected ListView listSummary;
    /**
     * Null when the layout has no view with id butRefresh; the base class only looks it up and
     * never uses it.
     */
    protected Button butRefresh;
    protected int width = 336;

    public Dialog createDialog() {

        AlertDialog dialog;
        // On LOLLIPOP_MR1 (API 22) and older, the light AppCompat theme is passed explicitly.
        // Newer versions use the context's default dialog theme.
        AlertDialog.Builder builder = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) ? new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light) : new AlertDialog.Builder(getActivity());
        dialog = builder.setIcon(android.R.drawable.btn_star).setView(panelListSummary).setTitle(getTitleDialogStringResourceId()).setPositiveButton(android.R.string.ok, this).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The list is loaded only once the dialog is showing, because setListData needs
                // getDialog() to set the title.
                Hashtable<Object, Object> filter = getOnShowFilter();
                setListData(filter);
            }
        });

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        float displayDensity = getResources().getDisplayMetrics().density;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        panelListSummary = inflater.inflate(getResourceLayoutId(), null);
        listSummary = (ListView) panelListSummary.findViewById(getListResourceId());
        butRefresh = (Button) panelListSummary.findViewById(R.id.butRefresh);

        return createDialog();
    }


    public abstract int getResourceLayoutId();

    public abstract int getTitleDialogStringResourceId();

    public abstract int getListResourceId();

    public abstract int getListItemResourceId();

    /**
     * The default ignores the filter and uses the fixed title resource; override it to put filter
     * values in the title.
     */
    public String getTitleOnShow(Hashtable<Object, Object> filter) {
        return getActivity().getResources().getString(getTitleDialogStringResourceId());
    }

    /**
     * The default is an empty filter, so executeRawQuery receives an empty table unless a subclass
     * overrides this.
     */
    public Hashtable<Object, Object> getOnShowFilter() {
        Hashtable<Object, Object> filter = new Hashtable<Object, Object>();
        return filter;
    }
    public abstract Cursor executeRawQuery(SQLiteDatabase db,Hashtable<Object,Object> filter);
    public abstract String[] getDBMappingListCols();
    public abstract int[] getUIMappingListCols();

    /**
     * Can be called again with a new filter to reload the list. Each call builds a fresh adapter
     * and first closes the previous adapter's cursor. The query must return an _id column, and the
     * two mapping arrays must match by position and length.
     */
    public void setListData(Hashtable<Object, Object> filter) {


        String dialogtitle = getTitleOnShow(filter);


        getDialog().setTitle(dialogtitle);


        // The cast requires the "sqlite_local" context entry to be a PreventaSQLiteManager.
        SQLiteDatabase db = ((PreventaSQLiteManager) com.valrotia.mobile.context.ContextManager.get("sqlite_local")).getApplicationDatabase();

        Cursor cursor = executeRawQuery(db,filter);

        String[] from = getDBMappingListCols();
        int[] to =  getUIMappingListCols();

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), getListItemResourceId(), cursor, from, to, 0);

        if (listSummary.getAdapter() instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter) listSummary.getAdapter()).changeCursor(null);
        }

        listSummary.setAdapter(adapter);

        if (cursor != null) {
            adapter.swapCursor(cursor);
        }
    }

    /**
     * Listener needed to receive events from this fragment
     */
    protected ConfirmationDialogFragmentListener listener;

    /**
     * Interface needed to return the operation result
     */
    public interface ConfirmationDialogFragmentListener {
        public void onPositiveClick();

        public void onNegativeClick();
    }

    /**
     * Sets the ConfirmationDialogFragment.ConfirmationDialogFragmentListener implementer
     *
     * @param listener
     */
    public void setConfirmationDialogFragmentListener(ConfirmationDialogFragmentListener listener) {
        this.listener = listener;
    }


    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     * <p>
     * Delegates event DialogInterface's onClick to the current designated ConfirmationDialogFragment.ConfirmationDialogFragmentListener
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only OK is registered, so clicks normally reach onPositiveClick; without a listener they
        // are ignored.
        if (this.listener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.listener.onPositiveClick();
            } else {
                this.listener.onNegativeClick();
            }
        }
    }
}
