/*
 * Wraps each server call in call. call merges the call's parameters with installation_id,
 * orientation and session_token, sorts them, and sends a GET through AsyncHttpRequest with an
 * Authorization header built by authorization. Answers reach a ResultCallback on the main looper
 * either as parsed JSON, or as a KiipException. The exception holds the HTTP status, or 0 when no
 * response came or the body is not JSON. A null callback drops the answer. setBaseUrl must run
 * before any call, since every URL starts with it.
 */
package me.lorlato.core;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.lorlato.api.KiipException;
import me.lorlato.cache.AsyncHttpRequest;
import me.lorlato.device.InstallationId;
import me.lorlato.oauth.OAuthUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rewards server's API. Each call is a GET to the server's base URL, signed with OAuth 1.0
 * HMAC-SHA1 from the app key and secret, and carries the session token, the orientation and the
 * installation id.
 */
public final class SessionApi {

	public interface ResultCallback {
		void onSuccess(JSONObject json);
		void onFailure(KiipException exception);
	}

	/**
	 * Static, so it is shared by every instance and read at each call.
	 */
	private static String baseUrl;

	/**
	 * Sets the server that every SessionApi talks to, e.g. "http://127.0.0.1:8080".
	 */
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	/**
	 * Public and read at each call, so a change applies to the next request; null leaves the
	 * parameter out.
	 */
	public String sessionToken;
	public String orientation;

	private final String appKey;
	private final String appSecret;

	public SessionApi(Context context, String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public void startSession(ResultCallback callback) {
		call("/session/start", new HashMap<String, String>(), callback);
	}

	public void endSession(ResultCallback callback) {
		call("/session/end", new HashMap<String, String>(), callback);
	}

	public void fetchNotificationLayout(ResultCallback callback) {
		call("/notification/layout", new HashMap<String, String>(), callback);
	}

	public void updateLocation(Location location, ResultCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("latitude", String.valueOf(location.getLatitude()));
		params.put("longitude", String.valueOf(location.getLongitude()));
		call("/user/location", params, callback);
	}

	public void sendSessionInfo(Map<String, String> info) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : info.entrySet()) {
			// Each key gets the info. prefix, so {level=3} is sent as info.level=3.
			params.put("info." + entry.getKey(), entry.getValue());
		}
		// No callback, so the answer is not read.
		call("/user/info", params, null);
	}

	public void unlockAchievement(String id, ResultCallback callback, String... tags) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("achievement_id", id);
		putTags(params, tags);
		call("/achievement/unlock", params, callback);
	}

	public void postScore(String id, int score, ResultCallback callback, String... tags) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("leaderboard_id", id);
		params.put("score", String.valueOf(score));
		putTags(params, tags);
		call("/leaderboard/score", params, callback);
	}

	public void fetchActivePromo(ResultCallback callback) {
		call("/promos/active", new HashMap<String, String>(), callback);
	}

	public void sendEvent(String name, KiipNotification unit) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("unit_id", unit.getId());
		call("/event", params, null);
	}

	private static void putTags(Map<String, String> params, String... tags) {
		// tags is null when a caller passes an explicit null. No tags leaves the parameter out,
		// and {a, b} gives tags=a,b before encoding.
		if (tags != null && tags.length > 0) {
			params.put("tags", String.join(",", tags));
		}
	}

	private void call(String path, Map<String, String> params, final ResultCallback callback) {
		// A TreeMap keeps names sorted, the order OAuth 1.0 needs in the signature base; the query
		// string reuses that order.
		TreeMap<String, String> query = new TreeMap<String, String>(params);
		// Put after the call's own parameters, so these three win over a caller key of the same
		// name.
		query.put("installation_id", InstallationId.get());
		if (orientation != null) query.put("orientation", orientation);
		if (sessionToken != null) query.put("session_token", sessionToken);

		// The signature base uses the URL without its query; the query parameters are signed
		// separately.
		String url = baseUrl + path;
		AsyncHttpRequest request = new AsyncHttpRequest(url + "?" + join(query));
		request.addRequestHeader("Authorization", authorization(url, query));
		request.setCallback(new AsyncHttpRequest.RequestCallback() {
			public void onStart(AsyncHttpRequest request) {
			}

			public void onFailure(AsyncHttpRequest request) {
				if (callback != null) {
					// The status is 0 when no response came; String.valueOf turns a null message
					// into the text null.
					callback.onFailure(new KiipException(request.getStatusCode(), String.valueOf(request.error.getMessage())));
				}
			}

			public void onSuccess(AsyncHttpRequest request) {
				if (callback == null) return;
				try {
					// The body is decoded as UTF-8 and must be a JSON object; anything else
					// becomes a code-0 failure.
					callback.onSuccess(new JSONObject(new String(request.getResponseBody(), "UTF-8")));
				} catch (JSONException e) {
					callback.onFailure(new KiipException(0, "Not JSON: " + e.getMessage()));
				} catch (java.io.UnsupportedEncodingException e) {
					callback.onFailure(new KiipException(0, e.getMessage()));
				}
			}
		});
		request.execute();
	}

	/** The OAuth 1.0 header for a GET of url with the given query parameters. */
	private String authorization(String url, Map<String, String> query) {
		TreeMap<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", appKey);
		// A random UUID without dashes gives a 32-character hex nonce, new for every request.
		oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		// Seconds since the epoch, as OAuth 1.0 asks.
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");

		// The signed set is the query plus the oauth parameters, without the signature, merged in
		// name order.
		TreeMap<String, String> signed = new TreeMap<String, String>(query);
		signed.putAll(oauth);
		// The joined parameters are encoded again as a whole, so each '&' and '=' between pairs is
		// escaped in the base string.
		String base = "GET&" + OAuthUtils.encode(url) + "&" + OAuthUtils.encode(join(signed));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The key is the encoded secret, then '&' and an empty token secret, since no user
			// token is used.
			mac.init(new SecretKeySpec((OAuthUtils.encode(appSecret) + "&").getBytes("UTF-8"), "HmacSHA1"));
			// NO_WRAP keeps line breaks out of the header value.
			oauth.put("oauth_signature", new String(Base64.encode(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), "UTF-8"));
		} catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> entry : oauth.entrySet()) {
			// 6 is the length of the "OAuth " prefix, so the separator goes only between
			// parameters.
			if (header.length() > 6) header.append(", ");
			header.append(OAuthUtils.formatHeaderParam(entry.getKey(), entry.getValue()));
		}
		return header.toString();
	}

	/** name=value pairs, percent-encoded, in name order, joined by '&'. */
	private static String join(TreeMap<String, String> params) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (b.length() > 0) b.append('&');
			b.append(OAuthUtils.encode(entry.getKey())).append('=').append(OAuthUtils.encode(entry.getValue()));
		}
		return b.toString();
	}
}
