package com.brivivik.cocosales;

import com.brivivik.cocosales.data.Data;
import com.valrotia.mobile.context.ContextManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's tests. Robolectric keeps static state between tests in one sandbox, while
 * every test gets a new application with its own data folder: the context singleton and the data
 * caches are cleared so each test starts the app as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void freshInstall() throws Exception {
		Field singleton = ContextManager.class.getDeclaredField("singletonContext");
		singleton.setAccessible(true);
		singleton.set(null, null);
		Data.Companies.reset();
		Data.Start.reset(new java.lang.ref.WeakReference<android.content.Context>(
				org.robolectric.RuntimeEnvironment.getApplication()));
	}
}
