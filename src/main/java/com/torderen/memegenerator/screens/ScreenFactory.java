/*
 * Hands the host a screen for a given name, building each of the three known screens on first
 * request and returning that same cached instance on every later request; a null or unrecognized
 * name raises IllegalArgumentException.
 */
package com.torderen.memegenerator.screens;

import com.torderen.GameHost;
import com.torderen.LoadingScreen;
import com.torderen.Screen;

public class ScreenFactory implements GameHost.ScreenFactory {

	private final GameHost context;
	private Screen mainMenuScreen;
	private Screen loadingScreen;
	private Screen settingsScreen;

	public ScreenFactory(GameHost context) {
		this.context = context;
	}

	@Override
	public Screen create(String screenName) {
		if (screenName == null) {
			throw new IllegalArgumentException("Screen name is null.");
		} else {
			switch (screenName) {
				case "LoadingScreen": {
					// Lazy creation keeps one object per name, so fields such as a screen's toggle
					// states persist when the host leaves the screen and later requests it again.
					if (loadingScreen == null)
						loadingScreen = new LoadingScreen(context);
					return loadingScreen;
				}
				case "MainMenuScreen": {
					if (mainMenuScreen == null)
						mainMenuScreen = new MainMenuScreen(context);
					return mainMenuScreen;
				}
				case "SettingsScreen": {
					if (settingsScreen == null)
						settingsScreen = new SettingsScreen(context);
					return settingsScreen;
				}
				default:
					throw new IllegalArgumentException("Unknown screen " + screenName + "!");
			}
		}
	}

}
