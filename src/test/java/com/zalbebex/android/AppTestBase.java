package com.zalbebex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import stubs.RecipeWebService;

/**
 * Runs the app under Robolectric against the web service stand-in, started on a free loopback
 * port and reached through the JVM's proxy setting. Robolectric only records started activities
 * and services; the helpers here start them as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected RecipeWebService service;
	protected RLApplication app;

	@Before
	public void startStandIn() throws Exception {
		service = new RecipeWebService(new File("stubs/recipes.xml"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(service.port()));
		app = (RLApplication) RuntimeEnvironment.getApplication();
		// as on a device, a missing or undecodable image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@After
	public void stopStandIn() {
		service.stop();
	}

	/** Idles the main looper while background threads work, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The class the package manager resolves for an intent, as Android would. */
	protected Class<?> resolve(Intent intent) throws ClassNotFoundException {
		ComponentName c = intent.getComponent();
		if (c == null) {
			c = intent.resolveActivity(app.getPackageManager());
		}
		return Class.forName(c.getClassName());
	}

	/** Launches the activity as the next screen, the way Android starts it from an intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity((Class<T>) resolve(intent), intent).setup().get();
	}

	/** Waits for the next activity the app starts, then starts it. */
	protected <T extends Activity> T nextActivity() throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return launch(next[0]);
	}

	/** Waits for the next service the app starts, then runs its start command. */
	@SuppressWarnings("unchecked")
	protected <T extends Service> T nextService() throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
		return Robolectric.buildService((Class<T>) resolve(next[0]), next[0]).create().startCommand(0, 1).get();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The visible views of a screen, one a line, with their ids and texts. */
	public static String screen(View v) {
		StringBuilder sb = new StringBuilder();
		describe(v, "", sb);
		return sb.toString();
	}

	private static void describe(View v, String indent, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		sb.append(indent).append(v.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id).append(text).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
			}
		}
	}
}
