/*
 * Defines the base a screen implements for the render loop: each pass calls update and then render
 * into the shared frame buffer. Screens default to not opaque and not visible to a host, and they
 * print as their name.
 */
package com.torderen;

import android.graphics.Bitmap;

public abstract class Screen {
	public abstract String name();
	
	public abstract void update(double deltaTime);
	/**
	 * Returns true only when new content was written; false makes the loop redraw just a 1x1 area.
	 */
	public abstract boolean render(double deltaTime, Bitmap frameBuffer);
	
	public abstract void onVisibilityChanged(boolean isVisible);
	
	public abstract void show();
	
	public boolean isOpaque() {
		return false;
	}
	
	public boolean isVisibleTo(GameHost controller) {
		return false;
	}
	
	public interface ScreenLogic {
		void update(double deltaTime);

		boolean renderFrame(double deltaTime, Bitmap frameBuffer, boolean show);

		void draw(Bitmap frameBuffer);
		
		void handleEvents(GRendererView.EventsHandler events);
		
		boolean isFinished();
		
		boolean isReady();
		
		boolean isPaused();
	}
	
	/**
	 * An animation from a snapshot of the last frame into the next ones, which takes input while it
	 * runs.
	 */
	public interface Transition {
		void setStartFrame(Bitmap startFrame);

		void start();

		boolean isRunning();

		boolean isBlocking();

		void handleEvents(GRendererView.EventsHandler events);

		void update(double deltaTime);

		boolean draw(double deltaTime, Bitmap frameBuffer, boolean forceNew);
	}

	@Override
	public String toString() {
		return name();
	}
}
