/*
 * Holds one process-wide client, created by init and returned by getInstance, that keeps a server
 * session alive across activities and turns server responses into rewards shown on screen.
 * startSession and endSession count nested activity calls in sessionDepth. Each startSession calls
 * requestSession, which asks SessionApi for a token when none exists, refreshes the achievement
 * and leaderboard maps and the stored notification layout, then passes the response to
 * RewardLoader. Its callback, responseListener, either hands the Resource to the caller or queues
 * it through showResource, and the UnitQueue reports display events back through viewCallbacks.
 * setUserLocation, setUserInfo, unlockAchievement, saveLeaderboard and getActivePromos do nothing
 * until a session token exists.
 */
package me.lorlato.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.lorlato.cache.AsyncHttpRequest;
import me.lorlato.cache.SessionStore;
import me.lorlato.core.FileDownloader;
import me.lorlato.core.KiipNotification;
import me.lorlato.core.RequestDispatcher;
import me.lorlato.core.RewardLoader;
import me.lorlato.core.SessionApi;
import me.lorlato.core.UnitQueue;
import me.lorlato.device.InstallationId;
import me.lorlato.storage.FileStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK: sessions, achievements, leaderboards and the
 * display of rewards.
 */
public final class Kiip {

	/**
	 * Placed in the user agent built by buildUserAgent, followed by VERSION_NAME.
	 */
	public static final int VERSION_CODE = 11;
	public static final String VERSION_NAME = "1.0.14-2 2012-05-24";

	/**
	 * Where a reward is displayed.
	 */
	public static enum Position {
		/** Anchors notifications at the top of the screen. */
		NOTIFICATION_TOP_CENTER,
		/** Anchors notifications at the bottom of the screen. */
		NOTIFICATION_BOTTOM_CENTER,
		/** Displays content full screen. */
		FULLSCREEN
	};

	/**
	 * Called from viewCallbacks as the queue reports display events; each method gets the Resource
	 * taken from the notification, and nothing is called while no listener is set.
	 */
	public static interface ViewListener {
		void onNotificationDidShow(Resource resource);
		void onNotificationDidDismiss(Resource resource, boolean clicked);
		void onFullscreenDidShow(Resource resource);
		void onFullscreenDidDismiss(Resource resource);
	}

	/**
	 * Receives the id passed to viewCallbacks.onSwarm, only when a listener is set.
	 */
	public static interface SwarmListener {
		void onSwarm(String message);
	}

	/**
	 * Receives the content values passed to viewCallbacks.onRewardGiven, unchanged.
	 */
	public static interface ContentListener {
		void onReceiveContent(String contentId, int quantity, String id, String data);
	}

	/**
	 * Completion callback for server calls; result is null for calls that only report success,
	 * such as endSession and setUserLocation, and a Resource when a reward was returned to the
	 * caller instead of being shown.
	 */
	public static interface RequestListener<T> {
	    void onFinished(Kiip kiip, T result);
	    void onError(Kiip kiip, KiipException exception);
	}

	/**
	 * Set by init; getInstance returns null before init, and each init call builds a new object,
	 * running the whole constructor again.
	 */
	private static Kiip instance;
	public static void init(Context context, String appKey, String appSecret) {
	    instance = new Kiip(context, appKey, appSecret);
	}

    public static Kiip getInstance() {
	    return instance;
	}

	// --------------------------------------------------------------------------

	private final Context appContext;
	/**
	 * Activity from the latest startSession, cleared by endSession for that same activity;
	 * showResource queues only while it is set and not finishing, and the connectivity receiver
	 * only retries the session while it is set.
	 */
	Activity currentActivity;
	private final SessionApi apiClient;
	/**
	 * Used by fetchLayout to download the notification background image.
	 */
	final FileDownloader imageDownloader;
	private final RewardLoader responseHandler;
	/**
	 * Created with the looper of the thread running the constructor, so the delayed end-of-session
	 * task runs on that thread.
	 */
	final Handler handler;

	private ViewListener viewListener;
	private SwarmListener swarmListener;
	private ContentListener contentListener;

	/**
	 * Stays -1 until setNotificationResource is called; here it is only read back by
	 * getNotificationResource.
	 */
	private int notificationResource = -1;

