/*
 * Starts an AsyncHttpRequest backed by the shared SessionStore that writes the body to a file. Its
 * success or failure becomes one onDownloaded call with the file path and the response headers. A
 * fresh cache entry is answered from the cache instead of the network.
 */
package me.lorlato.core;

import java.util.HashMap;
import java.util.Map;

import me.lorlato.cache.AsyncHttpRequest;
import me.lorlato.cache.SessionStore;

import org.apache.http.Header;

/**
 * Downloads a URL to a file and tells a listener where it is.
 */
public final class FileDownloader {

	public interface RequestListener {
		/** filePath is null when the download failed. */
		void onDownloaded(String filePath, Map<String, Object> headers);
	}

	/**
	 * @param downloadPath Where the file goes; null puts it in SessionStore.getInstance()'s cache.
	 */
	public void request(String url, String downloadPath, final RequestListener listener) {
		SessionStore cache = SessionStore.getInstance();
		AsyncHttpRequest request = new AsyncHttpRequest(url);
		request.setCache(cache);
		// With no path given, the body lands in the cache's own file for the url.
		request.downloadPath = downloadPath != null ? downloadPath : cache.getCachePath(url);
		request.setCallback(new AsyncHttpRequest.RequestCallback() {
			public void onStart(AsyncHttpRequest request) {
			}

			public void onFailure(AsyncHttpRequest request) {
				// Failures still pass whatever response headers were read, for example those of a
				// 404 answer.
				listener.onDownloaded(null, headers(request));
			}

			public void onSuccess(AsyncHttpRequest request) {
				listener.onDownloaded(request.downloadPath, headers(request));
			}
		});
		request.execute();
	}

	private static Map<String, Object> headers(AsyncHttpRequest request) {
		Map<String, Object> headers = new HashMap<String, Object>();
		for (Header header : request.getResponseHeaders()) {
			// A header name that repeats keeps only its last value, since the map holds one value
			// per name.
			headers.put(header.getName(), header.getValue());
		}
		return headers;
	}
}
