/*
 * A sample activity. onCreate points SessionApi at the intent's URL and inits Kiip with content
 * and swarm listeners that print. onStart starts a session and onStop ends it. The activity is the
 * listener both for session starts and for the button's unlock, so every reward, the welcome one
 * included, passes through onFinished. rewards counts them for ExampleRun to wait on.
 */
package me.lorlato.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import me.lorlato.api.Kiip;
import me.lorlato.api.KiipException;
import me.lorlato.api.Resource;
import me.lorlato.core.SessionApi;

/**
 * An app's activity that uses the SDK: a session while it is in front, and a button that unlocks
 * an achievement. The rewards server's address comes in the intent's "server_url".
 */
public class ExampleActivity extends Activity implements Kiip.RequestListener<Resource> {

	Button unlock;
	int rewards;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionApi.setBaseUrl(getIntent().getStringExtra("server_url"));
		Kiip.init(this, "demo-app-key", "demo-app-secret");
		Kiip.getInstance()
				.setContentListener((content, quantity, id, data) -> System.out.println("content: " + quantity + " " + content))
				.setSwarmListener(id -> System.out.println("swarm: " + id));

		unlock = new Button(this);
		unlock.setText("Unlock first_level");
		// Each click sends a new unlock, but only the first can bring a reward, since a repeat
		// finishes with a null result.
		unlock.setOnClickListener(v -> Kiip.getInstance().unlockAchievement("first_level", this));
		setContentView(unlock);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Kiip.getInstance().startSession(this, this);
	}

	@Override
	protected void onStop() {
		Kiip.getInstance().endSession(this, null);
		super.onStop();
	}

	public void onFinished(Kiip kiip, Resource reward) {
		// A null result is a success without a reward, as a repeat unlock gives; only real rewards
		// are counted and shown.
		if (reward != null) {
			rewards++;
			System.out.println("reward: " + reward.title + " / " + reward.message);
			kiip.showResource(reward);
		}
	}

	public void onError(Kiip kiip, KiipException exception) {
		System.out.println("error " + exception.getCode() + ": " + exception.getMessage());
	}
}
