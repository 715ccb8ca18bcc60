// Stand-in for Play services' shrunk package-manager wrapper tu (not served by a reachable
// registry): tu.a(context).a(pkg, flags) gives the package's ApplicationInfo.
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class tu {
    private final Context context;

    private tu(Context context) {
        this.context = context;
    }

    public static tu a(Context context) {
        return new tu(context);
    }

    public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }
}
