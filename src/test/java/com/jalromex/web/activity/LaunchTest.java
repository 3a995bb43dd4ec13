/*
 * Launches MyActivity under Robolectric and steps the main looper's clock to check the startup
 * order: the logo, a three-page guide, and then the web page with its progress bar. It also covers
 * a relaunch that carries a url, links that open SecondActivity along with its file chooser, and
 * FlashChromeClient's full-screen video. launch runs an activity through its whole lifecycle, and
 * idle runs the delayed main-thread work that falls due. Every timing assert therefore depends on
 * how far idle has moved the clock.
 */
package com.jalromex.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.jalromex.web.Host;
import com.jalromex.web.MyService;
import com.jalromex.web.net.ApiClient;
import com.telrilio.dltgwzx4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** The launch, the second page and full-screen video. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * setup runs create, start and resume and makes the activity visible, so anything it posts
	 * during onCreate is already queued when this returns.
	 */
	private static MyActivity launch(Intent intent) {
		return Robolectric.buildActivity(MyActivity.class, intent).setup().get();
	}

	/**
	 * Runs every main-looper task due within the given time and advances Robolectric's clock by
	 * that much.
	 */
	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The page PageControlView marks as current (circle_02, white), or -1. */
	private static int marked(MyActivity activity) {
		// Returns the first dot whose colour is opaque white.
		for (int i = 0; i < activity.pageControl.getChildCount(); i++) {
			if (Host.colour((ImageView) activity.pageControl.getChildAt(i)) == 0xFFFFFFFF) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void launchShowsTheLogoTheGuideThenTheHomePageUnderTheBar() {
		// The service is already recorded as started before this test launches any activity.
		final Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());

		final MyActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(View.VISIBLE, activity.logoLayout.getVisibility());
		assertTrue(activity.showLogo);
		// After 2000 ms the logo is gone and the guide flipper shows the first of its three pages.
		idle(2000);
		assertEquals(View.GONE, activity.logoLayout.getVisibility());
		assertEquals(View.VISIBLE, activity.flipper.getVisibility());
		assertEquals(3, activity.pageControl.getChildCount());
		assertEquals(0, marked(activity));
		// A click moves the flipper on one page, and the marked dot follows it.
		activity.flipper.performClick();
		assertEquals(1, activity.flipper.getDisplayedChild());
		assertEquals(1, marked(activity));
		// Another 3000 ms moves the guide to page 2 on its own.
		idle(3000);
		assertEquals(2, marked(activity));
		// A click on the last page leaves the guide. idle(10) lets the posted switch run before
		// mainLayout is checked.
		activity.flipper.performClick();
		idle(10);
		assertEquals(View.VISIBLE, activity.mainLayout.getVisibility());
		assertEquals(View.GONE, activity.flipper.getVisibility());

		final WebView web = (WebView) activity.findViewById(R.id.webView);
		assertEquals(ApiClient.baseUrl, shadowOf(web).getLastLoadedUrl());
		// The progress view is the third child of mainLayout's first child, so this path has to
		// follow any layout change.
		final View progress = ((ViewGroup) ((ViewGroup) activity.mainLayout).getChildAt(0)).getChildAt(2);
		final WebViewClient client = shadowOf(web).getWebViewClient();
		// Robolectric's WebView loads nothing, so the page callbacks are called by hand. The
		// progress view shows on start and hides on finish.
		client.onPageStarted(web, ApiClient.baseUrl, null);
		idle(10);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(web, ApiClient.baseUrl);
		idle(10);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void broughtBackItSkipsTheLogoAndLoadsTheUrl() {
		launch(new Intent(Intent.ACTION_MAIN));
		// After a first launch, a second one carrying type 1 and a url skips the logo and guide
		// and loads that url at once. The flipper is still gone 2500 ms later.
		final MyActivity again = launch(new Intent().putExtra("type", 1).putExtra("url", "http://h/offer"));
		assertFalse(again.showLogo);
		idle(10);
		assertEquals(View.VISIBLE, again.mainLayout.getVisibility());
		assertEquals(View.GONE, again.logoLayout.getVisibility());
		assertEquals("http://h/offer", shadowOf((WebView) again.findViewById(R.id.webView)).getLastLoadedUrl());
		idle(2500);
		assertEquals(View.GONE, again.flipper.getVisibility());
	}

	@Test
	public void aLinkOpensTheSecondPageWhichKeepsItsLinksAndHandsBackThePickedFile() throws Exception {
		final MyActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		final WebView main = (WebView) activity.findViewById(R.id.webView);
		// Returning true means the main WebView does not load the link itself and hands it to
		// SecondActivity instead.
		assertTrue(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "http://h/link"));
		final Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(SecondActivity.class.getName(), opened.getComponent().getClassName());

		final SecondActivity second = Robolectric.buildActivity(SecondActivity.class, opened).setup().get();
		final WebView web = second.webView;
		assertEquals("http://h/link", shadowOf(web).getLastLoadedUrl());
		// SecondActivity keeps following links inside its own WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://h/next"));
		assertEquals("http://h/next", shadowOf(web).getLastLoadedUrl());

		final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// The three-argument openFileChooser is not part of WebChromeClient's public API, so it is
		// looked up by reflection on the concrete client class.
		final java.lang.reflect.Method chooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		chooser.setAccessible(true);
		// The value starts as "none", so the first check proves the callback actually ran.
		final AtomicReference<Object> picked = new AtomicReference<>("none");
		final ValueCallback<Uri> callback = picked::set;
		final Uri file = Uri.parse("content://media/1");
		// The RESULT_OK pass must hand the picked Uri to the callback. The RESULT_CANCELED pass
		// must hand null, even though the result intent still carries the Uri.
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			chooser.invoke(chrome, callback, "image/*", "");
			final ShadowActivity.IntentForResult request = shadowOf(second).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
			shadowOf(second).receiveResult(request.intent, result, new Intent().setData(file));
			assertEquals(result == Activity.RESULT_OK ? file : null, picked.get());
		}
	}

	@Test
	public void aVideoGoesFullScreenAndBack() {
		final MyActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		final WebView web = (WebView) activity.findViewById(R.id.webView);
		final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		assertTrue(chrome instanceof FlashChromeClient);
		final View video = new View(activity);
		final boolean[] hidden = { false };
		// The lambda is the CustomViewCallback, and hidden records whether onHideCustomView calls
		// it.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		// While a video is shown, mainLayout is INVISIBLE rather than GONE, and the video hangs in
		// mFullscreenContainer until it is hidden and detached.
		assertEquals(View.INVISIBLE, activity.mainLayout.getVisibility());
		assertEquals(View.VISIBLE, activity.mFullscreenContainer.getVisibility());
		assertSame(activity.mFullscreenContainer, video.getParent());

		chrome.onHideCustomView();
		assertEquals(View.VISIBLE, activity.mainLayout.getVisibility());
		assertEquals(View.GONE, activity.mFullscreenContainer.getVisibility());
		assertNull(video.getParent());
		assertTrue(hidden[0]);
	}
}
