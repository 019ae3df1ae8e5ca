/*
 * Stores the optional url property into the default shared preferences before any activity exists.
 * It then resolves the launcher intent through the package manager, and builds and sets up that
 * activity. Finally it drains the main looper and draws the decor view into a bitmap that is
 * written as PNG.
 */
package com.brivivik.cocosales;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program in its host, Robolectric: the launcher activity of the manifest, with the
 * URL_API preference pointed at -Durl when given, and writes the screen to target/screen.png.
 * Run with: mvn -q test -Dtest=Start [-Durl=http://localhost:8080/]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String url = System.getProperty("url");
		// With no url property, or an empty one, the stored URL_API is left as it is; commit
		// writes synchronously, so the value is saved before the activity starts.
		if (url != null && !url.isEmpty()) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("URL_API", url).commit();
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		// Runs tasks still queued on the main thread, so work posted during startup is drawn too.
		ShadowLooper.idleMainLooper();
		View screen = activity.getWindow().getDecorView().getRootView();
		// createBitmap rejects a width or height of 0, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target does
		// not exist there; PNG is lossless, so the quality of 100 has no effect.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + activityClass.getSimpleName() + " written to " + png.getAbsolutePath());
	}
}
