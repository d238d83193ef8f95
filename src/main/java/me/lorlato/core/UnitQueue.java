/*
 * Keeps reward units in a FIFO and shows at most one at a time, the current unit, in the attached
 * activity. A banner unit is added to the content view. hideTask hides it after BANNER_MILLIS, or
 * a tap hides it and hands the unit to the RewardOverlay. A FULLSCREEN unit goes straight to the
 * overlay. current is cleared only when the banner times out or the overlay dismisses, and each
 * clearing calls showNext. attachContext and stop move the queue between activities, putting the
 * showing unit back in front.
 */
package me.lorlato.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;

import me.lorlato.api.Kiip;
import me.lorlato.overlay.RewardOverlay;
import me.lorlato.storage.FileStore;

/**
 * Shows queued reward units one at a time in an activity's window: a banner at the top or the
 * bottom, which opens the full-window overlay when tapped, or the overlay at once for a
 * FULLSCREEN unit.
 */
public final class UnitQueue {

	public interface QueueListener {
		void onUnitShown(KiipNotification notification);
		void onUnitHidden(KiipNotification notification, boolean clicked);
		void onUnitClicked(KiipNotification notification);
		void onUnitRewarded(KiipNotification notification);
		void onUnitDismissed(KiipNotification notification);
		void onUnitCanceled(KiipNotification notification);
		void onSwarm(String swarmId);
		void onRewardGiven(String contentId, int quantity, String id, String data);
	}

	/**
	 * Holds the banner's view, null while no activity is attached.
	 */
	public static final class Banner {
		public View view;
	}

	/** How long a banner stays when it is not tapped. */
	private static final long BANNER_MILLIS = 5000;

	/**
	 * Units waiting; the one showing is held in current, not here.
	 */
	private final LinkedList<KiipNotification> queue = new LinkedList<KiipNotification>();
	private final QueueListener listener;
	private final Banner banner = new Banner();
	/**
	 * Null while detached; enqueue then refuses units and showNext shows nothing.
	 */
	private Activity activity;
	private Handler handler;
	private RewardOverlay overlay;
	/** The banner view in the window, which may be older than banner.view. */
	private View shownBanner;
	/** The unit in the banner or the overlay. */
	private KiipNotification current;

	public UnitQueue(Activity activity, Handler handler, QueueListener listener) {
		this.listener = listener;
		// Set before attachContext, since stop inside it reaches hideBanner, which uses the
		// handler.
		this.handler = handler;
		// this.activity is still null, so a non-null activity first runs stop on the empty state.
		attachContext(activity, handler);
	}

	public Banner getBanner() {
		return banner;
	}

	public boolean isBusy() {
		return current != null;
	}

	/** Queues the unit; false when no activity is attached to show it in. */
	public boolean enqueue(KiipNotification unit) {
		if (activity == null) return false;
		queue.add(unit);
		// Shows the unit at once only when nothing else is current.
		showNext();
		return true;
	}

	public void showNext() {
		// A showing unit, a detached queue or an empty queue leaves everything as it is.
		if (current != null || activity == null || queue.isEmpty()) return;
		current = queue.removeFirst();
		if (current.getPosition() == Kiip.Position.FULLSCREEN) {
			openOverlay(current);
		} else {
			showBanner(current);
		}
	}

	/**
	 * Takes the banner and the overlay off the screen; the unit they showed goes back to the
	 * front of the queue.
	 */
	public void stop() {
		if (current != null) {
			// Put back first, so it shows again before newer units once an activity is attached.
			queue.addFirst(current);
			current = null;
		}
		hideBanner();
		if (overlay != null) {
			overlay.destroy();
			overlay = null;
		}
		// Detached: nothing more shows until attachContext gives an activity.
		activity = null;
	}

	/**
	 * Builds the banner anew for the next unit. For another activity, or for none, what shows is
	 * stopped first and the overlay is built anew too.
	 */
	public void attachContext(Activity activity, Handler handler) {
		if (activity != this.activity) {
			// Another activity, or null, stops what shows; the same activity keeps the current
			// unit on screen.
			stop();
		}
		this.handler = handler;
		// Rebuilt even for the same activity, so a banner already in the window can differ from
		// banner.view.
		banner.view = activity == null ? null : buildBanner(activity);
		// After stop the overlay is null, so a new one is made for the new activity; the same
		// activity keeps its overlay.
		if (overlay == null && activity != null) {
			overlay = new RewardOverlay(activity, handler, overlayCallback);
		}
		this.activity = activity;
		// Resumes the queue, including a unit that stop put back.
		showNext();
	}

