package com.brivivik.cocosales.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the drawers (families, customer groups) whose fast scroll jumps through the sections of
 * a SectionIndexer adapter such as FamilyIndexableAdapter.
 */
public class IndexableListView extends ListView {

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFastScrollEnabled(true);
	}
}
