/*
 * Base for the Robolectric tests of the SDK. Before each test it starts a RewardServer on a local
 * port, points SessionApi at it, builds a set-up Activity and inits Kiip on it with the demo key;
 * after each test it stops the server. The await helpers drive the main looper while HTTP work
 * runs elsewhere. Heard records a RequestListener's callback so that a test can block until that
 * callback arrives.
 */
package me.lorlato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.lorlato.api.Kiip;
import me.lorlato.api.KiipException;
import me.lorlato.core.SessionApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rewardserver.RewardServer;

/** An activity with Kiip started on it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class KiipCase {

	protected RewardServer server;
	protected Activity activity;
	protected Kiip kiip;

	@Before
	public void startKiip() throws Exception {
		server = new RewardServer();
		SessionApi.setBaseUrl(server.baseUrl());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Kiip.init(activity, "demo-app-key", "demo-app-secret");
		kiip = Kiip.getInstance();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, and the clock by millis, until the condition holds (10 s at most). */
	public static void await(long millis, BooleanSupplier condition) {
		// The 10 s deadline is wall-clock time, while idleFor moves only the looper's clock. For
		// example, await(1000, c) advances looper time by 1 s once, then polls every 10 ms of real
		// time and runs the main-looper tasks now due, until c holds.
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void await(BooleanSupplier condition) {
		await(0, condition);
	}

	/** Keeps what a request listener hears. */
	public static final class Heard<T> implements Kiip.RequestListener<T> {
		/**
		 * Volatile because done is polled in a loop. It is written after result or error, so
		 * either is in place once done reads true.
		 */
		public volatile boolean done;
		public T result;
		public KiipException error;

		public void onFinished(Kiip kiip, T result) {
			this.result = result;
			done = true;
		}

		public void onError(Kiip kiip, KiipException exception) {
			error = exception;
			done = true;
		}

		public Heard<T> await() {
			KiipCase.await(() -> done);
			return this;
		}
	}
}
