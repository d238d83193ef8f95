/*
 * Tests the caching HTTP layer against files that RewardServer serves. RequestDispatcher.fetch
 * downloads a page and, by ResourceReplacement mode, rewrites its stylesheet, script and image
 * references either as base64 data URIs or as file URIs of SessionStore cache entries. It then
 * hands the WebPageRequest to the shared callback, which files it in done or failed. Other tests
 * cover freshness from Cache-Control, SessionStore.saveResponse under concurrency, a page failing
 * when a resource fails, RequestGroup going on or cancelling, and FileDownloader's result paths.
 */
package me.lorlato.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import me.lorlato.KiipCase;
import me.lorlato.cache.WebPageRequest.ResourceReplacement;
import me.lorlato.core.FileDownloader;
import me.lorlato.core.RequestDispatcher;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Before;
import org.junit.Test;

public class HttpLayerTest extends KiipCase {

	/**
	 * One reference of each kind: a stylesheet by relative path (resolved against /site/), a root
	 * script and a root image. The trailing newline shows that the saved file keeps the body byte
	 * for byte.
	 */
	static final String PAGE = "<html><head><link rel=\"stylesheet\" href=\"s.css\"><script src=\"/s.js\"></script></head>"
			+ "<body><img src=\"/i.png\"></body></html>\n";

	/** Requests that finished, good and bad. */
	final List<AsyncHttpRequest> done = new ArrayList<>();
	final List<AsyncHttpRequest> failed = new ArrayList<>();
	/**
	 * Shared by every fetch and never cleared, so the indices of done count successes in the order
	 * they happened within a test.
	 */
	final AsyncHttpRequest.RequestCallback seen = new AsyncHttpRequest.RequestCallback() {
		public void onStart(AsyncHttpRequest request) {}
		public void onFailure(AsyncHttpRequest request) { failed.add(request); }
		public void onSuccess(AsyncHttpRequest request) { done.add(request); }
	};
	/**
	 * The bytes of /i.png, compared against downloads and data URIs.
	 */
	byte[] image = {1, 2, 3};

	@Before
	public void site() throws Exception {
		server.putFile("/site/p.html", "text/html", PAGE.getBytes(), 0);
		server.putFile("/site/s.css", "text/css", "body{background:url('bg.png')}".getBytes(), 0);
		server.putFile("/site/bg.png", "image/png", new byte[] {4, 5}, 0);
		server.putFile("/s.js", "application/javascript", "var a;".getBytes(), 0);
		server.putFile("/i.png", "image/png", image, 0);
	}

	WebPageRequest fetch(String path, ResourceReplacement mode) {
		WebPageRequest page = RequestDispatcher.getInstance().fetch(server.baseUrl() + path, mode, seen);
		// The wait checks list membership of this exact request, so a failure ends it as well as a
		// success.
		await(() -> done.contains(page) || failed.contains(page));
		return page;
	}

