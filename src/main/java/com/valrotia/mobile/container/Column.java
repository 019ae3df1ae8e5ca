/*
 * A LinearLayout whose init sets a vertical orientation, so children stack top to bottom whichever
 * constructor builds it.
 */
package com.valrotia.mobile.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Column extends LinearLayout {

    public Column(Context context, AttributeSet attrs) {
        super(context,attrs);
		init();
	}
	
	public Column(Context context) {
		super(context);
        init();
	}
	
	protected void init(){
		setOrientation(LinearLayout.VERTICAL);
	}
}
