/*
 * Gives BaseListFragmentDialog the filter from the arguments, a title, a query and the column
 * mapping for the lines of one document. The line total is uds * pvp * (100 - dto) / 100, rounded
 * to two decimals, with a null discount counted as 0. For example, 3 units at 10.00 with 15 off
 * give 25.50.
 */
package com.brivivik.cocosales.components;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivivik.cocosales.R;

import java.util.Hashtable;

/**
 * Lists the lines of a document (arguments iddoc and codex): article, units, price and the line
 * total after its discount.
 */
public class LinesSummaryFragmentDialog extends BaseListFragmentDialog {

	public static LinesSummaryFragmentDialog newInstance() {
		return new LinesSummaryFragmentDialog();
	}

	@Override
	public Hashtable<Object, Object> getOnShowFilter() {
		Hashtable<Object, Object> filter = new Hashtable<Object, Object>();
		// Hashtable rejects null values, so the iddoc argument must be present.
		filter.put("iddoc", getArguments().getString("iddoc"));
		// Defaults to empty, so the filter never holds null and the title then ends in a blank.
		filter.put("codex", getArguments().getString("codex", ""));
		return filter;
	}

	@Override
	public String getTitleOnShow(Hashtable<Object, Object> filter) {
		return getString(getTitleDialogStringResourceId()) + " " + filter.get("codex");
	}

	@Override
	public Cursor executeRawQuery(SQLiteDatabase db, Hashtable<Object, Object> filter) {
		return db.rawQuery("select id as _id, articulo, uds, pvp, round(uds * pvp * (100 - ifnull(dto, 0)) / 100, 2) as total"
				+ " from vlineas where iddoc = ? order by id", new String[]{filter.get("iddoc").toString()});
	}

	@Override
	public String[] getDBMappingListCols() {
		// Paired by position with getUIMappingListCols: articulo goes to R.id.article, uds to
		// R.id.uds, and so on.
		return new String[]{"articulo", "uds", "pvp", "total"};
	}

	@Override
	public int[] getUIMappingListCols() {
		return new int[]{R.id.article, R.id.uds, R.id.pvp, R.id.total};
	}

	@Override
	public int getResourceLayoutId() {
		return R.layout.comp_fragment_docs;
	}

	@Override
	public int getListResourceId() {
		return R.id.list_summary;
	}

	@Override
	public int getListItemResourceId() {
		return R.layout.comp_fragment_lines_item;
	}

	@Override
	public int getTitleDialogStringResourceId() {
		return R.string.view_lines;
	}
}
