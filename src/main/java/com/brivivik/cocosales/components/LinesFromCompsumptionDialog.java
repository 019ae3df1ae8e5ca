package com.brivivik.cocosales.components;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivivik.cocosales.R;

import java.util.Hashtable;

/**
 * Lists what the customer bought in one document of the consumption history (argument iddoc):
 * each article of consumo with that iddoc, its units, price and amount, laid out like the lines
 * of a document.
 */
public class LinesFromCompsumptionDialog extends LinesSummaryFragmentDialog {

	public static LinesFromCompsumptionDialog newInstance() {
		return new LinesFromCompsumptionDialog();
	}

	@Override
	public String getTitleOnShow(Hashtable<Object, Object> filter) {
		return getString(getTitleDialogStringResourceId()) + " " + filter.get("iddoc");
	}

	@Override
	public Cursor executeRawQuery(SQLiteDatabase db, Hashtable<Object, Object> filter) {
		return db.rawQuery("select rowid as _id, codarticulo, uds, precio, round(uds * precio, 2) as total"
				+ " from consumo where iddoc = ? order by codarticulo", new String[]{filter.get("iddoc").toString()});
	}

	@Override
	public String[] getDBMappingListCols() {
		return new String[]{"codarticulo", "uds", "precio", "total"};
	}

	@Override
	public int getTitleDialogStringResourceId() {
		return R.string.title_consumption_summary;
	}
}
