/*
 * Keeps one lazily made instance. Its fetch builds a WebPageRequest aimed at the shared
 * SessionStore, writes the page to the cache's file for its URL and starts it at once. The request
 * is returned so a caller can hold or cancel it.
 */
package me.lorlato.core;

import me.lorlato.cache.AsyncHttpRequest;
import me.lorlato.cache.SessionStore;
import me.lorlato.cache.WebPageRequest;

/**
 * Downloads web pages, with the stylesheets, scripts and images they link, into the process-wide
 * web cache.
 */
public final class RequestDispatcher {

	private static RequestDispatcher instance;

	/**
	 * Synchronized so callers on several threads all get the same instance.
	 */
	public static synchronized RequestDispatcher getInstance() {
		if (instance == null) {
			instance = new RequestDispatcher();
		}
		return instance;
	}

	/**
	 * Starts the download of a page into its file in SessionStore.getInstance().
	 * @param mode How the page's links are rewritten; null leaves the page as served.
	 * @param callback Told of the page and of each linked resource; may be null.
	 */
	public WebPageRequest fetch(String url, WebPageRequest.ResourceReplacement mode, AsyncHttpRequest.RequestCallback callback) {
		SessionStore cache = SessionStore.getInstance();
		WebPageRequest request = new WebPageRequest(url);
		if (mode != null) {
			request.setReplacementMode(mode);
		}
		request.setCache(cache);
		// The page file is the cache path for the url, which a successful request then reports as
		// downloadPath.
		request.downloadPath = cache.getCachePath(url);
		request.setCallback(callback);
		request.execute();
		return request;
	}
}
