/*
 * Shows a tiled loading background with an icon, loads the host's resources on a background thread
 * and then opens "MainMenuScreen". show() adds the loading layout and starts the clock. The first
 * render paints the background and clears layoutPending, and update waits for that before starting
 * the load. The state moves from NOT_STARTED to STARTED when the thread starts, to FINISHED when
 * loading ends, and to WAITING once the next screen has been requested, so that screen is opened
 * only once.
 */
package com.torderen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torderen.memegenerator.R;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.DrawTools;
import com.torderen.tool.ScreenTools;

public class LoadingScreen extends Screen {
	private enum LoadingState {
		NOT_STARTED,
		STARTED,
		FINISHED,
		WAITING
	}

	/**
	 * Volatile because the loader thread writes FINISHED while update reads the state on the
	 * render thread.
	 */
	private volatile LoadingState loadingState = LoadingState.NOT_STARTED;

	/**
	 * True from show() until the first render; update does nothing meanwhile.
	 */
	private volatile boolean layoutPending;
	private final GameHost host;
	private long startTime;
	/**
	 * Shortest time the screen stays up, counted from show(); the corner flag adds 3000, making it
	 * 3500.
	 */
	private long minDisplayMs = 500;

	public static boolean hasCornerFlag = false;

	// ------------------------------------------------------------------------------------------------------------------

	public LoadingScreen(GameHost host) {
		this.host = host;
		this.layoutPending = false;
	}
	// ------------------------------------------------------------------------------------------------------------------

	@Override
	public synchronized void update(double deltaTime) {
		if (layoutPending) {
			return;
		}

		switch (loadingState) {
			case WAITING:
				break;

			case NOT_STARTED:
				startLoading();
				break;

			case STARTED:
				break;

			case FINISHED:
				final long loadingTime = System.currentTimeMillis() - startTime;

				if (loadingTime < minDisplayMs) {
					// Opens the menu once the rest of the minimum has passed: a 200 ms load
					// against a 500 ms minimum waits 300 ms more.
					int timeForNextScreen = (int) (minDisplayMs - loadingTime);

					ScreenTools.runDelayed(new Runnable() {
						@Override
						public void run() {
							host.openScreen("MainMenuScreen");
						}
					}, timeForNextScreen, true, host);
				} else {
					host.openScreen("MainMenuScreen");
				}

				loadingState = LoadingState.WAITING;
				break;
		}
	}

	@Override
	public boolean render(double deltaTime, Bitmap frameBuffer) {
		boolean result = false;

		if (layoutPending) {
			drawLoadingScreen(host.getActivity(), host.getScale(true), frameBuffer);
			layoutPending = false;
			// True marks new content, so the render loop posts the whole frame.
			result = true;
		}

		return result;
	}

	public static void drawLoadingScreen(Activity activity, float scale, Bitmap frameBuffer) {
		Canvas canvas = new Canvas(frameBuffer);

		Bitmap rawBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_black_pattern_loading);
		int newWidth = (int) (70.0f * scale);
		// Keeps the aspect ratio: a 140x280 tile at scale 2 becomes 140 wide and 280*140/140 = 280
		// high.
		int newHeight = rawBitmap.getHeight() * newWidth / rawBitmap.getWidth();
		Bitmap texture = Bitmap.createScaledBitmap(rawBitmap, newWidth, newHeight, true);

		// createScaledBitmap can return its source when no resize is needed, so the raw bitmap is
		// recycled only when a copy was made.
		if (texture != rawBitmap) {
			rawBitmap.recycle();
		}

		Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		DrawTools.fillCanvas(canvas, backgroundPaint);

		rawBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.loader_icon);
		newWidth = (int) (120.0f * scale);
		newHeight = rawBitmap.getHeight() * newWidth / rawBitmap.getWidth();
		texture = Bitmap.createScaledBitmap(rawBitmap, newWidth, newHeight, true);

		if (texture != rawBitmap) {
			rawBitmap.recycle();
		}

		// Centered on the screen size kept by ScreenTools rather than on the frame buffer's size.
		DrawTools.drawBitmapCentered(canvas, texture, ScreenTools.screenWidth / 2.0f, ScreenTools.screenHeight / 2.0f, null);
	}

	@Override
	public void show() {
		layoutPending = true;

		ScreenTools.addLayout(host.getActivity(), R.layout.loading);

		View flagLayout = host.getActivity().findViewById(R.id.corner_flag_cro);

		if (flagLayout != null) {
			hasCornerFlag = true;
			minDisplayMs += 3000;
		}

		TextView textView = (TextView) host.getActivity().findViewById(R.id.loading_text);
		float scale = host.getScale(true);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13.5f * scale);
		textView.setPadding(0, (int) (scale * 140.0f), 0, 0);

		startTime = System.currentTimeMillis();
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {
		if (host.getActivity().findViewById(R.id.loading_root) != null) {
			// Removes the loading layout on any visibility change, whether shown or hidden, if it
			// is still present.
			ScreenTools.removeLayout(host.getActivity(), R.id.loading_root);
		}
	}
	// ------------------------------------------------------------------------------------------------------------------

	private void startLoading() {
		loadingState = LoadingState.STARTED;

		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					host.loadResources();
					loadingState = LoadingState.FINISHED;
				} catch (final Exception e) {
					// A load failure is reported, then the exception is rethrown 3000 ms later
					// through runDelayed.
					AnalyticsTools.reportException(host.getActivity(), e, true);
					ScreenTools.runDelayed(new Runnable() {
						@Override
						public void run() {
							throw (RuntimeException) e;
						}
					}, 3000, false, host);
				}
			}
		});

		loader.start();
	}

	@Override
	public String name() {
		return "LoadingScreen";
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	public boolean isVisibleTo(GameHost controller) {
		return false;
	}
}
