/*
 * Parses the reward in a server answer into a KiipNotification tied to a numbered Resource, and
 * keeps it in units until takeUnit removes it. Two downloads then run side by side. The icon goes
 * through FileDownloader, and its end triggers onReward. The page goes through RequestDispatcher,
 * and its outcome triggers onError or the unit's pageLoaded. The optional web_cache_url in
 * extraData is fetched once the page is in, or at once when there is no reward.
 */
package me.lorlato.core;

import java.util.HashMap;
import java.util.Map;

import me.lorlato.api.Kiip;
import me.lorlato.api.Resource;
import me.lorlato.cache.AsyncHttpRequest;
import me.lorlato.cache.WebPageRequest;

import org.json.JSONObject;

/**
 * Turns the reward in a server answer into a unit and its Resource, and downloads the unit's
 * icon and page.
 */
public final class RewardLoader {

	public interface RewardCallback {
		/** resource is null when the answer holds no reward. */
		void onReward(Resource resource, Map<String, Object> extraData);
		void onError(KiipNotification notification, Map<String, Object> extraData);
	}

	/**
	 * Shared by all loaders, counting up from 1.
	 */
	private static int nextResourceId = 1;

	/**
	 * Units by resource id, held from parsing until takeUnit.
	 */
	private final Map<Integer, KiipNotification> units = new HashMap<Integer, KiipNotification>();
	private final FileDownloader iconDownloader = new FileDownloader();

	/**
	 * Reads the answer's "reward": {id, title, message, position, url, icon_url, dialog_title}.
	 * onReward is called once the icon is in (or failed); the page downloads meanwhile.
	 */
	public void requestReward(JSONObject json, final Map<String, Object> extraData, final RewardCallback callback) {
		JSONObject reward = json.optJSONObject("reward");
		if (reward == null) {
			// No reward still reports onReward, with a null resource, and still fetches the web
			// cache.
			callback.onReward(null, extraData);
			fetchWebCache(extraData);
			return;
		}

		final String url = reward.optString("url");
		// A missing position defaults to NOTIFICATION_TOP_CENTER, and a name the enum lacks makes
		// valueOf throw IllegalArgumentException. isNull is true for a missing or JSON-null
		// dialog_title, which then stays null.
		final KiipNotification unit = new KiipNotification(reward.optString("id"), reward.optString("title"),
				reward.optString("message"), Kiip.Position.valueOf(reward.optString("position", "NOTIFICATION_TOP_CENTER")),
				url, reward.isNull("dialog_title") ? null : reward.optString("dialog_title"));
		final Resource resource = new Resource(nextResourceId++, unit);
		// The back link lets getResource on the unit find its resource.
		unit.resource = resource;
		units.put(resource.getId(), unit);

		iconDownloader.request(reward.optString("icon_url"), null, new FileDownloader.RequestListener() {
			public void onDownloaded(String filePath, Map<String, Object> headers) {
				// A failed icon leaves imagePath null; onReward is called either way.
				resource.imagePath = filePath;
				callback.onReward(resource, extraData);
			}
		});

		RequestDispatcher.getInstance().fetch(url, WebPageRequest.ResourceReplacement.ReplaceExternalResourcesWithLocalURLs,
				new AsyncHttpRequest.RequestCallback() {
			public void onStart(AsyncHttpRequest request) {
			}

			// The page's linked resources are reported here too; only the page itself counts.
			public void onFailure(AsyncHttpRequest request) {
				if (url.equals(request.getUri().toString())) {
					// onError comes before pageFailed, so the callback hears the error before any
					// listener hears onDismiss.
					callback.onError(unit, extraData);
					unit.pageFailed();
				}
			}

			public void onSuccess(AsyncHttpRequest request) {
				if (url.equals(request.getUri().toString())) {
					unit.pageLoaded(request.downloadPath);
					// The web cache is fetched only after the page itself succeeds.
					fetchWebCache(extraData);
				}
			}
		});
	}

	/** The unit of a resource, taken out of the loader; null when there is none. */
	public KiipNotification takeUnit(Resource resource) {
		// Removal means a second call for the same resource returns null.
		return resource == null ? null : units.remove(resource.getId());
	}

	private static void fetchWebCache(Map<String, Object> extraData) {
		String webCacheUrl = (String) extraData.get("web_cache_url");
		if (webCacheUrl != null) {
			RequestDispatcher.getInstance().fetch(webCacheUrl, null, null);
		}
	}
}
