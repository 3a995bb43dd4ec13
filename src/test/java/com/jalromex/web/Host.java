package com.jalromex.web;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.jalromex.web.net.ApiClient;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests need of the host: the server stand-in, the service Android creates, time. */
public final class Host {
	private static HttpServer server;
	private static MyService service;

	/** Serves folder with the server stand-in on loopback and points the app at it. */
	public static String serve(File folder) throws Exception {
		// Each call replaces the previous server, so only one port is ever served.
		if (server != null) {
			server.stop(0);
		}
		// Port 0 lets the system pick a free port, so tests do not collide.
		server = (HttpServer) Class.forName("AppServer").getMethod("start", File.class, int.class).invoke(null, folder, 0);
		// Both are set: ApiClient.baseUrl for requests made now and the "server" preference for
		// the service.
		ApiClient.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		RuntimeEnvironment.getApplication().getSharedPreferences("DHotelService", Context.MODE_PRIVATE).edit()
				.putString("server", ApiClient.baseUrl).commit();
		return ApiClient.baseUrl;
	}

	/** Creates the service MyApplication asked to start, its first push after pushDelay ms; binds reach it. */
	public static MyService startService(int pushDelay) {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent intent = shadowOf(app).getNextStartedService();
		// Only one service stays alive across tests. The previous one is destroyed before the next
		// is created.
		if (service != null) {
			service.onDestroy();
		}
		// This must be set before create(), which schedules the first push.
		MyService.pushDelay = pushDelay;
		service = Robolectric.buildService(MyService.class, intent).create().get();
		// Binds to MyService then receive this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(intent));
		return service;
	}

	/** Turns the main looper until condition holds, for 15 seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 300 turns of 50 ms makes at most 15 s of looper time, with real sleeps for the worker
		// threads.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		// The test fails if the condition never held.
		fail("timed out");
	}

	/** The colour in the middle of the image a view shows. */
	public static int colour(ImageView view) {
		// The view must show a BitmapDrawable, or this throws ClassCastException.
		final android.graphics.Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Puts a picture (the logo, LOGO in the middle) into folder under name. */
	public static void picture(File folder, String name) throws Exception {
		// This throws if name already exists in folder.
		java.nio.file.Files.copy(new File("src/main/res/drawable/logo.png").toPath(), new File(folder, name).toPath());
	}

	public static final int ICON = 0xFFF57C00;
	public static final int DEF_ICON = 0xFF9E9E9E;
	/**
	 * The colour at the middle of the logo picture, as colour() reads it.
	 */
	public static final int LOGO = 0xFF0D47A1;
}
