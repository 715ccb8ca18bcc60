package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.internal.tu;

public final class e {
    // Returns whether the package's application flags contain 0x200000; unknown packages yield false.
    public static boolean a(Context context, String packageName) {
        boolean hasFlag = false;
        "com.google.android.gms".equals(packageName);
        try {
            // Only bit 21 (2097152 = 0x200000) of the flags word is tested; every other flag bit
            // is ignored.
            if ((tu.a(context).a(packageName, 0).flags & 2097152) != 0) {
                hasFlag = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return hasFlag;
    }
}
