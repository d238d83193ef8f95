/*
 * The first reward is the welcome gift from the session that onStart begins, and the second comes
 * from the button's first_level unlock. Tapping the last content child, the shown banner, makes
 * the server record events. Pause and stop then end the session, and the wait moves the looper
 * clock 1000 ms for the delayed end.
 */
package me.lorlato.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import me.lorlato.KiipCase;
import me.lorlato.api.Kiip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rewardserver.RewardServer;

/**
 * Runs ExampleActivity against the stand-in server: taps the button and the banner, then prints
 * the events the server recorded. Fails when the button brings no reward.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		RewardServer server = new RewardServer();
		try {
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class,
					new Intent().putExtra("server_url", server.baseUrl())).setup();
			ExampleActivity app = controller.get();
			// 1 is reached by the welcome reward alone, before the button is touched.
			KiipCase.await(() -> app.rewards == 1);
			app.unlock.performClick();
			KiipCase.await(() -> app.rewards == 2);

			ViewGroup content = app.findViewById(android.R.id.content);
			content.getChildAt(content.getChildCount() - 1).performClick();
			// At least two events are expected after the tap, such as the banner shown and
			// dismissed.
			KiipCase.await(() -> server.events.size() >= 2);
			controller.pause().stop();
			KiipCase.await(1000, () -> !Kiip.getInstance().isAuthenticated());
			System.out.println("server rewards: " + server.rewards);
			System.out.println("server events: " + server.events);
			assertTrue(server.rewards.toString(), server.rewards.size() == 2);
		} finally {
			// This class does not extend KiipCase, so it stops the server itself, even when an
			// assertion fails.
			server.stop();
		}
	}
}
