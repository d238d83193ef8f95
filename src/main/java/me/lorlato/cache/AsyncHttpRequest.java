/*
 * Runs one GET per instance on a shared thread pool and reports to a RequestCallback through a
 * handler on the main looper. execute posts onStart, then on the worker picks one of two routes:
 * loadCached, when a set SessionStore calls the entry fresh, or download, which fetches over
 * HttpURLConnection and hands the finished request to the store to save. Both routes end in
 * writeBody, which puts the body in responseBody or in the file at downloadPath. The outcome is
 * posted back to the main looper, where complete or fail reports it once. The finished flag also
 * lets cancel silence every later report. Callback, cache, headers and downloadPath must be set
 * before execute.
 */
package me.lorlato.cache;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

/**
 * A GET request run off the calling thread. Its callback hears onStart, then onSuccess or
 * onFailure, on the main looper. With a cache holding a fresh entry, the response comes from the
 * cache; otherwise it comes from the network and is saved to the cache.
 */
public class AsyncHttpRequest {

	public interface RequestCallback {
		void onStart(AsyncHttpRequest request);
		void onFailure(AsyncHttpRequest request);
		void onSuccess(AsyncHttpRequest request);
	}

	/**
	 * One cached pool serves every request, so concurrent requests each get a thread, and idle
	 * threads are reused.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Static, so it is sent by every request whose download starts after it is set; null leaves
	 * the header to HttpURLConnection.
	 */
	private static String userAgent;

	public static void setUserAgent(String agent) {
		userAgent = agent;
	}

	protected URI uri;
	/** The body, when it is not written to downloadPath. */
	protected byte[] responseBody;
	/** Where the body is written; null keeps it in responseBody. */
	public String downloadPath;
	/**
	 * Set only by loadCached, once the cached body has been written.
	 */
	protected boolean fromCache;
	protected RequestCallback callback;
	protected SessionStore cache;
	/**
	 * Set by fail before onFailure runs, so the callback can read it; it stays null on success.
	 */
	public Throwable error;

	private final HeaderGroup requestHeaders = new HeaderGroup();
	private HeaderGroup responseHeaders = new HeaderGroup();
	/**
	 * Stays 0 until a response or a cache entry sets it, so a failure before any answer reports 0.
	 */
	private int statusCode;
	private Object tag;
	/**
	 * Held so cancel can stop the worker task.
	 */
	private Future<?> future;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Set on the main looper once the request has reported, or was cancelled. */
	private boolean finished;

	public AsyncHttpRequest(String uri) {
		this.uri = URI.create(uri);
	}

	public void setCallback(RequestCallback callback) {
		this.callback = callback;
	}