	/**
	 * Null until the first startSession creates it; later startSession calls with a different
	 * activity reattach it instead of building a new one.
	 */
	UnitQueue notificationPresenter;

	/**
	 * Keyed by the id in the session response; replaced whole when a response carries an
	 * achievements array and kept as is when it does not. unlockAchievement rejects ids missing
	 * here.
	 */
	private Map<String, Achievement> achievements;
	private Map<String, Leaderboard> leaderboards;

	/**
	 * Counts startSession calls not yet matched by endSession; the end of the session is scheduled
	 * only when this drops to zero.
	 */
	private int sessionDepth = 0;
	/**
	 * Milliseconds between the depth reaching zero and ending the session, set to 1000 in the
	 * constructor; a startSession within that time removes the pending task and keeps the token.
	 */
	private int sessionEndDelay;
	/**
	 * Pending end-of-session runnable, null until the first time the depth reaches zero.
	 */
	private Runnable endSessionTask;
	
	/**
	 * Read once in the constructor; fetchLayout uses it to pick the background image matching the
	 * screen.
	 */
	float screenDensity;

	/**
	 * Sets process-wide state for the HTTP, installation id and storage helpers, builds the API
	 * client and loaders, and registers for connectivity changes on the passed context.
	 */
	private Kiip(Context context, String appKey, String appSecret) {

		String agent = buildUserAgent(context);

		// The private files folder named kiip is created when missing and handed to InstallationId
		// as its directory.
		File dir = new File(context.getFilesDir(), "kiip");
		if (!dir.exists())
		    dir.mkdirs();

		AsyncHttpRequest.setUserAgent(agent);
		InstallationId.setDirectory(dir);

		// The application context is kept, not the passed one, so isNetworkConnected does not
		// reference an activity after it ends.
		appContext = context.getApplicationContext();
		handler = new Handler();

		apiClient = new SessionApi(context, appKey, appSecret);

		imageDownloader = new FileDownloader();

		responseHandler = new RewardLoader();

		achievements = new HashMap<String, Achievement>();
		leaderboards = new HashMap<String, Leaderboard>();

		sessionEndDelay = 1000;
		
	    screenDensity = context.getResources()
	                           .getDisplayMetrics()
	                           .density;

	    FileStore.setInstance(new FileStore(context, "kiip"));
	    // The download cache is the KiipDownloadCache folder inside the app's cache directory.
	    SessionStore.setInstance(new SessionStore(context.getCacheDir() + "/KiipDownloadCache"));

		IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the passed context; connectivityReceiver retries requestSession when the
		// network comes back.
		context.registerReceiver(connectivityReceiver, connectivityFilter);
	}

	// --------------------------------------------------------------------------

	public Kiip setViewListener(ViewListener viewListener) {
		this.viewListener = viewListener;
		// Returning this lets setters chain after init, for example
		// getInstance().setViewListener(a).setSwarmListener(b).
		return this;
	}

	public Kiip setSwarmListener(SwarmListener swarmListener) {
		this.swarmListener = swarmListener;
		return this;
	}

	public Kiip setContentListener(ContentListener contentListener) {
		this.contentListener = contentListener;
		return this;
	}

	public Kiip setNotificationResource(int resource) {
		notificationResource = resource;
		return this;
	}

	public int getNotificationResource() {
		return notificationResource;
	}

	// --------------------------------------------------------------------------

	public void startSession(Activity activity, final RequestListener<Resource> listener) {
		// Counted first, so an endSession from the previous activity arriving after this call sees
		// depth go from 2 to 1 and schedules no end.
		sessionDepth++;
		// Cancels an end scheduled by an earlier endSession so the current token stays in use.
		handler.removeCallbacks(endSessionTask);

		// Only a different activity re-reads orientation and moves the notification queue: the
		// queue is stopped, given the new activity and told to show its next unit.
		if (!activity.equals(currentActivity)) {
			currentActivity = activity;
			setInterfaceOrientation(activity.getResources().getConfiguration().orientation);

		  if (notificationPresenter == null) {
	        notificationPresenter = new UnitQueue(activity, handler, viewCallbacks);
	      } else {
	        notificationPresenter.stop();
	        notificationPresenter.attachContext(activity, handler);
	        notificationPresenter.showNext();
	      }
		}

		// Called every time; requestSession returns at once when a token exists or another request
		// is running, and then the listener is never called.
		requestSession(listener);
	}

