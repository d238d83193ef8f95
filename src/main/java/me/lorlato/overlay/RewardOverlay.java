package me.lorlato.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import me.lorlato.api.Kiip;
import me.lorlato.core.RewardNotification;
import me.lorlato.core.RewardNotification.NotificationListener;
import me.lorlato.web.RewardWebView;

/**
 * Full-window overlay that shows a reward's HTML in a web view. While the reward's source file is
 * not ready, it shows a spinner panel instead. Each view and listener is built once here and
 * reused across show/dismiss cycles until destroy.
 */
public final class RewardOverlay {

	private boolean shown;
	/**
	 * Set just before the HTML is handed to the web view, and cleared by
	 * RewardWebClient.onPageFinished, so the reveal step runs once per content load.
	 */
	boolean loading;
    
    RewardNotification reward;
    
    protected WindowManager windowManager;
    /**
     * Flags start at 0, so the window is focusable and back key events reach keyListener.
     */
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);
    
    // For delayed tasks
    Handler handler;

	// Views
    private RelativeLayout rootLayout;
    private FrameLayout backdrop;
    RelativeLayout spinnerLayout;
    private TextView messageView;
    RewardWebView webView;
    private ImageButton closeButton;

    // Other references
    private AlertDialog errorDialog;
    Callback callback;
    
	public RewardOverlay(Activity activity, Handler handler, Callback callback) {
		  this.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		   this.handler = handler;
		  this.callback = callback;
		  
		  // Stay fullscreen if the activity is fullscreen
		  if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			  // Copy the activity's fullscreen flag so the status bar does not reappear under the
			  // overlay.
			  this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	      }
		  
		    final Resources resources = activity.getResources();
			final String packageName = activity.getPackageName();
			// Sizes below are in dp scaled to pixels, e.g. 182 dp at density 1.5 is 273 px.
			final float density = activity.getResources().getDisplayMetrics().density;
			
			Bitmap bitmap;
			BitmapDrawable closeButtonDrawable;
			
			bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier("kp_close", "drawable", packageName));
			closeButtonDrawable = new BitmapDrawable(bitmap);

	        rootLayout = new RelativeLayout(activity); {
	        	// The same listener is set on the root and the web view because either one may
	        	// hold focus.
	        	rootLayout.setOnKeyListener(keyListener);
	            
	            backdrop = new FrameLayout(activity); {
	            	backdrop.setBackgroundColor(Color.BLACK);
	        		// Kept invisible here; loadContent fades it to 30% opacity while waiting for
	        		// the source.
	        		backdrop.setVisibility(View.INVISIBLE);
	        		LayoutParams backdropParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	        		rootLayout.addView(backdrop, backdropParams);
	            }
	    		
	    		// Spinner
	    		spinnerLayout = new RelativeLayout(activity); {
	    			LayoutParams spinnerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    			spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	        
	    			bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier("kp_spinner_bg", "drawable", packageName));
	    			BitmapDrawable spinnerBgDrawable = new BitmapDrawable(bitmap);
	    			
	    			RelativeLayout background = new RelativeLayout(activity); {
	    				// A 182x114 dp panel. The 60 dp spinner sits 13 dp from its top, and the
	    				// message starts at 72 dp, just below the spinner.
	    				LayoutParams backgroundParams = new RelativeLayout.LayoutParams((int)(182*density), (int)(114*density));
	    				spinnerLayout.addView(background, backgroundParams);
	    				background.setBackgroundDrawable(spinnerBgDrawable);
	    				
	    				LayoutParams spinParams = new RelativeLayout.LayoutParams((int)(60*density), (int)(60*density));
	    				spinParams.topMargin = (int)(13*density);
	    				spinParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	        		
	    				ProgressBar spinner = new ProgressBar(activity); {
	    					spinner.setPadding((int)(14*density), (int)(14*density), (int)(14*density), (int)(14*density));
	    					background.addView(spinner, spinParams);
	    				}
	    				
	    				LayoutParams messageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    				messageParams.topMargin = (int)(72*density);
	    				messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	        		
	    				messageView = new TextView(activity); {
	    					messageView.setTextColor(Color.RED);
	    					messageView.setTextSize(12);
	    					messageView.setTypeface(null, Typeface.BOLD);
	    					messageView.setSingleLine();
	    					background.addView(messageView, messageParams);
	    				}
	    			}
	    			
		    		// Hidden until loadContent finds no source yet.
		    		spinnerLayout.setVisibility(View.GONE);
	    			LayoutParams closeButtonParams = new RelativeLayout.LayoutParams((int)(32*density), (int)(36*density));
	            
	    			closeButton = new ImageButton(activity); {
	    				closeButton.setBackgroundColor(Color.TRANSPARENT);
	    				closeButton.setBackgroundDrawable(closeButtonDrawable);
	    				closeButton.setOnClickListener(closeClickListener);
	    				// The close button lives inside the spinner panel, so it is only reachable
	    				// while waiting. It stays hidden until fadeInClose runs.
	    				spinnerLayout.addView(closeButton, closeButtonParams);
	    			}
	    			
		            rootLayout.addView(spinnerLayout, spinnerParams);
	    		}
	    		
	    		LayoutParams webParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    		webView = new RewardWebView(activity); {
	    			// A transparent background lets the dimmed backdrop show through the page.
	    			webView.setBackgroundColor(Color.TRANSPARENT);
	    			webView.setOnKeyListener(keyListener);
	    			webView.configure();
	    			webView.setWebViewClient(new RewardWebClient(RewardOverlay.this));
	    			rootLayout.addView(webView, webParams);
	    		}
	        }
	        
			final DialogInterface.OnClickListener dismissListener = new DismissListener(RewardOverlay.this);
			// Not cancelable, so the only way out is OK, which dismisses the whole overlay.
			errorDialog = new AlertDialog.Builder(activity)
				.setTitle("Acme Error")
				.setMessage("Unable to load")
				.setNegativeButton(android.R.string.ok, dismissListener)
				.setCancelable(false)
				.create();
	}
	
	public final boolean isShown() {
		return this.shown;
	}
	
	/**
	 * Destroys the WebView, any added views, and removes
	 * the root view from the windowManager (if it is added).
	 */
	public final void destroy() {
		// Remove the root view from the windowManager.
		if(this.rootLayout.getParent() != null)
			this.windowManager.removeView(this.rootLayout);
		
		// Remove all views (including the WebView)
		this.rootLayout.removeAllViews();
		// Listeners are detached so the views and the reward no longer point back at this
		// overlay. After destroy the views are empty and the web view is destroyed, so this
		// overlay should not be shown again.
		this.webView.setOnKeyListener(null);
		this.webView.destroy();
		this.rootLayout.setOnKeyListener(null);
		this.closeButton.setOnClickListener(null);
		if(this.reward != null)
			this.reward.setListener(null);
		this.shown = false;
    }
	
	/**
	 * Displays the overlay if a reward is assigned and the overlay
	 * is not already shown. Prepares the reward and adds the rootLayout
	 * to the windowManager to display immediately.
	 */
	public final boolean show() {
		// No-op returning false if no reward is set or the overlay is already up.
		if(this.reward != null && !this.shown) {
			this.shown = true;
    		// The position is forced to fullscreen before onPrepare sees the reward.
    		this.reward.getResource().position = Kiip.Position.FULLSCREEN;
    		this.callback.onPrepare(this.reward);
        	this.windowManager.addView(this.rootLayout, this.layoutParams);
        	// Focus is needed for the back key to reach keyListener.
        	this.rootLayout.requestFocus();
        	return this.loadContent();
		}
		return false;
    }
    
    /**
     * Loads the reward's source file into the webView. If the
     * source is not available yet, shows the spinner and waits
     * for the reward's listener to try again. If the file cannot
     * be read, the <code>errorDialog</code> is shown to the user.
     * Returns whether loading was started.
     */
    private boolean loadContent() {
    	boolean loadStarted = false;
    	if(this.reward.getSource() == null) {
    		// The reward calls back when its source arrives (onShow retries the load) or when it
    		// fails (onDismiss shows the error dialog).
    		this.reward.setListener(new NotificationListener() {
    			@Override
    			public final void onShow() {
    				RewardOverlay.this.loadContent();
    			}
    			
    			@Override
    			public final void onDismiss() {
    				RewardOverlay.this.errorDialog.show();
    	        }
    		});
    		
    		// After 4 s of waiting the close button fades in so the user can give up. It is
    		// cancelled on page finish and on dismiss.
    		this.handler.postDelayed(this.fadeInClose, 4000);
    		
    		AlphaAnimation backdropAnimation = new AlphaAnimation(0f, 0.3f);
    		backdropAnimation.setDuration(300);
    		backdropAnimation.setFillAfter(true);
    		this.backdrop.startAnimation(backdropAnimation);
        	
	    	String dialogTitle = reward.getDialogTitle();
	    	this.messageView.setText(dialogTitle != null ? dialogTitle : "loading your acme reward");
	    	
	    	this.spinnerLayout.setVisibility(View.VISIBLE);
			this.closeButton.setVisibility(View.GONE);
			this.webView.setVisibility(View.GONE);
    	} else {
    		// Must be set before loading so onPageFinished performs the reveal.
    		this.loading = true;
    		// Drop the waiting listener so a late source callback cannot start a second load.
    		this.reward.setListener(null);
	    	try {
	    		String html = readFile(reward.getSource());
	    		// Using the reward URL as base lets relative links in the file resolve against it.
	    		webView.loadDataWithBaseURL(reward.getUrl(), html, "text/html", "UTF-8", reward.getUrl() + "#display");
	    	} catch (IOException e) {
	    		this.errorDialog.show();
	    	}
	    	// True even when the read failed and the error dialog was shown instead.
	    	loadStarted = true;
    	}
    	// True means the HTML load began. False means the overlay is waiting for the source.
    	return loadStarted;
    }
    
    /**
     * Dismisses the overlay if it is currently shown. Removes
     * the fadeInClose Runnable from the handler so it does not
     * run later. If the rootLayout is added to the
     * windowManager, remove it. Then, try stopping all loading data
     * on the WebView (if there is any). Tell internal WebView to
     * navigate to about:blank. Set shown to false, then notify
     * callback onDismiss to handle any external actions. 
     */
    public final void dismiss() {
    	if(this.shown) {
    		// Cancel the pending fade-in so it does not run after the overlay is gone.
    		this.handler.removeCallbacks(this.fadeInClose);
    		if(this.rootLayout.getParent() != null)
    			this.windowManager.removeView(this.rootLayout);
    		// Any NullPointerException from stopLoading is ignored so the rest of dismiss still
    		// runs.
    		try {
    			this.webView.stopLoading();
    		} catch (NullPointerException e) {
    		}
    		this.webView.loadUrl("about:blank");
    		// A page that arrives or fails after this is no longer for this overlay.
    		this.reward.setListener(null);
    		// shown is cleared before onDismiss, so the callback may call show again.
    		this.shown = false;
    		this.callback.onDismiss(this.reward);
    	}
    }
    
    final Runnable fadeInClose = new Runnable() {
    	public final void run() {
    		AlphaAnimation fadeAnimation = new AlphaAnimation(0f, 1f);
    		fadeAnimation.setDuration(300);
    		closeButton.setVisibility(View.VISIBLE);
    		closeButton.startAnimation(fadeAnimation);
    	}
    };
    
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
		public final boolean onKey(View v, int keyCode, KeyEvent event) {
			// Back walks the web history first and closes the overlay when none is left, once per
			// press, on the key's release. Back is always consumed; other keys pass through.
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				if(event.getAction() != KeyEvent.ACTION_UP)
					return true;
				if(webView.canGoBack())
					webView.goBack();
				else
					dismiss();
				return true;
			}
			return false;
		}
	};
    
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
    	public final void onClick(View view) {
    		if(view.equals(closeButton)) {
    			callback.onClose(reward);
    			dismiss();
    		}
    	}
    };
    
	public final void setReward(RewardNotification reward) {
		this.reward = reward;
	}
    
	/**
	 * Reads the file located at <code>path</code>
	 * and returns its content as a String.
	 * @param path String as location of a file
	 * @return content returned as a String
	 * @throws IOException if the file cannot be read
	 */
	private static String readFile(String path) throws IOException {
		FileInputStream stream = new FileInputStream(new File(path));
		try {
			FileChannel fc = stream.getChannel();
			// The whole file is mapped read-only and decoded with the platform default charset.
			// Closing the stream in finally also closes its channel.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			stream.close();
		}
	}
    
    
    /**
     * Events the overlay reports to its owner. onShown fires only after the page has finished
     * loading.
     */
    public static interface Callback {
    	void onPrepare(RewardNotification reward);
    	void onShown(RewardNotification reward);
    	void onDismiss(RewardNotification reward);
    	void onClose(RewardNotification reward);
    	void onTransaction(String contentName, int transactionDelta, String transactionId, String signature);
    	void onSwarm(String swarmId);
    }
}