	public void setCache(SessionStore cache) {
		this.cache = cache;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void addRequestHeader(String name, String value) {
		requestHeaders.addHeader(new BasicHeader(name, value));
	}

	public URI getUri() {
		return uri;
	}

	public Header[] getResponseHeaders() {
		return responseHeaders.getAllHeaders();
	}

	public Header getResponseHeader(String name) {
		return responseHeaders.getFirstHeader(name);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getResponseBody() {
		return responseBody;
	}

	/**
	 * Starts the request on a background thread.
	 */
	public void execute() {
		// A finished or cancelled request never starts again.
		if (finished) return;
		if (callback != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					// Checked again when the post runs, since cancel may come between posting and
					// running.
					if (!finished && callback != null) callback.onStart(AsyncHttpRequest.this);
				}
			});
		}
		future = EXECUTOR.submit(new Runnable() {
			public void run() {
				Throwable failure = null;
				try {
					// Decided on the worker thread, so the cache's freshness check never runs on
					// the caller's thread.
					if (cache != null && cache.isFresh(AsyncHttpRequest.this)) {
						loadCached();
					} else {
						download();
					}
				} catch (Throwable t) {
					// Any throwable, runtime errors included, becomes the error that fail records.
					failure = t;
				}
				final Throwable result = failure;
				mainHandler.post(new Runnable() {
					public void run() {
						// After cancel the result is dropped, so a cancelled request reports
						// nothing even if its work finished.
						if (finished) {
							return;
						} else if (result != null) {
							fail(result);
						} else {
							complete();
						}
					}
				});
			}
		});
	}

	private void loadCached() throws IOException {
		responseHeaders = cache.loadHeaders(uri.toString());
		// The stored status code travels as a header under this name; an entry without it counts
		// as 200.
		Header status = responseHeaders.getFirstHeader("X-AsyncHttpRequest-Response-Status-Code");
		statusCode = status != null ? Integer.parseInt(status.getValue()) : 200;
		byte[] content = cache.loadContent(uri.toString());
		// A fresh entry whose content is gone becomes a failure rather than an empty body.
		if (content == null) throw new IOException("Cached content missing: " + uri);
		writeBody(new ByteArrayInputStream(content));
		fromCache = true;
	}

	private void download() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		try {
			if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
			for (Header header : requestHeaders.getAllHeaders()) {
				connection.addRequestProperty(header.getName(), header.getValue());
			}
			// getResponseCode sends the request and waits for the status line.
			statusCode = connection.getResponseCode();
			HeaderGroup headers = new HeaderGroup();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				// HttpURLConnection lists the status line under a null key; skipping it keeps only
				// named fields as headers.
				if (field.getKey() == null) continue;
				for (String value : field.getValue()) {
					headers.addHeader(new BasicHeader(field.getKey(), value));
				}
			}
			// Stored before the status check, so a failed request still exposes the response
			// headers to its callback.
			responseHeaders = headers;
			if (statusCode < 200 || statusCode > 299) {
				// A non-2xx status fails before the body is read and nothing is saved; statusCode
				// keeps the server's code for the failure report.
				throw new IOException("HTTP " + statusCode + " for " + uri);
			}
			writeBody(connection.getInputStream());
		} finally {
			// The connection is released on failure too.
			connection.disconnect();
		}
		if (cache != null) {
			// Runs after disconnect and only once the body was written, so only complete 2xx
			// responses reach the cache; a save error fails the request.
			cache.saveResponse(this);
		}
	}

	/**
	 * A file is written beside downloadPath and renamed onto it, so that another request for the
	 * same cache file, or a reader of it, never sees it half written.
	 */
	private void writeBody(InputStream in) throws IOException {
		File part = null;
		if (downloadPath != null) {
			// The temporary file sits in the target's own folder, so the later rename stays on one
			// file system.
			part = File.createTempFile("download", ".part", new File(downloadPath).getAbsoluteFile().getParentFile());
		}
		OutputStream out = part != null ? new FileOutputStream(part) : new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				// Thread.interrupted clears the flag. cancel(true) interrupts the worker, and this
				// check turns that into a failure between 8192-byte chunks.
				if (Thread.interrupted()) throw new IOException("Interrupted: " + uri);
				out.write(buffer, 0, n);
			}
			// Closed before the rename or toByteArray so every byte is written out first; the
			// second close in finally does nothing more.
			out.close();
			if (part == null) {
				responseBody = ((ByteArrayOutputStream) out).toByteArray();
			} else if (!part.renameTo(new File(downloadPath))) {
				throw new IOException("Unable to write " + downloadPath);
			}
		} finally {
			in.close();
			out.close();
			// After a successful rename the temporary name no longer exists, so this only removes
			// what a failed write left behind.
			if (part != null) part.delete();
		}
	}

	/**
	 * Stops the request. Returns false when it has already reported or been cancelled; a
	 * cancelled request reports nothing.
	 */
	public boolean cancel(boolean mayInterrupt) {
		if (finished) return false;
		// Marked before the task is cancelled, so a result already posted to the main looper is
		// dropped.
		finished = true;
		if (future != null) future.cancel(mayInterrupt);
		return true;
	}

	/**
	 * Reports success to the callback.
	 */
	protected void complete() {
		// cancel, complete and fail all set finished first, so at most one of onSuccess and
		// onFailure ever runs.
		if (finished) return;
		finished = true;
		if (callback != null) callback.onSuccess(this);
	}

	/**
	 * Records the error and reports the failure to the callback.
	 */
	public void fail(Throwable t) {
		if (finished) return;
		finished = true;
		// Recorded before the callback so onFailure can read it.
		error = t;
		if (callback != null) callback.onFailure(this);
	}
}