	public void endSession(Activity activity, final RequestListener<?> listener) {
		// Example: two startSession calls then one endSession leave depth 1 and schedule nothing;
		// the second endSession reaches 0 and posts the task.
		sessionDepth--;

		if (sessionDepth == 0) {
			handler.removeCallbacks(endSessionTask);
			// Runs after sessionEndDelay; resets depth to zero and, only with a token, sends the
			// end request and clears the token without waiting for the reply, so isAuthenticated
			// turns false at once and the next startSession asks for a new session.
			endSessionTask = new Runnable(){
				public void run() {
					sessionDepth = 0;
					if (isAuthenticated()) {
						SessionApi.ResultCallback callback = null;
						if (listener != null) {
							callback = new SessionApi.ResultCallback() {
	                            public void onSuccess(JSONObject json) {
	                            	listener.onFinished(Kiip.this, null);
	                            }
	                            public void onFailure(KiipException exception) {
	                                listener.onError(Kiip.this, exception);
	                            }
						    };
						}
					    apiClient.endSession(callback);
					    apiClient.sessionToken = null;
					}
				}};
			handler.postDelayed(endSessionTask, sessionEndDelay);
		}

		// Only ending the current activity detaches it; ending another activity leaves the queue
		// on the current one.
		if (currentActivity == activity) {
		  currentActivity = null;
		  notificationPresenter.stop();
		}
	}

	// --------------------------------------------------------------------------

	private volatile boolean authInProgress = false;
	/**
	 * The synchronized method plus authInProgress make an overlapping call return instead of
	 * starting a second request; the flag is cleared at once when a token exists, or in the
	 * success or failure callback.
	 */
	synchronized private void requestSession(final RequestListener<Resource> listener) {
		if (authInProgress) return;
		authInProgress = true;

		if (isAuthenticated() == false) {
			SessionApi.ResultCallback callback = new SessionApi.ResultCallback() {
				public void onSuccess(JSONObject json) {
					// A JSON null token leaves it null, so isAuthenticated stays false and the
					// next call asks again.
					apiClient.sessionToken = (!json.isNull("session_token")) ? json.optString("session_token") : null;

					JSONArray achievementsJson = json.optJSONArray("achievements");
					if (achievementsJson != null) {
						// Cleared only when the array is present, so a response without it keeps
						// the previous entries.
						achievements.clear();
						for (int i = 0; i < achievementsJson.length(); i++) {
							Achievement ach = new Achievement(achievementsJson.optJSONObject(i));
							achievements.put(ach.id, ach);
						}
					}

					JSONArray leaderboardsJson = json.optJSONArray("leaderboards");
					if (leaderboardsJson != null) {
						leaderboards.clear();
						for (int i = 0; i < leaderboardsJson.length(); i++) {
							Leaderboard board = new Leaderboard(leaderboardsJson.optJSONObject(i));
							leaderboards.put(board.id, board);
						}
					}

					// isNull is true both for a missing key and a JSON null, and either one
					// deletes the stored layout and background, reattaching the queue if its
					// banner has a view; any other value refetches the layout unless the stored
					// one has the same id.
					String notificationId = json.optString("notification_id");
					if (json.isNull("notification_id")) {
					  FileStore fileStore = FileStore.getInstance();
					  fileStore.deleteFile("notification_layout.json");
					  fileStore.deleteFile("notification_bg.png");
					  if (notificationPresenter.getBanner().view != null) {
	                      notificationPresenter.attachContext(currentActivity, handler);
					  }
					} else if (notificationId != null) {
					  // Fetch the layout again unless the stored one has the same id
					  String layout = FileStore.getInstance().readText("notification_layout.json");
					  if (layout == null) {
					    fetchLayout();
					  } else {
					    // A stored layout that is not valid JSON is left in place and not fetched
					    // again.
					    try {
					      JSONObject layoutJson = new JSONObject(layout);
					      String id = layoutJson.optString("id");
					      if (!notificationId.equals(id)) {
					        fetchLayout();
					      }
					    } catch (JSONException e) {
                          /* ignore */
                        }
					  }
					}

					// Read before the branch because both paths use it: passed to RewardLoader for
					// responseListener.onError, or fetched right away when the queue is busy.
					final String webCacheUrl = (!json.isNull("web_cache_url")) ? json.optString("web_cache_url") : null;
					// While the queue is busy no reward is requested; the listener gets a null
					// result instead.
					if (!notificationPresenter.isBusy()) {
					  Map<String, Object> extraData = new HashMap<String, Object>();
					  extraData.put("listener", listener);
					  extraData.put("web_cache_url", webCacheUrl);
                      responseHandler.requestReward(json, extraData, responseListener);
					} else {
                        if (listener != null) {
                            listener.onFinished(Kiip.this, null);
                        }
                        if (webCacheUrl != null) {
                            RequestDispatcher.getInstance().fetch(webCacheUrl, null, null);
                        }
                    }
					authInProgress = false;
				}

				public void onFailure(KiipException exception) {
                    if (listener != null) {
                        listener.onError(Kiip.this, exception);
                    }
                    authInProgress = false;
				}
			};
		    apiClient.startSession(callback);
		} else {
			authInProgress = false;
		}
	}

