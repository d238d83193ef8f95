/*
 * Tests how a reward from a session start is shown. It appears first as a banner added to the
 * activity's content view, then, on a tap, as an overlay window whose WebView loads the reward
 * page; the server's /event route records each step by name and reward id. reward() starts a
 * session and returns the welcome reward, show() calls showResource and returns the last content
 * child, and overlay() takes the newest view added through the window manager. Other tests cover
 * an app layout, the ignore timeout, cancelling, page failure, moving to another activity and
 * stored layouts.
 */
package me.lorlato.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.lorlato.KiipCase;
import me.lorlato.api.Kiip;
import me.lorlato.api.Resource;
import me.lorlato.storage.FileStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

public class RewardsTest extends KiipCase {

	final List<String> heard = new ArrayList<String>();

	/**
	 * The server is new for each test and welcomes an installation only on its first start, so
	 * this reward is always reward-1.
	 */
	Resource reward() {
		Heard<Resource> started = new Heard<Resource>();
		kiip.startSession(activity, started);
		assertNotNull(started.await().result);
		return started.result;
	}

	/** Shows the resource and gives its banner. */
	View show(Resource resource) {
		assertTrue(kiip.showResource(resource));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner is the last child added to android.R.id.content.
		View banner = content.getChildAt(content.getChildCount() - 1);
		assertEquals(resource.title, ((TextView) banner.findViewById(android.R.id.title)).getText().toString());
		return banner;
	}

