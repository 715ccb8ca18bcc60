/*
 * Creates the AppState singleton from the activity, so later no-argument getInstance calls find
 * it.
 */
package com.torderen.tool;

import android.app.Activity;

import com.torderen.memegenerator.b.AppState;

/**
 * One-time set-up that must run before AppPreferences: the AppState store.
 */
public class AppSetup {
    public static void initialize(Activity activity) {
        AppState.getInstance(activity);
    }
}
