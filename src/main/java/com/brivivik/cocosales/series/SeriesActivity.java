/*
 * Shows the current company's document series (type and series number) read from the vseries view
 * in a list. A refresh button downloads series only when no documents or customers are pending
 * upload, then requeries the list. A close button finishes the screen. Each requery replaces the
 * adapter, and closeListCursor closes the previous cursor both then and on destroy.
 */
package com.brivivik.cocosales.series;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.customer.CustomerUtils;
import com.brivivik.cocosales.data.Data;
import com.brivivik.cocosales.sqlite.PreventaSQLiteManager;
import com.brivivik.cocosales.sync.SyncDownSeries;
import com.valrotia.mobile.context.ContextManager;
import com.valrotia.mobile.db.entity.EntityResult;

import java.lang.ref.WeakReference;

public class SeriesActivity extends AppCompatActivity {

    /**
     * Views looked up in onCreate. Both buttons are optional in the layout.
     */
    protected ListView listSeries;
    protected Button butClose;
    protected Button butRefreshSeries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comp_fragment_series);
        setTitle(R.string.title_series_summary);
        // listSeries must be found before queryLocalSeries, which sets the adapter on it.
        listSeries = (ListView) findViewById(R.id.list_summary);
        queryLocalSeries();

        butRefreshSeries = (Button) findViewById(R.id.but_series);
        if (butRefreshSeries != null) {
            butRefreshSeries.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // Same pending-upload rule as SerieUtils.refresh. A count of -1 means the
                    // query failed and also blocks the refresh.
                    int number = SerieUtils.calculateNoSentDocumentNumber(new WeakReference<Context>(SeriesActivity.this));
                    int customerNumber = CustomerUtils.calculateNoSentCustomers(new WeakReference<Context>(SeriesActivity.this));

                    final int countNoSentCustomers = customerNumber;
                    final int countNoSentDocuments = number;

                    if (number > 0 || number == -1 || customerNumber > 0 || customerNumber == -1) {
                        ((AppCompatActivity) v.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.CocoThemeWaitDialog);
                                // The pending count of documents and customers is passed as text, with -1 counted as 0.
                                builder.setMessage(SeriesActivity.this.getString(R.string.cannot_update_series, Integer.toString(Math.max(countNoSentDocuments, 0) + Math.max(countNoSentCustomers, 0)))).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SeriesActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        });
                                    }
                                });
                                final AlertDialog alert = builder.create();

                                alert.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                alert.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                alert.show();
                            }
                        });
                    } else {
                        // On a non-null result the list is requeried so the downloaded numbers
                        // appear. A null result leaves the shown list as it was.
                        new SyncDownSeries(SeriesActivity.this) {
                            @Override
                            protected void onPostExecute(EntityResult result) {
                                super.onPostExecute(result);

                                if (result != null) {
                                    SeriesActivity.this.queryLocalSeries();
                                }
                            }
                        }.execute(new Intent[0]);
                    }

                }
            });
        }

        butClose = (Button) findViewById(R.id.but_close);
        if (butClose != null) {
            butClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SeriesActivity.this.finish();
                }
            });
        }
    }

    /**
     * The id column is aliased to _id because SimpleCursorAdapter needs a column with that name.
     * columns and to pair up by index, so tipodoc fills R.id.tipodoc and seriecontador fills
     * R.id.seriecontador.
     */
    public void queryLocalSeries() {
        PreventaSQLiteManager pm = (PreventaSQLiteManager) ContextManager.get("sqlite_local");
        SQLiteDatabase db = pm.getApplicationDatabase();
        Cursor cursor = db.rawQuery("select id as _id,tipodoc,seriecontador from vseries where idej = ?",
                new String[]{Integer.valueOf(Data.Companies.getCurrentCompany(new WeakReference<Context>(this)).intValue()).toString()});

        String[] columns = new String[]{"tipodoc", "seriecontador"};
        int[] to = new int[]{R.id.tipodoc, R.id.seriecontador};

        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this, R.layout.comp_fragment_series_item, cursor, columns, to,
                0);

        // Must run before setAdapter. Afterwards getAdapter would return the new adapter, and its
        // fresh cursor would be closed instead of the old one.
        closeListCursor();

        listSeries.setAdapter(listAdapter);

        if (cursor != null) {
            listAdapter.swapCursor(cursor);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the list cursor before the activity is torn down.
        closeListCursor();
        super.onDestroy();
    }

    /**
     * changeCursor(null) detaches and closes the adapter's current cursor. It does nothing when no
     * SimpleCursorAdapter is attached yet.
     */
    private void closeListCursor() {
        if (listSeries != null && listSeries.getAdapter() instanceof SimpleCursorAdapter) {
            ((SimpleCursorAdapter) listSeries.getAdapter()).changeCursor(null);
        }
    }
}