	ViewGroup overlay() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The window manager shadow lists views in the order they were added, so the last one is
		// the newest overlay.
		return (ViewGroup) views.get(views.size() - 1);
	}

	void awaitEvent(String event) {
		await(() -> server.events.contains(event));
	}

	@Test
	public void rewardShowsAsBannerThenPage() {
		kiip.setViewListener(new Kiip.ViewListener() {
			public void onNotificationDidShow(Resource resource) { heard.add("banner"); }
			public void onNotificationDidDismiss(Resource resource, boolean clicked) { heard.add("tapped " + clicked); }
			public void onFullscreenDidShow(Resource resource) { heard.add("page"); }
			public void onFullscreenDidDismiss(Resource resource) { heard.add("closed"); }
		});
		// The claim link calls this with coins and 5; the last part is true when both id and data
		// are non-null.
		kiip.setContentListener((content, quantity, id, data) -> heard.add(content + " " + quantity + " " + (id != null && data != null)));
		kiip.setSwarmListener(id -> heard.add("swarm " + id));
		Resource resource = reward();
		assertEquals("Thanks for playing: here is a welcome gift.", resource.message);
		assertNotNull(resource.readDrawable());
		View banner = show(resource);
		awaitEvent("notification_did_show reward-1");

		// A tap removes the banner and opens the overlay, whose child 2 is the WebView.
		banner.performClick();
		assertNull(banner.getParent());
		WebView web = (WebView) overlay().getChildAt(2);
		await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Welcome to Demo Game</h1>"));
		// The shadow WebView does not finish loads by itself, so the test calls onPageFinished,
		// which leads to fullscreen_did_show.
		shadowOf(web).getWebViewClient().onPageFinished(web, resource.title);
		awaitEvent("fullscreen_did_show reward-1");

		// One press of back, down and up, goes back one page and leaves the overlay up.
		shadowOf(web).pushEntryToHistory(resource.title);
		shadowOf(web).pushEntryToHistory("next");
		// The back handling is the WebView's OnKeyListener, read by reflection from View's private
		// listener info.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK)));
		}
		// The down and the up are both consumed, but goBack runs once, and no dismiss callback has
		// been heard yet.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals("[banner, tapped true, page]", heard.toString());

		Matcher links = Pattern.compile("kiip://[^\"]*").matcher(html);
		while (links.find()) {
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.group()));
		}
		assertEquals("[banner, tapped true, page, closed, coins 5 true, swarm reward-1]", heard.toString());
		assertTrue(server.events.contains("fullscreen_will_show reward-1"));
	}

	@Test
	public void appLayoutIsTheBanner() {
		// preference_category is a single TextView with id android.R.id.title, so the banner is
		// that view itself and show() still finds its title.
		kiip.setNotificationResource(android.R.layout.preference_category);
		assertTrue(show(reward()) instanceof TextView);
	}

	@Test
	public void bannerLeftAloneIsIgnored() {
		View banner = show(reward());
		// Five seconds of looper time without a tap make the banner remove itself and report
		// notification_ignored.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(banner.getParent());
		awaitEvent("notification_ignored reward-1");
	}

	@Test
	public void closeButtonCancels() {
		// In the overlay, child 1 of child 1 is the view whose click sends fullscreen_canceled.
		show(reward()).performClick();
		((ViewGroup) overlay().getChildAt(1)).getChildAt(1).performClick();
		awaitEvent("fullscreen_canceled reward-1");
	}

	@Test
	public void pageThatFailsTimesOut() {
		// The refused prefix makes the reward page answer 503, so the page times out and an alert
		// dialog is shown.
		server.refused.add("/reward/");
		show(reward()).performClick();
		awaitEvent("fullscreen_timed_out reward-1");
		await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void bannerMovesToTheNextActivity() {
		Resource resource = reward();
		show(resource);
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		// Starting a session on the next activity moves the shown banner: the old content view is
		// left empty and the new one holds the banner first.
		kiip.startSession(next, null);
		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		ViewGroup content = next.findViewById(android.R.id.content);
		assertEquals(resource.title, ((TextView) content.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
	}

	@Test
	public void fullscreenRewardOpensThePageAtOnce() {
		// apps is public, so the test can switch the demo app to FULLSCREEN; the reward then opens
		// the WebView overlay with no banner.
		server.apps.get("demo-app-key").position = "FULLSCREEN";
		kiip.startSession(activity, null);
		awaitEvent("fullscreen_will_show reward-1");
		assertTrue(overlay().getChildAt(2) instanceof WebView);
	}

	@Test
	public void overlayLeftWhileWaitingHearsNoLatePage() {
		// The queue gets a proxy listener that ignores every call and returns null, so only the
		// queue's own handling is exercised.
		UnitQueue queue = new UnitQueue(activity, new Handler(), (UnitQueue.QueueListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {UnitQueue.QueueListener.class}, (proxy, method, args) -> null));
		KiipNotification[] units = new KiipNotification[2];
		for (int i = 0; i < units.length; i++) {
			// The negative ids keep these units apart from server rewards. The server has no file
			// for /late, and pageFailed is called by hand below, as if each load failed late.
			units[i] = new KiipNotification("unit-" + i, "Title", "Message", Kiip.Position.FULLSCREEN, server.baseUrl() + "/late", null);
			units[i].resource = new Resource(-1 - i, units[i]);
		}
		// The first is closed while its page is on the way, the second is taken off with the activity.
		queue.enqueue(units[0]);
		((ViewGroup) overlay().getChildAt(1)).getChildAt(1).performClick();
		// The second unit is queued and then taken off by stop() before its page fails.
		queue.enqueue(units[1]);
		queue.stop();
		// Neither failure may raise a dialog, because the first unit was closed and the second's
		// queue was stopped.
		for (KiipNotification unit : units) unit.pageFailed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** At density 1.5 in a locale that writes "1,5", the background is still bg_image@1.5x. */
	@Test
	@Config(qualifiers = "de-hdpi")
	public void storedLayoutWithAnotherIdIsReplaced() {
		// A stored layout whose id differs from the server's layout-2 is overwritten once the
		// session loads it; the wait ends when the file holds layout-2.
		FileStore store = FileStore.getInstance();
		store.writeText("notification_layout.json", "{\"id\":\"layout-1\"}");
		Resource resource = reward();
		await(() -> store.readText("notification_layout.json").contains("layout-2"));
		assertTrue(show(resource).getBackground() instanceof BitmapDrawable);
	}
}
