/*
 * Stand-in for the rewards server, an ad service that is not rebuilt here. It is a small HTTP
 * server on a free port of 127.0.0.1, started in-process by the tests and the example, that
 * answers the routes SessionApi calls from the requests and its own state, and serves reward
 * pages, a web-cache page, the icon and the notification backgrounds as static files. Tests read
 * its recorded state from its public fields.
 */
package rewardserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import me.lorlato.oauth.OAuthUtils;

import oauth.signpost.OAuth;
import oauth.signpost.basic.UrlStringRequestAdapter;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs through the synchronized handle one at a time and is counted in hits before
 * anything else. A path under a refused prefix gets 503, then static files and reward pages are
 * looked up, and any other path must be one of the API routes. An API call needs a known
 * oauth_consumer_key and an HMAC-SHA1 signature that matches one recomputed from the app secret,
 * the base URL plus path, the query and the header parameters. Every route but /session/start also
 * needs an open session token. Rewards register their own pages under /reward/ as they are given,
 * and a JSONException anywhere turns into a 500.
 */
public final class RewardServer {

	/** An app the server knows, by its key. */
	public static final class App {
		final String key;
		final String secret;
		final String name;
		final List<String> achievements;
		final List<String> leaderboards;
		final String layoutId;
		/** Where its rewards show: a Kiip.Position name. */
		public String position = "NOTIFICATION_TOP_CENTER";

		App(String key, String secret, String name, List<String> achievements, List<String> leaderboards, String layoutId) {
			this.key = key;
			this.secret = secret;
			this.name = name;
			this.achievements = achievements;
			this.leaderboards = leaderboards;
			this.layoutId = layoutId;
		}
	}

	private static final class StaticFile {
		final String type;
		final byte[] body;
		final int maxAge;

		StaticFile(String type, byte[] body, int maxAge) {
			this.type = type;
			this.body = body;
			this.maxAge = maxAge;
		}
	}

	private static final List<String> ROUTES = Arrays.asList("/session/start", "/session/end", "/notification/layout",
			"/user/location", "/user/info", "/achievement/unlock", "/leaderboard/score", "/promos/active", "/event");

	public final Map<String, App> apps = new ConcurrentHashMap<String, App>();
	/** Session token to "installation id" of open sessions. */
	public final Map<String, String> openSessions = new ConcurrentHashMap<String, String>();
	public final Set<String> endedTokens = ConcurrentHashMap.newKeySet();
	/** "installation id/achievement id" of unlocked achievements. */
	public final Set<String> unlocked = ConcurrentHashMap.newKeySet();
	/** "installation id/leaderboard id" to the best score. */
	public final Map<String, Integer> bestScores = new ConcurrentHashMap<String, Integer>();
	public final Map<String, String> userInfo = new ConcurrentHashMap<String, String>();
	public volatile String lastLocation;
	/** The User-Agent header and the raw query of the last API request. */
	public volatile String lastUserAgent;
	public volatile String lastQuery;
	/** "name unit id" of each event, in order. */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	/** "reward id: title" of each reward given, in order. */
	public final List<String> rewards = new CopyOnWriteArrayList<String>();
	/** Requests per path. */
	public final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	/** Path prefixes answered with 503, as if that part of the service were down. */
	public final Set<String> refused = ConcurrentHashMap.newKeySet();

	private final Map<String, StaticFile> files = new ConcurrentHashMap<String, StaticFile>();
	private final Map<String, String> rewardPages = new ConcurrentHashMap<String, String>();
	private final Set<String> welcomed = ConcurrentHashMap.newKeySet();
	private final HttpServer server;
	private int nextReward = 1;

