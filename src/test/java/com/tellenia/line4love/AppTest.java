package com.tellenia.line4love;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellenia.line4love.music.MusicService;
import com.tellenia.util.DeviceUuidFactory;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

/**
 * Base of the app's tests: the content server stand-in runs on this machine and the app's
 * setting points at it.
 */
public abstract class AppTest {
	protected static ContentServer server;

	@BeforeClass
	public static void startServer() {
		server = ContentServer.start(0);
		System.setProperty("line4love.server", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Points the app at a port where nothing listens, as when the network is down.
	 */
	public static void serverDown() {
		System.setProperty("line4love.server", "http://127.0.0.1:1");
	}

	@After
	public void serverUp() {
		System.setProperty("line4love.server", server.getBaseUrl());
	}

	/**
	 * Starts the music service and hands it to the app's bindService calls, as the system would.
	 */
	public static MusicService bindMusicService() {
		Application app = RuntimeEnvironment.getApplication();
		MusicService service = Robolectric.setupService(MusicService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
		return service;
	}

	/**
	 * Runs the main looper until the condition holds, so that server answers reach the screen.
	 */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			settle(20);
		}
	}

	public static void settle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the toast with this text, then clears it so that the same text can be waited for again.
	 */
	public static void waitToast(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/**
	 * A finger pulls the view down from its top and lets go.
	 */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		int[] ys = {10, 40, 50, 600, 600};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, ys[i], 0));
		}
	}

	/**
	 * Asks the server for an action for this device, as another client would; returns its result.
	 */
	public static String ask(String action, String query) throws Exception {
		String uuid = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
		try (InputStream in = new URL(server.getBaseUrl() + "/line4love/" + action + "?uuid=" + uuid + "&" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("result");
		}
	}

	/**
	 * The texts of every shown TextView under the view, in layout order.
	 */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}
}
