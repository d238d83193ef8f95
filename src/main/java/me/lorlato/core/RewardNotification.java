/*
 * Holds a reward page's URL and dialog title, and links the page download to one
 * NotificationListener. pageLoaded records the file and calls onShow; pageFailed records the
 * failure and calls onDismiss. A listener set late still hears a failure but not a success; for
 * that it has getSource.
 */
package me.lorlato.core;

import me.lorlato.api.Resource;

/**
 * A reward's page: its URL, the file it was downloaded to, and who waits for it.
 */
public class RewardNotification {

	/**
	 * Told when the page has downloaded (onShow) or failed (onDismiss).
	 */
	public interface NotificationListener {
		void onShow();
		void onDismiss();
	}

	Resource resource;
	private final String url;
	private final String dialogTitle;
	private String source;
	/**
	 * Kept so a listener set after the failure is still told.
	 */
	private boolean failed;
	private NotificationListener listener;

	RewardNotification(String url, String dialogTitle) {
		this.url = url;
		this.dialogTitle = dialogTitle;
	}

	public Resource getResource() {
		return resource;
	}

	/** The downloaded page's file, null until it is in. */
	public String getSource() {
		return source;
	}

	public String getUrl() {
		return url;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	/** A listener set after the page failed hears onDismiss at once. */
	public void setListener(NotificationListener listener) {
		this.listener = listener;
		if (failed && listener != null) {
			listener.onDismiss();
		}
	}

	void pageLoaded(String path) {
		// Set before onShow so the listener can read getSource from inside the call.
		source = path;
		if (listener != null) listener.onShow();
	}

	void pageFailed() {
		failed = true;
		if (listener != null) listener.onDismiss();
	}
}
