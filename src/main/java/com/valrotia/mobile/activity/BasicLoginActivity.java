/*
 * Base login activity that creates the context manager from the application context and applies
 * the white style over the default theme when the stored theme is "white".
 */
package com.valrotia.mobile.activity;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brivivik.cocosales.R;
import com.brivivik.cocosales.util.Utils;
import com.valrotia.mobile.context.ContextManager;

/**
 * Super class for Activity login.
 *
 */
public class BasicLoginActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContextManager.create(getApplicationContext());
	}

	@Override
	public Resources.Theme getTheme() {
		Resources.Theme theme = super.getTheme();
		// Runs on each getTheme call, applying the style again every time.
		if ("white".equals(Utils.getTheme(this))) {
			theme.applyStyle(R.style.CocoThemeWhite, true);
		}
		return theme;
	}
}
