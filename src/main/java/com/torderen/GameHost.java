/*
 * Declares what a host offers its screens: opening a screen by name, the shared input handler,
 * layout scale, preferences, dialogs, resource loading and permission requests. Nested interfaces
 * describe a screen factory keyed by name, a guard that can cancel or dismiss, and a frame
 * callback run as a Runnable.
 */
package com.torderen;

import android.app.Activity;
import android.app.Dialog;

import com.torderen.memegenerator.AppPreferences;

public interface GameHost extends android.support.v4.app.a_2.a_3 {
	int getVersionCode();
	
	void openScreen(String targetScreen);
	ScreenGuard getScreenGuard();
	
	GRendererView.EventsHandler getEvents();
	
	float getScale(boolean isLandscape);

	Activity getActivity();

	AppPreferences getApp();

	int getScreenVersion();

	void showDialog(Dialog dialog);
	
	void loadResources();

	void requestPermissions(String[] permissions, int requestCode, FrameCallback callback);

	// ------------------------------------------------------------------------------------------------------------------
	
	public interface Task extends Runnable {

	}
	
	public interface ScreenFactory {
		Screen create(String screenName);
	}
	
	public interface ScreenGuard {
		boolean cancel();
		
		boolean dismiss(boolean requestCancel, boolean doCallback);
	}

	public interface FrameCallback extends Task {
		@Override
		void run();
	}
}
