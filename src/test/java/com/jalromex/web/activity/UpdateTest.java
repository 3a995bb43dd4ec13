/*
 * Covers the self-update path. MyActivity reads version.properties from the served folder and
 * offers a newer build, and UpdateActivity downloads the APK through MyService while showing a
 * progress notification. The finished file is then handed to the package installer. Downloads
 * resume with HTTP Range requests from what DownloadDao recorded, and rawServer is a loopback
 * socket server that lets tests break connections and ignore Range. serve prepares a 300,000-byte
 * random APK, version 2, mounted storage and a running service before each test.
 */
package com.jalromex.web.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalromex.web.Host;
import com.jalromex.web.MyService;
import com.jalromex.web.download.DownloadDao;
import com.jalromex.web.net.HttpDownloadThread;
import com.telrilio.dltgwzx4.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The update's offer, its download with resume and progress, and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private String url;
	private MyService service;
	/**
	 * The 300,000 random bytes are seeded with 6, so every run serves the same content, and
	 * downloads are compared with it byte for byte.
	 */
	private final byte[] apk = new byte[300_000];

	@Before
	public void serve() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new Random(6).nextBytes(apk);
		Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
		// Version code 2 is offered as newer than the installed app, while code 1 is not, as the
		// second test shows.
		version(2, false);
		url = Host.serve(folder.getRoot());
		// Downloads need external storage reported as mounted; the second test sets it to removed
		// to reach the failure toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Host.startService(3_600_000);
	}

	/**
	 * Writes what the update check reads: versionCode, the file name relative to the served root,
	 * the memo shown in both dialogs, and forceupdate.
	 */
	private void version(int code, boolean force) throws Exception {
		Files.write(new File(folder.getRoot(), "version.properties").toPath(),
				("versionCode=" + code + "\nfile=app.apk\nmemo=Faster pages\nforceupdate=" + force + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Resets the shadow's dialog record, so the wait only sees a dialog from this launch.
	 */
	private AlertDialog offer() throws Exception {
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MyActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private UpdateActivity update(String apkUrl) {
		return update(new Intent().putExtra("apkurl", apkUrl));
	}

	private UpdateActivity update(Intent intent) {
		final UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		// Runs the queued main-thread work so the activity's views are ready before the caller
		// clicks.
		shadowOf(Looper.getMainLooper()).idle();
		return update;
	}

	/** Waits for the installer to be asked to open a file, noting the notification's progress meanwhile. */
	private File installed(UpdateActivity update, List<int[]> progress) throws Exception {
		final Intent[] install = { null };
		Host.waitFor(() -> {
			// update is null when the download was started straight from the service, and then no
			// progress is sampled.
			if (update != null) {
				final FrameLayout parent = new FrameLayout(app);
				// contentView is a RemoteViews. Applying it to a throwaway parent inflates a real
				// view whose progressBar1 shows the current progress and max.
				final ProgressBar bar = (ProgressBar) update.notification.contentView.apply(app, parent).findViewById(R.id.progressBar1);
				progress.add(new int[] { bar.getProgress(), bar.getMax() });
			}
			// Drains every started activity on each poll and keeps the one whose MIME type is the
			// APK type; its data path is the downloaded file.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
				if ("application/vnd.android.package-archive".equals(i.getType())) {
					install[0] = i;
				}
			}
			return install[0] != null;
		});
		return new File(install[0].getData().getPath());
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		final AlertDialog dialog = offer();
		assertEquals("Faster pages", shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url + "app.apk", intent.getStringExtra("apkurl"));

		final UpdateActivity update = update(intent);
		assertEquals("Faster pages", ((TextView) update.findViewById(R.id.update_alert_content)).getText().toString());
		update.findViewById(R.id.update_alert_dialog_btn_ok).performClick();
		final List<int[]> progress = new ArrayList<>();
		final File file = installed(update, progress);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Host.waitFor(update::isFinishing);
		// At the end the notification's bar reads progress 1 of max 1 rather than byte counts.
		assertArrayEquals(new int[] { 1, 1 }, progress.get(progress.size() - 1));
		final Bundle record = new DownloadDao(app).queryByPackage(app.getPackageName());
		// Status 2 marks a finished record, where 1 marks one in progress (see the last test), and
		// completed holds the byte count.
		assertEquals(2, record.getInt("status"));
		assertEquals(apk.length, record.getInt("completed"));

		// done already: the installer opens the file without fetching it again
		Files.delete(new File(folder.getRoot(), "app.apk").toPath());
		service.startDownload(url + "app.apk", app.getPackageName(), "dhotel", "", null);
		assertEquals(file, installed(null, progress));
	}

	@Test
	public void theOfferWithoutNextTimeWhenForcedNoneForTheSameVersionAndTheDialogsButtons() throws Exception {
		// forceupdate true hides the negative button and makes the offer impossible to cancel.
		version(2, true);
		final AlertDialog forced = offer();
		assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(forced).isCancelable());

		version(1, false);
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MyActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// With no offer expected there is nothing to wait for, so the check gets about a second,
		// 20 rounds of 50 ms of real and looper time, before asserting no dialog.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With storage removed, OK shows update_fail, and cancel finishes the activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final UpdateActivity update = update(url + "app.apk");
		update.findViewById(R.id.update_alert_dialog_btn_ok).performClick();
		assertEquals(app.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
		update.findViewById(R.id.update_alert_dialog_btn_cancel).performClick();
		assertTrue(update.isFinishing());

		// another package's update shows this app's progress notification
		final UpdateActivity other = update(new Intent().putExtra("apkurl", url + "app.apk").putExtra("packagename", "com.other.app"));
		assertNotNull(other.notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.progressBar1));
	}

	/** What a raw server writes back on its n-th connection, given the Range asked for. */
	private interface Answer {
		void write(int n, String range, OutputStream out) throws Exception;
	}

	/** Serves each connection with answer, noting the Range each asked for; returns its root url. */
	private static String rawServer(List<String> ranges, Answer answer) throws Exception {
		// Port 0 picks a free port, with a backlog of 5, bound to the loopback address only.
		final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final Thread thread = new Thread(() -> {
			try {
				// n counts connections from 0, so an Answer can break the first one and serve the
				// next ones normally.
				for (int n = 0;; n++) {
					try (Socket s = socket.accept()) {
						final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
						String range = null;
						for (String line; !(line = in.readLine()).isEmpty();) {
							if (line.toLowerCase().startsWith("range:")) {
								range = line.substring(6).trim();
							}
						}
						ranges.add(range);
						answer.write(n, range, s.getOutputStream());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	@Test
	public void aBrokenConnectionResumesWithARangeRequestAndTheProgressFollows() throws Exception {
		final List<String> ranges = new ArrayList<>();
		final String server = rawServer(ranges, (n, range, out) -> {
			// from is the start offset parsed by removing the non-digits, so "bytes=100000-" gives
			// 100000. With no Range the reply is 200 with the full length; with one it is 206 with
			// length apk.length - from.
			final int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			out.write(((range == null ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content") + "\r\nContent-Length: "
					+ (apk.length - from) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			// The first reply sends 50,000 bytes and pauses 1200 ms so progress can be sampled
			// mid-download. It then sends 50,000 more and closes at 100,000 of 300,000 bytes, so
			// the client must resume from byte 100,000.
			if (range == null) {
				out.write(apk, 0, 50_000);
				out.flush();
				Thread.sleep(1200);
				out.write(apk, 50_000, 50_000);
			} else {
				out.write(apk, from, apk.length - from);
			}
		});

		final UpdateActivity update = update(server + "resume.apk");
		update.findViewById(R.id.update_alert_dialog_btn_ok).performClick();
		final List<int[]> progress = new ArrayList<>();
		assertArrayEquals(apk, Files.readAllBytes(installed(update, progress).toPath()));
		assertEquals(null, ranges.get(0));
		assertEquals("bytes=100000-", ranges.get(1));
		// At least one sample must show the full length as max with a partial value, proving the
		// bar follows the bytes received.
		assertTrue(progress.stream().anyMatch(p -> p[1] == apk.length && p[0] >= 50_000 && p[0] < apk.length));
	}

	@Test
	public void anUnsizedBrokenDownloadOrASavedPausedOneEndsWholeFromAServerThatIgnoresRange() throws Exception {
		final List<String> ranges = new ArrayList<>();
		final String server = rawServer(ranges, (n, range, out) -> {
			if (n == 0) { // no length, and the connection breaks off inside the first chunk
				// The chunk header declares the whole length, but only 50,000 bytes follow before
				// the close, so the client's retry asks for bytes=50000-.
				out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(apk.length) + "\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(apk, 0, 50_000);
			} else {
				// Later connections ignore Range and send the full body with 200. The client must
				// then write the file whole rather than append, as the byte comparison checks.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(apk);
			}
		});
		service.startDownload(server + "unsized.apk", "unsized", "dhotel", "", null);
		assertArrayEquals(apk, Files.readAllBytes(installed(null, new ArrayList<>()).toPath()));
		assertEquals("bytes=50000-", ranges.get(1));

		// A saved record with 100,000 of apk.length bytes done makes the next download for that
		// package ask for bytes=100000-.
		new DownloadDao(app).saveDownload("paused", "dhotel", "", server + "paused.apk", 100_000, apk.length, "");
		service.startDownload(server + "paused.apk", "paused", "dhotel", "", null);
		assertArrayEquals(apk, Files.readAllBytes(installed(null, new ArrayList<>()).toPath()));
		assertEquals("bytes=100000-", ranges.get(2));
	}

	@Test
	public void aServerErrorEndsTheDownloadAndDownloadDaoKeepsItsRecords() throws Exception {
		final HttpDownloadThread thread = service.startDownload(url + "missing.apk", "other", "dhotel", "", null);
		// A missing file must end the thread within 10 seconds, start no installer and leave no
		// record for the package.
		thread.join(10_000);
		assertFalse(thread.isAlive());
		assertNull(shadowOf(app).getNextStartedActivity());
		final DownloadDao dao = new DownloadDao(app);
		assertNull(dao.queryByPackage("other"));

		// Saving twice for one package updates a single record, to status 1 and completed 40.
		// markDownloaded then sets status 2 with 100 completed, and deleteByPackage removes the
		// record.
		dao.saveDownload("p", "n", "i", "http://h/a.apk", 10, 100, "/f");
		dao.saveDownload("p", "n", "i", "http://h/a.apk", 40, 100, "/f");
		Bundle record = dao.queryByPackage("p");
		assertEquals(1, record.getInt("status"));
		assertEquals(40, record.getInt("completed"));
		assertEquals("http://h/a.apk", record.getString("url"));
		dao.markDownloaded("p", "n", "i", "http://h/a.apk", 100, "/f");
		record = dao.queryByPackage("p");
		assertEquals(2, record.getInt("status"));
		assertEquals(100, record.getInt("completed"));
		dao.deleteByPackage("p");
		assertNull(dao.queryByPackage("p"));
	}
}
