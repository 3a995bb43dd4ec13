package com.jalromex.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.jalromex.web.activity.MyActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The start, not a test: Robolectric hosts the app in the phone's place, against the server
 * stand-in (stubs/server) serving a working copy of stubs/data on loopback. The host's part and no
 * more: it points the "server" preference at the stand-in, creates the service the app asks to
 * start, launches MyActivity, keeps the main looper turning, starts each activity of the app that
 * the app asks Android to start, prints each notification, dialog and activity, and at the end saves
 * a picture of the screen showing to target/screen.png.
 *
 * mvn -q test-compile exec:java [-Dseconds=70] [-Dport=8080]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Path data = new File("target/server-data").toPath();
		// The server works on a copy, so a run never changes stubs/data. REPLACE_EXISTING lets
		// reruns overwrite the previous copy.
		try (Stream<Path> files = Files.walk(new File("stubs/data").toPath())) {
			for (Path from : (Iterable<Path>) files::iterator) {
				final Path to = data.resolve(new File("stubs/data").toPath().relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The operator drops the send-info entries in dated a minute ahead, so that the app's first
		// poll, sent with its own clock, finds them newer.
		for (File entry : data.resolve("sendinfo").toFile().listFiles()) {
			entry.setLastModified(System.currentTimeMillis() + 60000);
		}
		// AppServer is in the unnamed package, which Java cannot import, so it is reached by
		// reflection.
		final HttpServer server = (HttpServer) Class.forName("AppServer").getMethod("start", File.class, int.class)
				.invoke(null, data.toFile(), Integer.getInteger("port", 8080));
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The service reads the "server" preference, so it must be written before the service is
		// created.
		app.getSharedPreferences("DHotelService", Context.MODE_PRIVATE).edit().putString("server", url).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Robolectric only records the app's request to start the service, so the service is built
		// here from that intent.
		final Intent started = shadowOf(app).getNextStartedService();
		System.out.println("service started: " + started);
		final MyService service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
		// Without this, bindService calls would not receive MyService's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(started));

		final List<Activity> screens = new ArrayList<>();
		screens.add(start(new Intent(Intent.ACTION_MAIN).setClass(app, MyActivity.class).addCategory(Intent.CATEGORY_LAUNCHER)));
		final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 70);
		while (System.currentTimeMillis() < end) {
			// Real sleep lets the network threads run. idleFor then moves the main looper's clock
			// so delayed messages fire.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				// The identity set prints each notification and dialog once, even if equal ones
				// reappear.
				if (seen.add(n)) {
					System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE, n.tickerText) + " / "
							+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", click: " + shadowOf(n.contentIntent).getSavedIntent());
				}
			}
			// Only the latest dialog is seen. Two dialogs opened within one 50 ms turn print only
			// the second.
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && seen.add(dialog)) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("activity started: " + intent);
				// Only the app's own activities are started. Others, such as the dialer or WeChat,
				// are only printed.
				if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
					screens.add(start(intent));
				}
			}
		}
		// The last started activity that is not finishing is the one showing. This falls back to
		// the launcher screen.
		Activity top = screens.get(0);
		for (Activity screen : screens) {
			if (!screen.isFinishing()) {
				top = screen;
			}
		}
		final View root = top.getWindow().getDecorView();
		// The decor view must have been laid out, since a zero width or height makes createBitmap
		// throw.
		final Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen showing: " + top.getClass().getSimpleName() + ", saved to target/screen.png");
		// Stop(0) closes at once without waiting for exchanges in progress.
		server.stop(0);
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}
}