	static String text(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	@Test
	public void pageIsSavedWithItsResourcesInEachMode() throws Exception {
		// With a null mode the saved file is the page exactly as served.
		assertEquals(PAGE, text(fetch("/site/p.html", null).downloadPath));

		String page = text(fetch("/site/p.html", ResourceReplacement.ReplaceExternalResourcesWithData).downloadPath);
		assertTrue(page, page.contains("<img src=\"data:image/png;base64," + b64(image) + "\">"));
		assertTrue(page, page.contains("data:application/javascript;base64," + b64("var a;".getBytes())));
		SessionStore store = SessionStore.getInstance();
		// The stylesheet's own url('bg.png') is inlined in its cached copy. It resolves against
		// /site/s.css to /site/bg.png, whose bytes are {4, 5}.
		assertTrue(text(store.getCachePath(server.baseUrl() + "/site/s.css")).contains("data:image/png;base64," + b64(new byte[] {4, 5})));

		page = text(fetch("/site/p.html", ResourceReplacement.ReplaceExternalResourcesWithLocalURLs).downloadPath);
		for (String path : new String[] {"/site/s.css", "/s.js", "/i.png"}) {
			// In this mode each reference becomes the quoted file URI of that resource's cache
			// path, the relative s.css included.
			assertTrue(page, page.contains("\"" + new File(store.getCachePath(server.baseUrl() + path)).toURI() + "\""));
		}

		// An href inside another href, or in the page's text, is not swapped there.
		server.putFile("/x/i.png", "image/png", new byte[] {7}, 0);
		// A plain text search for /i.png would also hit the tail of /x/i.png and the paragraph;
		// the expected string rules out both.
		server.putFile("/two.html", "text/html", "<img src=\"/i.png\"><img src=\"/x/i.png\"><p>/i.png</p>".getBytes(), 0);
		page = text(fetch("/two.html", ResourceReplacement.ReplaceExternalResourcesWithData).downloadPath);
		assertTrue(page, page.contains("<img src=\"data:image/png;base64," + b64(image) + "\"><img src=\"data:image/png;base64,"
				+ b64(new byte[] {7}) + "\"><p>/i.png</p>"));
	}

	@Test
	public void freshEntriesComeFromTheCache() {
		// maxAge 60 makes the server send max-age=60, so the second fetch of fresh.txt comes from
		// cache, while stale.txt gets no-cache and is fetched twice. done then holds fresh, stale,
		// fresh, stale, so index 2 is the cached fresh fetch.
		server.putFile("/fresh.txt", "text/plain", image, 60);
		server.putFile("/stale.txt", "text/plain", image, 0);
		for (int i = 0; i < 2; i++) {
			fetch("/fresh.txt", null);
			fetch("/stale.txt", null);
		}
		assertEquals(1, (int) server.hits.get("/fresh.txt"));
		assertTrue(done.get(2).fromCache);
		assertEquals(2, (int) server.hits.get("/stale.txt"));
	}

	@Test
	public void concurrentSavesAllSucceed() throws Exception {
		// Many Date headers a response, so that saves from several threads parse dates at once.
		Header[] headers = new Header[100];
		for (int i = 0; i < headers.length; i++) {
			// Header 0 gives max-age=60 so the entry is fresh; the other 99 are Date headers.
			headers[i] = new BasicHeader(i == 0 ? "Cache-Control" : "Date", i == 0 ? "max-age=60" : "Tue, 15 Dec 2099 10:00:00 GMT");
		}
		AsyncHttpRequest request = new AsyncHttpRequest(server.baseUrl() + "/i.png") {
			public Header[] getResponseHeaders() { return headers; }
		};
		SessionStore store = SessionStore.getInstance();
		// Eight threads each save the same request 100 times. Exceptions are collected because a
		// failure inside a thread would not fail the test.
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 100; i++) {
					try {
						store.saveResponse(request);
					} catch (Throwable e) {
						errors.add(e);
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) thread.join();
		assertEquals(0, errors.size());
		// After all the writes the entry still reads as fresh, so max-age=60 was kept.
		assertTrue(store.isFresh(request));
	}

	@Test
	public void failedResourceFailsThePage() {
		server.putFile("/bad.html", "text/html", "<img src=\"/missing.png\">".getBytes(), 0);
		// /missing.png is neither a file nor an API route, so the server answers 404 and the page
		// fails with that status in its message.
		WebPageRequest page = fetch("/bad.html", ResourceReplacement.ReplaceExternalResourcesWithData);
		assertTrue(failed.contains(page));
		assertTrue(page.error.getMessage(), page.error.getMessage().contains("404"));

		server.putFile("/space.html", "text/html", "<img src=\"a b.png\">".getBytes(), 0);
		assertTrue(failed.contains(fetch("/space.html", ResourceReplacement.ReplaceExternalResourcesWithData)));
	}

	@Test
	public void groupGoesOnOrCancels() {
		RequestGroup group = new RequestGroup();
		// With stop-on-failure off, the 404 from /missing does not stop the group: the listener
		// still fires and the good request has its body.
		group.setStopOnFailure(false);
		boolean[] finished = {false};
		group.listener = () -> finished[0] = true;
		AsyncHttpRequest good = new AsyncHttpRequest(server.baseUrl() + "/i.png");
		group.addRequest(new AsyncHttpRequest(server.baseUrl() + "/missing"));
		group.addRequest(good);
		group.startAll();
		await(() -> finished[0]);
		assertArrayEquals(image, good.getResponseBody());

		finished[0] = false;
		group = new RequestGroup();
		group.listener = () -> finished[0] = true;
		good = new AsyncHttpRequest(server.baseUrl() + "/i.png");
		group.addRequest(good);
		group.startAll();
		// Cancelling right after startAll succeeds. After that the listener never fires even with
		// 200 ms of looper time, and the request can no longer be cancelled.
		assertTrue(group.cancelAll(true));
		await(200, () -> true);
		assertFalse(finished[0]);
		assertFalse(good.cancel(true));
	}

	@Test
	public void fileDownloaderGivesTheFileOrNull() throws Exception {
		server.putFile("/v1.2/i", "image/png", image, 0);
		// Each slot starts as "" so the wait can tell a null result, which the missing file gives,
		// from no callback yet.
		String[] paths = {"", "", ""};
		FileDownloader downloader = new FileDownloader();
		downloader.request(server.baseUrl() + "/i.png", null, (path, headers) -> paths[0] = path);
		downloader.request(server.baseUrl() + "/missing", null, (path, headers) -> paths[1] = path);
		// A dot in a directory name, none in the file's.
		downloader.request(server.baseUrl() + "/v1.2/i", null, (path, headers) -> paths[2] = path);
		await(() -> !"".equals(paths[0]) && !"".equals(paths[1]) && !"".equals(paths[2]));
		assertArrayEquals(image, Files.readAllBytes(new File(paths[0]).toPath()));
		assertNull(paths[1]);
		assertArrayEquals(image, Files.readAllBytes(new File(paths[2]).toPath()));
	}
}
