/*
 * A WebView that adds only configure(), which enables JavaScript in its settings; JavaScript stays
 * off until a caller invokes configure().
 */
package me.lorlato.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows a reward's page.
 */
public final class RewardWebView extends WebView {

	public RewardWebView(Context context) {
		super(context);
	}

	/** Turns JavaScript on, which the page's kiip:// links and the #display hash need. */
	public void configure() {
		getSettings().setJavaScriptEnabled(true);
	}
}