    /** Downloads the notification layout and its background image for the screen density. */
    private void fetchLayout() {
          SessionApi.ResultCallback callback = new SessionApi.ResultCallback() {
              public void onSuccess(JSONObject json) {
                final JSONObject layout = json.optJSONObject("layout");
                if (layout == null) return;

                String pixelRatioKey = "bg_image";
                if (screenDensity != 1.0) {
                    pixelRatioKey += "@" + new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format(screenDensity) + "x";
                }
                String imageUrl = layout.optString(pixelRatioKey);
                // The layout JSON is written only after the image is downloaded, so layout and
                // background are stored together; a null path leaves the previous pair untouched.
                imageDownloader.request(imageUrl, null, new FileDownloader.RequestListener() {
                    public void onDownloaded(String filePath, Map<String, Object> headers) {
                        if (filePath != null) {
                          FileStore fileStore = FileStore.getInstance();
                          fileStore.writeText("notification_layout.json", layout.toString());
                          fileStore.copyFile(filePath, "notification_bg.png");
                          notificationPresenter.attachContext(currentActivity, handler);
                        }
                    }
                });
              }
              // A failed fetch leaves the stored layout as it was, so a later session response
              // with a different id tries again.
              public void onFailure(KiipException exception) {
                /* ignore */
              } };
          apiClient.fetchNotificationLayout(callback);
    }

	// --------------------------------------------------------------------------

	public void setUserLocation(Location location, final RequestListener<?> listener) {
		// Without a token or a location it returns without calling the listener.
		if (isAuthenticated() == false) return;
		if (location == null) return;

		SessionApi.ResultCallback callback = new SessionApi.ResultCallback() {
			public void onSuccess(JSONObject json) {
				if (listener != null)
					listener.onFinished(Kiip.this, null);
			}

			public void onFailure(KiipException exception) {
				if (listener != null)
					listener.onError(Kiip.this, exception);
			}
		};

		apiClient.updateLocation(location, callback);
	}

	/**
	 * No callback is passed, so nothing reports the outcome; without a token the properties are
	 * dropped.
	 */
	public void setUserInfo(Map<String, String> properties) {
		if (isAuthenticated() == false) return;
		apiClient.sendSessionInfo(properties);
	}

	public void unlockAchievement(String achievementId, final RequestListener<Resource> listener, String... tags) {
		if (isAuthenticated() == false) return;

		// Ids come from the last session response; an unknown id reports a KiipException with code
		// 0, and one already marked unlocked finishes with a null result without contacting the
		// server.
		Achievement achievement = achievements.get(achievementId);
		if (achievement == null) {
			listener.onError(this, new KiipException(0, "Invalid achievement_id: " + achievementId));
			return;
		} else if (achievement.unlocked) {
			listener.onFinished(this, null);
			return;
		}

		SessionApi.ResultCallback callback = new SessionApi.ResultCallback() {
			public void onSuccess(JSONObject json) {
			    Map<String, Object> extraData = new HashMap<String, Object>();
			    extraData.put("listener", listener);
                // The listener travels in extraData so responseListener can choose between handing
                // the Resource back and showing it.
                responseHandler.requestReward(json, extraData, responseListener);
			}

			public void onFailure(KiipException exception) {
				if (listener != null)
					listener.onError(Kiip.this, exception);
			}
		};

		apiClient.unlockAchievement(achievementId, callback, tags);
	}

