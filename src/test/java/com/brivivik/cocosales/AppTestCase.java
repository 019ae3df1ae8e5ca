package com.brivivik.cocosales;

import android.content.Context;
import android.preference.PreferenceManager;

import com.brivivik.cocosales.data.Data;
import com.valrotia.mobile.context.ContextManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stub.backend.BackendStandIn;

/**
 * Base of the app's tests. Robolectric keeps static state between tests in one sandbox, while
 * every test gets a new application with its own data folder: the context singleton and the data
 * caches are cleared so each test starts the app as a fresh install. The backend stand-in runs
 * in-process on a free port of this machine, and URL_API points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected BackendStandIn backend;

	@Before
	public void freshInstall() throws Exception {
		Field singleton = ContextManager.class.getDeclaredField("singletonContext");
		singleton.setAccessible(true);
		singleton.set(null, null);
		Data.Companies.reset();
		Data.Start.reset(new WeakReference<Context>(RuntimeEnvironment.getApplication()));
		backend = new BackendStandIn(new File("stubs/backend/data.json")).start(0);
		setUrl("http://127.0.0.1:" + backend.getPort() + "/WSRestful_Linkup");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected void setUrl(String url) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("URL_API", url).commit();
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
