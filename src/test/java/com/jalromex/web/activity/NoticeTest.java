/*
 * Checks what happens after a message reaches the user: the notification's tap intent,
 * CallActivity, and the NoticeActivity dialog with its title, content, logo and buttons. Clicks
 * are logged as lines in clicks.log in the folder given to Host.serve. clicks(n) waits until the
 * file has n lines, so each logged click is read only after its request has been written. notice
 * builds a NoticeActivity from the extras a push would give it, so each case varies only the type,
 * page, logo and action type.
 */
package com.jalromex.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalromex.web.Host;
import com.jalromex.web.util.NotificationBuilder;
import com.telrilio.dltgwzx4.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The notification's click and the notice dialog, with the clicks they log. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String url;

	@Before
	public void serve() throws Exception {
		// The returned url is the served root, and the logo urls below are built from it.
		url = Host.serve(folder.getRoot());
	}

	/**
	 * Waits until clicks.log has exactly count lines, then returns the whole log trimmed; after
	 * several clicks it holds all of their lines.
	 */
	private String clicks(int count) throws Exception {
		final File log = new File(folder.getRoot(), "clicks.log");
		Host.waitFor(() -> lines(log) == count);
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Gives -1 while the log is absent or cannot be read, so the wait keeps polling instead of
	 * failing.
	 */
	private static long lines(File log) {
		try {
			return Files.lines(log.toPath()).count();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Title, content and the ad numbers are fixed, which is why every logged notice click shows
	 * adId 4, materId 3 and weight 2.
	 */
	private static NoticeActivity notice(int type, String landPage, String logo, int actionType) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class)
				.putExtra("title", "Offer").putExtra("content", "Half <b>price</b>").putExtra("logo", logo)
				.putExtra("landPage", landPage).putExtra("type", type).putExtra("action_type", actionType)
				.putExtra("adId", "4").putExtra("materId", "3").putExtra("weight", "2");
		return Robolectric.buildActivity(NoticeActivity.class, intent).setup().get();
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aNotificationClickLogsTheClickThenDialsOrBrowses() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// Constructing a NotificationBuilder posts its notification at once under the id it is
		// given (5, 6 or 7), and getNotification looks them up by those ids below.
		new NotificationBuilder(app, "Call us", "Tonight", 1, 0, "0", 5, "tel:5551234", "7", "3", "2");
		new NotificationBuilder(app, "Visit", "Us", 1, 0, "0", 6, "http://h/page", "8", "0", "0");
		new NotificationBuilder(app, "Read", "More", 0, 0, "0", 7, "http://h/more", "0", "", "");
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Building CallActivity from the saved intent replays the tap. The log line holds the
		// click's parameters in key order: adId, materId, pushType 1 and weight.
		final Activity call = Robolectric.buildActivity(CallActivity.class, shadowOf(shadowOf(manager).getNotification(5).contentIntent).getSavedIntent()).setup().get();
		assertEquals("{adId=7, materId=3, pushType=1, weight=2}", clicks(1));
		final Intent dial = started(call);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
		// CallActivity finishes right after starting the dialer.
		assertTrue(call.isFinishing());

		final Activity browse = Robolectric.buildActivity(CallActivity.class, shadowOf(shadowOf(manager).getNotification(6).contentIntent).getSavedIntent()).setup().get();
		// endsWith is used because the log now holds both clicks. An http landPage gives
		// ACTION_VIEW instead of ACTION_DIAL.
		assertTrue(clicks(2).endsWith("{adId=8, materId=0, pushType=1, weight=0}"));
		assertEquals(Intent.ACTION_VIEW, started(browse).getAction());

		// With 0 as its fourth argument the third notification taps through to MyActivity, with
		// the page in the url extra, rather than to CallActivity.
		final Intent other = shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent();
		assertEquals(MyActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("http://h/more", other.getStringExtra("url"));
	}

	@Test
	public void theNoticeShowsItsMessageAndOpenLogsTheClickThenDials() throws Exception {
		Host.picture(folder.getRoot(), "logo.png");
		final NoticeActivity notice = notice(1, "tel:5550000", url + "logo.png", 0);
		assertEquals("Offer", ((TextView) notice.findViewById(R.id.alert_title)).getText().toString());
		// The content's HTML tags are rendered, not shown, so the visible text is "Half price".
		assertEquals("Half price", ((TextView) notice.findViewById(R.id.alert_content)).getText().toString());
		final ImageView logo = (ImageView) notice.findViewById(R.id.icon);
		// The logo loads asynchronously; Host.LOGO is the colour of the picture that was served.
		Host.waitFor(() -> Host.colour(logo) == Host.LOGO);

		notice.findViewById(R.id.alert_dialog_btn_ok).performClick();
		// A click from the notice dialog is logged with pushType 2, where a notification tap gave
		// 1.
		assertEquals("{adId=4, materId=3, pushType=2, weight=2}", clicks(1));
		final Intent dial = started(notice);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550000", dial.getDataString());
		assertTrue(notice.isFinishing());
	}

	@Test
	public void theNoticeFallsBackHidesCloseSwallowsBackAndOpensOtherPages() throws Exception {
		// none.png is never served, so the logo falls back to Host.DEF_ICON. action_type 1 hides
		// the cancel button and makes back do nothing.
		final NoticeActivity broken = notice(1, "http://h/page", url + "none.png", 1);
		final ImageView logo = (ImageView) broken.findViewById(R.id.icon);
		Host.waitFor(() -> Host.colour(logo) == Host.DEF_ICON);
		assertEquals(View.GONE, broken.findViewById(R.id.alert_dialog_btn_cancel).getVisibility());
		// onKeyDown returns true for back, consuming it, so the activity keeps running.
		assertTrue(broken.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(broken.isFinishing());
		broken.findViewById(R.id.alert_dialog_btn_ok).performClick();
		final Intent browse = started(broken);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://h/page", browse.getDataString());

		// With no logo url at all the icon is Host.ICON, which differs from the fallback after a
		// failed load. Type 0 opens MyActivity with the url.
		final NoticeActivity page = notice(0, "http://h/more", "", 0);
		final ImageView icon = (ImageView) page.findViewById(R.id.icon);
		Host.waitFor(() -> Host.colour(icon) == Host.ICON);
		assertEquals(View.VISIBLE, page.findViewById(R.id.alert_dialog_btn_cancel).getVisibility());
		page.findViewById(R.id.alert_dialog_btn_ok).performClick();
		final Intent main = started(page);
		assertEquals(MyActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("http://h/more", main.getStringExtra("url"));

		// Cancel finishes the dialog even when the landPage is empty.
		final NoticeActivity closed = notice(0, "", "", 0);
		closed.findViewById(R.id.alert_dialog_btn_cancel).performClick();
		assertTrue(closed.isFinishing());
	}
}