	public RewardServer() throws IOException {
		apps.put("demo-app-key", new App("demo-app-key", "demo-app-secret", "Demo Game",
				Arrays.asList("first_level", "high_flyer"), Arrays.asList("high_scores"), "layout-2"));
		putFile("/reward.css", "text/css", "body{font-family:sans-serif;color:#fff;background:#1b5e20}".getBytes("UTF-8"), 600);
		putFile("/icon.png", "image/png", png(48, 48, new Color(0xF9A825)), 600);
		putFile("/layout/bg.png", "image/png", png(320, 64, new Color(0x0D47A1)), 600);
		putFile("/layout/bg@1.5x.png", "image/png", png(480, 96, new Color(0x0D47A1)), 600);
		putFile("/layout/bg@2x.png", "image/png", png(640, 128, new Color(0x0D47A1)), 600);
		putFile("/webcache", "text/html", "<html><head><link rel=\"stylesheet\" href=\"/reward.css\"></head><body><img src=\"/icon.png\"></body></html>".getBytes("UTF-8"), 600);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Serves a file at path; maxAge 0 sends no max-age. */
	public void putFile(String path, String type, byte[] body, int maxAge) {
		files.put(path, new StaticFile(type, body, maxAge));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		hits.merge(path, 1, Integer::sum);
		try {
			for (String prefix : refused) {
				if (path.startsWith(prefix)) {
					send(exchange, 503, "text/plain", "down".getBytes("UTF-8"), 0);
					return;
				}
			}
			StaticFile file = files.get(path);
			String page = rewardPages.get(path);
			if (file != null) {
				send(exchange, 200, file.type, file.body, file.maxAge);
			} else if (page != null) {
				send(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"), 600);
			} else {
				api(exchange, path);
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"), 0);
		}
	}

	private void api(HttpExchange exchange, String path) throws IOException, JSONException {
		if (!ROUTES.contains(path)) {
			error(exchange, 404, "No route: " + path);
			return;
		}
		lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
		lastQuery = exchange.getRequestURI().getRawQuery();
		HttpParameters query = OAuthUtils.parseQuery(lastQuery);
		HttpParameters auth = OAuthUtils.parseAuthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
		String key = auth.getFirst("oauth_consumer_key");
		App app = key == null ? null : apps.get(key);
		if (app == null || !signed(path, app, query, auth)) {
			error(exchange, 401, "Unknown app key or bad signature: " + key);
			return;
		}
		String installation = query.getFirst("installation_id");
		JSONObject answer = new JSONObject();
		if (path.equals("/session/start")) {
			String token = UUID.randomUUID().toString();
			openSessions.put(token, installation);
			answer.put("session_token", token);
			answer.put("achievements", ids(app.achievements, installation));
			answer.put("leaderboards", ids(app.leaderboards, null));
			answer.put("notification_id", app.layoutId);
			answer.put("web_cache_url", baseUrl() + "/webcache");
			if (welcomed.add(installation)) {
				answer.put("reward", reward(app, "Welcome to " + app.name, "Thanks for playing: here is a welcome gift."));
			}
			send(exchange, answer);
			return;
		}
		String token = query.getFirst("session_token");
		if (token == null || !openSessions.containsKey(token)) {
			error(exchange, 401, "Unknown or ended session: " + token);
			return;
		}
		if (path.equals("/session/end")) {
			openSessions.remove(token);
			endedTokens.add(token);
		} else if (path.equals("/notification/layout")) {
			JSONObject layout = new JSONObject().put("id", app.layoutId);
			for (String ratio : new String[] { "", "@1.5x", "@2x" }) {
				layout.put("bg_image" + ratio, baseUrl() + "/layout/bg" + ratio + ".png");
			}
			answer.put("layout", layout);
		} else if (path.equals("/user/location")) {
			lastLocation = query.getFirst("latitude") + "," + query.getFirst("longitude");
		} else if (path.equals("/user/info")) {
			for (String name : query.keySet()) {
				if (name.startsWith("info.")) userInfo.put(name.substring(5), query.getFirst(name));
			}
		} else if (path.equals("/achievement/unlock")) {
			String id = query.getFirst("achievement_id");
			if (!app.achievements.contains(id)) {
				error(exchange, 404, "Unknown achievement: " + id);
				return;
			}
			if (unlocked.add(installation + "/" + id)) {
				answer.put("reward", reward(app, "Achievement: " + id, "You unlocked " + id + " in " + app.name + "."));
			}
		} else if (path.equals("/leaderboard/score")) {
			String id = query.getFirst("leaderboard_id");
			int score = Integer.parseInt(query.getFirst("score"));
			Integer best = bestScores.get(installation + "/" + id);
			if (best == null || score > best) {
				bestScores.put(installation + "/" + id, score);
				answer.put("reward", reward(app, "New best: " + score, "Your best score on " + id + " so far."));
			}
		} else if (path.equals("/promos/active")) {
			JSONArray promos = new JSONArray();
			for (String achievement : app.achievements) {
				promos.put(new JSONObject().put("id", "promo-" + achievement).put("url", baseUrl() + "/promo/" + achievement)
						.put("title", "Reach " + achievement).put("message", "A reward waits at " + achievement + ".")
						.put("notification_url", baseUrl() + "/promo/" + achievement + "/notification"));
			}
			answer.put("promos", promos);
		} else if (path.equals("/event")) {
			events.add(query.getFirst("name") + " " + query.getFirst("unit_id"));
		}
		send(exchange, answer);
	}

	/** Whether the OAuth signature is the one signpost's HMAC-SHA1 signer makes with the app's secret. */
	private boolean signed(String path, App app, HttpParameters query, HttpParameters auth) {
		HttpParameters params = new HttpParameters();
		for (String name : query.keySet()) {
			params.put(name, query.getFirst(name), true);
		}
		params.putAll(auth, false);
		HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
		signer.setConsumerSecret(app.secret);
		try {
			return signer.sign(new UrlStringRequestAdapter(baseUrl() + path), params).equals(OAuth.percentDecode(auth.getFirst("oauth_signature")));
		} catch (OAuthMessageSignerException e) {
			return false;
		}
	}

	private JSONArray ids(List<String> ids, String installation) throws JSONException {
		JSONArray array = new JSONArray();
		for (String id : ids) {
			array.put(new JSONObject().put("id", id).put("unlocked", unlocked.contains(installation + "/" + id)));
		}
		return array;
	}

	/** A new reward, with its page served at /reward/ID. */
	private JSONObject reward(App app, String title, String message) throws JSONException {
		String id = "reward-" + nextReward++;
		String transaction = UUID.randomUUID().toString();
		String signature = Integer.toHexString((app.key + transaction).hashCode());
		rewardPages.put("/reward/" + id, "<html><head><link rel=\"stylesheet\" href=\"/reward.css\"></head><body>"
				+ "<img src=\"/icon.png\"><h1>" + title + "</h1><p>" + message + "</p>"
				+ "<a href=\"kiip://destroyview?content=coins&quantity=5&transaction_id=" + transaction + "&signature=" + signature + "\">Claim</a> "
				+ "<a href=\"kiip://destroyview?swarm=" + id + "\">Share</a></body></html>");
		rewards.add(id + ": " + title);
		return new JSONObject().put("id", id).put("title", title).put("message", message).put("position", app.position)
				.put("url", baseUrl() + "/reward/" + id).put("icon_url", baseUrl() + "/icon.png")
				.put("dialog_title", "Loading your " + app.name + " reward");
	}

	private void error(HttpExchange exchange, int status, String message) throws IOException, JSONException {
		send(exchange, status, "application/json", new JSONObject().put("error", message).toString().getBytes("UTF-8"), 0);
	}

	private void send(HttpExchange exchange, JSONObject answer) throws IOException {
		send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"), 0);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body, int maxAge) throws IOException {
		SimpleDateFormat date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Date", date.format(new Date()));
		exchange.getResponseHeaders().set("Cache-Control", maxAge > 0 ? "max-age=" + maxAge : "no-cache");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
