/*
 * Gives each Robolectric test a RecipeWebService loaded from recipes.xml and routes the app's HTTP
 * traffic to it by setting the JVM proxy properties before each test. The server is stopped after
 * each test. answerAll and failing move the proxy port to a separate HttpServer, so a test that
 * wants the RecipeWebService back must reset http.proxyPort itself. Robolectric only records the
 * intents the app starts, so the helpers resolve a recorded intent to its class and build that
 * activity or service themselves. waitFor polls while idling the main looper, so results that
 * background threads post back get delivered; search, openRecipe and signIn chain these steps into
 * the app's usual flows.
 */
package com.zalbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalbebex.android.activity.RecipeActivity;
import com.zalbebex.android.service.RecipeCacheService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
		// The app's HttpURLConnection requests use these default proxy properties, so any host
		// name in the app's URLs reaches the local server on loopback.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(service.port()));
		// This cast only holds while the application under test is an RLApplication.
		app = (RLApplication) RuntimeEnvironment.getApplication();
		// as on a device, a missing or undecodable image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@After
	public void stopStandIn() {
		// Only the RecipeWebService is stopped here; callers stop the servers that answerAll and
		// failing return.
		service.stop();
	}

	/** Points the proxy at a server that answers every request with status and body. */
	protected HttpServer answerAll(int status, String body) throws IOException {
		return proxy(ex -> {
			// For an empty body, length 0 makes HttpServer use chunked encoding with no chunks, so
			// the client still reads an empty body.
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	/**
	 * Points the proxy at a server that answers 500 to each request whose URL contains part, and
	 * hands the others on to the stand-in.
	 */
	protected HttpServer failing(String part) throws IOException {
		return proxy(ex -> {
			// A request sent through a proxy carries the absolute URL, so this is the full URL the
			// app asked for.
			String url = ex.getRequestURI().toString();
			// A matching URL gets a null connection and is answered 500 below; any other URL is
			// sent again through the RecipeWebService's port, used as a proxy.
			HttpURLConnection c = url.contains(part) ? null : (HttpURLConnection) new URL(url)
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", service.port())));
			// The upstream body is read in full so that its length can go in the response headers.
			byte[] b = c == null ? new byte[0] : c.getInputStream().readAllBytes();
			ex.sendResponseHeaders(c == null ? 500 : c.getResponseCode(), b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	/** Starts a server with the handler on a free loopback port and points the proxy at it. */
	private HttpServer proxy(HttpHandler handler) throws IOException {
		// Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return server;
	}

	/** Idles the main looper while background threads work, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		waitFor(condition, true);
	}

	/** Waits until the condition holds, idling the main looper meanwhile or not. */
	protected void waitFor(BooleanSupplier condition, boolean idle) {
		// The deadline is 15 seconds from this call; fail throws AssertionError, so the loop never
		// runs past it.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			if (idle) {
				// Runs the work queued on the main thread, such as broadcasts and handler posts
				// from background threads, before each check of the condition.
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				// Waits 20 ms between polls so background threads get time to progress without the
				// loop spinning.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The class the package manager resolves for an intent, as Android would. */
	protected Class<?> resolve(Intent intent) {
		// An explicit intent already names its class.
		ComponentName c = intent.getComponent();
		if (c == null) {
			// An implicit intent is resolved against the manifest; resolveActivity returns null
			// when nothing matches, and the line after then throws NullPointerException.
			c = intent.resolveActivity(app.getPackageManager());
		}
		try {
			return Class.forName(c.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the activity as the next screen, the way Android starts it from an intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// views are laid out when it is returned.
		return Robolectric.buildActivity((Class<T>) resolve(intent), intent).setup().get();
	}

	/** Waits for the next activity the app starts; returns its intent. */
	protected Intent nextStarted() {
		Intent[] next = new Intent[1];
		// The array lets the lambda hand out the intent; getNextStartedActivity removes it from
		// the queue, so each call consumes one start.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next activity the app starts, then starts it. */
	protected <T extends Activity> T nextActivity() throws ClassNotFoundException {
		return launch(nextStarted());
	}

	/** Waits for the app to start a service of the class, then runs its start command. */
	protected <T extends Service> T nextService(Class<T> cls) throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		// Started services of other classes are popped and dropped while waiting, so a service
		// start the test has not claimed yet is lost here.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null && resolve(next[0]) == cls);
		// Flags 0 and start id 1, as for a service's first start.
		return Robolectric.buildService(cls, next[0]).create().startCommand(0, 1).get();
	}

	/** Types keywords on the search screen, picks the kind of search and taps search. */
	protected MainActivity search(int radio, String q) {
		// A fresh main screen every time; radio is the id of one of its search-type buttons.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(radio).performClick();
		type(main, R.id.edittext_q, q);
		main.findViewById(R.id.button_search).performClick();
		return main;
	}

	/** Searches titles, taps the first row and opens the recipe as the app and Android do. */
	protected ActivityController<RecipeActivity> openRecipe(String title) throws ClassNotFoundException {
		search(R.id.radioTitle, title);
		// The results screen loads asynchronously, and its first row is tapped only after the
		// thumbnails have finished, so the row views exist.
		ListView list = (ListView) nextActivity().findViewById(R.id.listResults);
		waitForThumbnails(list);
		list.getChildAt(0).performClick();
		// The row tap starts RecipeCacheService rather than the recipe screen, and running that
		// service leads to the RecipeActivity start awaited below.
		nextService(RecipeCacheService.class);
		Intent[] view = new Intent[1];
		waitFor(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(RecipeActivity.class, resolve(view[0]));
		// The controller is returned, not only the activity, so callers can pause, resume or
		// rotate the screen.
		ActivityController<RecipeActivity> recipe = Robolectric.buildActivity(RecipeActivity.class, view[0]).setup();
		// The title may fill in after setup returns, once the recipe has been read.
		waitFor(() -> text(recipe.get(), R.id.textTitle).length() > 0);
		return recipe;
	}

	/** Waits until the list shows rows and each shown row's thumbnail is loaded. */
	protected void waitForThumbnails(ListView list) {
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				// A row whose progress bar is still visible has not got its thumbnail yet.
				if (list.getChildAt(i).findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {
					return false;
				}
			}
			// An empty list keeps waiting, so a search with no results ends in the timeout.
			return list.getChildCount() > 0;
		});
	}

	/** Adds an account of the app's type with a token the stand-in issued, as the login screen does. */
	protected Account signIn(String name) throws IOException {
		Account account = new Account(name, Constants.ACCOUNT_TYPE);
		AccountManager am = AccountManager.get(app);
		// The account password is only stored on the device; the token comes from authenticate,
		// which calls the RecipeWebService through the proxy with the same password.
		am.addAccountExplicitly(account, "secret", null);
		am.setAuthToken(account, Constants.AUTHTOKEN_TYPE, NetworkUtilities.authenticate(name, "secret"));
		return account;
	}

	/**
	 * Sets the text directly, so no key events or IME actions are sent.
	 */
	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A view of the latest popup window. */
	protected View popup(int id) {
		// Only the latest popup can be read, so a view from an earlier popup must be fetched
		// before another popup opens.
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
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
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own resource package, are looked up by name;
		// framework ids and ids set in code print no name.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// One line per view, with two more spaces at each depth, for example `  Button
		// #button_search "Search"`.
		sb.append(indent).append(v.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id).append(text).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
			}
		}
	}
}
