/*
 * Drives MyService's two polls in Robolectric against Host.serve, which is given a fresh temporary
 * folder. Each test writes JSON files into the push or sendinfo queue folders, starts the service
 * through Host, and then checks the notifications, started activities, saved preferences and
 * timers that result. The results arrive asynchronously, so notification() and the other checks
 * wait through Host.waitFor rather than reading at once. Static state such as MyService.pushDelay
 * and ApiClient.baseUrl is read and written directly by the tests.
 */
package com.jalromex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalromex.web.activity.CallActivity;
import com.jalromex.web.activity.MyActivity;
import com.jalromex.web.activity.NoticeActivity;
import com.jalromex.web.net.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/** MyService's polls, through the server stand-in, and what they show. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * JUnit gives each test a new root folder and deletes it afterwards; that root is what
	 * Host.serve is handed.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context app;
	private NotificationManager manager;

	@Before
	public void serve() throws Exception {
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both queue folders must exist before any file is dropped. Files.write does not create
		// parent directories, so drop would throw without them.
		folder.newFolder("push");
		folder.newFolder("sendinfo");
		Host.serve(folder.getRoot());
	}

	/**
	 * Writes the JSON as UTF-8 to queue/name under the served root. The file is returned so a
	 * caller can change its timestamp, as the sendinfo test does with 4.json.
	 */
	private File drop(String queue, String name, String json) throws Exception {
		final File file = new File(folder.getRoot(), queue + "/" + name);
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private Notification notification() throws Exception {
		// Waits until the shadow manager holds at least one notification, then returns the first
		// one; a test that expects more must count them itself.
		Host.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		return shadowOf(manager).getAllNotifications().get(0);
	}

	/**
	 * Reads back the Intent inside the notification's content PendingIntent, which is where a tap
	 * would lead.
	 */
	private static Intent click(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void sendInfoPollShowsEntriesAndSavesTheRequestTime() throws Exception {
		// Seeds the service's preference file with a starting request time of 1000, so the poll
		// has a value to replace.
		final SharedPreferences preferences = app.getSharedPreferences("DHotelService", Context.MODE_PRIVATE);
		preferences.edit().putString("msgrequesttime", "1000").commit();
		// There are four entries. showlocation 1 becomes a notification and showlocation 2 starts
		// NoticeActivity. A bare JSON string is not an object, and showlocation 3 shows nothing;
		// the count asserts below prove that neither one adds anything.
		drop("sendinfo", "1.json", "{\"showlocation\":1,\"msgtype\":0,\"title\":\"Hello\",\"content\":\"Room ready\",\"landPage\":\"http://h/p\"}");
		drop("sendinfo", "2.json", "{\"showlocation\":2,\"title\":\"Notice\",\"content\":\"<b>Read</b>\",\"landPage\":\"http://h/n\",\"forceClick\":\"1\"}");
		drop("sendinfo", "3.json", "\"not an object\"");
		final File last = drop("sendinfo", "4.json", "{\"showlocation\":3,\"title\":\"Nowhere\"}");
		// The last file's modification time is 1,800,000,000,000 ms. The saved request time below
		// is expected to be "1800000000", the same moment in seconds.
		last.setLastModified(1_800_000_000_000L);

		final MyService service = Host.startService(3_600_000);

		final Notification n = notification();
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Room ready", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MyActivity.class.getName(), click(n).getComponent().getClassName());
		assertEquals("http://h/p", click(n).getStringExtra("url"));
		// forceClick "1" on the second entry arrives as action_type 1 on the started
		// NoticeActivity.
		final Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("<b>Read</b>", notice.getStringExtra("content"));
		assertEquals(1, notice.getIntExtra("action_type", 0));
		// getNextStartedActivity consumes what it returns, so null here proves that only one
		// activity was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		assertEquals("1800000000", preferences.getString("msgrequesttime", ""));

		// an empty request time leaves the saved one
		new AndroidSendInfoCallback(new AndroidSendInfoTask(service)).onSuccess(new JSONObject("{\"requesttime\":\"\"}"));
		assertEquals("1800000000", preferences.getString("msgrequesttime", ""));
	}

	@Test
	public void pushTypeOnePostsANotificationToCallActivityAndSetsTheTimerAgain() throws Exception {
		// The phone number is the url parameter up to the semicolon. With landPageType 2 the
		// click's landPage becomes "tel:5551234", and the numeric adId, materId and weight arrive
		// as the strings "7", "3" and "2".
		drop("push", "1.json", "{\"type\":\"1\",\"title\":\"Call us\",\"content\":\"Tonight\",\"landPage\":\"http://h/c?id=7&url=5551234;\","
				+ "\"landPageType\":\"2\",\"adId\":7,\"materId\":3,\"weight\":2,\"delay\":3600000}");
		final MyService service = Host.startService(100);

		final Intent click = click(notification());
		assertEquals(CallActivity.class.getName(), click.getComponent().getClassName());
		assertEquals("tel:5551234", click.getStringExtra("landPage"));
		assertEquals("7", click.getStringExtra("adId"));
		assertEquals("3", click.getStringExtra("materId"));
		assertEquals("2", click.getStringExtra("weight"));
		// The reply's delay of 3,600,000 ms becomes MyService.pushDelay, and service.timer is set
		// again for the next poll.
		Host.waitFor(() -> MyService.pushDelay == 3_600_000);
		assertNotNull(service.timer);
	}

	@Test
	public void pushTypeTwoOpensTheNotice() throws Exception {
		// Type 2 starts NoticeActivity instead of posting a notification. Its landPageType 2 gives
		// a tel: link and a type extra of 1.
		drop("push", "1.json", "{\"type\":\"2\",\"title\":\"Offer\",\"content\":\"Half price\",\"logo\":\"http://h/l.png\","
				+ "\"landPage\":\"http://h/c?id=4&url=5550000;\",\"landPageType\":\"2\",\"adId\":4,\"delay\":120000}");
		Host.startService(100);

		Host.waitFor(() -> MyService.pushDelay == 120_000);
		final Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals("Offer", notice.getStringExtra("title"));
		assertEquals("tel:5550000", notice.getStringExtra("landPage"));
		assertEquals(1, notice.getIntExtra("type", 0));
		assertEquals("4", notice.getStringExtra("adId"));
		// No notification may be posted for type 2.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void pushDelayOutOfRangeOrAFailedRequestWaitsFourHours() throws Exception {
		final MyService service = Host.startService(3_600_000);
		// A delay of 0 ms and one of 604,800,001 ms (a week plus one ms) must both be replaced by
		// 14,400,000 ms, which is four hours.
		for (String delay : new String[] { "0", "604800001" }) {
			drop("push", "1.json", "{\"type\":\"0\",\"delay\":" + delay + "}");
			// pushDelay is set to 1 first, so the assertion can only pass if this run wrote the
			// fallback.
			MyService.pushDelay = 1;
			// PushTask.run replaces service.timer when it reschedules. Waiting for a different
			// Timer instance is how the test knows the run has finished.
			final Timer before = service.timer;
			new PushTask(service).run();
			Host.waitFor(() -> service.timer != before);
			assertEquals(14_400_000, MyService.pushDelay);
		}
		// Appending a path segment to the static ApiClient.baseUrl makes the push request fail,
		// and that failure must also give the four-hour delay.
		ApiClient.baseUrl += "missing/";
		MyService.pushDelay = 1;
		final Timer before = service.timer;
		new PushTask(service).run();
		Host.waitFor(() -> service.timer != before);
		assertEquals(14_400_000, MyService.pushDelay);
	}

	@Test
	public void destroyingTheServiceEndsBothItsTimers() throws Exception {
		// Takes a snapshot of the threads before the start, so the set difference holds only the
		// timer threads this service creates.
		final Set<Thread> before = timers();
		final MyService service = Host.startService(3_600_000);
		final Set<Thread> started = timers();
		started.removeAll(before);
		// The service must start exactly two Timer threads, and onDestroy must let every one of
		// them end.
		assertEquals(2, started.size());
		service.onDestroy();
		Host.waitFor(() -> started.stream().noneMatch(Thread::isAlive));
	}

	/**
	 * java.util.Timer names its thread "Timer-" followed by a number unless it is given a name.
	 */
	private static Set<Thread> timers() {
		final Set<Thread> timers = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-")) {
				timers.add(t);
			}
		}
		return timers;
	}

	@Test
	public void aMessageShowsItsPictureOrFallsBackWithoutIt() throws Exception {
		// Puts p.png into the served folder, and the push's imgUrl points at it under
		// ApiClient.baseUrl, so the notification gets a large icon.
		Host.picture(folder.getRoot(), "p.png");
		drop("push", "1.json", "{\"type\":\"1\",\"title\":\"Pictured\",\"imgUrl\":\"" + ApiClient.baseUrl + "p.png\","
				+ "\"landPage\":\"http://h/c?id=5&url=5551111;\",\"landPageType\":\"2\",\"delay\":3600000}");
		final MyService service = Host.startService(100);
		final Notification pictured = notification();
		assertNotNull(pictured.getLargeIcon());
		assertEquals("tel:5551111", click(pictured).getStringExtra("landPage"));

		// Clearing the manager lets notification() return the sendinfo result rather than the
		// earlier push.
		manager.cancelAll();
		app.getSharedPreferences("DHotelService", Context.MODE_PRIVATE).edit().putString("msgrequesttime", "1000").commit();
		// none.png is never written, so the image fetch fails and the notification must still
		// appear, without a large icon. msgtype 1 sends the tap to CallActivity.
		drop("sendinfo", "1.json", "{\"title\":\"Broken\",\"msgtype\":1,\"imgUrl\":\"" + ApiClient.baseUrl + "none.png\",\"landPage\":\"http://h/x\"}");
		// Running the task directly gives the result without waiting for the service's own timer.
		new AndroidSendInfoTask(service).run();
		final Notification plain = notification();
		assertEquals("Broken", plain.extras.getString(Notification.EXTRA_TITLE));
		assertNull(plain.getLargeIcon());
		assertEquals(CallActivity.class.getName(), click(plain).getComponent().getClassName());
	}
}
