package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.internal.tu;

public final class e {
    // Returns whether the package's application flags contain FLAG_STOPPED; unknown packages yield
    // false.
    public static boolean a(Context context, String packageName) {
        boolean hasFlag = false;
        try {
            // Only the FLAG_STOPPED bit of the flags word is tested; every other flag bit is
            // ignored.
            if ((tu.a(context).a(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                hasFlag = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return hasFlag;
    }
}
