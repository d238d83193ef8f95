/*
 * Dialog button handler that dismisses the overlay it was built with, whichever button is pressed.
 */
package me.lorlato.overlay;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	final RewardOverlay overlay;

	DismissListener(RewardOverlay overlay) {
		this.overlay = overlay;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {
		this.overlay.dismiss();
	}
}
