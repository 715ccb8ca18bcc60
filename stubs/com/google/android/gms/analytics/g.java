// Stand-in for Play services' shrunk tracker base g (not served by a reachable registry): it holds
// the app version and name that each hit carries.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g {
    protected final Map<String, String> fields = new HashMap<>();

    /** App version. */
    public void c(String appVersion) {
        fields.put("&av", appVersion);
    }

    /** App name. */
    public void b(String appName) {
        fields.put("&an", appName);
    }
}
