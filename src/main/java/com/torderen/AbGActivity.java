/*
 * Base activity that hosts a stack of game screens drawn on a GRendererView. Once the drawing
 * surface exists, it paints a loading image and, after a short delay, sets up analytics,
 * preferences and the screen factory, then opens the start screen. openScreen and goBack swap the
 * current screen behind a transitioning flag. Previous screens that are not opaque are pushed on a
 * stack, and goBack pops them. The lifecycle flags initialized, resumed and screenLoaded decide
 * when startScreenIfReady shows a screen and when onPause hides it. Subclasses supply
 * activity-result handling and the scale calculation.
 */
package com.torderen;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.google.android.gms.analytics.g;
import com.torderen.memegenerator.GService;
import com.torderen.memegenerator.DrawResources;
import com.torderen.memegenerator.R;
import com.torderen.memegenerator.AppPreferences;
import com.torderen.memegenerator.screens.ScreenFactory;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.AppSetup;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public abstract class AbGActivity extends Activity implements GameHost {
	private PopupMenu popupMenu;
	private Dialog dialog;
	private SurfaceHolder.Callback surfaceCallback;
	/**
	 * Holds screens below the current one. openScreen pushes only non-opaque previous screens, and
	 * goBack takes them from the end.
	 */
	private final LinkedList<Screen> screenStack = new LinkedList<>();

	private volatile Screen currentScreen;
	/**
	 * True from the moment a swap starts until the new screen is shown. While it is set,
	 * openScreen and goBack drop requests, and neither startScreenIfReady nor onPause touches the
	 * screen.
	 */
	private volatile boolean transitioning;
	/**
	 * Seeded at random in initGame and incremented on every swap, so a change in the value means
	 * the current screen changed.
	 */
	private volatile int screenVersion = 0;
	private GRendererView rendererView;
	/**
	 * True only while the current screen has been shown and has not since been hidden by onPause
	 * or a swap.
	 */
	private volatile boolean screenLoaded = false;
	private boolean initialized = false, visible, resumed;
	private SensorManager sensorManager;
	private int screenWidth, screenHeight;

	private GameHost.ScreenFactory screenFactory;
	private AppPreferences prefs;

	private static volatile AbGActivity sActiveActivity;
	private static AbGActivity sLastActivity;

	// Analytics setup
	private g tracker;
	private boolean trackGameplay;
	/**
	 * Permission callbacks keyed by request code; a second request with the same code replaces the
	 * first callback.
	 */
	private HashMap<Integer, FrameCallback> callbacks = new HashMap<>();
	/**
	 * Full-display ARGB_8888 bitmap at 4 bytes per pixel, so a 1080x1920 display takes 8,294,400
	 * bytes.
	 */
	private Bitmap screenBitmap;

	@Override
	public void onCreate(final Bundle bundle) {
		// Both statics point at the newest instance before anything else runs, so
		// isCurrentActivity compares against it.
		sLastActivity = this;
		sActiveActivity = this;

		// Initialize all variables
		initialized = false;
		visible = true;
		resumed = false;
		currentScreen = null;
		screenLoaded = false;

		super.onCreate(bundle);

		// Full-screen and don't allow screen to dim
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Get width/height information
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// Created before the layout so the surface callback can draw the loading screen into it.
		screenBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

		ScreenTools.setScreenSize(this, screenWidth, screenHeight);

		// Set up the layout; the game is initialized once the surface exists.
		setContentView(R.layout.game);
		rendererView = (GRendererView) findViewById(R.id.gameRenderView);

		// Draws the loading screen once, then starts initGame 50 ms later. The callback removes
		// itself afterwards, so a later surfaceCreated does not run initGame again.
		surfaceCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceHolder) {
				LoadingScreen.drawLoadingScreen(AbGActivity.this, getScale(true), screenBitmap);
				AbGActivity.this.rendererView.drawFrame();
				ScreenTools.runDelayed(new Runnable() {
					@Override
					public void run() {
						initGame();
						if (surfaceCallback != null) {
							rendererView.getHolder().removeCallback(surfaceCallback);
						}
					}
				}, 50, false, AbGActivity.this);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			}
		};
		rendererView.getHolder().addCallback(surfaceCallback);
	}

	private void initGame() {
		// Analytics set-up
		AnalyticsTools.initialize(this);
		tracker = AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP);
		// The string given to tracker.c is the version name followed by the code in parentheses;
		// name 1.2 and code 12 give "1.2(12)". A missing own package becomes a RuntimeException
		// that ends initGame.
		try {
			tracker.c(getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "" +
					"(" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")");

			tracker.b(getString(getApplicationInfo().labelRes) + "");
		} catch (PackageManager.NameNotFoundException exception) {
			throw new RuntimeException(exception);
		}
		AppSetup.initialize(this);

		// Preferences
		prefs = new AppPreferences(this);

		// Decide once whether gameplay events are tracked for this user.
		if (!prefs.getPreferences().contains("prefTrackGameplayEventsForThisUser")) {
			// Math.random() returns values in [0, 1), so this is always true, and every new user
			// is stored as tracked.
			boolean trackUser = Math.random() < 1.0;
			prefs.getPreferences().put("prefTrackGameplayEventsForThisUser", Boolean.valueOf(trackUser));
		}
		// The default false applies only if the key is absent, which the block above rules out.
		trackGameplay = prefs.getPreferences().getBoolean("prefTrackGameplayEventsForThisUser", false);

		// Must come before openScreen, which throws IllegalStateException while screenFactory is
		// null.
		screenFactory = new com.torderen.memegenerator.screens.ScreenFactory(this);
		screenVersion = new Random().nextInt();

		// Create first screen
		openScreen(getStartScreenName());

		// Set up sensors
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Mark as initialized
		initialized = true;

		// Clear the currently shown notification, if there is one
		int notifId = prefs.getPreferences().getInt("currentlyShownNotificationId", -1);
		// -1 is the stored value for no notification shown; it is written back after cancelling.
		if (notifId != -1) {
			NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancel(notifId);
			prefs.getPreferences().put("currentlyShownNotificationId", Integer.valueOf(-1));
		}

		// Store the last notification id known to this user.
		prefs.getPreferences().put("prefsLastNotificationId", Integer.valueOf(GService.NOTIFICATION_MESSAGES.length - 1));

		// Unless openScreen returned early, transitioning is already true here, so this shows
		// nothing. The posted swap shows the start screen itself.
		startScreenIfReady();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// onPause clears screenLoaded, so the startScreenIfReady call below shows the current
		// screen again on return.
		rendererView.start();
		visible = true;
		resumed = true;
		startScreenIfReady();

		GService.scheduleAlarm(this);
		// getIntent() is the launching intent, checked on every resume; handleIntent removes the
		// notification id once it is reported, so an open is counted once.
		handleIntent(getIntent());
	}

	private void startScreenIfReady() {
		// Each condition is required: setup done, activity resumed, a screen exists, not already
		// shown, and no swap in progress.
		if (initialized && resumed && currentScreen != null && !screenLoaded && !transitioning) {
			screenLoaded = true;
			currentScreen.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The callback runs once and is removed, whatever grantResults holds. Codes with no stored
		// callback are ignored.
		if (callbacks.containsKey(requestCode)) {
			FrameCallback callback = callbacks.get(requestCode);
			callbacks.remove(requestCode);
			callback.run();
		}
	}

	@Override
	public void requestPermissions(final String[] permissions,
								   final int requestCode, final FrameCallback callback) {
		// Stored before the request so the result handler can always find it.
		callbacks.put(requestCode, callback);
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	private void handleIntent(final Intent intent) {
		try {
			// -1 means the intent carries no notification id. Any RuntimeException here, including
			// one from a null intent, is swallowed so resuming still completes.
			int notifId = intent.getIntExtra("intentExtraNotificationId", -1);
			if (notifId != -1) {
				AnalyticsTools.initialize(this);
				AnalyticsTools.sendGeneralEvent("Notification: App opened from notif ID = " + notifId + ".");
				intent.removeExtra("intentExtraNotificationId");
			}
		} catch (RuntimeException exception) {}
	}

	@Override
	public int getVersionCode() {
		// Returns -1 after reporting the failure if the package info cannot be read.
		try {
			return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (Exception exception) {
			AnalyticsTools.reportException(getActivity(), exception, false);
		}
		return -1;
	}

	@Override
	public void onPause() {
		// Cleared first so startScreenIfReady cannot show the screen again while pausing.
		resumed = false;
		rendererView.stop();

		// Only a screen that is shown and not mid-swap is told. isFinishing() tells it whether the
		// activity is going away.
		if (currentScreen != null && screenLoaded && !transitioning) {
			screenLoaded = false;
			currentScreen.onVisibilityChanged(isFinishing());
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		visible = false;

		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// If the screen guard's dismiss(false, true) is true, back stops here; with no
		// guard, goBack runs.
		if (!dispatchBack(false)) {
			goBack(true);
		}
	}

	public static boolean isCurrentActivity(GameHost activity) {
		return sActiveActivity == activity;
	}

	/**
	 * With a guard, a global back calls cancel and a local back calls dismiss(false, true). With
	 * no guard the result is false.
	 */
	private boolean dispatchBack(final boolean isGlobalBack) {
		final ScreenGuard guard = getScreenGuard();
		return guard != null ? (isGlobalBack ? guard.cancel()
				: guard.dismiss(false, true)) : false;
	}

	public Bitmap getScreenBitmap() {
		return screenBitmap;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void showDialog(Dialog dialog) {
		// Only one dialog is tracked; showing a new one dismisses the previous one so onStop can
		// close the current one.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		this.dialog = dialog;
		dialog.show();
	}

	@Override
	public void loadResources() {
		DrawResources.initialize(this);
	}

	/**
	 * With checkScreen true, the pop happens only if a current screen exists and isVisibleTo
	 * returns false for this activity. With an empty stack the activity finishes at once, without
	 * a transition.
	 */
	private void goBack(final boolean checkScreen) {
		dispatchBack(true);
		ScreenTools.post(new Runnable() {
			@Override
			public void run() {
				if (!checkScreen || currentScreen != null && !currentScreen.isVisibleTo(AbGActivity.this)) {
					if (!transitioning) {
						// Pop a screen from the stack
						if (screenStack.isEmpty()) {
							finish();
						} else {
							// Set before the transition starts so concurrent openScreen or goBack
							// calls are dropped.
							transitioning = true;
							screenLoaded = false;
							FrameCallback frameCallback = new FrameCallback() {
								@Override
								public void run() {
									currentScreen.onVisibilityChanged(true);
									// The stack is checked again because it may have changed
									// between posting and this frame callback.
									if (screenStack.isEmpty()) {
										finish();
									} else {
										currentScreen = screenStack.removeLast();
										// Bumped on every swap so getScreenVersion changes
										// whenever the current screen does.
										screenVersion++;
										// Queued key and touch events are cleared so input meant
										// for the old screen never reaches the new one.
										getEvents().clearKeyEvents();
										getEvents().drainTouchEvents();
										currentScreen.show();
										screenLoaded = true;
										transitioning = false;

										// The transition ends only after the new screen has drawn
										// one frame.
										rendererView.setOnDrawFrameCallbackOnce(
											new FrameCallback() {
												@Override
												public void run() {
													ScreenTools.setTransitionActive(false, AbGActivity.this, null);
												}
											});
										AnalyticsTools.sendScreen(currentScreen.name());
									}
								}
							};
							ScreenTools.setTransitionActive(true, AbGActivity.this, frameCallback);
						}
					}
				}
			}
		});
	}

	@Override
	public synchronized void openScreen(final String name) {
		dispatchBack(true);
		if (screenFactory == null) {
			throw new IllegalStateException("screenFactory isn't craeted yet.");
		}
		if (!transitioning) {
			// Create next screen
			final Screen next = screenFactory.create(name);

			// Block from entering the same screen twice
			if (next == currentScreen) {
				return;
			}
			// Activate screen
			final Screen previous = currentScreen;
			transitioning = true;
			screenLoaded = false;

			ScreenTools.post(new Runnable() {
				@Override
				public void run() {
					// Swap screens and start screen transition activity
					FrameCallback frameCallback = new FrameCallback() {
						@Override
						public void run() {
							if (!ScreenTools.loaded) {
								ScreenTools.load();
							}
							// Swap screens
							if (previous != null) {
								previous.onVisibilityChanged(false);
								// Opaque screens are discarded, so back from B returns to a
								// non-opaque A but skips an opaque A.
								if (!previous.isOpaque()) {
									screenStack.add(previous);
								}
							}

							// Start screen
							currentScreen = next;
							screenVersion++;
							getEvents().clearKeyEvents();
							getEvents().drainTouchEvents();
							currentScreen.show();
							screenLoaded = true;
							transitioning = false;
							// End screen transition activity after the frame is
							// drawn once
							if (previous != null) {
								rendererView.setOnDrawFrameCallbackOnce(new FrameCallback() {
									@Override
									public void run() {
										ScreenTools.setTransitionActive(false, AbGActivity.this, null);
									}
								});
							}
							AnalyticsTools.sendScreen(currentScreen.name());
						}
					};

					// The first screen has no old screen to transition from, so it starts
					// immediately and no end-transition callback is registered.
					if (previous == null) {
						frameCallback.run();
					} else {
						ScreenTools.setTransitionActive(true, AbGActivity.this, frameCallback);
					}
				}
			});
		}
	}

	public Screen getActiveScreen() {
		return currentScreen;
	}

	@Override
	public int getScreenVersion() {
		return screenVersion;
	}

	public boolean isScreenLoaded() {
		return screenLoaded;
	}

	public String getStartScreenName() {
		return "LoadingScreen";
	}

	@Override
	public AppPreferences getApp() {
		return prefs;
	}

	protected abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

	@Override
	public GRendererView.EventsHandler getEvents() {
		return rendererView.getAllEvents();
	}

	@Override
	public float getScale(boolean isLandscape) {
		// Passes the display width captured in onCreate to the subclass's computeScale.
		return computeScale(isLandscape, getResources(), screenWidth);
	}

	public abstract float computeScale(boolean isLandscape, Resources resources, float screenWidth);
}
