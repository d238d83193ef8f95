/*
 * Holds the banner texts, position and id of one reward unit, on top of the page data in
 * RewardNotification; RewardLoader builds it from the server's answer.
 */
package me.lorlato.core;

import me.lorlato.api.Kiip;

/**
 * A reward unit as the server gave it: what the banner says, where it shows, and its page.
 */
public final class KiipNotification extends RewardNotification {

	/**
	 * The unit id, sent as unit_id with SessionApi events.
	 */
	private final String id;
	private final String title;
	private final String message;
	private final Kiip.Position position;
	private boolean clicked;

	/**
	 * Package-private, so units are made only inside this package.
	 */
	KiipNotification(String id, String title, String message, Kiip.Position position, String url, String dialogTitle) {
		super(url, dialogTitle);
		this.id = id;
		this.title = title;
		this.message = message;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public Kiip.Position getPosition() {
		return position;
	}

	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
}