	public void saveLeaderboard(String leaderboardId, int score, final RequestListener<Resource> listener, String... tags) {
		if (isAuthenticated() == false) return;

		// Same checks as unlockAchievement, against the leaderboards loaded by the last session
		// response.
		Leaderboard leaderboard = leaderboards.get(leaderboardId);
		if (leaderboard == null) {
			listener.onError(this, new KiipException(0, "Invalid leaderboard_id: " + leaderboardId));
			return;
		} else if (leaderboard.unlocked) {
			listener.onFinished(this, null);
			return;
		}

		SessionApi.ResultCallback callback = new SessionApi.ResultCallback() {
			public void onSuccess(JSONObject json) {
	              Map<String, Object> extraData = new HashMap<String, Object>();
	              extraData.put("listener", listener);
			      responseHandler.requestReward(json, extraData, responseListener);
			}

			public void onFailure(KiipException exception) {
				if (listener != null)
					listener.onError(Kiip.this, exception);
			}
		};

		apiClient.postScore(leaderboardId, score, callback, tags);
	}

	public void getActivePromos(final RequestListener<List<Map<String, String>>> listener) {
		if (isAuthenticated() == false) return;

		// With a null listener the request is still sent, but with a null callback, so its result
		// is not read here.
		SessionApi.ResultCallback callback = null;
		if (listener != null) {
			callback = new SessionApi.ResultCallback() {
				public void onSuccess(JSONObject json) {
					JSONArray promosJson = json.optJSONArray("promos");
					// Each promo is flattened to five string fields; optString turns missing ones
					// into empty strings.
					List<Map<String, String>> promos = new ArrayList<Map<String, String>>();
					for (int i = 0; i < promosJson.length(); i++) {
						JSONObject promo = promosJson.optJSONObject(i);
						Map<String, String> promoMap = new HashMap<String, String>();
						promoMap.put("id", promo.optString("id"));
						promoMap.put("url", promo.optString("url"));
						promoMap.put("title", promo.optString("title"));
						promoMap.put("message", promo.optString("message"));
						promoMap.put("notification_url", promo.optString("notification_url"));
						promos.add(promoMap);
					}
					listener.onFinished(Kiip.this, promos);
				}

				public void onFailure(KiipException exception) {
	                listener.onError(Kiip.this, exception);
				}
			};
		}

		apiClient.fetchActivePromo(callback);
	}

	// ----------------------------------------------------------------------------

    private RewardLoader.RewardCallback responseListener = new RewardLoader.RewardCallback() {

        // With no listener in extraData the reward is queued for display through showResource;
        // with one, the caller receives the Resource and is left to show it.
        @SuppressWarnings("unchecked")
        public void onReward(Resource resource, Map<String, Object> extraData) {
            RequestListener<Resource> listener = (RequestListener<Resource>) extraData.get("listener");
            if (listener == null) {
                showResource(resource);
            } else {
                listener.onFinished(Kiip.this, resource);
            }
        }

        // On failure the web cache URL, when present, is still fetched, and fullscreen_timed_out
        // is sent only for a notification whose getSource is null.
        public void onError(KiipNotification notification, Map<String, Object> extraData) {
            String webCacheUrl = (String) extraData.get("web_cache_url");
            if (webCacheUrl != null) {
                RequestDispatcher.getInstance().fetch(webCacheUrl, null, null);
            }

            if (notification != null && notification.getSource() == null)
                apiClient.sendEvent("fullscreen_timed_out", notification);
        }
    };

