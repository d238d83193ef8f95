/*
 * Drives the overlay's web view: it refuses pages with SSL errors, turns kiip: links into overlay
 * actions, and reveals the page once a started load finishes.
 */
package me.lorlato.overlay;

import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class RewardWebClient extends WebViewClient {
	
	final RewardOverlay overlay;
	
	RewardWebClient(RewardOverlay overlay) {
		this.overlay = overlay;
	}
	
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		handler.cancel();
	}
	
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri;
		try {
			uri = Uri.parse(url);
		} catch (NullPointerException e) {
			Log.e("KPWebView", "Unable to parse url: " + url, e);
			return false;
		}
		// Only kiip-scheme links are handled here; returning false lets the web view load any
		// other URL itself.
		if(!"kiip".equals(uri.getScheme()))
			return false;
		final String verb = uri.getHost();
		// Closes the overlay, then reports a swarm id or, when all four fields are present, a
		// positive quantity; e.g. quantity=3 gives delta 3, while a missing one stays -1 and
		// reports nothing.
		if("destroyview".equals(verb)) {
			this.overlay.webView.clearView();
			this.overlay.dismiss();
			String swarm = uri.getQueryParameter("swarm");
			if (swarm != null)
				overlay.callback.onSwarm(swarm);
			else {
				String contentName = uri.getQueryParameter("content");
				int transactionDelta = -1;
				try {
					transactionDelta = Integer.parseInt(uri.getQueryParameter("quantity"));
				} catch (NumberFormatException e) { }
				final String transactionId = uri.getQueryParameter("transaction_id");
				final String signature = uri.getQueryParameter("signature");
				if(contentName != null && transactionDelta > 0 && transactionId != null && signature != null) {
					overlay.callback.onTransaction(contentName, transactionDelta, transactionId, signature);
				}
			}
			return true;
		}
		return false;
	}
   
	public final void onPageFinished(WebView view, String url) {
		// The loading flag is set by loadContent, so only the first finished page after a load
		// runs this reveal.
		if(this.overlay.loading) {
			this.overlay.loading = false;
			this.overlay.handler.removeCallbacks(this.overlay.fadeInClose);
			this.overlay.spinnerLayout.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			view.requestFocus();
			view.loadUrl("javascript:window.location.hash=\"#display\";");
			// With the history cleared, the overlay's Back handler dismisses instead of going
			// back.
			view.clearHistory();
			this.overlay.callback.onShown(this.overlay.reward);
		}
	}
}
