/*
 * On each broadcast, makes sure the repeating reminder alarm is set and, after an app update,
 * records the installed version code. Any exception is reported through AnalyticsTools instead of
 * escaping.
 */
package com.torderen.memegenerator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torderen.memegenerator.b.AppState;
import com.torderen.tool.AnalyticsTools;

public class GReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			GService.scheduleAlarm(context);

			if (intent != null && intent.getAction()
					.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
				checkVersionUpdate(context);
		} catch (Exception e) {
			AnalyticsTools.reportException(context, e, true);
		}
	}

	/**
	 * Writes the current versionCode under GameVersion only when it differs from the saved value,
	 * which defaults to 0.
	 */
	private void checkVersionUpdate(Context context) throws PackageManager.NameNotFoundException {
		AppState prefs = AppState.getInstance(context);
		int savedGameVersion = prefs.getInt("GameVersion", 0);
		int realGameVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

		if (savedGameVersion == realGameVersion)
			return;
		prefs.setInt("GameVersion", realGameVersion);
	}
}