    /**
     * Each queue event is forwarded to the matching app listener when one is set, and some also
     * send an event through apiClient.
     */
    private UnitQueue.QueueListener viewCallbacks = new UnitQueue.QueueListener() {

        public void onUnitShown(KiipNotification notification) {
            if (viewListener != null)
                viewListener.onNotificationDidShow(notification.getResource());

            apiClient.sendEvent("notification_did_show", notification);
        }

        public void onUnitHidden(KiipNotification notification, boolean clicked) {
            // The click flag is stored on the notification before listeners run; only a dismissal
            // without a click sends notification_ignored.
            notification.setClicked(clicked);
            if (viewListener != null)
                viewListener.onNotificationDidDismiss(notification.getResource(), clicked);

            if (!clicked) {
                apiClient.sendEvent("notification_ignored", notification);
            }
        }

        // A click is reported to viewListener as the full-screen view showing and sent as
        // fullscreen_will_show; fullscreen_did_show is sent later from onUnitRewarded.
        public void onUnitClicked(KiipNotification notification) {
            if (viewListener != null)
                viewListener.onFullscreenDidShow(notification.getResource());

            apiClient.sendEvent("fullscreen_will_show", notification);
        }

        public void onUnitRewarded(KiipNotification notification) {
          apiClient.sendEvent("fullscreen_did_show", notification);
        }

        public void onUnitDismissed(KiipNotification notification) {
            if (viewListener != null)
                viewListener.onFullscreenDidDismiss(notification.getResource());
        }

        public void onUnitCanceled(KiipNotification notification) {
            apiClient.sendEvent("fullscreen_canceled", notification);
        }

        public void onSwarm(String swarmId) {
            if (swarmListener != null) {
                swarmListener.onSwarm(swarmId);
            }
        }

        public void onRewardGiven(String contentId, int quantity, String id, String data) {
            if (contentListener != null) {
                contentListener.onReceiveContent(contentId, quantity, id, data);
            }
        }
    };

	// --------------------------------------------------------------------------

	public boolean showResource(Resource resource) {
		// Returns false with no activity, with a finishing one, or when RewardLoader gives no unit
		// for this resource; otherwise returns what the queue's enqueue reports.
		if (currentActivity != null && !currentActivity.isFinishing()) {
			KiipNotification unit = responseHandler.takeUnit(resource);
			if (unit != null) {
			    return notificationPresenter.enqueue(unit);
			}
		}
		return false;
	}

	// --------------------------------------------------------------------------

	public void setInterfaceOrientation(int orientation) {

		// Square and undefined count as portrait; any other value throws a RuntimeException, which
		// startSession passes on to its caller.
		switch(orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_SQUARE:
			case Configuration.ORIENTATION_UNDEFINED:
				apiClient.orientation = "portrait";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				apiClient.orientation = "landscape";
				break;
			default:
				throw new RuntimeException("Invalid Orientation");
		}
	}

	// --------------------------------------------------------------------------

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		// Retries the session only on a change to a connected state while an activity is current;
		// since this listener is not null, responseListener hands any reward to it and the reward
		// is dropped instead of shown.
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as
				// connected.
				boolean hasConnectivity = !i.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (hasConnectivity && currentActivity != null) {
				  requestSession(new RequestListener<Resource>() {
                    public void onFinished(Kiip kiip, Resource resource) {}
                    public void onError(Kiip kiip, KiipException exception) {}
	              });
				}
			}
		}};

	public boolean isNetworkConnected() {
		// Asks for the active network at call time, independent of the receiver above.
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if ((networkInfo != null) && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public boolean isAuthenticated() {
		// The token is set by a session start response and cleared by the delayed end task; this
		// check gates most public calls.
		return (apiClient.sessionToken != null);
	}

	// --------------------------------------------------------------------------

	private static final String buildUserAgent(Context context) {
		String packageName = "";
		// If the package info lookup fails, versionCode stays -1 and versionName stays empty.
		int versionCode = -1;
        String versionName = "";
        try {
            packageName = context.getPackageName();
            versionCode = context.getPackageManager().getPackageInfo(packageName , 0).versionCode;
            versionName = context.getPackageManager().getPackageInfo(packageName , 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { }

	    // Gives a string of the form Android release; locale; model/device; package versionCode
	    // versionName; Kiip/Java followed by VERSION_CODE and VERSION_NAME.
	    StringBuilder sb = new StringBuilder()
        .append("Android ").append(Build.VERSION.RELEASE)
        .append("; ").append(Locale.getDefault().toString())
        .append("; ").append(Build.MODEL).append("/").append(Build.DEVICE)
        .append("; ").append(packageName).append(" ").append(versionCode).append(" ").append(versionName)
        .append("; Kiip/Java ")
        .append(Kiip.VERSION_CODE).append(" ")
        .append(Kiip.VERSION_NAME);
			return sb.toString();
	}
}
