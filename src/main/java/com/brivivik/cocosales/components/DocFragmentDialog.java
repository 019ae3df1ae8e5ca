/*
 * Lists the documents of one customer in one company in a dialog, newest first. The idej and
 * codcliente arguments drive both the title and the parameterized SQLite query. When the dialog
 * shows, setListData runs the query on the database registered as sqlite_local, converts the
 * cursor to an EntityResult, closes it, and binds a DocEntityResultViewAdapter to listSummary. The
 * back key dismisses the dialog; touches outside it do not.
 */
package com.brivivik.cocosales.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.adapters.DocEntityResultViewAdapter;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.util.Hashtable;

public class DocFragmentDialog extends BaseListFragmentDialog {

    protected DocEntityResultViewAdapter docAdapter;

    public DocFragmentDialog() {
       }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void setListData(Hashtable<Object, Object> filter) {
        setListData();
    }

    public void setListData() {
        Bundle keysValues = this.getArguments();
        String idej = keysValues.getString("idej");
        String codcliente = keysValues.getString("codcliente");
        Hashtable<Object, Object> keys = new Hashtable<Object, Object>();
        keys.put("idej", idej);
        keys.put("codcliente", codcliente);
        getDialog().setTitle(getTitleOnShow(keys));
        // Requires a PreventaSQLiteManager registered under sqlite_local in ContextManager; the
        // cast fails for any other type.
        PreventaSQLiteManager sqlDB = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
        SQLiteDatabase db = sqlDB.getApplicationDatabase();
        Cursor c = executeRawQuery(db, keys);
        EntityResult result = PreventaSQLiteManager.cursorToEntityResult(c);
        // The cursor is closed once it has been converted; the adapter works from the
        // EntityResult.
        if (c != null && !c.isClosed()) {
            c.close();
        }
        docAdapter = new DocEntityResultViewAdapter(this.getActivity(), this.getListItemResourceId(), result);
        listSummary.setAdapter(docAdapter);
    }

    @Override
    public Cursor executeRawQuery(SQLiteDatabase db, Hashtable<Object, Object> filter) {
        Bundle keysValues = this.getArguments();
        Cursor c = db.rawQuery("select id as _id, codex,fecha,estado,tipodoc from documentos where idej = ? and codcliente = ? order by fecha DESC", new String[] { keysValues.getString("idej"), keysValues.getString("codcliente") });
        return c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With a listener set, the positive button calls onPositiveClick and then onNegativeClick;
        // any other button calls only onNegativeClick.
        if (listener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                listener.onPositiveClick();
            }
            listener.onNegativeClick();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dialog.dismiss();
    }

    @Override
    public String[] getDBMappingListCols() {
        return new String[0];
    }

    @Override
    public int getListItemResourceId() {
        return R.layout.comp_fragment_docs_item;
    }

    @Override
    public int getListResourceId() {
        return R.id.list_summary;
    }

    @Override
    public int getResourceLayoutId() {
        return R.layout.comp_fragment_docs;
    }

    @Override
    public int getTitleDialogStringResourceId() {
        return R.string.title_dialog_docs;
    }

    @Override
    public int[] getUIMappingListCols() {
        return new int[0];
    }

    @Override
    public Dialog createDialog() {
        AlertDialog dialog = null;
        // On API 22 and older the builder is given Theme_AppCompat_Light explicitly; newer
        // versions use the activity's default dialog theme.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light)
                    .setIcon(android.R.drawable.btn_star).setView(panelListSummary).setTitle(getTitleDialogStringResourceId()).create();
        } else {
            dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.btn_star).setView(panelListSummary).setTitle(getTitleDialogStringResourceId()).create();
        }

        // Loading waits until the dialog is shown, because setListData sets the title through
        // getDialog().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                DocFragmentDialog.this.setListData(DocFragmentDialog.this.getOnShowFilter());
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    DocFragmentDialog.this.dismiss();
                }
                return true;
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
