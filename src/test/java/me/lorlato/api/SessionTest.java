/*
 * Tests the Kiip session calls against RewardServer. start() and end() wrap startSession and
 * endSession with a Heard listener and check that they succeed. Each test then checks what the
 * server recorded (open sessions, unlocks, scores, location, user info) or which error code
 * reached the listener. Some tests call Kiip.init again to get a fresh instance.
 */
package me.lorlato.api;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.lorlato.KiipCase;

import org.junit.Test;

public class SessionTest extends KiipCase {

	void start() {
		Heard<Resource> started = new Heard<Resource>();
		kiip.startSession(activity, started);
		assertNull(started.await().error);
		assertTrue(kiip.isAuthenticated());
	}

	void end() {
		Heard<Object> ended = new Heard<Object>();
		kiip.endSession(activity, ended);
		// endSession closes only after a delay longer than 500 ms (see
		// endSessionClosesItAfterTheDelay), so the looper clock is moved 1000 ms before waiting.
		await(1000, () -> ended.done);
		assertNull(ended.error);
	}

	@Test
	public void startSessionLoadsAchievementsAndUnlockRunsOnce() {
		start();
		assertEquals(1, server.openSessions.size());
		Heard<Resource> unknown = new Heard<Resource>();
		kiip.unlockAchievement("nope", unknown);
		// There is no await here: an achievement id that the session did not load fails at once
		// with code 0, before the call returns.
		assertEquals(0, unknown.error.getCode());

		Heard<Resource> unlock = new Heard<Resource>();
		kiip.unlockAchievement("first_level", unlock, "tag");
		assertNotNull(unlock.await().result);
		assertEquals("Achievement: first_level", unlock.result.title);
		// openSessions maps token to installation id, so the single open session gives the prefix
		// of the key in unlocked.
		String installation = server.openSessions.values().iterator().next();
		assertTrue(server.unlocked.contains(installation + "/first_level"));

		end();
		// The new session's achievement list marks first_level as unlocked, so the second unlock
		// is done at once with a null result and no request. That is why /achievement/unlock has
		// only one hit.
		Kiip.init(activity, "demo-app-key", "demo-app-secret");
		kiip = Kiip.getInstance();
		start();
		Heard<Resource> again = new Heard<Resource>();
		kiip.unlockAchievement("first_level", again);
		assertTrue(again.done);
		assertNull(again.result);
		assertEquals(1, (int) server.hits.get("/achievement/unlock"));
	}

	@Test
	public void scoresLocationAndInfoReachTheServer() {
		start();
		Heard<Resource> score = new Heard<Resource>();
		kiip.saveLeaderboard("high_scores", 120, score);
		assertNotNull(score.await().result);
		// bestScores is keyed by installation/leaderboard. 120 beats a missing best, so it is
		// stored and a reward comes back.
		assertEquals(120, (int) server.bestScores.values().iterator().next());

		// The orientation set here travels with later API requests, which lastQuery shows on the
		// location call.
		kiip.setInterfaceOrientation(Configuration.ORIENTATION_LANDSCAPE);
		Location location = new Location("gps");
		location.setLatitude(48.5);
		location.setLongitude(-2.25);
		Heard<Object> located = new Heard<Object>();
		kiip.setUserLocation(location, located);
		assertNull(located.await().error);
		assertEquals("48.5,-2.25", server.lastLocation);
		assertTrue(server.lastQuery.contains("orientation=landscape"));
		assertTrue(server.lastUserAgent.endsWith("; Kiip/Java 11 1.0.14-2 2012-05-24"));

		// setUserInfo takes no listener, so the test polls until the server has stored info.age
		// under age.
		kiip.setUserInfo(Collections.singletonMap("age", "31"));
		await(() -> "31".equals(server.userInfo.get("age")));
	}

	@Test
	public void promosComeFromTheServer() {
		start();
		Heard<List<Map<String, String>>> promos = new Heard<List<Map<String, String>>>();
		kiip.getActivePromos(promos);
		// The server sends one promo per demo achievement, in order, so there are two and the
		// first is for first_level.
		assertEquals(2, promos.await().result.size());
		assertEquals("Reach first_level", promos.result.get(0).get("title"));
	}

	@Test
	public void endSessionClosesItAfterTheDelay() {
		start();
		// The token is read while it is the only open session, so it can be followed through the
		// delayed end.
		String token = server.openSessions.keySet().iterator().next();
		kiip.endSession(activity, null);
		// After 500 ms of looper time the session is still open. 600 ms more, 1100 ms in all, lets
		// the delayed end reach the server.
		await(500, () -> true);
		assertTrue(server.openSessions.containsKey(token));
		await(600, () -> server.endedTokens.contains(token));
		assertFalse(kiip.isAuthenticated());
		// A new start opens a new token; the old one stays closed and only one session is open.
		start();
		assertFalse(server.openSessions.containsKey(token));
		assertEquals(1, server.openSessions.size());
	}

	@Test
	public void failuresReachTheListener() {
		// The server answers an unknown key with 401 on /session/start, and that status becomes
		// the exception's code.
		Kiip.init(activity, "unknown-key", "secret");
		Heard<Resource> refused = new Heard<Resource>();
		Kiip.getInstance().startSession(activity, refused);
		assertEquals(401, refused.await().error.getCode());

		start();
		// A 200 body that is not JSON gives code 0, like the unknown achievement, not an HTTP
		// status.
		server.putFile("/promos/active", "text/plain", "not json".getBytes(), 0);
		Heard<List<Map<String, String>>> promos = new Heard<List<Map<String, String>>>();
		kiip.getActivePromos(promos);
		assertEquals(0, promos.await().error.getCode());
	}

	@Test
	public void connectivityStartsTheSession() {
		// refused holds prefixes, so "/session" makes /session/start answer 503. Once it is
		// cleared, a connectivity broadcast alone makes Kiip start the session and authenticate.
		server.refused.add("/session");
		Heard<Resource> offline = new Heard<Resource>();
		kiip.startSession(activity, offline);
		assertEquals(503, offline.await().error.getCode());
		server.refused.clear();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> kiip.isAuthenticated());
	}
}
