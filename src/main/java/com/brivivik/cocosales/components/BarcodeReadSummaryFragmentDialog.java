/*
 * Shows, in a dialog, the barcode reads stored for one document, one list row per read. The caller
 * must put the document id as a string under "iddoc" in the arguments. When the dialog shows,
 * queryLineSummary sets the title from the read count and loads rows from lineas_lecturas into a
 * cursor-backed list. The previous cursor is closed before a new adapter is set, and again on
 * dismiss. The OK button is forwarded through onClick to an optional listener.
 */
package com.brivivik.cocosales.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.order.OrderUtils;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.valrotia.mobile.context.ContextManager;

public class BarcodeReadSummaryFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener {

    protected View panelListSummary;
    protected ListView listLines;
    protected TextView txBarcodeCount;
    protected int width = 366;

    public static BarcodeReadSummaryFragmentDialog newInstance() {
        BarcodeReadSummaryFragmentDialog f = new BarcodeReadSummaryFragmentDialog();

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        float displayDensity = getResources().getDisplayMetrics().density;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        panelListSummary = inflater.inflate(R.layout.comp_fragment_barcode_lines, null);
        txBarcodeCount = (TextView) panelListSummary.findViewById(R.id.tx_barcode_count);
        listLines = (ListView) panelListSummary.findViewById(R.id.list_summary);

        TextView textViewEmptyList = new TextView(getActivity());
        textViewEmptyList.setText(R.string.no_barcode_reads);
        textViewEmptyList.setTextSize(16f);

        listLines.setEmptyView(textViewEmptyList);

        // The title starts empty and is replaced in queryLineSummary once the count is known.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light).setIcon(android.R.drawable.btn_star).setView(panelListSummary).setTitle("").setPositiveButton(android.R.string.ok, this).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getArguments must be non-null and hold an "iddoc" string, or this fails when the
                // dialog shows.
                Bundle args = getArguments();
                String iddoc = args.getString("iddoc");

                queryLineSummary(iddoc);
            }
        });

        return dialog;
    }

    public void queryLineSummary(String iddoc) {
        // iddoc must parse as an int for the count lookup; the same text is bound as the SQL
        // parameter below.
        String dialogTitle = getString(R.string.title_barcode_reads_summary, String.valueOf(OrderUtils.countBarcodeLines(Integer.parseInt(iddoc))));

        getDialog().setTitle(dialogTitle);

        txBarcodeCount.setText(dialogTitle);

        // The id is aliased to _id because SimpleCursorAdapter requires that column. Rows are
        // grouped by article, with larger quantities first.
        String sql = "select id as _id, uds, coduv, articulo,uds2,coduv2,barcode from lineas_lecturas where iddoc = ? order by articulo, uds desc";

        SQLiteDatabase db = ((PreventaSQLiteManager) com.valrotia.mobile.context.ContextManager.get("sqlite_local")).getApplicationDatabase();

        Cursor cursor = db.rawQuery(sql, new String[]{iddoc});

        // from and to pair by position: the n-th column fills the n-th view in each item layout,
        // so both arrays must keep the same order and length.
        String[] from = new String[]{"uds", "coduv", "articulo","uds2","coduv2","barcode"};
        int[] to = new int[]{R.id.uds, R.id.coduv, R.id.article,R.id.uds2,R.id.coduv2,R.id.barcode};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.comp_fragment_barcode_lines_item, cursor, from, to, 0);

        // Closes the previous adapter's cursor before the adapter is replaced, so repeated calls
        // do not leave cursors open.
        closeListCursor();
        listLines.setAdapter(adapter);

        if (cursor != null) {
            adapter.swapCursor(cursor);
        }
    }

    /**
     * changeCursor(null) closes the cursor held by the list's adapter. It does nothing before the
     * list exists or when another adapter type is set.
     */
    private void closeListCursor() {
        if (listLines != null && listLines.getAdapter() instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter) listLines.getAdapter()).changeCursor(null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Releases the query cursor when the dialog goes away.
        closeListCursor();
        super.onDismiss(dialog);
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
        // Only the OK button is registered, so in practice clicks reach onPositiveClick; nothing
        // happens when no listener is set.
        if (this.listener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.listener.onPositiveClick();
            } else {
                this.listener.onNegativeClick();
            }
        }
    }
}