	private void showBanner(final KiipNotification unit) {
		View view = banner.view;
		setText(view, android.R.id.title, unit.getTitle());
		setText(view, android.R.id.message, unit.getMessage());
		// Only an ImageView with the icon id gets the unit's drawable, so an app layout without
		// one shows no icon.
		View icon = view.findViewById(android.R.id.icon);
		if (icon instanceof ImageView) {
			((ImageView) icon).setImageDrawable(unit.getResource().readDrawable());
		}
		// Every position but NOTIFICATION_BOTTOM_CENTER goes to the top.
		int gravity = unit.getPosition() == Kiip.Position.NOTIFICATION_BOTTOM_CENTER ? Gravity.BOTTOM : Gravity.TOP;
		// Remembered so hideBanner removes this exact view even after banner.view is rebuilt.
		shownBanner = view;
		activity.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL));
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tap cancels the timer but keeps current, so the queue waits until the
				// overlay dismisses.
				hideBanner();
				listener.onUnitHidden(unit, true);
				openOverlay(unit);
			}
		});
		// If the banner is not tapped, hideTask ends the unit after BANNER_MILLIS.
		handler.postDelayed(hideTask, BANNER_MILLIS);
		listener.onUnitShown(unit);
	}

	private final Runnable hideTask = new Runnable() {
		public void run() {
			// Captured before current is cleared, so the listener gets the unit that timed out.
			KiipNotification unit = current;
			hideBanner();
			current = null;
			listener.onUnitHidden(unit, false);
			showNext();
		}
	};

	private void hideBanner() {
		// Removing the timer first keeps a pending hideTask from ending a later unit.
		handler.removeCallbacks(hideTask);
		// The parent check skips a view that is no longer in any parent.
		if (shownBanner != null && shownBanner.getParent() != null) {
			((ViewGroup) shownBanner.getParent()).removeView(shownBanner);
		}
		shownBanner = null;
	}

	private void openOverlay(KiipNotification unit) {
		// onUnitClicked is also called for FULLSCREEN units, which open without a tap.
		listener.onUnitClicked(unit);
		overlay.setReward(unit);
		overlay.show();
	}

	private static void setText(View view, int id, String text) {
		View child = view.findViewById(id);
		if (child instanceof TextView) {
			((TextView) child).setText(text);
		}
	}

	/**
	 * The app's layout when it set one with Kiip.setNotificationResource; otherwise icon, title
	 * and message on the stored background, or on a dark one.
	 */
	private View buildBanner(Activity activity) {
		Kiip kiip = Kiip.getInstance();
		// Any value other than -1 is taken as the app's layout id.
		if (kiip != null && kiip.getNotificationResource() != -1) {
			return LayoutInflater.from(activity).inflate(kiip.getNotificationResource(), null);
		}
		float density = activity.getResources().getDisplayMetrics().density;
		// 8 dp in pixels; the icon below is 48 dp square.
		int padding = (int) (8 * density);

		LinearLayout view = new LinearLayout(activity);
		String background = FileStore.getInstance().getPath("notification_bg.png");
		// The stored background is used when its file exists in the FileStore folder.
		if (new File(background).exists()) {
			view.setBackgroundDrawable(Drawable.createFromPath(background));
		} else {
			view.setBackgroundColor(0xee222222);
		}
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(padding, padding, padding, padding);

		ImageView icon = new ImageView(activity);
		icon.setId(android.R.id.icon);
		view.addView(icon, new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density)));

		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(padding, 0, 0, 0);
		// Width 0 with weight 1 lets the texts fill the width left beside the icon.
		view.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		TextView title = new TextView(activity);
		title.setId(android.R.id.title);
		title.setTextColor(Color.WHITE);
		title.setTypeface(null, Typeface.BOLD);
		texts.addView(title);

		TextView message = new TextView(activity);
		message.setId(android.R.id.message);
		message.setTextColor(0xffdddddd);
		texts.addView(message);
		return view;
	}

	private final RewardOverlay.Callback overlayCallback = new RewardOverlay.Callback() {
		public void onPrepare(RewardNotification reward) {
		}

		public void onShown(RewardNotification reward) {
			listener.onUnitRewarded((KiipNotification) reward);
		}

		public void onDismiss(RewardNotification reward) {
			// Dismissal frees the slot and shows the next unit.
			current = null;
			listener.onUnitDismissed((KiipNotification) reward);
			showNext();
		}

		// Close only reports; it does not clear current.
		public void onClose(RewardNotification reward) {
			listener.onUnitCanceled((KiipNotification) reward);
		}

		public void onTransaction(String contentName, int transactionDelta, String transactionId, String signature) {
			listener.onRewardGiven(contentName, transactionDelta, transactionId, signature);
		}

		public void onSwarm(String swarmId) {
			listener.onSwarm(swarmId);
		}
	};
}
